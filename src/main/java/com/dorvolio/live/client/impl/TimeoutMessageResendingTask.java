/*
 * Republishes a stored timeout message on the UserServices channel each time doRun is called,
 * until it has done so MAX_EXECUTION_COUNT times or the game has ended, then cancels itself. A
 * debug game listener, when set, is told of each republish and of the cancellation.
 */
package com.dorvolio.live.client.impl;

import java.util.Map;

public class TimeoutMessageResendingTask extends MessageResendingTask {

	/**
	 * Maximum number of times the timeout message is republished.
	 */
	public static final int MAX_EXECUTION_COUNT = 100;

	private final GameImpl game;
	private int executionCounter;

	public TimeoutMessageResendingTask(SystemUserImpl user, GameImpl game, Map<String, Object> cometdMessageData) {
		super(genTaskId(user, game.getId()), user, cometdMessageData);
		this.game = game;
	}

	/**
	 * The id combines username and game id, so each user and game pair gets a single id.
	 */
	public static String genTaskId(SystemUserImpl user, long gameId) {
		return TimeoutMessageResendingTask.class.getSimpleName() + ": username=" + user.getUsername() + ", gameId=" + gameId;
	}

	public void doRun() {
		// Post-increment means calls 1 through 100 publish and the 101st cancels; an ended game
		// cancels on the next call regardless of the count.
		if (executionCounter++ < MAX_EXECUTION_COUNT && !game.isEnded()) {
			getUser().publishMessage(ChannelDefinition.UserServices, getCometdMessageData());
			if (getUser().getDebugGameListener() != null) {
				getUser().getDebugGameListener().onTimeoutRepublished(game);
			}
		} else {
			cancel();
			if (getUser().getDebugGameListener() != null) {
				getUser().getDebugGameListener().onTimeoutRepublishCancelled(game);
			}
		}
	}

	public GameImpl getGame() {
		return game;
	}
}
