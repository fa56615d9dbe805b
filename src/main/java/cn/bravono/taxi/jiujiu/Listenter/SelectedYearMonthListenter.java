/*
 * Hides the soft keyboard, then opens a date picker at the bottom of the parent view with only its
 * year and month wheels visible. The wheels start at the current year and month. The confirm
 * button writes the chosen month and year into the given TextView. The window field holds the open
 * popup between clicks. Confirm, cancel and dismiss each set it back to null, so the next click
 * builds a new popup around the freshly inflated wheels.
 */
package cn.bravono.taxi.jiujiu.Listenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.wheel.NumericWheelAdapter;
import cn.bravono.taxi.jiujiu.wheel.WheelView;

import java.util.Calendar;

public class SelectedYearMonthListenter implements OnClickListener {

	/**
	 * Null whenever no popup is held; onClick checks it to decide whether to build a new window.
	 */
	public PopupWindow window;
	private Calendar c;
	private WheelView year, month;
	private Activity context;
	private View parentView;
	private TextView dateTimeTxt;

	public SelectedYearMonthListenter(Activity context, View parentView,
			TextView dateTimeTxt) {
		this.context = context;
		this.parentView = parentView;
		this.dateTimeTxt = dateTimeTxt;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed first so it is not left open over the popup.
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
		View view = LayoutInflater.from(context).inflate(R.layout.selected_time,
				null);
		year = (WheelView) view.findViewById(R.id.year);
		month = (WheelView) view.findViewById(R.id.month);
		// The shared layout also has day, hour and minute wheels; only year and month stay
		// visible.
		view.findViewById(R.id.days).setVisibility(View.GONE);
		view.findViewById(R.id.hour).setVisibility(View.GONE);
		view.findViewById(R.id.mins).setVisibility(View.GONE);
		Button sure = (Button) view.findViewById(R.id.btn_sure);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		c = Calendar.getInstance();
		initYear();
		initMonth();
		// A click on the parent view drops the held reference, so the next onClick builds a new
		// window.
		parentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window = null;
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				window = null;
			}
		});
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is the month wheel's current item, a slash, then the year wheel's
				// current item.
				String datetime = month.getAdapter().getItem(
						month.getCurrentItem())
						+ "/"
						+ year.getAdapter().getItem(year.getCurrentItem());
				dateTimeTxt.setText(datetime);
				window.dismiss();
				window = null;
			}
		});

		// The popup is only built when no earlier one is held; once sure, cancel or a touch
		// outside has closed it, the next click builds a new one around the new wheels.
		if (window == null) {
			window = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			window.setAnimationStyle(R.style.popuStyle);
			// Setting a background drawable lets the popup close on a touch outside or on back,
			// which then runs the dismiss listener.
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					window = null;
				}
			});
		}
		window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	private void initYear() {
		year.setAdapter(new NumericWheelAdapter(1970, 2300));
		year.TEXT_SIZE = 26;
		year.setLabel("年");
		// The adapter starts at 1970, so the index is the year minus 1970: for 2024 the wheel is
		// set to item 54.
		year.setCurrentItem(c.get(Calendar.YEAR) - 1970);
	}

	private void initMonth() {
		month.setAdapter(new NumericWheelAdapter(1, 12));
		month.TEXT_SIZE = 26;
		month.setLabel("月");
		// Calendar.MONTH counts from 0, matching the index into the 1 to 12 adapter: March is 2,
		// which selects item 3.
		month.setCurrentItem(c.get(Calendar.MONTH));
	}

}
