/*
 * Represents one user of the live service as a mutable bean: ratings for three time classes, role
 * flags, membership level and live state (lag, game id, status). The constructors chain down to
 * the full one, which fills every omitted field with a null default and routes the name through
 * setUsername, so a UserImpl never holds a null or empty username. update merges a newer snapshot
 * of the same user under a lock on this instance. equals and hashCode go by username alone.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.User;
import com.dorvolio.live.util.GameTimeClass;

import java.util.Collection;

/**
 * Base user implementation.
 */
public class UserImpl implements User, Constants {

	/**
	 * Takes only a name; every other field gets the null defaults declared below.
	 */
	public UserImpl(String username) {
		this(username, DEFAULT_BLITZ_RATING, DEFAULT_QUICK_RATING, DEFAULT_STANDARD_RATING);
	}

	/**
	 * Takes a name and the three ratings; the remaining fields get the null defaults.
	 */
	public UserImpl(String username, Integer blitzRating, Integer quickRating, Integer standardRating) {
		this(username,
				DEFAULT_CHESS_TITLE, DEFAULT_COUNTRY_CODE,
				blitzRating, quickRating, standardRating,
				DEFAULT_NEWCOMER, DEFAULT_MODERATOR, DEFAULT_MONITOR, DEFAULT_COMPUTER, DEFAULT_AVATAR_PRESENT,
				DEFAULT_MEMBERSHIP_LEVEL,
				DEFAULT_LAG, DEFAULT_GAME_ID, DEFAULT_STATUS);
	}

	public UserImpl(String username,
					String chessTitle, String countryCode,
					Integer blitzRating, Integer quickRating, Integer standardRating,
					Boolean newcomer, Boolean moderator, Boolean monitor, Boolean computer, Boolean avatarPresent,
					Long membershipLevel,
					Long lag, Long gameId, User.Status status) {

		// Goes through setUsername first, so a null name throws NullPointerException and an empty
		// one IllegalArgumentException before any field is set.
		setUsername(username);
		this.chessTitle = chessTitle;
		this.countryCode = countryCode;
		this.blitzRating = blitzRating;
		this.quickRating = quickRating;
		this.standardRating = standardRating;
		this.newcomer = newcomer;
		this.moderator = moderator;
		this.monitor = monitor;
		this.computer = computer;
		this.avatarPresent = avatarPresent;
		this.membershipLevel = membershipLevel;
		this.lag = lag;
		this.gameId = gameId;
		this.status = status;
	}

	/**
	 * Every default is null, so a field left out of a shorter constructor stays unset, and the
	 * Boolean flag getters then report it as false.
	 */
	public static final String DEFAULT_CHESS_TITLE = null;
	public static final String DEFAULT_COUNTRY_CODE = null;
	public static final Integer DEFAULT_BLITZ_RATING = null;
	public static final Integer DEFAULT_QUICK_RATING = null;
	public static final Integer DEFAULT_STANDARD_RATING = null;
	public static final Boolean DEFAULT_NEWCOMER = null;
	public static final Boolean DEFAULT_MODERATOR = null;
	public static final Boolean DEFAULT_MONITOR = null;
	public static final Boolean DEFAULT_COMPUTER = null;
	public static final Boolean DEFAULT_AVATAR_PRESENT = null;
	public static final Long DEFAULT_MEMBERSHIP_LEVEL = null;
	public static final Long DEFAULT_LAG = null;
	public static final Long DEFAULT_GAME_ID = null;
	public static final User.Status DEFAULT_STATUS = null;

	private String username;
	private String chessTitle;
	private String countryCode;
	private Integer blitzRating;
	private Integer quickRating;
	private Integer standardRating;
	private Boolean newcomer;
	private Boolean moderator;
	private Boolean monitor;
	private Boolean computer;
	private Boolean avatarPresent;
	private Long membershipLevel;

	private Long lag;
	private Long gameId;
	private Status status;

