/*
 * Read-only view of a user's stored preferences: blocked, blocking, friend and pending-friend user
 * lists, idle timeout, board appearance, move and chat options, seek defaults and seek filters,
 * alerts, and layout strings.
 */
package com.dorvolio.live.client;

import java.util.Collection;

/**
 * User settings.
 */
public interface UserSettings {
    /**
     * The wildcard type lets callers read Users from these collections, but the compiler rejects
     * adding anything except null.
     */
    Collection<? extends User> getBlockedUsers();

    Collection<? extends User> getBlockingUsers();

    Collection<? extends User> getFriends();

    Collection<? extends User> getPendingFriends();

    Long getIdleTimeout();

    String getPieceStyle();

    String getBoardColor();

    Integer getBoardSize();

    Boolean isShowCoords();

    Boolean isOutsideCoords();

    Boolean isAutoQueen();

    Boolean isSoundsEnabled();

    String getWindowConfig();

    Boolean isPlayMultipleGames();

    Boolean isHighlightLastMoves();

    Integer getAllowChallengesFrom();

    Integer getAllowChatRequestFrom();

    Boolean isPremoveEnabled();

    Boolean isNeverChat();

    Boolean isFlipBoard();

    Integer getSeekPresetIndex();

    Integer getSeekBaseTime();

    Integer getSeekIncrement();

    Integer getSeekMinRating();

    Integer getSeekMaxRating();

    Integer getSeekColor();

    Integer getSeekRated();

    Integer getSeekFilterMinTime();

    Integer getSeekFilterMaxTime();

    Integer getSeekFilterMinRating();

    Integer getSeekFilterMaxRating();

    /**
     * These Boolean getters use a get prefix rather than is. Like the is getters above, they
     * return a nullable Boolean, not a primitive.
     */
    Boolean getSeekFilterPremiumOnly();

    Boolean getSeekFilterRatedOnly();

    Boolean getSeekFilterHideComputers();

    Boolean getSeekGraph();

    Integer getLayout();

    Integer getChallengeAlert();

    Integer getFriendAlert();

    Integer getEventAnnouncement();

    String getLayoutConfig();

    String getTabsConfig();
}
