package com.dorvolio.live.client;

/**
 * User role in game.
 */
public enum UserRoleEnum {
    /**
     * Tells a player in a game apart from someone who is only watching it.
     */
    Player,
    Observer,
}
