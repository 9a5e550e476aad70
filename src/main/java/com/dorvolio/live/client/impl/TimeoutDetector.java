/*
 * Checks for game timeouts with one-shot tasks on a single shared daemon Timer, tracking each
 * pending task in a concurrent map keyed by the user's auth key and game id. detectTimeout
 * replaces any pending task for that key with a new one scheduled after the player's remaining
 * clock. When a task runs, it claims its key; if the clock is then zero or below, it makes the
 * user send a timeout. cancelDetection removes and cancels a pending task.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detects game timeout conditions using one-shot timer tasks.
 */
public class TimeoutDetector implements Constants {
	public static void detectTimeout(SystemUserImpl user, GameImpl game) {
		if (!user.isGameTimeoutDetectionEnabled()) {
			return;
		}
		if (game.isEnded()) {
			return;
		}

		// add padding
		long scheduleIn = game.getActualClockForPlayer(user.getUsername()) * 100L + 100L;
		// Schedules only for a positive delay no longer than base time * 200; a clock of -1 gives
		// 0 and is skipped, and with base time 600 the limit is 120000 ms.
		if (scheduleIn > 0 && scheduleIn <= game.getGameTimeConfig().getBaseTime() * 100L * 2) {
			String taskKey = genDetectionTaskKey(user, game);
			// The previous task for this user and game is removed and cancelled first, so at most
			// one map entry exists per key.
			cancelDetection(taskKey);
			DetectionTask newTask = new DetectionTask(user, game);
			detector.schedule(newTask, scheduleIn);
			detectionTasks.put(taskKey, newTask);
		}
	}

    public static void cancelDetection(SystemUserImpl user, GameImpl game) {
		if (user.isGameTimeoutDetectionEnabled()) {
			String taskKey = genDetectionTaskKey(user, game);
			cancelDetection(taskKey);
		}
	}

	public static int getDetectionTaskCount() {
		return detectionTasks.size();
	}

	protected static void cancelDetection(String detectionTaskKey) {
		DetectionTask detectionTask = detectionTasks.remove(detectionTaskKey);
		if (detectionTask != null) {
			detectionTask.cancel();
		}
	}

	protected static class DetectionTask extends TimerTask {
		private SystemUserImpl user;
		private GameImpl game;

		public DetectionTask(SystemUserImpl user, GameImpl game) {
			this.user = user;
			this.game = game;
		}

		@Override
		public void run() {
			Long actualClock = null;
			try {
				if (!game.isEnded()) {
					// The two-argument remove succeeds only if the map still points at this task,
					// so a task that was replaced or cancelled does nothing.
					if (detectionTasks.remove(genDetectionTaskKey(user, game), this)) {
						actualClock = game.getActualClockForPlayer(user.getUsername());
						// A null or positive clock means no timeout, and nothing is sent.
						if (actualClock != null && actualClock <= 0) {
							// timeout detected
							LOG.warn("Timeout detected: user=" + user.getUsername() + ", gameId=" + game.getId() + ", gameSeq=" +
							        game.getSeq() + ", actualClock=" + actualClock);
							user.sendTimeout(game);
						}
					}
				}
			} catch (Exception x) {
				LOG.warn("Timeout detection task failed: user=" + user.getUsername() + ", gameId=" + game.getId() + ", gameSeq=" +
				        game.getSeq() + ", actualClock=" + actualClock, x);
			}
			// Runs on every path, even after an exception, so this task's own map entry is
			// cleared; a newer task scheduled for the same key is kept.
			detectionTasks.remove(genDetectionTaskKey(user, game), this);
		}
	}

	protected static String genDetectionTaskKey(SystemUserImpl user, GameImpl game) {
		// Produces keys such as "authKey-123", so one user has a separate task for each game.
		return new StringBuilder(user.getAuthKey()).append('-').append(game.getId()).toString();
	}

	/**
	 * One daemon thread runs every task in turn and does not keep the JVM alive on its own.
	 */
	private final static Timer detector = new Timer(TimeoutDetector.class.getSimpleName(), true);
	private static final ConcurrentHashMap<String, DetectionTask> detectionTasks = new ConcurrentHashMap<String, DetectionTask>();

	private static final long MONITOR_POLLING_INTERVAL = 60 * 1000L;
	private static final MonitorTask monitorTask = new MonitorTask();

	private final static class MonitorTask extends TimerTask {
		private final AtomicBoolean scheduled = new AtomicBoolean();

		public void run() {
			LOG.warn("TimeoutDetector: taskCount=" + detectionTasks.size());
		}
	}
}
