/*
 * Hides the soft keyboard, then opens a bottom popup whose wheel lists the airport strings given
 * to the constructor, and writes the chosen entry into the target text view when the confirm
 * button is pressed. Each click inflates the layout and rebinds the wheel afresh, and the window
 * field is cleared on confirm, cancel or any dismissal, so the next click builds a new popup.
 */
package cn.bravono.taxi.jiujiu.Listenter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.wheel.ArrayWheelAdapter;
import cn.bravono.taxi.jiujiu.wheel.WheelView;

/**
 * 航班描述：选择机场监听器
 */
public class SelectedAirportListenter implements View.OnClickListener {

	private Context context;// 上下文对象
	private TextView airportTxt;// 机场
	private WheelView airportView;// 机场滚动列表
	private PopupWindow window;// 在底部显示
	private String[] datas;
	private View parentView;

	/**
	 * 选择机场监听器构造器
	 * 
	 * @param context
	 *            上下文
	 * @param parentView
	 *            父视图
	 * @param airportTxt
	 *            机场TextView
	 * @param datas
	 *            机场列表
	 */
	public SelectedAirportListenter(Context context, View parentView,
			TextView airportTxt, String[] datas) {
		this.context = context;
		this.parentView = parentView;
		this.airportTxt = airportTxt;
		this.datas = datas;
	}

	public void onClick(View v) {
		// 防止键盘弹出
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the parent view's window token so it does not cover the
        // wheel shown at the bottom.
        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0); //强制隐藏键盘
		// 获得窗口对象
		View view = LayoutInflater.from(context).inflate(
				R.layout.selected_airport, null);

		// 获得滚动列表对象
		airportView = (WheelView) view.findViewById(R.id.airport);
		Button sure = (Button) view.findViewById(R.id.btn_sure);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				window.dismiss();
				window = null;
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The text shown is the adapter's item at the wheel's current index, e.g. index 2
				// gives the third string of datas.
				airportTxt.setText(airportView.getAdapter().getItem(
						airportView.getCurrentItem()));
				window.dismiss();
				window = null;
			}
		});
		airportView.setAdapter(new ArrayWheelAdapter<String>(datas));
		airportView.TEXT_SIZE = 23;
		airportView.setLabel("");
		// Every opening starts back at the first airport rather than at the last choice.
		airportView.setCurrentItem(0);
		if (window == null) {
			window = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			window.setAnimationStyle(R.style.popuStyle);
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					// Clearing the field here covers dismissals by an outside touch too, not only
					// the two buttons.
					window = null;
				}
			});
		}
		window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

}
