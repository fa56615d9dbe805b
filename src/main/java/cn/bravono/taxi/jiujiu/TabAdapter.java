/*
 * Feeds a fixed list of prebuilt page views to a ViewPager. Each page's key object is the View
 * itself: it is attached to the container when the page is instantiated and detached when the page
 * is destroyed.
 */
package cn.bravono.taxi.jiujiu;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 主页面四个标签页的适配器
 */
public class TabAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public TabAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The identity check works because instantiateItem returns the same View it adds.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
