/*
 * Read-only view of a chat room: its settings, the linked user, game, examine board or tournament,
 * and boolean queries for the room kind.
 */
package com.dorvolio.live.client;

/**
 * Chat object
 */
public interface Chat {
    String getId();

    String getName();

    String getWelcomeMessage();

    Boolean isModeratorsOnly();

    Integer getRequiredMembershipLevel();

    Boolean isModerated();

    Boolean isMonitored();

    User getUser();

    Game getGame();

    ExamineBoard getExamineBoard();

    Tournament getTournament();

    /**
     * Room kind is exposed as separate flags rather than one value, so this interface alone does
     * not fix which combinations can be true together.
     */
    boolean isPublicRoom();

    boolean isPrivateRoom();

    boolean isGameRoom();

    boolean isPlayerRoom();

    boolean isObserverRoom();

    boolean isExamineRoom();

    boolean isTournamentRoom();

}
