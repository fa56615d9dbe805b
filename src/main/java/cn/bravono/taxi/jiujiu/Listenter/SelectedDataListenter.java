/*
 * Opens a bottom popup of five wheels (year, month, day, hour, minute) whose ranges start from the
 * moment the popup opened, and writes the picked values with their unit labels into a text view on
 * confirm. onClick takes the current time into c, then initialises the wheels in order year,
 * month, day, hour, minute, because each later range is computed from the current items of the
 * earlier wheels. Change listeners cascade downward: a new year rebuilds the months, a new month
 * the days, a new day the hours, a new hour the minutes. A range is narrowed to start at the
 * present only when the changed wheel is on its first item and the earlier wheels hold the current
 * values.
 */
package cn.bravono.taxi.jiujiu.Listenter;

import android.app.Activity;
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
import cn.bravono.taxi.jiujiu.wheel.NumericWheelAdapter;
import cn.bravono.taxi.jiujiu.wheel.OnWheelChangedListener;
import cn.bravono.taxi.jiujiu.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

/**
 * 描述：选取日期与时间监听器
 */
public class SelectedDataListenter implements View.OnClickListener {
	private WheelView year, month, days, hour, mins;// 年、月、日、时、分滚动列表
	private Activity context;// 上下文对象
	/**
	 * Snapshot taken on each click; every range below compares against this fixed moment, not the
	 * live clock, so a popup left open keeps its original lower bounds.
	 */
	private Calendar c;// 日历对象
	private View parentView;// 父视图
	private TextView dateTimeTxt;// 时间文本视图
	/**
	 * Public field; null whenever no popup is held, which makes the next click build a new one.
	 */
	public PopupWindow window;// 弹出框

	/**
	 * 选择日期监听器构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param parentView
	 *            父视图
	 * @param dateTimeTxt
	 *            时间文本视图
	 */
	public SelectedDataListenter(Activity context, View parentView,
			TextView dateTimeTxt) {
		this.context = context;
		this.parentView = parentView;
		this.dateTimeTxt = dateTimeTxt;
	}

	public void onClick(View v) {
		// 防止键盘弹出
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0); //强制隐藏键盘
		// 获得窗口对象
		View view = LayoutInflater.from(context).inflate(
				R.layout.selected_time, null);

