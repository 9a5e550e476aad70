/*
 * Holds the settings of one bot challenge and reads a numbered list of them from a Config.
 * readChallengeConfigs builds instances through the private constructor by reading ten suffixed
 * properties for each index. The public constructor copies the seven game settings of an existing
 * Challenge and leaves the three extra values at their defaults. Fields are set only inside this
 * class and are exposed through getters, so an instance is not changed after construction.
 */
package com.dorvolio.live.util.config;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.PieceColor;

import java.util.LinkedList;
import java.util.List;

/**
 * Class <code>ChallengeConfig</code> is used to define bot challenge properties
 */
public class ChallengeConfig {

	/**
	 * Each suffix is appended to the prefix plus the index: for prefix "p." and index 2, the color
	 * key is "p." + 2 + ".color" = "p.2.color".
	 */
	public static final String SUFFIX_COLOR = ".color";
	public static final String SUFFIX_RATED = ".rated";
	public static final String SUFFIX_BASE_TIME = ".gameTimeConfig.baseTime";
	public static final String SUFFIX_TIME_INCREMET = ".gameTimeConfig.timeIncrement";
	public static final String SUFFIX_MIN_RATING = ".minRating";
	public static final String SUFFIX_MAX_RATING = ".maxRating";
	public static final String SUFFIX_TO = ".to";
	public static final String SUFFIX_RANDOM_PROBABILITY = ".randomProbability";
	/**
	 * Both around keys extend the plain time keys, so "p.1.gameTimeConfig.baseTime" and
	 * "p.1.gameTimeConfig.baseTime.around" are separate properties, each read on its own.
	 */
	public static final String SUFFIX_BASE_TIME_AROUND = ".gameTimeConfig.baseTime.around";
	public static final String SUFFIX_TIME_INCREMENT_AROUND = ".gameTimeConfig.timeIncrement.around";

	/**
	 * Used only by readChallengeConfigs, which assigns every field itself.
	 */
	private ChallengeConfig() {}

	/**
	 * Both the challenge and its game time config are dereferenced, so neither may be null.
	 */
	public ChallengeConfig(Challenge challenge) {
		this.color = challenge.getColor();
		this.rated = challenge.isRated();
		this.baseTime = challenge.getGameTimeConfig().getBaseTime();
		this.timeIncrement = challenge.getGameTimeConfig().getTimeIncrement();
		this.minRating = challenge.getMinRating();
		this.maxRating = challenge.getMaxRating();
		this.to = challenge.getTo();
		
		// A Challenge carries no random or around values, so these three take their defaults,
		// which are all null.
		this.randomProbability = DEFAULT_RANDOM_PROBABILITY;
		this.baseTimeAround = DEFAULT_BASE_TIME_AROUND;
		this.timeIncrementAround = DEFAULT_TIME_INCREMENT_AROUND;
	}

	/**
	 * These apply only to the single fallback built by readChallengeConfigs. An indexed config
	 * that leaves a property unset keeps null, not these values.
	 */
	public static final PieceColor DEFAULT_COLOR = PieceColor.UNDEFINED;
	public static final Boolean DEFAULT_RATED = true;
	public static final Integer DEFAULT_BASE_TIME = 500;
	public static final Integer DEFAULT_TIME_INCREMET = 10;
	public static final Integer DEFAULT_MIN_RATING = null;
	public static final Integer DEFAULT_MAX_RATING = null;
	public static final String DEFAULT_TO = null;
	public static final Integer DEFAULT_RANDOM_PROBABILITY = null;
	public static final Integer DEFAULT_BASE_TIME_AROUND = null;
	public static final Integer DEFAULT_TIME_INCREMENT_AROUND = null;

	/**
	 * Any of these fields may be null when its property was absent.
	 */
	private PieceColor color;
	private Boolean rated;
	private Integer baseTime;
	private Integer timeIncrement;
	private Integer minRating;
	private Integer maxRating;
	private String to;
	
	private Integer randomProbability;
	private Integer baseTimeAround;
	private Integer timeIncrementAround;
	

