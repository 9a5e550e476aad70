package com.dorvolio.live.client;

/**
 * Examine Board participant object
 */
public interface ExamineBoardMember {
    /**
     * A member pairs a user with a role and mute state.
     */
    User getUser();

    ExamineRole getRole();

    Boolean isMuted();
}
