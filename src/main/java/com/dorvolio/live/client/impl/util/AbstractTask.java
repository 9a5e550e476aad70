package com.dorvolio.live.client.impl.util;

import com.dorvolio.live.client.Constants;

import java.util.TimerTask;

/**
 * Base of the client's tasks: runs once at once, logs its failures and can be cancelled while it
 * waits on the executor's timer.
 */
public abstract class AbstractTask implements Task, Constants {

	private final String name;
	private TimerTask timerTask;

	public AbstractTask(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getDelay() {
		return 0;
	}

	public long getPeriod() {
		return 0;
	}

	public void prepare() {
	}

	/**
	 * Failures are only logged, not rethrown.
	 */
	public void handleException(Exception x) {
		LOG.error("Task failed: " + name, x);
	}

	public void setTimerTask(TimerTask timerTask) {
		this.timerTask = timerTask;
	}

	/**
	 * This has no effect until a timer task has been set.
	 */
	public void cancel() {
		if (timerTask != null)
			timerTask.cancel();
	}
}