	/**
	 * Returns configs for indexes 1, 2, 3 and onward, stopping at the first index whose ten
	 * properties all read as null. A gap therefore ends the list: with p.1 and p.3 set but nothing
	 * under p.2, only p.1 is returned. A null config or null prefix skips reading entirely. When
	 * getDefaultIfNoFound is true and nothing was read, the list holds one config built from the
	 * DEFAULT constants; otherwise it may be empty. The result is never null.
	 */
	public static List<ChallengeConfig> readChallengeConfigs(Config config, String propertiesPrefix, boolean getDefaultIfNoFound) {
		List<ChallengeConfig> rv = new LinkedList<ChallengeConfig>();

		if (config != null && propertiesPrefix != null) {
			// read indexed configs until the first index with no properties at all
			for (int i = 1;; i++) {
				ChallengeConfig challengeConfig = new ChallengeConfig();

				Integer integerColor = config.getInteger(propertiesPrefix + i + SUFFIX_COLOR);
				// Color is stored as an integer and mapped with PieceColor.fromInteger. An absent
				// value stays null so it counts toward the stop check below.
				challengeConfig.color = integerColor != null ? PieceColor.fromInteger(integerColor) : null;
				challengeConfig.rated = config.getBoolean(propertiesPrefix + i + SUFFIX_RATED);
				challengeConfig.baseTime = config.getInteger(propertiesPrefix + i + SUFFIX_BASE_TIME);
				challengeConfig.timeIncrement = config.getInteger(propertiesPrefix + i + SUFFIX_TIME_INCREMET);
				challengeConfig.minRating = config.getInteger(propertiesPrefix + i + SUFFIX_MIN_RATING);
				challengeConfig.maxRating = config.getInteger(propertiesPrefix + i + SUFFIX_MAX_RATING);
				challengeConfig.to = config.getString(propertiesPrefix + i + SUFFIX_TO);
				
				challengeConfig.randomProbability = config.getInteger(propertiesPrefix + i + SUFFIX_RANDOM_PROBABILITY);
				challengeConfig.baseTimeAround = config.getInteger(propertiesPrefix + i + SUFFIX_BASE_TIME_AROUND);
				challengeConfig.timeIncrementAround = config.getInteger(propertiesPrefix + i + SUFFIX_TIME_INCREMENT_AROUND);

				// An integer value that cannot be parsed also reads as null from Config, so such a
				// value alone does not keep the index in the list.
				if (challengeConfig.color == null
						&& challengeConfig.rated == null
						&& challengeConfig.baseTime == null
						&& challengeConfig.timeIncrement == null
						&& challengeConfig.minRating == null
						&& challengeConfig.maxRating == null
						&& challengeConfig.to == null
						&& challengeConfig.randomProbability == null
						&& challengeConfig.baseTimeAround == null
						&& challengeConfig.timeIncrementAround == null)
					break;

				rv.add(challengeConfig);
				Config.LOG.debug("ChallengeConfig read: " + propertiesPrefix + i + ": " + challengeConfig);
			}
		}

		if (getDefaultIfNoFound && rv.size() == 0) {
			ChallengeConfig challengeConfig = new ChallengeConfig();
			
			challengeConfig.color = DEFAULT_COLOR;
			challengeConfig.rated = DEFAULT_RATED;
			challengeConfig.baseTime = DEFAULT_BASE_TIME;
			challengeConfig.timeIncrement = DEFAULT_TIME_INCREMET;
			challengeConfig.minRating = DEFAULT_MIN_RATING;
			challengeConfig.maxRating = DEFAULT_MAX_RATING;
			challengeConfig.to = DEFAULT_TO;
			challengeConfig.randomProbability = DEFAULT_RANDOM_PROBABILITY;
			challengeConfig.baseTimeAround = DEFAULT_BASE_TIME_AROUND;
			challengeConfig.timeIncrementAround = DEFAULT_TIME_INCREMENT_AROUND;
			
			rv.add(challengeConfig);
		}

		return rv;
	}

	public PieceColor getColor() {
		return color;
	}
	public Boolean isRated() {
		return rated;
	}
	
	public Integer getBaseTime() {
		return baseTime;
	}
	public Integer getTimeIncrement() {
		return timeIncrement;
	}
	public Integer getMinRating() {
		return minRating;
	}
	public Integer getMaxRating() {
		return maxRating;
	}
	public String getTo() {
		return to;
	}

	/**
	 * A config without a target counts as a seek. Any non-null to, even an empty string, makes
	 * this false.
	 */
	public boolean isSeek() {
		return to == null;
	}
	
	public Integer getRandomProbability() {
		return randomProbability;
	}

	public Integer getBaseTimeAround() {
		return baseTimeAround;
	}

	public Integer getTimeIncrementAround() {
		return timeIncrementAround;
	}



	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ChallengeConfig that = (ChallengeConfig) o;

		// Compares color, rated, baseTime, timeIncrement, minRating, maxRating and to, with two
		// nulls counting as equal. The random and around values are not compared, which matches
		// hashCode.
		return !(baseTime != null ? !baseTime.equals(that.baseTime) : that.baseTime != null) && !(color != null ? !color.equals(that.color) : that.color != null) && !(maxRating != null ? !maxRating.equals(that.maxRating) : that.maxRating != null) && !(minRating != null ? !minRating.equals(that.minRating) : that.minRating != null) && !(rated != null ? !rated.equals(that.rated) : that.rated != null) && !(timeIncrement != null ? !timeIncrement.equals(that.timeIncrement) : that.timeIncrement != null) && !(to != null ? !to.equals(that.to) : that.to != null);

	}

	@Override
	public int hashCode() {
		// Combines the same seven fields as equals with the multiply-by-31 scheme, where null
		// contributes 0, so equal configs hash equally.
		int result = color != null ? color.hashCode() : 0;
		result = 31 * result + (rated != null ? rated.hashCode() : 0);
		result = 31 * result + (baseTime != null ? baseTime.hashCode() : 0);
		result = 31 * result + (timeIncrement != null ? timeIncrement.hashCode() : 0);
		result = 31 * result + (minRating != null ? minRating.hashCode() : 0);
		result = 31 * result + (maxRating != null ? maxRating.hashCode() : 0);
		result = 31 * result + (to != null ? to.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// The target is quoted so that an empty target shows as "" and can be told apart from
		// null.
		return getClass().getSimpleName() + "{" +
				"color=" + color +
				", rated=" + rated +
				", baseTime=" + baseTime +
				", timeIncrement=" + timeIncrement +
				", minRating=" + minRating +
				", maxRating=" + maxRating +
				", to=" + (to != null ? "\"" + to + "\"" : null) +
				", randomProbability=" + randomProbability +
				", baseTimeAround=" + baseTimeAround +
				", timeIncrementAround=" + timeIncrementAround +
				'}';
	}

}
