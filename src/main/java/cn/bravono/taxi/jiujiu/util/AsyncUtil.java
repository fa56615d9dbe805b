/*
 * Starts a new thread for every call and catches any Throwable from the task, including errors,
 * then posts one Runnable to the main looper that calls handle or error and then complete. With a
 * null callback the task still runs and nothing is reported.
 */
package cn.bravono.taxi.jiujiu.util;

import android.os.Handler;
import android.os.Looper;

import cn.bravono.taxi.jiujiu.common.LoadCallback;

import java.util.concurrent.Callable;

/**
 * 异步执行：onStart在调用线程执行，任务在后台线程执行，结果在主线程回调
 */
public class AsyncUtil {

	public static <T> void goAsync(final Callable<T> task, final LoadCallback<T> callback) {
		if (callback != null) {
			callback.onStart();
		}
		new Thread() {
			public void run() {
				T result = null;
				Throwable error = null;
				try {
					result = task.call();
				} catch (Throwable e) {
					error = e;
				}
				final T result0 = result;
				final Throwable error0 = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (callback == null) {
							return;
						}
						try {
							if (error0 == null) {
								callback.handle(result0);
							} else {
								callback.error(error0);
							}
						} finally {
							// complete sits in finally, so it runs even when handle or error
							// throws; that exception still propagates on the main thread
							// afterwards.
							callback.complete();
						}
					}
				});
			}
		}.start();
	}
}
