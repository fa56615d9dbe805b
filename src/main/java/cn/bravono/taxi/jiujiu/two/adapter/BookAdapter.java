/*
 * Feeds a ListView with BookBean orders taken from the list given to the constructor or to
 * onRefreshData. getView fills one book_item row per order: an icon picked by useId, the hour and
 * minute of the use time, a status label picked by state and isPay, the order number and the use
 * address. Tapping a row opens BookDetailActivity with that order and the list type given at
 * construction.
 */
package cn.bravono.taxi.jiujiu.two.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.two.BookDetailActivity;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;

import java.text.SimpleDateFormat;
import java.util.List;

public class BookAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BookBean> bookList;
	private Context context;

	/**
	 * Sent unchanged as the "type" extra on each row click; BOOKLIST_ACTIVE (1) and
	 * BOOKLIST_HISTORY (2) are the values declared for it, but the constructor does not check the
	 * argument.
	 */
	private int bookListType;
	public static final int BOOKLIST_ACTIVE = 1;
	public static final int BOOKLIST_HISTORY = 2;

	public BookAdapter(Context c, List<BookBean> bookList, int bookListType) {
		context = c;
		this.bookList = bookList;
		this.bookListType = bookListType;
		inflater = LayoutInflater.from(c);
	}
	/**
	 * Only swaps the reference; rows show the new list once the caller invokes
	 * notifyDataSetChanged.
	 */
	public void onRefreshData(List<BookBean> bookList){
		this.bookList = bookList;
	}

	public int getCount() {
		// A page whose result was null leaves no list: nothing is listed.
		return bookList == null ? 0 : bookList.size();
	}

	public Object getItem(int position) {
		return bookList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_item, null);
		}
		final BookBean order = bookList.get(position);
		

		if (order == null) {
			convertView = null;
		} else {

			// 用车方式（接、送、日租、半日租、周边）
			ImageView book_state_img = (ImageView) convertView
					.findViewById(R.id.book_state_img);
			// 用车时间
			TextView book_time = (TextView) convertView
					.findViewById(R.id.book_usetime_tv);
			// 状态
			TextView book_state = (TextView) convertView
					.findViewById(R.id.book_state_tv);
			// 订单号
			TextView book_number = (TextView) convertView
					.findViewById(R.id.book_number_tv);
			// 用车地址
			TextView book_address = (TextView) convertView
					.findViewById(R.id.book_address_tv);
			// intValue unboxes useId, so it must be set before the row is bound; 1 to 4 each get
			// their own icon, and any other value, such as 5, gets the default one.
			switch (order.getUseId().intValue()) {
				case 1:
					book_state_img
							.setBackgroundResource(R.drawable.jieji);
					break;
				case 2:
					book_state_img
							.setBackgroundResource(R.drawable.songji);
					break;
				case 3:
					book_state_img
							.setBackgroundResource(R.drawable.rizu);
					break;
				case 4:
					book_state_img
							.setBackgroundResource(R.drawable.banrizu);
					break;
				default:
					book_state_img
							.setBackgroundResource(R.drawable.zhoubian);
					break;
			}
			// Splitting the formatted text on its single space keeps only the part after the date,
			// so a use time of 14:05 shows as "14时05分".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时mm分");
			book_time.setText(format.format(order.getUseTime()).split(" ")[1]);
			// A state not listed here, or an isPay other than 0 or 1 when state is 0 or 11, sets
			// no text, so a reused view keeps the label it showed before.
			switch (order.getState()) {
				case 0:case 11:{
					switch (order.getIsPay()) {
						case 0:
							book_state.setText("待付款");
							break;
						case 1:
							book_state.setText("已付款");
							break;
					}
				}
					break;
				case 1:
					book_state.setText("预约成功");
					break;
				case 2:case 3:case 9:case 10:
					book_state.setText("车辆安排成功");
					break;
				case 4:
					book_state.setText("服务结束");
					break;
				case 5: case 6:case 7:
					book_state.setText("服务已取消");
					break;
				case 8:
					book_state.setText("已失效");
					break;
			}
			// Appending "" turns an unset order number into the text "null".
			book_number.setText(order.getOrderNum()+"");
			book_address.setText(order.getUseAddr());

			
			// The listener is replaced on each bind, so a reused view opens the order it currently
			// shows, not the one it was first inflated for.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, BookDetailActivity.class);
					intent.putExtra("order", order);
					intent.putExtra("type", bookListType);
					context.startActivity(intent);
				}
			});

		}

		return convertView;
	}

}
