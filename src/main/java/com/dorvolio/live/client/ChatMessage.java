package com.dorvolio.live.client;

import java.util.Date;
import java.util.Map;

/**
 * Chat message object
 */
public interface ChatMessage {
    Long getId();

    /**
     * @return message date/time
     */
    Date getDateTime();

    User getAuthor();

    String getMessage();

    /**
     * @return TRUE if author was using vulgar expressions, otherwise - FALSE
     */
    boolean isVulgar();

    /**
     * @return the map of (player.id -> player.latency)
     */
    Map<Long, Long> getLatencies();

    /**
     * @return the map of (player.id -> us.player.latency)
     */
    Map<Long, Long> getUsLatencies();

    /**
     * Move latency maps, keyed like the other latency maps by player id.
     */
    Map<Long, Long> getMoveLatencies();

    Map<Long, Long> getUsMoveLatencies();
}
