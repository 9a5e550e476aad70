/*
 * Runs two clients of one server through a scripted game and prints every listener event. Each
 * Player wraps its client and one dynamic proxy that implements the connection, challenge and game
 * listener interfaces. Every callback is printed and queued, and main moves on only by taking
 * named events from those queues with next. The script is strictly ordered: log in, subscribe,
 * challenge, accept, alternate moves that each wait for both sides, try one illegal move, resign,
 * wait for the end of the game on both sides, then disconnect.
 */
package com.dorvolio.live.client.demo;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.ChallengeListener;
import com.dorvolio.live.client.ConnectionListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.LiveChessClientFacade;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.client.User;
import com.dorvolio.live.util.GameTimeConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Two users of the stand-in live server play a short game: alice logs in with her password, bob
 * with his token; alice challenges bob, bob accepts, they play a few moves and bob resigns. Every
 * event is printed as it arrives. Arguments: host and port, localhost 8080 by default.
 */
public class LiveChessDemo {

    /** A user's client, and its listener that prints each event and keeps it for {@link #next}. */
    static class Player implements InvocationHandler {
        final String name;
        final LiveChessClient client;
        /**
         * One proxy object serves as all three listener types; main casts it to whichever
         * interface a call needs.
         */
        final Object listener;
        /**
         * Listener callbacks fill this on the client's threads and next drains it on the main
         * thread. Each entry holds the method name and the untouched argument array, which Proxy
         * passes as null for a method without parameters.
         */
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

        Player(String name, LiveChessClient client) {
            this.name = name;
            this.client = client;
            listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {ConnectionListener.class, ChallengeListener.class, GameListener.class}, this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            // The proxy routes equals, hashCode and toString here too. They are answered directly
            // with identity, a fixed zero and the player's name, so they are neither printed nor
            // queued.
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : name;
            StringBuilder line = new StringBuilder(name).append(" <- ").append(method.getName());
            // Each argument is shown by its readable part: a game as its id and moves, a user as
            // its name, a challenge as its id. Null, strings, numbers and enums are shown as they
            // are, and anything else by its class name.
            for (Object arg : args != null ? args : new Object[0])
                line.append(' ').append(arg instanceof Game ? "game " + ((Game) arg).getId() + " " + ((Game) arg).getMovesInSanNotation()
                        : arg instanceof User ? ((User) arg).getUsername() : arg instanceof Challenge ? "challenge " + ((Challenge) arg).getId()
                        : arg == null || arg instanceof String || arg instanceof Number || arg instanceof Enum ? arg : arg.getClass().getSimpleName());
            System.out.println(line);
            events.add(new Object[] {method.getName(), args});
            // Null is handed back to the caller of every listener method.
            return null;
        }

        /** Waits for the next event of that name and gives its first argument. */
        Object next(String event) throws InterruptedException {
            for (;;) {
                // The ten second timeout restarts on every event taken, so a wait fails only after
                // ten quiet seconds.
                Object[] next = events.poll(10, TimeUnit.SECONDS);
                if (next == null)
                    throw new IllegalStateException(name + ": no " + event);
                // Events of other names are taken off the queue and dropped, so a later next for
                // one of them will not find it. Callers must ask for events in an order that skips
                // none they need later.
                if (next[0].equals(event))
                    return next[1] != null ? ((Object[]) next[1])[0] : null;
            }
        }

        /** Makes the move and waits until both players have it. */
        void move(Game game, String move, Player opponent) throws InterruptedException {
            System.out.println(name + " -> move " + move);
            client.makeMove(game, move);
            // Waiting on both queues means the next move is sent only after each side has seen
            // this one.
            next("onMoveMade");
            opponent.next("onMoveMade");
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        // The URL carries two %s placeholders for the u and p query values. Only alice's client is
        // built with it, matching her password login, while bob's client connects by token.
        String authUrl = "http://" + host + ":" + port + "/auth?u=%s&p=%s";
        Player alice = new Player("alice", LiveChessClientFacade.createClient(authUrl, host, port, "/cometd"));
        Player bob = new Player("bob", LiveChessClientFacade.createClient(host, port, "/cometd"));

        alice.client.connect("alice", "alice-pass", (ConnectionListener) alice.listener);
        bob.client.connect("bob-token", (ConnectionListener) bob.listener);
        // Alice's own User object from the login is needed as the author of the challenge.
        User aliceUser = (User) alice.next("onConnectionEstablished");
        bob.next("onConnectionEstablished");
        // Subscribing happens once both connections are established, so the challenge and game
        // events below reach the same proxies.
        for (Player player : new Player[] {alice, bob}) {
            player.client.subscribeToChallengeEvents((ChallengeListener) player.listener);
            player.client.subscribeToGameEvents((GameListener) player.listener);
        }

        System.out.println("alice -> challenge bob");
        alice.client.sendChallenge(LiveChessClientFacade.createCustomSeekOrChallenge(aliceUser, "bob", PieceColor.WHITE,
                false, new GameTimeConfig(3000, 0), null, null), (ChallengeListener) alice.listener);
        // Bob learns of the challenge only through this event, and its object is what
        // acceptChallenge needs.
        Challenge challenge = (Challenge) bob.next("onChallengeReceived");
        System.out.println("bob -> accept challenge " + challenge.getId());
        bob.client.acceptChallenge(challenge, (ChallengeListener) bob.listener);
        // Each player gets its own Game object, and every move is made on the object of the player
        // moving.
        Game aliceGame = (Game) alice.next("onGameStarted");
        Game bobGame = (Game) bob.next("onGameStarted");

        alice.move(aliceGame, "e2e4", bob);
        bob.move(bobGame, "e7e5", alice);
        alice.move(aliceGame, "g1f3", bob);
        bob.move(bobGame, "b8c6", alice);
        // After e2e4 e7e5 g1f3 b8c6, black's pawn stands on e5, so e4e5 is not a legal pawn move.
        // The catch prints a refusal thrown by makeMove, and the demo goes on without waiting for
        // an event.
        try {
            System.out.println("alice -> move e4e5");
            alice.client.makeMove(aliceGame, "e4e5");
        } catch (IllegalArgumentException x) {
            System.out.println("alice: e4e5 refused: " + x.getMessage());
        }
        alice.move(aliceGame, "f1b5", bob);

        System.out.println("bob -> resign");
        bob.client.makeResign(bobGame, null);
        // Both sides must report the end of the game before the result is printed and the clients
        // disconnect.
        Game ended = (Game) alice.next("onGameEnded");
        bob.next("onGameEnded");
        System.out.println("Result: " + ended.getGameResults() + " after " + ended.getMovesInSanNotation());

        alice.client.disconnect();
        bob.client.disconnect();
        // The pause gives the disconnects time to go out, since System.exit ends the JVM even with
        // client threads still running.
        Thread.sleep(500);
        System.exit(0);
    }
}
