package com.dorvolio.live.client;

/**
 * Types of public event.
 */
public enum PublicEventType {
    /**
     * Tells which kind of item a PublicEvent holds; see getType.
     */
    GAME,
    EXAMINE_BOARD,
    TOURNAMENT
    ;
}
