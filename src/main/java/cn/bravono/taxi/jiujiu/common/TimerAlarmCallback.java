/*
 * Holds the scheduling state TimerAlarm reads: the interval between runs and the last run time,
 * both in elapsedRealtime milliseconds. It also holds whether handle gets its own thread.
 * lastActive starts at 0, and the one-argument constructor runs handle on the pass thread.
 */
package cn.bravono.taxi.jiujiu.common;

public abstract class TimerAlarmCallback<T> extends Callback<T> {
	private long interval;
	private long lastActive;
	private boolean newThread;

	public TimerAlarmCallback(long interval) {
		this(interval, false);
	}

	public TimerAlarmCallback(long interval, boolean newThread) {
		this.interval = interval;
		this.newThread = newThread;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getLastActive() {
		return lastActive;
	}

	public void setLastActive(long lastActive) {
		this.lastActive = lastActive;
	}

	public boolean isNewThread() {
		return newThread;
	}

	public void setNewThread(boolean newThread) {
		this.newThread = newThread;
	}

}
