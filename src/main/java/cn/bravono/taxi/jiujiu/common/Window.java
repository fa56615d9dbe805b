/*
 * Static helpers for dialogs. alert and confirm inflate a custom layout into an AlertDialog built
 * on the application context and typed as a system alert window, so they do not need an Activity
 * window. showDlgList builds a standard item-list dialog on the given context. In confirm, each
 * button tap dismisses the dialog before calling its callback with null.
 */
package cn.bravono.taxi.jiujiu.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常用对话框：提示、确认、列表选择
 */
public class Window {

	/**
	 * 只有一个确定按钮的提示框，ctx可以是Application
	 */
	public static void alert(Context ctx, String msg) {
		// A null cancelText hides the cancel button, and null callbacks mean a tap only closes the
		// dialog.
		confirm(ctx, "温馨提示", msg, null, null, "确定", null);
	}

	/**
	 * 确认框，点击按钮后关闭对话框再回调；cancel可以为null，cancelText为null时不显示取消按钮
	 */
	public static void confirm(Context ctx, String title, String msg, final Callback<Object> ok,
			final Callback<Object> cancel, String okText, String cancelText) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.confirm_dialog, null);

		TextView titleTxt = (TextView) view.findViewById(R.id.dialog_title);
		TextView msgTxt = (TextView) view.findViewById(R.id.dialog_message);
		Button sure = (Button) view.findViewById(R.id.dialog_confirm);
		Button cancelBtn = (Button) view.findViewById(R.id.dialog_cancel);

		titleTxt.setText(title);
		msgTxt.setText(msg);
		sure.setText(okText);
		// With a non-null cancelText the cancel button is shown with that label.
		if (cancelText == null) {
			cancelBtn.setVisibility(View.GONE);
		} else {
			cancelBtn.setText(cancelText);
		}
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// Building on the application context and setting TYPE_SYSTEM_ALERT is what lets alert
		// accept an Application context.
		final AlertDialog dialog = new AlertDialog.Builder(ctx.getApplicationContext()).create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setView(view);
		// Window attributes are set before show, stretching the dialog to full width with wrapped
		// height.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.show();

		// Listeners are attached after show. Both dismiss first and then call their callback with
		// null.
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (ok != null) {
					ok.handle(null);
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancel != null) {
					cancel.handle(null);
				}
			}
		});
	}

	/**
	 * 列表选择框，显示每项的name，点击后回调所选的一项
	 */
	public static void showDlgList(Context context, String title, JSONArray items,
			final Callback<JSONObject> callback) {
		try {
			// Items are copied into arrays first so the click handler can index them by position.
			// An item that is not an object, or has no string name, throws JSONException; the
			// catch only logs it, so no dialog appears.
			final JSONObject[] objs = new JSONObject[items.length()];
			String[] names = new String[items.length()];
			for (int i = 0; i < items.length(); i++) {
				objs[i] = items.getJSONObject(i);
				names[i] = objs[i].getString("name");
			}
			TextView tvTitle = new TextView(context);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextSize(24);
			tvTitle.setPadding(0, 10, 0, 10);
			tvTitle.setText(title);
			new AlertDialog.Builder(context)
					.setCustomTitle(tvTitle)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row index, so it matches the order of objs.
							callback.handle(objs[which]);
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
