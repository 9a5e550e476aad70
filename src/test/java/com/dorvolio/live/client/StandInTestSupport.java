/*
 * Shared base for the client tests: one in-process server per test class, a client per login, and
 * disconnection of every client after each test. login, player and startGame build on each other,
 * adding subscriptions and then a full challenge handshake. Recorder turns all listener callbacks
 * into a queue of name-plus-arguments entries, which tests consume in order with await. Clients
 * made through newClient are kept in a list so that disconnectAll can reach each of them.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.util.GameTimeConfig;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import standin.StandInServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the stand-in live server in-process on a free port and logs users in to it, each with a
 * {@link Recorder} that takes every listener callback.
 */
public abstract class StandInTestSupport {

    /**
     * Static, so one server serves every test of a class; port is the port it bound and is reused
     * when a test restarts the server.
     */
    protected static StandInServer standIn;
    protected static int port;
    private final List<LiveChessClient> clients = new ArrayList<LiveChessClient>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandInServer(StandInServer.loadSettings());
        // Port 0 lets the server pick a free port, which start returns.
        port = standIn.start(0);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @After
    public void disconnectAll() throws Exception {
        for (LiveChessClient client : clients)
            client.disconnect();
        clients.clear();
        // The short pause lets the disconnects settle before the next test logs the same usernames
        // in again.
        Thread.sleep(100);
    }

    protected LiveChessClient newClient() {
        // The auth URL template has two %s slots filled by the client; the client reaches the
        // server on the same port under /cometd.
        LiveChessClient client = LiveChessClientFacade.createClient("http://localhost:" + port + "/auth?u=%s&p=%s",
                "localhost", port, "/cometd");
        clients.add(client);
        return client;
    }

    /** Logs the user in with its token and waits for the connection. */
    protected Recorder login(String username) {
        Recorder recorder = new Recorder(newClient());
        // Each user logs in with its name plus -token; argument 0 of onConnectionEstablished is
        // the user object, kept for later calls.
        recorder.client.connect(username + "-token", recorder.as(ConnectionListener.class));
        recorder.user = recorder.await("onConnectionEstablished")[0];
        return recorder;
    }

    /** Logs the user in with challenge and game events. */
    protected Recorder player(String name) {
        Recorder recorder = login(name);
        recorder.client.subscribeToChallengeEvents(recorder.as(ChallengeListener.class));
        recorder.client.subscribeToGameEvents(recorder.as(GameListener.class));
        return recorder;
    }

    /** White challenges black to a game of the given base time; black accepts. */
    protected Game[] startGame(Recorder white, Recorder black, int baseTime) {
        // The challenge names black and fixes the sender as white, so index 0 of the returned
        // array is always white's view.
        white.client.sendChallenge(LiveChessClientFacade.createCustomSeekOrChallenge(white.user(), black.user().getUsername(),
                PieceColor.WHITE, false, new GameTimeConfig(baseTime, 0), null, null), white.as(ChallengeListener.class));
        white.await("onChallengeReceived");
        Challenge challenge = (Challenge) black.await("onChallengeReceived")[0];
        black.client.acceptChallenge(challenge, black.as(ChallengeListener.class));
        // Each step's callback is consumed on both sides, full-game ones included, so tests begin
        // with both queues past the game start.
        assertEquals(challenge.getId(), white.await("onChallengeAccepted")[0]);
        Game whiteGame = (Game) white.await("onGameStarted")[0];
        Game blackGame = (Game) black.await("onGameStarted")[0];
        white.await("onFullGameReceived");
        black.await("onFullGameReceived");
        return new Game[] {whiteGame, blackGame};
    }

    /**
     * Every listener of the client in one: records each callback, in order, for {@link #await}.
     */
    public static class Recorder implements InvocationHandler {
        public final LiveChessClient client;
        public Object user;
        private final Object proxy;
        /**
         * Guarded by the recorder's monitor: invoke appends from client threads while await,
         * received and clear read or change it, all synchronized.
         */
        private final LinkedList<Object[]> events = new LinkedList<Object[]>();

        Recorder(LiveChessClient client) {
            this.client = client;
            // One proxy implements every listener interface, so as can cast it to any of them, and
            // a single queue holds all callbacks in arrival order.
            proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ConnectionListener.class,
                    UserListListener.class, SeekListListener.class, GameListListener.class, ChallengeListener.class,
                    GameListener.class, DebugGameListener.class, ChatListener.class, AdminEventListener.class,
                    AnnounceListener.class, FriendStatusListener.class, ExamineBoardListener.class,
                    ExamineBoardListListener.class, TournamentListener.class, PublicEventListListener.class,
                    FollowListener.class, PingListener.class}, this);
        }

        public <T> T as(Class<T> listenerType) {
            return listenerType.cast(proxy);
        }

        public User user() {
            return (User) user;
        }

        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods called on the proxy are answered here rather than recorded: equals is
            // identity, hashCode is 0 and toString gives a fixed name.
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "Recorder";
            // Slot 0 holds the method name and the rest the call's arguments, so a callback (id,
            // flag) is stored as [name, id, flag] and await returns [id, flag].
            Object[] event = new Object[(args != null ? args.length : 0) + 1];
            event[0] = method.getName();
            if (args != null)
                System.arraycopy(args, 0, event, 1, args.length);
            events.add(event);
            // Wakes any thread blocked in await or received.
            notifyAll();
            return null;
        }

        /** Takes the first callback of that name, waiting up to ten seconds; gives its arguments. */
        public synchronized Object[] await(String name) {
            long end = System.currentTimeMillis() + 10000;
            for (;;) {
                // Scans from the oldest event, so among same-named callbacks the earliest is
                // taken, and events with other names stay queued.
                for (Object[] event : events)
                    if (event[0].equals(name)) {
                        // Removing inside the loop is harmless because the method returns at once,
                        // before the iterator is used again.
                        events.remove(event);
                        return Arrays.copyOfRange(event, 1, event.length);
                    }
                long left = end - System.currentTimeMillis();
                // fail throws, so the wait below is reached only with time left; the message lists
                // the names still queued.
                if (left <= 0)
                    fail(name + " not received; got: " + names());
                try {
                    // wait releases the monitor so invoke can add events, and returns on notify or
                    // when the remaining time runs out; the scan then repeats.
                    wait(left);
                } catch (InterruptedException x) {
                    throw new IllegalStateException(x);
                }
            }
        }

        /** Whether a callback of that name came within the time given. */
        public synchronized boolean received(String name, long millis) throws InterruptedException {
            // Unlike await, this leaves a matching event queued; it waits in slices until the
            // deadline and gives false if none arrives.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                for (Object[] event : events)
                    if (event[0].equals(name))
                        return true;
                // At least 1 ms, because wait(0) would block until notified, with no timeout.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return false;
        }

        public synchronized void clear() {
            events.clear();
        }

        private List<Object> names() {
            List<Object> rv = new ArrayList<Object>();
            for (Object[] event : events)
                rv.add(event[0]);
            return rv;
        }
    }
}
