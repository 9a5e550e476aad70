/*
 * Holds a game's base time and optional per-move increment, and classifies the game by an expected
 * duration of the base plus 40 increments. Every classification method, toString and toJSON
 * recompute this value and therefore need a non-null baseTime. Equality and hashing use only the
 * two stored fields.
 */
package com.dorvolio.live.util;

import com.dorvolio.live.tools.Assert;

import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public final class GameTimeConfig implements JSON.Convertible {
    /**
     * The thresholds are 1800 and 9000, in the same units as baseTime and timeIncrement.
     */
    private static final int MIN_EXPECTED_BLITZ_TIME = 60 * 30;
    private static final int MIN_EXPECTED_STANDARD_TIME = 60 * 150;

    private Integer baseTime;
    private Integer timeIncrement;

    public GameTimeConfig() { }

    public GameTimeConfig(Integer baseTime, Integer timeIncrement) {
        this.baseTime = baseTime;
        this.timeIncrement = timeIncrement;
    }

    public Integer getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(Integer baseTime) {
        this.baseTime = baseTime;
    }

    public Integer getTimeIncrement() {
        return timeIncrement;
    }

    public void setTimeIncrement(Integer timeIncrement) {
        this.timeIncrement = timeIncrement;
    }

    public int getExpectedDuration() {
        Assert.assertNotNull(baseTime);
        // A null increment counts as 0. Example: base 180 with increment 2 gives 180 + 80 = 260.
        return baseTime + 40 * (timeIncrement == null ? 0 : timeIncrement);
    }

    public boolean isLightning() {
        int expectedDuration = getExpectedDuration();
        // Example: 260 is below 1800, so the game is lightning; a base of 1800 with no increment
        // is the smallest blitz.
        return expectedDuration < MIN_EXPECTED_BLITZ_TIME;
    }

    public boolean isBlitz() {
        int expectedDuration = getExpectedDuration();
        return expectedDuration >= MIN_EXPECTED_BLITZ_TIME && expectedDuration < MIN_EXPECTED_STANDARD_TIME;
    }

    public boolean isStandard() {
        int expectedDuration = getExpectedDuration();
        return expectedDuration >= MIN_EXPECTED_STANDARD_TIME;
    }

    public GameTimeClass getGameTimeClass() {
        int expectedDuration = getExpectedDuration();
        // The ranges are half-open at each threshold, so exactly 9000 counts as standard and not
        // blitz.
        if (expectedDuration < MIN_EXPECTED_BLITZ_TIME) {
            return GameTimeClass.LIGHTNING;
        }
        if (expectedDuration >= MIN_EXPECTED_STANDARD_TIME) {
            return GameTimeClass.STANDARD;
        }
        return GameTimeClass.BLITZ;
    }

    @Override
    public void fromJSON(Map object) {
    }

    @Override
    public void toJSON(JSON.Output out) {
        out.add("basetime", baseTime);
        out.add("timeinc", timeIncrement);
        // The type is written as the enum constant's name, such as "BLITZ", not its lowercase
        // value.
        out.add("type", getGameTimeClass().toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GameTimeConfig that = (GameTimeConfig) o;

        // A null field equals only another null field.
        if (baseTime != null ? !baseTime.equals(that.baseTime) : that.baseTime != null) return false;
        if (timeIncrement != null ? !timeIncrement.equals(that.timeIncrement) : that.timeIncrement != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = baseTime != null ? baseTime.hashCode() : 0;
        result = 31 * result + (timeIncrement != null ? timeIncrement.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // This throws when baseTime is null, because it calls getExpectedDuration.
        return getClass().getSimpleName() + "{" +
                "baseTime=" + baseTime +
                ", timeIncrement=" + timeIncrement +
                ", expectedDuration=" + getExpectedDuration() +
                ", gameTimeClass=" + getGameTimeClass() +
                '}';
    }
}
