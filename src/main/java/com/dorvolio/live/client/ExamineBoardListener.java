package com.dorvolio.live.client;

import java.util.Collection;

/**
 * onExamineBoardStarted receives moves in SAN, unlike a full board received later.
 */
public interface ExamineBoardListener {
    void onExamineBoardListReceived(Collection<? extends ExamineBoard> boards);

    /**
     * Listener called when examine board started/joined by initWithGame message
     * NOTE: contains game moves in SAN notation
     *
     * @param board newly joined examine board
     */
    void onExamineBoardStarted(ExamineBoard board);

    /**
     * @param board newly joined examine board
     */
    void onFullExamineBoardReceived(ExamineBoard board);

    void onExamineBoardStateUpdated(ExamineBoard board);

    void onExamineMemberStatusUpdated(ExamineBoard board, ExamineBoardMember member);

    void onExamineMemberListReceived(ExamineBoard board, Collection<ExamineBoardMember> members);

    void onInvitedToExamineBoard(ExamineBoard board);

    /**
     * A cancelled invitation passes only the board id, not the board itself.
     */
    void onInvitationToExamineBoardCancelled(Long id);

    void onInvitationToExamineBoardAccepted(Long id, User member);

    void onInvitationToExamineBoardRejected(Long id, User member);
}
