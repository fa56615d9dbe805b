/*
 * Gives an AdapterView one row per OneMenuBean, showing the entry's icon resource and name in the
 * one_home layout. The adapter keeps the caller's list, not a copy, so getCount and getView read
 * whatever that list holds at the time.
 */
package cn.bravono.taxi.jiujiu.one.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.one.bean.OneMenuBean;

import java.util.ArrayList;

/**
 * @Description: 首页菜单适配器
 */
public class OneAdapter extends BaseAdapter {

	private ArrayList<OneMenuBean> list;
	private LayoutInflater inflater;

	public OneAdapter(Context context, ArrayList<OneMenuBean> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
		// Row ids are positions, so an id follows the slot and not the entry if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.one_home, null);
		}
		OneMenuBean bean = list.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.one_icon);
		TextView name = (TextView) convertView.findViewById(R.id.one_name);
		icon.setImageResource(bean.getIcon());
		name.setText(bean.getName());
		return convertView;
	}
}
