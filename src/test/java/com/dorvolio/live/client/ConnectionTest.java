/*
 * Covers logging in, failed logins, session end, server restart, duplicate logins, protocol
 * mismatch, pings and a refused publish against the test server. Each test reads listener events
 * through Recorder and checks their arguments by position. The protocol test runs its own server
 * on a free port and stops it in finally.
 */
package com.dorvolio.live.client;

import org.junit.Test;
import standin.StandInServer;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends StandInTestSupport {

    @Test
    public void connectsWithTokenAndWithPasswordThroughTheAuthUrl() {
        Recorder alice = login("alice");
        assertEquals("alice", alice.user().getUsername());

        Recorder bob = new Recorder(newClient());
        // Logs in with user name and password, unlike the token login that login uses.
        bob.client.connect("bob", "bob-pass", bob.as(ConnectionListener.class));
        // The event carries the user, the settings and the server statistics, in that order.
        Object[] established = bob.await("onConnectionEstablished");
        User user = (User) established[0];
        assertEquals("bob", user.getUsername());
        assertEquals(Integer.valueOf(1480), user.getBlitzRating());
        assertEquals(Long.valueOf(10), user.getMembershipLevel());
        assertFalse(user.isModerator());
        assertEquals(User.Status.ONLINE, user.getStatus());
        assertEquals(Long.valueOf(300000), ((UserSettings) established[1]).getIdleTimeout());
        // Two users are online: alice and bob.
        assertEquals(2, ((ServerStats) established[2]).getUsersCount());
    }

    @Test
    public void wrongPasswordOrUnknownTokenFails() {
        // A wrong password and an empty one both fail with PASSWORD_FAILED as the third argument;
        // an unknown token fails with ACCOUNT_FAILED.
        for (String password : new String[] {"wrong", ""}) {
            Recorder alice = new Recorder(newClient());
            alice.client.connect("alice", password, alice.as(ConnectionListener.class));
            assertEquals(FailureDetails.PASSWORD_FAILED, alice.await("onConnectionFailure")[2]);
        }
        Recorder unknown = new Recorder(newClient());
        unknown.client.connect("no-such-token", unknown.as(ConnectionListener.class));
        assertEquals(FailureDetails.ACCOUNT_FAILED, unknown.await("onConnectionFailure")[2]);
    }

    @Test
    public void disconnectEndsTheSessionAndARestartedServerTakesItBack() throws Exception {
        Recorder carol = login("carol");
        Recorder bob = login("bob");
        bob.client.subscribeToUserList(LiveChessClient.UserListOrderBy.Username, 0, bob.as(UserListListener.class));
        bob.await("onUserListReceived");
        carol.client.disconnect();
        // Bob sees carol leave through the user list, with her username as the second argument.
        assertEquals("carol", bob.await("onUserItemRemoved")[1]);

        // Stopping the server loses bob's connection, and starting it again on the same port
        // brings it back.
        standIn.stop();
        bob.await("onConnectionLost");
        standIn.start(port);
        bob.await("onConnectionReestablished");
    }

    @Test
    public void secondLoginElsewhereIsReported() {
        Recorder first = login("alice");
        login("alice");
        // The first session is told of the second login by the same user.
        first.await("onOtherClientEntered");
    }

    @Test
    public void otherProtocolVersionIsReportedAsObsolete() throws Exception {
        Properties settings = StandInServer.loadSettings();
        settings.setProperty("protocol", "0.9");
        StandInServer older = new StandInServer(settings);
        // Port 0 lets the server pick a free port, which start returns.
        int olderPort = older.start(0);
        try {
            Recorder alice = new Recorder(LiveChessClientFacade.createClient("localhost", olderPort, "/cometd"));
            alice.client.connect("alice-token", alice.as(ConnectionListener.class));
            Object[] obsolete = alice.await("onObsoleteProtocolVersion");
            // The event shows the client's protocol version second and the server's 0.9 third.
            assertEquals(Constants.VERSION_INFO_PROTOCOL_VERSION, obsolete[1]);
            assertEquals("0.9", obsolete[2]);
        } finally {
            older.stop();
        }
    }

    @Test
    public void pingsOverHttpAndBayeux() throws Exception {
        Recorder watcher = login("watcher");
        PingListener listener = watcher.as(PingListener.class);
        watcher.client.pingHttp("localhost", port, "/ping", "http://localhost:" + port + "/ping", listener);
        assertTrue((Long) watcher.await("onHttpPinged")[0] >= 0);
        watcher.client.pingHttp("localhost", port, "/nothing", "http://localhost:" + port + "/nothing", listener);
        // A missing path fails with an error text that names the 404 status.
        assertTrue(((String) watcher.await("onHttpPingError")[0]).contains("404"));
        final CountDownLatch answers = new CountDownLatch(3);
        final LiveChessClient client = watcher.client;
        client.pingCometd(new PingListener() {
            public void onCometdPinged(long lag) {
                answers.countDown();
                // Each answer sends the next ping from inside the callback, so three answers mean
                // three round trips in a row. The anonymous class lets the callback pass itself
                // again.
                client.pingCometd(this);
            }
            public void onHttpPinged(long ts) {}
            public void onHttpPingError(String error) {}
            public void onCometdPingError(String error) {}
        });
        assertTrue(answers.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void refusedPublishIsReported() {
        Recorder bob = login("bob");
        bob.client.pingCometd(bob.as(PingListener.class));
        // The refused ping ends in onPublishFailed, with null as the second argument.
        assertNull(bob.await("onPublishFailed")[1]);
    }
}
