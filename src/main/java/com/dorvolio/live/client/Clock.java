package com.dorvolio.live.client;

import org.apache.log4j.Logger;

/**
 * Represents a player's clock
 */
public interface Clock extends Constants {
    /**
     * This LOG hides Constants.LOG inside Clock, so unqualified LOG here refers to this logger.
     */
    static final Logger LOG = Logger.getLogger(Clock.class.getName());

    /**
     * @return a game this clock belongs to
     */
    Game getGame();

    /**
     * @return an initial clock value in milliseconds
     */
    long getInitialValue();

    /**
     * @return an increment value in milliseconds
     */
    long getIncrementValue();

    /**
     * @return a clock time value received from the server in milliseconds (can be used for debugging purposes)
     */
    long getServerValue();

    /**
     * @return current approximate clock time value in milliseconds
     */
    long getActualValue();

    /**
     * @return true if clock is running/ticking
     */
    boolean isRunning();

    /**
     * @return true if the clock belongs to a white player
     */
    boolean isWhiteClock();

    /**
     * @return true if the clock belongs to a black player
     */
    boolean isBlackClock();

    /**
     * @return true if the clock belongs to a current player (viewed by observer)
     */
    boolean isPlayerClock();

    /**
     * @return true if the clock belongs to a current opponent (viewed by observer)
     */
    boolean isOpponentClock();

    /**
     * Observer-mode clocks are viewed by an observer, so player and opponent are relative to that
     * view.
     */
    boolean isObserverModeClock();

    /**
     * Delay applied to the opponent clock, in the same milliseconds as the other values.
     */
    long getOpponentClockDelay();

}
