/*
 * Describes a challenge or seek: sender, target, color, rating bounds and time control. An
 * optional rematch game id is the only value with a setter.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.util.GameTimeConfig;

public interface Challenge {
    Long getId();

    User getFrom();

    String getTo();

    PieceColor getColor();

    Boolean isRated();

    GameTimeConfig getGameTimeConfig();

    Integer getMinRating();

    Integer getMaxRating();

    boolean isSeek();

    String getBy();

    Long getRematchGameId();

    /**
     * This is the only mutator; every other member here is a read-only getter.
     */
    void setRematchGameId(Long rematchGameId);

}
