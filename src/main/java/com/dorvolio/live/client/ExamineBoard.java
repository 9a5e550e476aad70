/*
 * Read-only snapshot of an analysis board: owner, access flags, position as initial position plus
 * moves and current ply, drawn squares and arrows, PGN and member name sets.
 */
package com.dorvolio.live.client;

import java.util.List;
import java.util.Set;

public interface ExamineBoard {
    Long getId();

    String getTitle();

    User getOwner();

    /**
     * Flags are boxed Booleans, so a null must be checked before unboxing, or a
     * NullPointerException results.
     */
    Boolean isPrivate();

    Boolean isPresented();

    Boolean isInvited();

    Integer getRequiredMembershipLevel();

    String getInitPos();

    String getMoves();

    Integer getCurrentPly();

    String getSquares();

    String getArrows();

    String getPgn();

    Boolean isRulesEnabled();

    Boolean isResetAllowedForStudents();

    Boolean isFlipped();

    Long getTotalMembersCount();

    Boolean isLimited();

    List<String> getResults();

    Set<String> getStudents();

    Set<String> getObservers();

}
