/*
 * Runs Task objects in one of three modes fixed at construction: on a daemon Timer owned by the
 * executor, on a new thread per task, or directly in the caller. Every mode first calls
 * task.prepare() in the caller's thread. Exceptions from preparing, scheduling or running all go
 * to task.handleException. The Timer exists only in Timer mode; start() replaces it and
 * terminate() drops it.
 */
package com.dorvolio.live.client.impl.util;

import com.dorvolio.live.client.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class ConcurrentTaskExecutor implements TaskExecutor, Constants {

	public static enum ExecuteMethod {
		Timer, Thread, Synchronous
	}

	public static final ExecuteMethod DEFAULT_EXECUTE_METHOD = ExecuteMethod.Timer;

	private final String name;
	private final ExecuteMethod executeMethod;
	private Timer timer;

	/**
	 * Shared by all instances to number unnamed executors, so the first gets the class name with 0
	 * appended, the next with 1.
	 */
	private static int serialNumber = 0;

	public ConcurrentTaskExecutor(String name) {
		this(name, DEFAULT_EXECUTE_METHOD);
	}

	public ConcurrentTaskExecutor(String name, ExecuteMethod executeMethod) {
		this.name = name != null ? name : ConcurrentTaskExecutor.class.getName() + serialNumber++;
		this.executeMethod = executeMethod != null ? executeMethod : DEFAULT_EXECUTE_METHOD;
		start();
	}

	public String getName() {
		return name;
	}

	public ExecuteMethod getExecuteMethod() {
		return executeMethod;
	}

	public boolean isStarted() {
		// Thread and Synchronous modes need no timer, so they always count as started.
		return executeMethod != ExecuteMethod.Timer || timer != null;
	}

	public void start() {
		// Cancelling the old timer discards every task still scheduled on it before a fresh daemon
		// timer replaces it.
		if (timer != null)
			timer.cancel();
		timer = (executeMethod == ExecuteMethod.Timer) ? new Timer(name, true) : null;
	}

	public void terminate() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void execute(final Task task) {
		try {
			task.prepare();

			// A new TimerTask is built on each call, since a TimerTask that was already scheduled
			// or cancelled cannot be scheduled again.
			final TimerTask runnable = new TimerTask() {
				@Override
				public void run() {
					try {
						if (LOG.isDebugEnabled())
							LOG.debug("Asynchronous execution of the task: " + task.getName());
						task.execute();
					} catch (Exception x) {
						task.handleException(x);
					}
				}
			};

			if (executeMethod == ExecuteMethod.Synchronous) {
				// This skips the debug log and the runnable's own catch, but a failure still
				// reaches handleException through the outer catch.
				task.execute(); // execute immediately
			} else if (executeMethod == ExecuteMethod.Timer) {
				if (task instanceof AbstractTask)
					((AbstractTask) task).setTimerTask(runnable);
				// A negative delay is clamped to zero and never repeats, so delay -5 with period
				// 1000 runs once right away. After terminate() the timer is null, and the failed
				// scheduling call is passed to handleException.
				long delay = task.getDelay();
				// Repeats when the period is positive and the delay is not negative; otherwise the
				// task runs once.
				if (delay >= 0 && task.getPeriod() > 0)
					timer.schedule(runnable, delay, task.getPeriod());
				else
					timer.schedule(runnable, delay >= 0 ? delay : 0);
			} else if (executeMethod == ExecuteMethod.Thread) {
				new Thread(runnable, name + "-" + task.getName()).start();
			}
		} catch (Exception x) {
			task.handleException(x);
		}
	}
}
