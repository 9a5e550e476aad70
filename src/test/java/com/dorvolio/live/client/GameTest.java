/*
 * Drives games, seeks, challenges, game lists, observation and follows end to end through the
 * client against the server started by StandInTestSupport. Most tests open with player recorders
 * and startGame, which returns white's and black's views of one game in that order. Actions are
 * then made on one client, and the other side's callbacks are awaited by name. One test builds
 * GameImpl and ChallengeImpl directly, with no server, to check how results map to a state and how
 * challenges compare.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.LogCapture;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.util.GameTimeConfig;
import org.apache.log4j.Logger;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GameTest extends StandInTestSupport {

    @Test
    public void acceptedChallengeStartsAGameForBothPlayers() {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        // Index 0 is white's view and index 1 black's; both carry the same id, and the base time
        // of 600 shows up as two clocks of 600.
        Game[] game = startGame(alice, bob, 600);
        assertEquals(game[0].getId(), game[1].getId());
        assertEquals("alice", game[1].getWhitePlayer().getUsername());
        assertEquals(Arrays.asList(600L, 600L), game[1].getClocks());
        assertNull(game[0].getTournamentId());
    }

    @Test
    public void seeksAndChallengesAreCancelledRejectedAndListed() throws Exception {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        Recorder carol = player("carol");
        SeekListListener seekListener = carol.as(SeekListListener.class);
        SubscriptionId seeks = null;
        // Subscribes once per ordering, dropping the previous subscription first, so every
        // ordering is tried; the last one stays active for the seek checks below.
        for (LiveChessClient.SeekListOrderBy orderBy : LiveChessClient.SeekListOrderBy.values()) {
            if (seeks != null)
                carol.client.unsubscribeFromSeekList(seeks);
            seeks = carol.client.subscribeToSeekList(orderBy, 0, seekListener);
            assertEquals(seeks, carol.await("onSeekListReceived")[0]);
        }

        // A seek built from alice alone shows up in carol's list as an added item, while alice
        // gets it back as her own challenge.
        alice.client.sendChallenge(LiveChessClientFacade.createSimpleSeek(alice.user()), alice.as(ChallengeListener.class));
        Challenge seek = (Challenge) alice.await("onChallengeReceived")[0];
        assertEquals(seek.getId(), ((Challenge) carol.await("onSeekItemAdded")[1]).getId());
        alice.client.cancelChallenge(seek);
        assertEquals(seek.getId(), alice.await("onChallengeCancelled")[0]);
        assertEquals(seek.getId(), carol.await("onSeekItemRemoved")[1]);

        // After carol starts a game, her seek list is sent again under the very same subscription
        // id instance, which assertSame checks.
        startGame(carol, bob, 600);
        assertSame(seeks, carol.await("onSeekListReceived")[0]);
        alice.client.sendChallenge(LiveChessClientFacade.createSimpleSeek(alice.user()), alice.as(ChallengeListener.class));
        alice.await("onChallengeReceived");
        assertSame(seeks, carol.await("onSeekItemAdded")[0]);
        carol.client.unsubscribeFromSeekList(seeks);
        // Resubscribing after an unsubscribe yields a new id, and the new list callback passes
        // that same instance back.
        seeks = carol.client.subscribeToSeekList(LiveChessClient.SeekListOrderBy.values()[0], 0, seekListener);
        assertSame(seeks, carol.await("onSeekListReceived")[0]);
        carol.client.unsubscribeFromSeekList(seeks);

        alice.client.sendChallenge(LiveChessClientFacade.createSimpleChallenge(alice.user(), "bob"), alice.as(ChallengeListener.class));
        Challenge challenge = (Challenge) bob.await("onChallengeReceived")[0];
        // A rejection reports the rejecting username to the sender at argument 1 and reaches the
        // rejecter as a cancellation.
        bob.client.rejectChallenge(challenge, bob.as(ChallengeListener.class));
        assertEquals("bob", alice.await("onChallengeRejected")[1]);
        assertEquals("bob", bob.await("onChallengeCancelled")[1]);
        alice.client.sendChallenge(LiveChessClientFacade.createSimpleChallenge(alice.user(), "bob"), alice.as(ChallengeListener.class));
        challenge = (Challenge) bob.await("onChallengeReceived")[0];
        alice.client.cancelChallenge(challenge);
        // When the sender cancels, the target's callback carries the challenge id followed by two
        // nulls.
        assertEquals(Arrays.asList(challenge.getId(), null, null), Arrays.asList(bob.await("onChallengeCancelled")));

        // A challenge sent from alice's client but built with bob as its user must not reach carol
        // within half a second.
        alice.client.sendChallenge(LiveChessClientFacade.createSimpleChallenge(bob.user(), "carol"), alice.as(ChallengeListener.class));
        assertFalse(carol.received("onChallengeReceived", 500));

        GameListListener gameListener = carol.as(GameListListener.class);
        SubscriptionId games = null;
        for (LiveChessClient.GameListOrderBy orderBy : LiveChessClient.GameListOrderBy.values()) {
            if (games != null)
                carol.client.unsubscribeFromGameList(games);
            games = carol.client.subscribeToGameList(orderBy, 0, gameListener);
            assertEquals(games, carol.await("onGameListReceived")[0]);
        }
        // Carol's last game-list subscription sees the new game added and, once alice aborts it,
        // removed by id.
        Game game = startGame(alice, bob, 600)[0];
        assertEquals(game.getId(), ((Game) carol.await("onGameItemAdded")[1]).getId());
        alice.client.abortGame(game, null);
        assertEquals(game.getId(), carol.await("onGameItemRemoved")[1]);
    }

    @Test
    public void movesDrawOffersAndResignReachBothPlayers() {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        // The debug subscription makes alice receive onMovePublished for her own moves in addition
        // to onMoveMade.
        alice.client.subscribeToDebugGameEvents(alice.as(DebugGameListener.class));
        Game[] game = startGame(alice, bob, 600);

        alice.client.makeMove(game[0], "e2e4");
        assertEquals("e2e4", alice.await("onMovePublished")[2]);
        assertEquals("e2e4", bob.await("onMoveMade")[2]);
        alice.await("onMoveMade");
        // Bob sends his move as a different kind of string; alice's callback reports it as e7e5,
        // and black's game view lists both moves in SAN.
        bob.client.makeMove(game[1], "0K");
        assertEquals("e7e5", alice.await("onMoveMade")[2]);
        bob.await("onMoveMade");
        assertEquals("e4 e5", game[1].getMovesInSanNotation().trim());
        assertEquals(2, game[0].getClocks().size());
        // An illegal move is refused by makeMove itself throwing IllegalArgumentException.
        try {
            alice.client.makeMove(game[0], "e4e5");
            fail("e4e5 accepted");
        } catch (IllegalArgumentException expected) {
        }

        // Argument 1 of the draw callbacks is the user who offered or rejected the draw.
        alice.client.makeDraw(game[0], null);
        assertEquals("alice", ((User) bob.await("onDrawOffered")[1]).getUsername());
        bob.client.rejectDraw(game[1], null);
        assertEquals("bob", ((User) alice.await("onDrawRejected")[1]).getUsername());

        // onResignMade gives the resigning user at argument 1 and the other player at 2; results
        // are listed white first, so white alice wins and black bob resigned.
        bob.client.makeResign(game[1], null);
        Object[] resigned = alice.await("onResignMade");
        assertEquals("bob", ((User) resigned[1]).getUsername());
        assertEquals("alice", ((User) resigned[2]).getUsername());
        alice.await("onGameEnded");
        assertEquals(Arrays.asList(Game.Result.WIN, Game.Result.RESIGNED), ((Game) bob.await("onGameEnded")[0]).getGameResults());
    }

    @Test
    public void drawAgreedAbortAndTimeoutEndTheGame() {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        Game[] game = startGame(alice, bob, 600);
        alice.client.makeDraw(game[0], null);
        bob.await("onDrawOffered");
        // Answering an offered draw with makeDraw accepts it, ending the game with DRAW_AGREED for
        // both players.
        bob.client.makeDraw(game[1], null);
        alice.await("onDrawAccepted");
        assertEquals(Arrays.asList(Game.Result.DRAW_AGREED, Game.Result.DRAW_AGREED), ((Game) alice.await("onGameEnded")[0]).getGameResults());

        game = startGame(alice, bob, 600);
        bob.client.abortGame(game[1], null);
        alice.await("onGameAborted");
        assertTrue(((Game) alice.await("onGameEnded")[0]).isEnded());

        // With a base time of 10 the game ends on its own after alice's first move, as black's
        // clock runs out: WIN for white and TIMEOUT for black.
        game = startGame(alice, bob, 10);
        alice.client.makeMove(game[0], "e2e4");
        assertEquals(Arrays.asList(Game.Result.WIN, Game.Result.TIMEOUT), ((Game) alice.await("onGameEnded")[0]).getGameResults());
    }

    @Test
    public void stateArchiveAndObservers() throws Exception {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        Recorder carol = player("carol");
        Game game = startGame(alice, bob, 600)[0];

        // Captures the client's log while carol unobserves a game she never observed and then
        // observes it; the assertion after the finally block checks that no task failure was
        // logged.
        LogCapture log = new LogCapture(Logger.getLogger(Constants.LOG.getName()));
        try {
            carol.client.unobserveGame(game.getId());
            carol.client.observeGame(game.getId(), carol.as(GameListener.class));
            assertEquals(game.getId(), ((Game) carol.await("onFullGameReceived")[0]).getId());
        } finally {
            log.close();
        }
        assertFalse(log.messages.toString(), log.contains("Task failed"));
        alice.client.makeMove(game, "d2d4");
        assertEquals("d2d4", carol.await("onMoveMade")[2]);
        carol.client.unobserveGame(game.getId());
        // The pause lets the unobserve take effect before the resignation, whose end event carol
        // must then not receive.
        Thread.sleep(200);
        alice.client.queryGameState(game.getId());
        // The queried full state reports seq 1 after the single move d2d4.
        assertEquals(Integer.valueOf(1), ((Game) alice.await("onFullGameReceived")[0]).getSeq());
        carol.clear();
        alice.client.makeResign(game, null);
        alice.await("onGameEnded");
        assertFalse(carol.received("onGameEnded", 300));

        // The archive reply gives the user at argument 0 and a collection of games at 1; the loop
        // looks for this game among them, already ended.
        carol.client.queryGameArchive("alice");
        Object[] archive = carol.await("onGameArchiveReceived");
        assertEquals("alice", ((User) archive[0]).getUsername());
        boolean found = false;
        for (Game archived : (Collection<Game>) archive[1])
            found |= archived.getId().equals(game.getId()) && archived.isEnded();
        assertTrue(found);

        alice.client.exitGame(game);
    }

    @Test
    public void stalemateIsADrawAndChallengesWithOneIdHashAlike() {
        // Built directly with no server: two STALEMATE results make updateState set the Drawn
        // state.
        GameImpl game = new GameImpl(1L, "alice", Arrays.asList(new UserImpl("alice"), new UserImpl("bob")), new GameTimeConfig(600, 0));
        game.setGameResults(Arrays.asList(Game.Result.STALEMATE, Game.Result.STALEMATE));
        game.updateState();
        assertEquals(Game.State.Drawn, game.getState());

        UserImpl alice = new UserImpl("alice");
        Set<Challenge> challenges = new HashSet<Challenge>();
        // The two challenges share only the id 7 and the user object; every other field differs,
        // yet the set finds the second, so equality and hashing ignore those fields.
        challenges.add(new ChallengeImpl(7L, alice, "bob", PieceColor.WHITE, true, new GameTimeConfig(600, 0), null, null));
        assertTrue(challenges.contains(new ChallengeImpl(7L, alice, "carol", null, false, new GameTimeConfig(30, 0), 1200, 1400)));
    }

    @Test
    public void followedAndObservedUsersGamesReachTheFollower() {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        Recorder carol = player("carol");
        // Following alice with a game listener makes her new game reach carol as a full game.
        carol.client.follow("alice", carol.as(FollowListener.class), carol.as(GameListener.class), carol.as(ExamineBoardListener.class));
        assertEquals("alice", carol.await("onFollowConfirmed")[0]);
        Game game = startGame(alice, bob, 600)[0];
        assertEquals(game.getId(), ((Game) carol.await("onFullGameReceived")[0]).getId());
        carol.client.unobserveGame(game.getId());

        carol.client.unfollow("alice", carol.as(FollowListener.class));
        assertEquals("alice", carol.await("onUnfollowConfirmed")[0]);
        // Following an unknown user is confirmed with false at argument 1.
        carol.client.follow("nobody", carol.as(FollowListener.class), carol.as(GameListener.class), null);
        assertEquals(false, carol.await("onFollowConfirmed")[1]);

        Recorder watcher = player("watcher");
        // Observing bob by name delivers the game he is still playing from the earlier startGame.
        watcher.client.observe("bob", watcher.as(GameListener.class), watcher.as(ExamineBoardListener.class));
        assertEquals(game.getId(), ((Game) watcher.await("onFullGameReceived")[0]).getId());

        watcher.client.follow("carol", watcher.as(FollowListener.class), null, null);
        watcher.await("onFollowConfirmed");
        // After disconnecting, a fresh client logs in with the same token; subscribing to follow
        // events then returns the follow made on the earlier connection.
        watcher.client.disconnect();
        Recorder again = new Recorder(newClient());
        again.client.connect("watcher-token", again.as(ConnectionListener.class));
        again.client.subscribeToFollowEvents(again.as(FollowListener.class));
        Collection<User> followed = (Collection<User>) again.await("onFollowedUserListReceived")[0];
        assertEquals("carol", followed.iterator().next().getUsername());
    }
}
