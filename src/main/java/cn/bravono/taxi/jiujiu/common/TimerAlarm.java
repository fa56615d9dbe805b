/*
 * A singleton that runs registered callbacks on a repeating alarm. start registers a broadcast
 * receiver and sets an AlarmManager alarm every two seconds. Each broadcast starts performHandle
 * on a new thread, which runs every callback whose own interval has passed since its last run,
 * either on that thread or on a thread of its own. Callbacks sit in a concurrent map keyed by
 * string, so they can be added or removed while a pass is iterating. stop cancels the alarm and
 * unregisters the receiver set up by start.
 */
package cn.bravono.taxi.jiujiu.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class TimerAlarm {
	private final String TAG = TimerAlarm.class.getSimpleName();

	private Application app;
	private Map<String, TimerAlarmCallback<?>> listenerMap;
	private TimerAlarmReceiver timerAlarmReceiver;
	private AlarmManager am;
	private PendingIntent operation;

	private static TimerAlarm instance;

	/**
	 * Two seconds between ticks, so a callback whose interval is shorter still runs at most once
	 * per tick.
	 */
	private final static long ALARM_INTERVAL = 2 * 1000;

	private TimerAlarm(Application app) {
		this.app = app;
		listenerMap = new ConcurrentHashMap<String, TimerAlarmCallback<?>>();
	}

	/**
	 * The application is used only on the first call; later calls get the existing instance
	 * whatever they pass.
	 */
	public static TimerAlarm getInstance(Application app) {
		synchronized (TimerAlarm.class) {
			if (instance == null) {
				instance = new TimerAlarm(app);
			}
			return instance;
		}
	}

	/**
	 * 注册定时回调
	 * 
	 * @param key
	 * @param callback
	 */
	public void registListener(String key, TimerAlarmCallback<?> callback) {
		// Registering under a key that is already in use replaces the earlier callback.
		listenerMap.put(key, callback);
	}

	/**
	 * 延迟delay毫秒后在新线程执行一次回调，再注册为定时回调
	 * 
	 * @param key
	 * @param callback
	 * @param delay
	 */
	public void registListener(final String key, final TimerAlarmCallback<?> callback, final long delay) {
		// After the delay, handle runs once and lastActive is set to the time taken just before
		// it, so the first periodic run comes at the first tick one interval later. If handle
		// throws, the callback is never added to the map, but complete still runs.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(delay);
					final long now = SystemClock.elapsedRealtime();
					callback.handle(null);
					callback.setLastActive(now);
					listenerMap.put(key, callback);
					Log.d(TAG, "handle:" + key);
				} catch (Throwable e) {
					e.printStackTrace();
					callback.error(e);
					return;
				} finally {
					callback.complete();
				}
			};
		}.start();
	}

	public void unRegistListener(String key) {
		// A pass already running may or may not still reach the removed callback, since the map's
		// iterator reflects changes only loosely.
		listenerMap.remove(key);
	}

	public void start() {
		timerAlarmReceiver = new TimerAlarmReceiver();
		// The filter action must match the action of the broadcast intent built below, or ticks
		// are never received.
		IntentFilter filter = new IntentFilter("cn.com.bravono.alarmtimer");
		app.registerReceiver(timerAlarmReceiver, filter);

		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("cn.com.bravono.alarmtimer");
		operation = PendingIntent.getBroadcast(app, 0, intent, 0);
		// Uses time since boot and wakes the device. The first broadcast is due at once and
		// repeats every ALARM_INTERVAL, and the receiver is already registered to catch it.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), ALARM_INTERVAL,
				operation);
	}

	public void stop() {
		// Both fields are cleared, so a second stop does nothing and start can set everything up
		// again.
		if (operation != null) {
			am.cancel(operation);
			operation = null;
		}
		if (timerAlarmReceiver != null) {
			app.unregisterReceiver(timerAlarmReceiver);
			timerAlarmReceiver = null;
		}
	}

	public void performHandle() {
		new Thread() {
			public void run() {
				try {
					final Iterator<Entry<String, TimerAlarmCallback<?>>> itr = listenerMap.entrySet().iterator();

					while (itr.hasNext()) {
						final Entry<String, TimerAlarmCallback<?>> entry = itr.next();
						final String key = entry.getKey();
						final TimerAlarmCallback<?> callback = entry.getValue();
						// Records whether handle ran on this pass thread, so complete is called
						// here only in that case.
						boolean ran = false;
						try {
							final long now = SystemClock.elapsedRealtime();
							// lastActive starts at 0, so a newly registered callback fires on the
							// first tick. It is checked and stamped at once, before handle runs, so
							// neither an overlapping pass nor a slow or failing handle starts it again
							// within its interval.
							boolean due;
							synchronized (callback) {
								// Example with interval 5000 and lastActive 100000: a tick at
								// 102000 gives 2000, which is not due; a tick at 106000 gives
								// 6000, which is due and stamps 106000.
								due = now - callback.getLastActive() >= callback.getInterval();
								if (due) {
									callback.setLastActive(now);
								}
							}
							if (due) {
								// The pass does not wait for a new-thread handle and moves on to
								// the next entry straight away.
								if (callback.isNewThread()) {
									new Thread() {
										public void run() {
											try {
												callback.handle(null);
												Log.d(TAG, "handle:" + key);
											} catch (Throwable e) {
												e.printStackTrace();
												callback.error(e);
											} finally {
												callback.complete();
											}
										};
									}.start();
								} else {
									ran = true;
									callback.handle(null);
									Log.d(TAG, "handle:" + key);
								}
							}
						} catch (Throwable e) {
							// An error ends this callback's run only; the pass goes on with the next.
							e.printStackTrace();
							callback.error(e);
						} finally {
							// complete follows a handle run here; a new-thread handle completes on
							// its own thread.
							if (ran) {
								callback.complete();
							}
						}
					}
				} catch (Throwable e) {
					// A failure outside any single callback ends only this pass; the next tick
					// starts a new one.
					e.printStackTrace();
				}
			};
		}.start();
	}

	private class TimerAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each alarm broadcast starts one full pass over the registered callbacks.
			performHandle();
		}
	}
}