	/**
	 * Always returns null here. Tournament and standing toString therefore print a UserImpl as
	 * name(null).
	 */
	public String getAuthKey() {
		return null;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Rejects null with NullPointerException and "" with IllegalArgumentException. A blank name
	 * such as " " passes, because only the length is checked.
	 */
	public void setUsername(String username) throws NullPointerException, IllegalArgumentException {
		if (username == null) {
			throw new NullPointerException("Username must not be null");
		}
		if (username.length() == 0) {
			throw new IllegalArgumentException("Username must not be empty");
		}
		this.username = username;
	}


	public String getChessTitle() {
		return chessTitle;
	}

	public void setChessTitle(String chessTitle) {
		this.chessTitle = chessTitle;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Integer getBlitzRating() {
		return blitzRating;
	}

	public void setBlitzRating(Integer blitzRating) {
		this.blitzRating = blitzRating;
	}

	public Integer getQuickRating() {
		return quickRating;
	}

	public void setQuickRating(Integer quickRating) {
		this.quickRating = quickRating;
	}

	public Integer getStandardRating() {
		return standardRating;
	}

	public void setStandardRating(Integer standardRating) {
		this.standardRating = standardRating;
	}

	/**
	 * Maps each time class to a field: BLITZ to the blitz rating, LIGHTNING to the quick rating
	 * and STANDARD to the standard rating. Any other value yields null, and a null gtc throws
	 * NullPointerException from the switch.
	 */
	public Integer getRatingFor(GameTimeClass gtc) {
		Integer rv;
		switch (gtc) {
			case BLITZ:
				rv = getBlitzRating();
				break;
			case LIGHTNING:
				rv = getQuickRating();
				break;
			case STANDARD:
				rv = getStandardRating();
				break;
			default:
				rv = null;
				break;
		}
		return rv;
	}

	/**
	 * Uses the same mapping as getRatingFor. For a value that is not listed, the call does
	 * nothing.
	 */
	public void setRatingFor(GameTimeClass gtc, Integer newRating) {
		switch (gtc) {
			case BLITZ:
				setBlitzRating(newRating);
				break;
			case LIGHTNING:
				setQuickRating(newRating);
				break;
			case STANDARD:
				setStandardRating(newRating);
				break;
		}
	}

	/**
	 * Treats null as false, so this never returns null even though the return type is Boolean; the
	 * other flag getters follow the same rule.
	 */
	public Boolean isNewcomer() {
		return newcomer != null && newcomer;
	}

	public void setNewcomer(Boolean newcomer) {
		this.newcomer = newcomer;
	}

	public Boolean isModerator() {
		return moderator != null && moderator;
	}

	public void setModerator(Boolean moderator) {
		this.moderator = moderator;
	}

	public Boolean isMonitor() {
		return monitor != null && monitor;
	}

	public void setMonitor(Boolean monitor) {
		this.monitor = monitor;
	}

	/**
	 * Derived, not stored, so there is no setter; change the membership level instead. Returns
	 * true only for a level of 90 or higher: 90 gives true, 89 gives false and null gives false.
	 */
	public Boolean isStaff() {
		return membershipLevel != null && membershipLevel >= 90;
	}

	public Boolean isComputer() {
		return computer != null && computer;
	}

	public void setComputer(Boolean computer) {
		this.computer = computer;
	}

	public Boolean isAvatarPresent() {
		return avatarPresent != null && avatarPresent;
	}

	public void setAvatarPresent(Boolean avatarPresent) {
		this.avatarPresent = avatarPresent;
	}

	public Long getMembershipLevel() {
		return membershipLevel;
	}

	public void setMembershipLevel(Long membershipLevel) {
		this.membershipLevel = membershipLevel;
	}

	public Long getLag() {
		return lag;
	}

	public void setLag(Long lag) {
		this.lag = lag;
	}

	public Long getGameId() {
		return gameId;
	}
	
	public void setGameId(Long gameId) {
		this.gameId = gameId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Lists only the names, so users a and b give "[a, b]" and an empty collection gives "[]".
	 * Order follows the collection's iterator, and a null collection throws NullPointerException.
	 */
	public static String usersShortlyToString(Collection<? extends User> users) {
		String rv = "[";
		String pref = "";
		for (User user : users) {
			rv += pref + user.getUsername();
			pref = ", ";
		}
		rv += "]";
		return rv;
	}

	public void update(UserImpl user) {
		// The debug text, which includes the source's full toString, is built only when debug
		// logging is on, and it is built outside the lock.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Updating user: class=" + getClass().getSimpleName() + ", username='" + getUsername() + "' with " + user);
		}

        // Holding this instance's monitor keeps two concurrent updates of this instance from
        // interleaving their field writes. Readers using the getters do not take the lock.
        synchronized (this) {

            // Reads the source's private fields directly. A null there keeps the current value
            // here.
            if (user.username != null) {
				setUsername(user.username);
			}
			if (user.chessTitle != null) {
				setChessTitle(user.chessTitle);
			}
			if (user.countryCode != null) {
				setCountryCode(user.countryCode);
			}
			if (user.blitzRating != null) {
				setBlitzRating(user.blitzRating);
			}
			if (user.standardRating != null) {
				setStandardRating(user.standardRating);
			}
			if (user.quickRating != null) {
				setQuickRating(user.quickRating);
			}
			if (user.newcomer != null) {
				setNewcomer(user.newcomer);
			}
			if (user.moderator != null) {
				setModerator(user.moderator);
			}
			if (user.monitor != null) {
				setMonitor(user.monitor);
			}
			if (user.computer != null) {
				setComputer(user.computer);
			}
			if (user.avatarPresent != null) {
				setAvatarPresent(user.avatarPresent);
			}
			if (user.membershipLevel != null) {
				setMembershipLevel(user.membershipLevel);
			}
			// Unlike the fields above, lag, game id and status are always copied, so a null in the
			// source clears them here.
			setLag(user.lag);
			setGameId(user.gameId);
			setStatus(user.status);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + doToString() + "}";
	}

	/**
	 * Protected so that subclasses can extend the text that toString wraps in braces. Flags are
	 * printed through their is getters, so unset flags show as false and staff appears as a
	 * computed value.
	 */
	protected String doToString() {
		StringBuilder rv = new StringBuilder();
		String username = getUsername();
		String chessTitle = getChessTitle();
		String countryCode = getCountryCode();
		rv.append("username=");
		if (username != null) {
			rv.append("\"").append(username).append("\"");
		} else {
			rv.append("null");
		}
		rv.append(", chessTitle=");
		if (chessTitle != null) {
			rv.append("\"").append(chessTitle).append("\"");
		} else {
			rv.append("null");
		}
		rv.append(", countryCode=");
		if (countryCode != null) {
			rv.append("\"").append(countryCode).append("\"");
		} else {
			rv.append("null");
		}
		rv.append(", blitz=").append(getBlitzRating());
		rv.append(", quick=").append(getQuickRating());
		rv.append(", standard=").append(getStandardRating());
		rv.append(", newcomer=").append(isNewcomer());
		rv.append(", moderator=").append(isModerator());
		rv.append(", monitor=").append(isMonitor());
		rv.append(", staff=").append(isStaff());
		rv.append(", computer=").append(isComputer());
		rv.append(", avatarPresent=").append(isAvatarPresent());
		rv.append(", membershipLevel=").append(getMembershipLevel());
		rv.append(", lag=").append(getLag());
		rv.append(", gameId=").append(getGameId());
		rv.append(", status=").append(getStatus());
		return rv.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UserImpl user = (UserImpl) o;
		// Compares by username only. The getClass check means a subclass instance never equals a
		// plain UserImpl, even with the same name. The username cannot be null here because every
		// constructor goes through setUsername.
		return username.equals(user.username);
	}

	@Override
	public int hashCode() {
		// Hashes the username only, so it stays consistent with equals; two instances with the
		// same name hash alike whatever their ratings or flags.
		return username.hashCode();
	}

}
