package com.dorvolio.live.client;

import java.util.Map;

/**
 * Server Stats response container.
 */
public interface ServerStats {
    /**
     * All counts are primitive, so an implementation must return a number even when the server
     * sends none.
     */
    int getUsersCount();

    int getGamesCount();

    int getSeeksCount();

    int getTournamentsCount();

    int getDcUsersCount();

    int getDcUsersProp();

    int getDcGamesCount();

    int getDcGamesProp();

    /**
     * This is the only map-valued figure. The interface promises no key order and no non-null
     * result.
     */
    Map<String, Long> getDcSpecCountries();

    MemoryUsage getMemoryUsage();

    /**
     * Minimum number of task dispatcher active threads.
     *
     * @return Minimum number of task dispatcher active threads
     */
    int getMinDispatchedActive();

    /**
     * Average number of task dispatcher active threads for last minute.
     *
     * @return Average number of task dispatcher active threads
     */
    int getAvgDispatchedActive();

    /**
     * Maximum number of task dispatcher active threads for last minute.
     *
     * @return Maximum number of task dispatcher active threads
     */
    int getMaxDispatchedActive();

    /**
     * Maximum number of task dispatcher active threads since server running.
     *
     * @return Maximum number of task dispatcher active threads
     */
    int getDispatchedActiveMax();

    /**
     * Average tasks dispatching time since the server was started.
     *
     * @return Average tasks dispatching time
     */
    double getDispatchedTimeAverage();
}