		// 获得滚动列表对象
		year = (WheelView) view.findViewById(R.id.year);
		month = (WheelView) view.findViewById(R.id.month);
		days = (WheelView) view.findViewById(R.id.days);
		hour = (WheelView) view.findViewById(R.id.hour);
		mins = (WheelView) view.findViewById(R.id.mins);
		Button sure = (Button) view.findViewById(R.id.btn_sure);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);

		// 这个日历的作用只为了获得现在的年月日时分，防止它们自动初始化默认值
		c = Calendar.getInstance();
		// Order matters: initMonth reads the year wheel's current item and initDay reads both year
		// and month, so each wheel must have its adapter before the next one is initialised.
		initYear();
		initMonth();
		initDay();
		initHour();
		initMins();

		// Replaces any click listener the parent view had; clicking it only drops the reference
		// and does not dismiss the popup.
		parentView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				window = null;
			}
		});
		// 取消
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				window.dismiss();
				window = null;
			}
		});
		// 确定
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 选中的日期时间
				String datetime = year.getAdapter().getItem(
						year.getCurrentItem())
						+ year.getLabel()
						+ month.getAdapter().getItem(month.getCurrentItem())
						+ month.getLabel()
						+ days.getAdapter().getItem(days.getCurrentItem())
						+ days.getLabel()
						+ hour.getAdapter().getItem(hour.getCurrentItem())
						+ hour.getLabel()
						+ mins.getAdapter().getItem(mins.getCurrentItem())
						+ mins.getLabel();

				dateTimeTxt.setText(datetime);
				window.dismiss();
				window = null;
			}
		});

		// 获得窗口对象
		if (window == null) {
			window = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			window.setAnimationStyle(R.style.popuStyle);
			window.setBackgroundDrawable(new BitmapDrawable());
			// Closed by a touch outside too, it is dropped, so the next click builds it anew.
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					window = null;
				}
			});
		}
		window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 初始化年份
	 */
	private void initYear() {
		if ((c.get(Calendar.MONTH) + 1) > 12) {
			Integer[] data = new Integer[] { c.get(Calendar.YEAR) + 1 };
			year.setAdapter(new ArrayWheelAdapter<Integer>(data));
		} else {
			// The year wheel offers the current year and the next one, with the current year
			// selected by default.
			Integer[] data = new Integer[] { c.get(Calendar.YEAR),
					c.get(Calendar.YEAR) + 1 };
			year.setAdapter(new ArrayWheelAdapter<Integer>(data));
		}
		year.TEXT_SIZE = 23;
		year.setLabel("年");
		year.setCurrentItem(0);

		// 监听年份改变事件
		year.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 当前值
				int wheelValue = wheel.getCurrentItem();
				// Index 0 is the current year, so months start at the current one; Calendar.MONTH
				// is 0-based, hence the +1, e.g. MONTH 4 gives months 5 to 12. The next year gets
				// all twelve.
				if (wheelValue == 0) {
					month.setAdapter(new NumericWheelAdapter(
							c.get(Calendar.MONTH) + 1, 12));
				} else {
					month.setAdapter(new NumericWheelAdapter(1, 12));
				}
			}
		});
	}

	/**
	 * 初始化月份，同时获得当月的天数
	 */
	private void initMonth() {
		// The deprecated Date(year, month, date) constructor takes a 0-based month and rolls date
		// 0 back to the last day of the month before, so passing the 0-based current month plus
		// one yields the current month's length, e.g. MONTH 3 passes 4, day 0 of May is April 30,
		// so dayNum is 30.
		int dayNum = new Date(Integer.parseInt(year.getAdapter().getItem(
				year.getCurrentItem())), c.get(Calendar.MONTH) + 1, 0).getDate();
		// 根据当前时间与当月天数决定月份的起始值
		if (c.get(Calendar.HOUR_OF_DAY) + 1 < 24
				&& c.get(Calendar.DATE) + 1 <= dayNum) {
			month.setAdapter(new NumericWheelAdapter(c.get(Calendar.MONTH) + 1,
					12));
		} else if (c.get(Calendar.DATE) + 1 >= dayNum) {
			month.setAdapter(new NumericWheelAdapter(c.get(Calendar.MONTH) + 1,
					12));
		} else {
			month.setAdapter(new NumericWheelAdapter(1,
					12));
		}
		month.setLabel("月");
		month.TEXT_SIZE = 23;

		month.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 当前值
				int wheelValue = wheel.getCurrentItem();
				// 获得当前选取的月份
				int mon = Integer.parseInt(month.getAdapter().getItem(
						wheelValue));
				// 获得当前年份与当前月份的天数
				int dayNum = new Date(Integer.parseInt(year.getAdapter()
						.getItem(year.getCurrentItem())), mon, 0).getDate();
				// 如果是当前的月份,则天数加载从当前日期开始到结束
				if (wheelValue == 0
						&& (c.get(Calendar.YEAR) == Integer.parseInt(year
								.getAdapter().getItem(year.getCurrentItem())))) {
					days.setAdapter(new NumericWheelAdapter(c
							.get(Calendar.DATE), dayNum));
				} else {
					days.setAdapter(new NumericWheelAdapter(1, dayNum));
				}
			}
		});
	}

	/**
	 * 初始化日，同时获得当日的小时
	 */
	private void initDay() {
		// The month item is 1-based, so this Date call returns the length of the month the month
		// wheel currently shows.
		int dayNum = new Date(Integer.parseInt(year.getAdapter().getItem(
				year.getCurrentItem())), Integer.parseInt(month.getAdapter()
				.getItem(month.getCurrentItem())), 0).getDate();

		// 如果当前时间超过23点，天数的开始值为1，否则为当前天数，同时小时默认从当前时间后的第一个小时开始
		if (c.get(Calendar.HOUR_OF_DAY) + 1 < 24) {
			days.setAdapter(new NumericWheelAdapter(c.get(Calendar.DATE), dayNum));
		} else {
			days.setAdapter(new NumericWheelAdapter(1, dayNum));
		}
		days.setLabel("日");
		days.TEXT_SIZE = 23;

		days.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 当前值
				int wheelValue = wheel.getCurrentItem();
				// 如果是当天,则小时从当前小时开始
				if ((wheelValue == 0)
						&& (c.get(Calendar.YEAR) == Integer.parseInt(year
								.getAdapter().getItem(year.getCurrentItem())))
						&& (c.get(Calendar.MONTH) + 1 == Integer
								.parseInt(month.getAdapter().getItem(
										month.getCurrentItem())))
						&& c.get(Calendar.HOUR_OF_DAY) + 1 < 24) {
					// On the first day of the current year and month, hours start at the next
					// hour, as initHour starts them.
					hour.setAdapter(new NumericWheelAdapter(
							c.get(Calendar.HOUR_OF_DAY) + 1, 23));
				} else {
					hour.setAdapter(new NumericWheelAdapter(0, 23));
				}
			}
		});
	}

	/**
	 * 初始化小时，如果在当日23点前，小时的开始值为下一个小时，否则为0
	 */
	private void initHour() {
		// Hours begin one after the present hour, e.g. at 14:xx the wheel shows 15 to 23; at 23:xx
		// it falls back to the full 0 to 23.
		if (c.get(Calendar.HOUR_OF_DAY) + 1 < 24) {
			hour.setAdapter(new NumericWheelAdapter(c.get(Calendar.HOUR_OF_DAY) + 1, 23));
		} else {
			hour.setAdapter(new NumericWheelAdapter(0, 23));
		}
		hour.setLabel("时");
		hour.TEXT_SIZE = 23;

		hour.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 当前值
				int wheelValue = wheel.getCurrentItem();
				// 如果是当前日期，小时的默认值为当前时间加1个小时
				if ((wheelValue == 0)
						&& (c.get(Calendar.YEAR) == Integer.parseInt(year
								.getAdapter().getItem(year.getCurrentItem())))
						&& (c.get(Calendar.MONTH) + 1) == Integer
								.parseInt(month.getAdapter().getItem(
										month.getCurrentItem()))
						&& (c.get(Calendar.DATE) == Integer.parseInt(days
								.getAdapter().getItem(days.getCurrentItem())))) {
					if (c.get(Calendar.HOUR_OF_DAY) + 1 < 24) {
						hour.setAdapter(new NumericWheelAdapter(c
								.get(Calendar.HOUR_OF_DAY) + 1, 23));
						mins
								.setAdapter(new NumericWheelAdapter(c
										.get(Calendar.MINUTE), 59));
					} else {
						hour.setAdapter(new NumericWheelAdapter(0, 23));
						mins.setAdapter(new NumericWheelAdapter(0, 59));
					}
				} else {
					// 否则默认从0分钟开始
					mins.setAdapter(new NumericWheelAdapter(0, 59));
				}
			}
		});
	}

	/**
	 * 初始化分钟，分钟的开始值为当前分钟
	 */
	private void initMins() {
		// Minutes start at the snapshot's minute, e.g. 30 gives 30 to 59; only the hour listener
		// later widens them to 0 to 59.
		mins.setAdapter(new NumericWheelAdapter(c.get(Calendar.MINUTE), 59));
		mins.setLabel("分");
		mins.TEXT_SIZE = 23;
	}
}
