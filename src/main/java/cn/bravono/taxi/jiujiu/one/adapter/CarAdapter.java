/*
 * Feeds a list of car types to an Android list view, one row per CarTypeBean. Android calls
 * getCount and getItem to size and index the rows, then getView for each visible row to fill it.
 * getView copies the bean's name, description, prices and package limits into the row's text views
 * and hands an image URL to the app-wide image loader. All these calls read the same list, which
 * onRefreshData can swap out.
 */
package cn.bravono.taxi.jiujiu.one.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;

import java.util.ArrayList;

/**
 * @Description: 车型适配器
 */
public class CarAdapter extends BaseAdapter {

	/**
	 * Used to load string resources for the formatted price and package text.
	 */
	private Context context;
	/**
	 * Backing data; getCount, getItem and getView all index into it, so positions are list
	 * indexes.
	 */
	private ArrayList<CarTypeBean> list;
	private LayoutInflater inflater;

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list are what
	 * the view sees.
	 */
	public CarAdapter(Context context, ArrayList<CarTypeBean> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the list reference that every later getCount, getItem and getView call reads from.
	 */
	public void onRefreshData(ArrayList<CarTypeBean> list){
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row id is just the position, so ids shift whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when Android passes one and inflates a fresh car_type_item layout
		// only when none is given.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.car_type_item, null);
		}
		// A new holder is filled on every call, so each child view is looked up again by id for
		// every row shown.
		Views views = new Views();
		CarTypeBean bean = list.get(position);
		views.img = (ImageView) convertView.findViewById(R.id.car_img);
		views.name = (TextView) convertView.findViewById(R.id.car_name);
		views.price = (TextView) convertView.findViewById(R.id.car_price);
		views.present = (TextView) convertView.findViewById(R.id.car_present);
		views.type = (TextView) convertView.findViewById(R.id.car_type);
		views.contain = (TextView) convertView.findViewById(R.id.car_contain);
		views.name.setText(bean.getName());
		// Fills the car_present string with the excess-distance and excess-time prices, then
		// parses it as HTML so markup in the resource is rendered.
		views.present.setText(Html.fromHtml(context.getString(R.string.car_present,bean.getExceedKilometerPrice(),bean.getExceedTimePrice())));
		views.present.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		views.price.setText(bean.getPrice());
		views.price.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		views.type.setText(bean.getType());
		// Same pattern as the price line, with the package hours and package kilometres as format
		// arguments.
		views.contain.setText(Html.fromHtml(context.getString(R.string.car_contain,bean.getPackagesTime(),bean.getPackagesKM())));
		views.contain.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		String url = "http://"+Config.SERVER_IP + ":" + Config.SERVER_PORT + bean.getImgPath();
		PassengerApp.imageLoader.loadImage(url, views.img);
		return convertView;
	}

	/**
	 * Plain holder for the six child views of one row.
	 */
	static class Views {
		ImageView img;
		TextView name;
		TextView price;
		TextView present;
		TextView type;
		TextView contain;
	}
}
