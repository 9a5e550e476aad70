/*
 * Mutable value object for a game challenge: who sent it, an optional addressee, color, rated
 * flag, time control, rating bounds and an optional rematch game id. Every constructor chains into
 * the nine-argument one and fills omitted values from the DEFAULT_ constants, giving an
 * unaddressed, rated challenge with undefined color, a 50/3 time config and no rating bounds. Two
 * setters normalise input: from must be non-null, and a null color becomes UNDEFINED. equals
 * compares ids when both sides have one and otherwise compares every field except id and by.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.client.User;
import com.dorvolio.live.util.GameTimeConfig;

/**
 * <p>The basic implementation of the Challenge interface.</p>
 *
 */
public class ChallengeImpl implements Challenge {

    /**
     * The null defaults mean "not set": no id, no addressee (so the challenge is a seek), no
     * rating bounds and no rematch game.
     */
    public static final Long DEFAULT_ID = null;
    public static final String DEFAULT_TO = null;
    public static final PieceColor DEFAULT_COLOR = PieceColor.UNDEFINED;
    public static final Boolean DEFAULT_RATED = true;
    public static final Integer DEFAULT_BASE_TIME = 50;
    public static final Integer DEFAULT_TIME_INCREMENT = 3;
    /**
     * One instance, shared by every challenge created through the constructors that take no time
     * config.
     */
    public static final GameTimeConfig DEFAULT_GAME_TIME_CONFIG = new GameTimeConfig(DEFAULT_BASE_TIME, DEFAULT_TIME_INCREMENT);
    public static final Integer DEFAULT_MIN_RATING = null;
    public static final Integer DEFAULT_MAX_RATING = null;
    public static final Long DEFAULT_REMATCH_GAME_ID = null;
    private Long id;
    private User from;
    private String to;
    private PieceColor color;
    private Boolean rated;
    private GameTimeConfig gameTimeConfig;
    private Integer minRating;
    private Integer maxRating;
    /**
     * by is only ever set through setBy, never by a constructor, and equals and hashCode leave it
     * out.
     */
    private String by;
    private Long rematchGameId;

    public ChallengeImpl(User from) {
        this(DEFAULT_ID, from);
    }

