/*
 * Supplies the current time in milliseconds and schedules TimerTasks, either on one lazily created
 * shared Timer or on a Timer the caller passes. The instance is created on first getInstance and
 * can be replaced through setTimingProvider, e.g. with a subclass that overrides getTime.
 */
package com.dalrovex.utils;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class TimingProvider {
	private static final Logger logger = LoggerFactory.getLogger(TimingProvider.class);
	private static TimingProvider instance = null;

	public static TimingProvider getInstance() {
		if (instance == null) {
			instance = new TimingProvider();
		}
		return instance;
	}

	public static void setTimingProvider(TimingProvider timingProvider) {
		instance = timingProvider;
	}

	private volatile Timer timer;

	public TimingProvider()  {}

	public long getTime() {
		return System.currentTimeMillis();
	}

	public void setTimeout(int timeout, TimerTask task) {
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(task, timeout);
	}

	public void setTimeout(int timeout, TimerTask task, Timer specificTimer) {
		specificTimer.schedule(task, timeout);
	}

	public void setInterval(int delay, int interval, TimerTask task) {
		if (timer == null) {
			timer = new Timer();
		}
		// Runs first after delay ms, then every interval ms measured from the scheduled start, not
		// from when the previous run ended.
		timer.scheduleAtFixedRate(task, delay, interval);
	}

	public void setInterval(int delay, int interval, TimerTask task, Timer specificTimer) {
		specificTimer.scheduleAtFixedRate(task, delay, interval);
	}

	public void unsetTimerTask(TimerTask task) {
		// Cancels only this task; the Timer and its other tasks keep running.
		task.cancel();
	}
}
