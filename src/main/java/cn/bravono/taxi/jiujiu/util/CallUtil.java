/*
 * Places a phone call to the given number from a background thread after a fixed three-second
 * pause, starting the call intent as a new task since the context need not be an activity.
 */
package cn.bravono.taxi.jiujiu.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

public class CallUtil {
	public static void call(final Context ctx,final String number) {
		Thread thread = new Thread(){
			@Override
			public void run() {
				SystemClock.sleep(3000);
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setData(Uri.parse("tel:" + number));
				ctx.startActivity(callIntent);
			}
		};
		thread.start();
	}
}