    /**
     * to is assigned directly by the main constructor and does not go through setTo, so an empty
     * string passed here stays empty and isSeek returns false.
     */
    public ChallengeImpl(User from, String to) {
        this(DEFAULT_ID, from, to, DEFAULT_COLOR, DEFAULT_RATED, DEFAULT_GAME_TIME_CONFIG,
                DEFAULT_MIN_RATING, DEFAULT_MAX_RATING, DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(Long id, User from) {
        this(id, from, DEFAULT_TO, DEFAULT_COLOR, DEFAULT_RATED, DEFAULT_GAME_TIME_CONFIG,
                DEFAULT_MIN_RATING, DEFAULT_MAX_RATING, DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(User from, String to, PieceColor color, Boolean rated,
                         GameTimeConfig gameTimeConfig, Integer minRating, Integer maxRating) {
        this(DEFAULT_ID, from, to, color, rated, gameTimeConfig, minRating, maxRating, DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(Long id, User from, String to, PieceColor color, Boolean rated,
                         GameTimeConfig gameTimeConfig, Integer minRating, Integer maxRating) {
        this(id, from, to, color, rated, gameTimeConfig, minRating, maxRating, DEFAULT_REMATCH_GAME_ID);
    }

    /**
     * from and color go through their setters, so the null rejection and the UNDEFINED fallback
     * apply at construction too. The other fields are stored as given, nulls included.
     */
    public ChallengeImpl(Long id, User from, String to, PieceColor color, Boolean rated,
                         GameTimeConfig gameTimeConfig, Integer minRating, Integer maxRating, Long rematchGameId) {
        this.id = id;
        setFrom(from);
        this.to = to;
        setColor(color);
        this.rated = rated;
        this.gameTimeConfig = gameTimeConfig;
        this.minRating = minRating;
        this.maxRating = maxRating;
        this.rematchGameId = rematchGameId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getFrom() {
        return from;
    }

    public void setFrom(User from) {
        if (from == null) {
            throw new NullPointerException("The user-initiator (the from property) must not be null");
        }

        this.from = from;
    }

    public String getTo() {
        return to;
    }

    /**
     * An empty string becomes null, which turns the challenge into a seek; for example, setTo("")
     * makes isSeek() return true.
     */
    public void setTo(String to) {
        if (to != null && to.length() == 0) {
            to = null;
        }
        this.to = to;
    }

    public PieceColor getColor() {
        return color;
    }

    /**
     * Because the constructor also goes through this setter, color is never null and getColor
     * never returns null.
     */
    public void setColor(PieceColor color) {
        if (color == null) {
            this.color = PieceColor.UNDEFINED;
        } else {
            this.color = color;
        }
    }

    public Boolean isRated() {
        return rated;
    }

    public void setRated(Boolean rated) {
        this.rated = rated;
    }

    public GameTimeConfig getGameTimeConfig() {
        return gameTimeConfig;
    }

    public void setGameTimeConfig(GameTimeConfig gameTimeConfig) {
        this.gameTimeConfig = gameTimeConfig;
    }

    public Integer getMinRating() {
        return minRating;
    }

    public void setMinRating(Integer minRating) {
        this.minRating = minRating;
    }

    public Integer getMaxRating() {
        return maxRating;
    }

    public void setMaxRating(Integer maxRating) {
        this.maxRating = maxRating;
    }

    /**
     * <p>Returns <code>true</code> if this is a seek instance and <code>false</code> if this is an addressed challenge
     * instance (i.e, someone is addressed in the challenge, and {@link #getTo} returns the username).</p>
     *
     * @return <code>true</code> if this is a seek instance and <code>false</code> if this is an addressed challenge
     * instance.
     */
    public boolean isSeek() {
        return to == null;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public Long getRematchGameId() {
        return rematchGameId;
    }

    @Override
    public void setRematchGameId(Long rematchGameId) {
        this.rematchGameId = rematchGameId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("{");
        sb.append("id=").append(id);
        sb.append(", from=").append(from == null || from.getUsername() == null ? null : "\"" + from.getUsername() + "\"");
        sb.append(", to=").append(to == null ? null : "\"" + to + "\"");
        sb.append(", color=").append(color);
        sb.append(", rated=").append(rated);
        sb.append(", gameTimeConfig=").append(gameTimeConfig);
        sb.append(", minRating=").append(minRating);
        sb.append(", maxRating=").append(maxRating);
        sb.append(", isSeek=").append(isSeek());
        sb.append(", by=").append(by == null ? null : "\"" + by + "\"");
        sb.append(", rematchGameId=").append(rematchGameId);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChallengeImpl challenge = (ChallengeImpl) o;

        // When both ids are present, the id alone decides, even if other fields differ; two
        // challenges with id 7 but different colors are equal.
        if (id != null && challenge.id != null) {
            return id.equals(challenge.id);
        }

        if (color != null ? !color.equals(challenge.color) : challenge.color != null) {
            return false;
        }

        // from cannot be null here, because setFrom rejects null both in the constructor and
        // later.
        if (!from.equals(challenge.from)) {
            return false;
        }

        if (gameTimeConfig != null ? !gameTimeConfig.equals(challenge.gameTimeConfig) : challenge.gameTimeConfig != null) {
            return false;
        }

        if (maxRating != null ? !maxRating.equals(challenge.maxRating) : challenge.maxRating != null) {
            return false;
        }

        if (minRating != null ? !minRating.equals(challenge.minRating) : challenge.minRating != null) {
            return false;
        }

        if (rated != null ? !rated.equals(challenge.rated) : challenge.rated != null) {
            return false;
        }

        if (to != null ? !to.equals(challenge.to) : challenge.to != null) {
            return false;
        }

        if (rematchGameId != null ? !rematchGameId.equals(challenge.rematchGameId) : challenge.rematchGameId != null) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Like equals, an id alone decides.
        if (id != null) return id.hashCode();
        // from needs no null guard because setFrom rejects null. The other fields use the usual
        // 31-multiplier fold, with a null field contributing 0.
        int result = from.hashCode();
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (rated != null ? rated.hashCode() : 0);
        result = 31 * result + (gameTimeConfig != null ? gameTimeConfig.hashCode() : 0);
        result = 31 * result + (minRating != null ? minRating.hashCode() : 0);
        result = 31 * result + (maxRating != null ? maxRating.hashCode() : 0);
        result = 31 * result + (rematchGameId != null ? rematchGameId.hashCode() : 0);
        return result;
    }
}
