package com.dorvolio.live.client;

import com.dorvolio.live.util.GameTimeClass;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User.
 */
public interface User {
    String getAuthKey();

    String getUsername();

    String getChessTitle();

    String getCountryCode();

    Integer getBlitzRating();

    Integer getQuickRating();

    Integer getStandardRating();

    Integer getRatingFor(GameTimeClass gameTimeClass);

    Boolean isNewcomer();

    Boolean isModerator();

    Boolean isMonitor();

    Boolean isStaff();

    Boolean isComputer();

    Boolean isAvatarPresent();

    /**
     * Returns user level in the membership community, value depends on membership type and expiration time.
     * @return user membership level
     */
    Long getMembershipLevel();

    /**
     * Returns user current lag
     * @return user current lag
     */
    Long getLag();

    /**
     * Returns user current game id, {@code null} if user is not playing/observing a game right now
     * @return user current game id (or {@code null}).
     */
    Long getGameId();

    Status getStatus();

    enum Status {
        ONLINE,
        PLAYING,
        IDLE,
        OFFLINE,
        UNKNOWN;

        private static final Map<String, Status> stringMapping;

        static {
            // Filled once at class load from name(), so adding a constant needs no change here.
            stringMapping = new LinkedHashMap<String, Status>();
            for (Status s : values()) {
                stringMapping.put(s.name(), s);
            }
        }
        /**
         * Upper-cases the input before the lookup, so "online" maps to ONLINE. Null gives UNKNOWN,
         * but an unrecognized string gives null from the map, not UNKNOWN.
         */
        public static Status fromString(String status) {
            return status != null ? stringMapping.get(status.toUpperCase()) : UNKNOWN;
        }

    }
}
