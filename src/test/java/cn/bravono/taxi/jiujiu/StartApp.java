/*
 * Starts the app from Welcome with no extras, follows it to the Login screen, and prints that
 * screen's visible text along with the city names the app loaded, to show where start-up lands.
 */
package cn.bravono.taxi.jiujiu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;
import cn.bravono.taxi.jiujiu.user.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the stand-in backend, then the app from its launcher (Welcome)
 * under Robolectric; prints the screen the app reaches.
 */
public class StartApp extends AppCase {

	@Test
	public void start() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Activity reached = follow(welcome, Login.class);
		StringBuilder out = new StringBuilder("\n== Screen reached: " + reached.getClass().getSimpleName() + " ==\n");
		print(reached.getWindow().getDecorView(), out);
		out.append("Cities from the backend:");
		for (CityBean city : PassengerApp.citys) {
			out.append(' ').append(city.getName());
		}
		System.out.println(out.append('\n'));
	}

	/**
	 * Walks the tree depth first and skips any view that is not visible, along with all its
	 * children. Each TextView, buttons and edit fields included, prints its text or, when that is
	 * empty, its hint in brackets, which reads (null) if there is no hint.
	 */
	private static void print(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
			out.append("  [").append(v.getClass().getSimpleName()).append("] ").append(s).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
