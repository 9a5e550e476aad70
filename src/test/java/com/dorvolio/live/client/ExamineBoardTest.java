/*
 * Exercises examine boards end to end against the server that StandInTestSupport runs. Each test
 * logs users in through examiner, drives the client, and reads back callbacks with Recorder.await.
 * The start helper blocks until the owner has the started board, its full state and its member
 * list, so later awaits in a test see only newer events. Callbacks are matched by method name and
 * their arguments are read by position, so whether a test reads index 0 or 1 depends on each
 * listener method's parameter order.
 */
package com.dorvolio.live.client;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExamineBoardTest extends StandInTestSupport {

    /**
     * Like player, but also subscribes the recorder to board events, so board callbacks such as
     * invitations reach it before it observes any board.
     */
    private Recorder examiner(String name) {
        Recorder recorder = player(name);
        recorder.client.subscribeToExamineBoardEvents(recorder.as(ExamineBoardListener.class));
        return recorder;
    }

    /** The owner starts a board and waits for it, its full state and its members. */
    private ExamineBoard start(Recorder owner, String title) {
        owner.client.startExamineBoard(title, false, false, 0, owner.as(ExamineBoardListener.class));
        // Awaiting all three callbacks consumes them, so a later await for the same names in a
        // test gets only events caused afterwards.
        ExamineBoard board = (ExamineBoard) owner.await("onExamineBoardStarted")[0];
        owner.await("onFullExamineBoardReceived");
        owner.await("onExamineMemberListReceived");
        return board;
    }

    /** The member status both owner and member receive; gives the member's. */
    private static ExamineBoardMember status(Recorder owner, Recorder member) {
        // The owner's copy is consumed first so it cannot linger and satisfy the next status await
        // in place of a newer update; index 1 of the member's callback is the member record.
        owner.await("onExamineMemberStatusUpdated");
        return (ExamineBoardMember) member.await("onExamineMemberStatusUpdated")[1];
    }

    private static List<String> members(Collection<ExamineBoardMember> members) {
        // Builds username:role strings in the collection's iteration order, so the asserted string
        // also checks order, for example [alice:Owner, bob:Observer].
        List<String> rv = new ArrayList<String>();
        for (ExamineBoardMember member : members)
            rv.add(member.getUser().getUsername() + ":" + member.getRole());
        return rv;
    }

    @Test
    public void boardsStartNewFromABoardAndFromAGame() throws Exception {
        Recorder alice = examiner("alice");
        ExamineBoard board = start(alice, "Openings");
        assertEquals("Openings", board.getTitle());
        assertEquals("alice", board.getOwner().getUsername());

        // This overload takes a prebuilt board; its trailing 10 is read back below as the required
        // membership level.
        alice.client.startExamineBoard(LiveChessClientFacade.createExamineBoard("Endgames", alice.user(), false, true, 10),
                alice.as(ExamineBoardListener.class));
        ExamineBoard second = (ExamineBoard) alice.await("onExamineBoardStarted")[0];
        assertEquals("Endgames", second.getTitle());
        assertEquals(Integer.valueOf(10), second.getRequiredMembershipLevel());

        Recorder bob = examiner("bob");
        Game game = startGame(alice, bob, 600)[0];
        // Alice plays one move, and bob's receipt of it is awaited so the game holds the move
        // before a board is started from the game's id.
        alice.client.makeMove(game, "e2e4");
        bob.await("onMoveMade");
        alice.client.startExamineBoard(game.getId(), false, alice.as(ExamineBoardListener.class));
        // The board started from the game carries that game's moves, compared in the form getMoves
        // returns.
        assertEquals("mC", ((ExamineBoard) alice.await("onExamineBoardStarted")[0]).getMoves());

        // A blank title must bring no started callback within half a second; received only looks
        // and leaves events queued.
        alice.client.startExamineBoard("", false, false, 0, alice.as(ExamineBoardListener.class));
        assertFalse(alice.received("onExamineBoardStarted", 500));
    }

    @Test
    public void membersObserveAndFollowTheBoardState() {
        Recorder alice = examiner("alice");
        Recorder bob = examiner("bob");
        ExamineBoard board = start(alice, "Lesson");
        // Observing sends bob the full board, and alice then receives a member list of two entries
        // in the order owner, observer.
        bob.client.observeExamineBoard(board.getId(), bob.as(ExamineBoardListener.class));
        assertEquals(board.getId(), ((ExamineBoard) bob.await("onFullExamineBoardReceived")[0]).getId());
        assertEquals("[alice:Owner, bob:Observer]", members((Collection<ExamineBoardMember>) alice.await("onExamineMemberListReceived")[1]).toString());

        // The 2 passed here is the current ply and is read back from bob's state update.
        alice.client.makeMovesOnExamineBoard(board, "mC0K", 2);
        ExamineBoard state = (ExamineBoard) bob.await("onExamineBoardStateUpdated")[0];
        assertEquals("mC0K", state.getMoves());
        assertEquals(Integer.valueOf(2), state.getCurrentPly());
        alice.await("onExamineBoardStateUpdated");
        alice.client.setupExamineBoard(board, "Lesson two", false, 5, true, false, true, null, null, null);
        assertEquals("Lesson two", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[0]).getTitle());
        // Squares in the first argument are added and those in the second removed: adding e4,d5
        // and then removing e4 leaves d5.
        alice.client.setupExamineBoardSquares(board, "e4,d5", null);
        assertEquals("e4,d5", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[0]).getSquares());
        alice.client.setupExamineBoardSquares(board, null, "e4");
        assertEquals("d5", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[0]).getSquares());
        alice.client.setupExamineBoardArrows(board, "e2e4", null);
        assertEquals("e2e4", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[0]).getArrows());

        // A member who leaves is reported to the owner as a status update whose role is null.
        bob.client.exitExamineBoard(board.getId());
        ExamineBoardMember left = (ExamineBoardMember) alice.await("onExamineMemberStatusUpdated")[1];
        assertEquals("bob", left.getUser().getUsername());
        assertNull(left.getRole());
    }

    @Test
    public void rolesKicksAndMutes() {
        Recorder alice = examiner("alice");
        Recorder bob = examiner("bob");
        ExamineBoard board = start(alice, "Roles");
        bob.client.observeExamineBoard(board.getId(), bob.as(ExamineBoardListener.class));
        bob.await("onExamineMemberListReceived");
        alice.await("onExamineMemberListReceived");

        // Each role or mute change produces a status update for both owner and member, and status
        // consumes both so the next pair is read fresh.
        alice.client.grantExamineBoardRole(board, "bob", ExamineRole.Student);
        assertEquals(ExamineRole.Student, status(alice, bob).getRole());
        alice.client.muteExamineBoardMember(board, "bob");
        assertTrue(status(alice, bob).isMuted());
        alice.client.unmuteExamineBoardMember(board, "bob");
        assertFalse(status(alice, bob).isMuted());
        // The three flags of the bulk calls are passed positionally; with these values bob, now a
        // Student, ends up muted and then unmuted.
        alice.client.muteExamineBoardMembers(board, true, false, false);
        assertTrue(status(alice, bob).isMuted());
        alice.client.unmuteExamineBoardMembers(board, true, true, false);
        assertFalse(status(alice, bob).isMuted());

        // Kicking, like leaving, shows as a status update with a null role; only the owner's copy
        // is read.
        alice.client.kickExamineBoardMember(board, "bob");
        ExamineBoardMember kicked = (ExamineBoardMember) alice.await("onExamineMemberStatusUpdated")[1];
        assertEquals("bob", kicked.getUser().getUsername());
        assertNull(kicked.getRole());
    }

    @Test
    public void invitationsAreCancelledAcceptedAndRejected() {
        Recorder alice = examiner("alice");
        Recorder carol = examiner("carol");
        ExamineBoard board = start(alice, "Private lesson");
        // Carol never observed the board; the invitation reaches her through the board-event
        // subscription made by examiner.
        alice.client.inviteUserToExamineBoard(board, "carol");
        ExamineBoard invitation = (ExamineBoard) carol.await("onInvitedToExamineBoard")[0];
        assertEquals(board.getId(), invitation.getId());
        alice.client.cancelUserInvitationToExamineBoard(board, "carol");
        // The cancellation callback's first argument is the board id itself, not a board object.
        assertEquals(board.getId(), carol.await("onInvitationToExamineBoardCancelled")[0]);

        alice.client.inviteUserToExamineBoard(board, "carol");
        // Each round invites again and answers the fresh invitation object the callback delivers;
        // the owner gets the responding user at argument 1.
        carol.client.rejectInvitationToExamineBoard((ExamineBoard) carol.await("onInvitedToExamineBoard")[0]);
        assertEquals("carol", ((User) alice.await("onInvitationToExamineBoardRejected")[1]).getUsername());

        alice.client.inviteUserToExamineBoard(board, "carol");
        carol.client.acceptInvitationToExamineBoard((ExamineBoard) carol.await("onInvitedToExamineBoard")[0]);
        assertEquals("carol", ((User) alice.await("onInvitationToExamineBoardAccepted")[1]).getUsername());
        // Accepting also sends carol the full board, as observing does.
        assertEquals(board.getId(), ((ExamineBoard) carol.await("onFullExamineBoardReceived")[0]).getId());
    }

    @Test
    public void boardListFollowsBoardsAndObserveFindsTheBoard() throws Exception {
        Recorder alice = examiner("alice");
        Recorder carol = examiner("carol");
        ExamineBoardListListener listener = carol.as(ExamineBoardListListener.class);
        // The returned subscription id is echoed by the first list callback; a board started
        // afterwards arrives as an added item at argument 1.
        SubscriptionId id = carol.client.subscribeToExamineBoardList(LiveChessClient.ExamineBoardListOrderBy.Default, 0, listener);
        assertEquals(id, carol.await("onExamineBoardListReceived")[0]);
        ExamineBoard board = start(alice, "Listed");
        assertEquals(board.getId(), ((ExamineBoard) carol.await("onExamineBoardItemAdded")[1]).getId());

        // Observing a user by name delivers the board that user is on, here alice's only open
        // board.
        carol.client.observe("alice", carol.as(GameListener.class), carol.as(ExamineBoardListener.class));
        assertEquals(board.getId(), ((ExamineBoard) carol.await("onFullExamineBoardReceived")[0]).getId());

        // The owner leaving removes the board from the list, and the removal is reported by board
        // id.
        alice.client.exitExamineBoard(board.getId());
        assertEquals(board.getId(), carol.await("onExamineBoardItemRemoved")[1]);
        carol.client.unsubscribeFromExamineBoardList(id);
        // clear drops everything queued so far, so the check below sees only what follows the
        // unsubscribe.
        carol.clear();
        start(alice, "Unlisted");
        assertFalse(carol.received("onExamineBoardItemAdded", 300));
    }
}
