package com.dorvolio.live.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Class representing the odds aspects of the end of the game, score and other.
 */
public final class GameResult {

	/**
	 * Declared before the constants so the map exists when their constructors register them.
	 */
	private static final Map<String, GameResult> map = new HashMap<String, GameResult>();

	/**
	 * Special code for undefined game result.
	 */
	public static final GameResult NONE = new GameResult(null, null, null);

	public static final GameResult WIN = new GameResult("win", 1d, true);

	public static final GameResult CHECKMATED = new GameResult("checkmated", 0d, true);

	public static final GameResult DRAW_AGREED = new GameResult("agreed", 0.5d, true);

	public static final GameResult DRAW_BY_REPETITION = new GameResult("repetition", 0.5d, false);

	public static final GameResult TIMEOUT = new GameResult("timeout", 0d, true);

	public static final GameResult RESIGNED = new GameResult("resigned", 0d, true);

	public static final GameResult STALEMATE = new GameResult("stalemate", 0.5d, true);

	public static final GameResult LOSE = new GameResult("lose", 0d, true);

	public static final GameResult DRAW_BY_INSUFFICIENT_MATERIAL = new GameResult("insufficient", 0.5d, true);

	public static final GameResult DRAW_BY_50_MOVE = new GameResult("50move", 0.5d, false);

	public static final GameResult ABANDONED = new GameResult("abandoned", 0d, true);

	public static final GameResult ABORTED = new GameResult("aborted", 0d, true);

	/**
	 * Payload: short code.
	 */
	private final String code;

	/**
	 * Payload: score for specified code.
	 */
	private final Double score;

	/**
	 * Payload: auto-finish flag.
	 */
	private final Boolean autoFinish;

	public String getCode() {
		return code;
	}

	public Double getScore() {
		return score;
	}

	public Boolean getAutoFinish() {
		return autoFinish;
	}

	/**
	 * Creates new game result instance.
	 *
	 * @param code       short code
	 * @param score      score for specified code
	 * @param autoFinish auto-finish flag
	 */
	private GameResult(String code, Double score, Boolean autoFinish) {
		this.code = code;
		this.score = score;
		this.autoFinish = autoFinish;
		// Each code maps to one instance; a repeated code would replace the earlier entry.
		map.put(code, this);
	}

	/**
	 * Returns null for an unknown code.
	 */
	public static GameResult getGameResultByCode(String code) {
		return map.get(code);
	}

	@Override
	public String toString() {
		return code;
	}
}
