/*
 * Tests tournaments and the public event list end to end against the shared server. entrant logs a
 * user in with tournament events. schedule fills a TournamentImpl, sends it, and waits for both
 * the scheduled and the full-state callbacks, so the owner's setup events are already consumed
 * when a test goes on. One test stops and restarts the server on the same port to check that
 * scheduling still gets its replies after a reconnect.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.client.impl.TournamentImpl;
import com.dorvolio.live.util.GameTimeConfig;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TournamentTest extends StandInTestSupport {

    private Recorder entrant(String name) {
        Recorder recorder = login(name);
        recorder.client.subscribeToTournamentEvents(recorder.as(TournamentListener.class));
        return recorder;
    }

    /** The owner schedules a tournament as a caller fills one, and waits for its full state. */
    private Tournament schedule(Recorder owner, String name) {
        TournamentImpl tournament = new TournamentImpl();
        tournament.setTitle(name);
        // The start time is one hour (3600000 ms) from now, so the tournament stays in the
        // Scheduled status the tests assert.
        tournament.setStartTime(new Date(System.currentTimeMillis() + 3600000));
        tournament.setTimeConfig(new GameTimeConfig(1800, 0));
        tournament.setRequiredMembershipLevel(0);
        tournament.setMaxPlayers(16);
        tournament.setMinPlayers(4);
        tournament.setMinRating(1200);
        tournament.setMaxRating(2000);
        tournament.setTitled(false);
        tournament.setTotalRounds(5);
        tournament.setRated(true);
        owner.client.scheduleTournament(tournament, owner.as(TournamentListener.class));
        Tournament scheduled = (Tournament) owner.await("onTournamentScheduled")[0];
        assertEquals(scheduled.getId(), ((Tournament) owner.await("onFullTournamentReceived")[0]).getId());
        return scheduled;
    }

    @Test
    public void tournamentsAreScheduledJoinedLeftAndCancelled() {
        Recorder alice = entrant("alice");
        Recorder bob = entrant("bob");
        Tournament tournament = schedule(alice, "Sunday blitz");
        assertEquals("Sunday blitz", tournament.getTitle());
        assertEquals(TournamentStatus.Scheduled, tournament.getStatus());
        assertEquals("alice", tournament.getOwner().getUsername());
        assertEquals(Arrays.asList(4, 1200, 2000, false), Arrays.asList(tournament.getMinPlayers(), tournament.getMinRating(),
                tournament.getMaxRating(), tournament.getTitled()));

        bob.client.joinTournament(tournament.getId());
        // onTournamentJoined gives the tournament id, a success flag and two more slots, both null
        // on success; on failure slot 3 holds the message, as checked below.
        assertEquals(Arrays.asList(tournament.getId(), true, null, null), Arrays.asList(bob.await("onTournamentJoined")));
        // Each join or withdrawal sends the owner a state change whose player list reflects it.
        assertEquals(Arrays.asList("bob"), ((Tournament) alice.await("onTournamentStateChanged")[0]).getPlayers());
        bob.client.withdrawFromTournament(tournament.getId());
        assertEquals(true, bob.await("onTournamentWithdrawn")[1]);
        assertTrue(((Tournament) alice.await("onTournamentStateChanged")[0]).getPlayers().isEmpty());

        // -1 names no tournament, so the join comes back with false and a message saying so.
        bob.client.joinTournament(-1L);
        Object[] refused = bob.await("onTournamentJoined");
        assertEquals(false, refused[1]);
        assertTrue(((String) refused[3]).contains("No such tournament"));
        // A cancel by anyone but the owner is refused with false and a message mentioning the
        // owner.
        bob.client.cancelTournament(tournament.getId());
        refused = bob.await("onTournamentCancelled");
        assertEquals(false, refused[1]);
        assertTrue(((String) refused[3]).contains("owner"));

        alice.client.cancelTournament(tournament.getId());
        assertEquals(true, alice.await("onTournamentCancelled")[1]);
        assertEquals(TournamentStatus.Cancelled, ((Tournament) alice.await("onTournamentStateChanged")[0]).getStatus());
    }

    @Test
    public void entrantsAndObserversGetStandingsAndState() throws Exception {
        Recorder alice = entrant("alice");
        Recorder bob = entrant("bob");
        Recorder carol = entrant("carol");
        Tournament tournament = schedule(alice, "Evening rapid");
        bob.client.joinTournament(tournament.getId());
        bob.await("onTournamentJoined");

        // Entering delivers the full tournament, whose standings list bob, the one joined player,
        // first.
        carol.client.enterTournament(tournament.getId(), carol.as(TournamentListener.class));
        Tournament entered = (Tournament) carol.await("onFullTournamentReceived")[0];
        assertEquals("bob", entered.getStandings().get(0).getUser().getUsername());
        carol.client.queryTournamentState(tournament.getId());
        assertEquals(Arrays.asList("bob"), ((Tournament) carol.await("onTournamentStateChanged")[0]).getPlayers());
        // After the exit, the pause and clear leave carol's queue holding only later events; bob's
        // withdrawal must then bring her no state change.
        carol.client.exitTournament(tournament.getId());
        Thread.sleep(200);
        carol.clear();
        bob.client.withdrawFromTournament(tournament.getId());
        bob.await("onTournamentWithdrawn");
        assertFalse(carol.received("onTournamentStateChanged", 300));

        // Observing again gives the full state, now with empty standings since bob withdrew.
        carol.client.observeTournament(tournament.getId(), carol.as(TournamentListener.class));
        assertTrue(((Tournament) carol.await("onFullTournamentReceived")[0]).getStandings().isEmpty());
        carol.client.unobserveTournament(tournament.getId());
    }

    @Test
    public void tournamentRepliesComeAfterAReconnect() throws Exception {
        Recorder alice = entrant("alice");
        // Stopping the shared server drops alice's connection; restarting on the saved port lets
        // the client reconnect, after which schedule must still receive its replies.
        standIn.stop();
        alice.await("onConnectionLost");
        standIn.start(port);
        alice.await("onConnectionReestablished");
        schedule(alice, "After the restart");
    }

    @Test
    public void publicEventListFollowsTournamentsBoardsAndGames() {
        Recorder alice = entrant("alice");
        Recorder bob = player("bob");
        Recorder carol = login("carol");
        PublicEventListListener listener = carol.as(PublicEventListListener.class);
        // The public list then gets an item for a tournament, an examine board and a game, in that
        // order; a tournament item uses the tournament id as a string.
        SubscriptionId id = carol.client.subscribeToPublicEventList(LiveChessClient.PublicEventListOrderBy.Default, 0, listener);
        assertEquals(id, carol.await("onPublicEventListReceived")[0]);

        Tournament tournament = schedule(alice, "Listed");
        PublicEvent event = (PublicEvent) carol.await("onPublicEventItemAdded")[1];
        assertEquals(PublicEventType.TOURNAMENT, event.getType());
        assertEquals(tournament.getId().toString(), event.getId());
        assertEquals("Listed", event.getTitle());

        alice.client.startExamineBoard("Board", false, false, 0, alice.as(ExamineBoardListener.class));
        assertEquals(PublicEventType.EXAMINE_BOARD, ((PublicEvent) carol.await("onPublicEventItemAdded")[1]).getType());
        // Alice was logged in without challenge and game events, so a new player takes white; the
        // game item lists its users white first, marshal then bob.
        Recorder white = player("marshal");
        Game game = startGame(white, bob, 600)[0];
        event = (PublicEvent) carol.await("onPublicEventItemAdded")[1];
        assertEquals(PublicEventType.GAME, event.getType());
        assertEquals("[marshal, bob]", Arrays.toString(new String[] {event.getUsers().get(0).getUsername(), event.getUsers().get(1).getUsername()}));

        // Cancelling removes the tournament item, identified by its string id; the game is then
        // aborted and its end awaited.
        alice.client.cancelTournament(tournament.getId());
        assertEquals(tournament.getId().toString(), ((PublicEvent) carol.await("onPublicEventItemRemoved")[1]).getId());
        carol.client.unsubscribeFromPublicEventList(id);
        white.client.abortGame(game, null);
        white.await("onGameEnded");
    }
}
