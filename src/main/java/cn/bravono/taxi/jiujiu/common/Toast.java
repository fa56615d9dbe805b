/*
 * Shows a toast built from a custom layout, centered on screen, with the given text. The latest
 * toast is kept in a static field so hide can cancel it.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;

public class Toast {

	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;
	static android.widget.Toast toast;
	public static void show(Context context, String text, int duration) {
		View toastRoot = LayoutInflater.from(context).inflate(R.layout.my_toast, null);
		TextView tv = (TextView)toastRoot.findViewById(R.id.toast_text);
		tv.setText(text);
		toast = new android.widget.Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(android.widget.Toast.LENGTH_LONG);
		toast.setView(toastRoot);
		toast.show();
	}
	public static void hide() {
		// Only the most recent toast is cancelled; earlier ones still on screen are not.
		toast.cancel();
	}
}
