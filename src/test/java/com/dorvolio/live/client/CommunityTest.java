/*
 * Checks friends, blocking, admin messages, announces and client notices across sessions on one
 * server. Settings the server stores are read back with settingsAtLogin, which opens a short extra
 * session for a user and returns the settings it was given at login. Actions without an answer
 * event are followed by fixed sleeps or log waits before their effect is checked.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.LogCapture;
import org.apache.log4j.Logger;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommunityTest extends StandInTestSupport {

    private static List<String> names(Collection<? extends User> users) {
        List<String> rv = new ArrayList<String>();
        // A null collection gives an empty list, so empty and missing lists compare alike.
        if (users != null)
            for (User user : users)
                rv.add(user.getUsername());
        return rv;
    }

    /** Logs in again and gives the settings of the new session, once that session has ended. */
    private UserSettings settingsAtLogin(String name) throws InterruptedException {
        Recorder recorder = new Recorder(newClient());
        recorder.client.connect(name + "-token", recorder.as(ConnectionListener.class));
        UserSettings settings = (UserSettings) recorder.await("onConnectionEstablished")[1];
        // Watches the server's standin logger for the end of the extra session.
        LogCapture log = new LogCapture(Logger.getLogger("standin"));
        try {
            recorder.client.disconnect();
            // Waits up to five seconds for the server to log the user leaving. On timeout the
            // settings are returned anyway.
            log.await(name + " left");
        } finally {
            log.close();
        }
        // These are the settings given at this login, not ones read after the disconnect.
        return settings;
    }

    @Test
    public void friendRequestsAnswersAndStatus() throws Exception {
        Recorder alice = login("alice");
        Recorder bob = login("bob");
        bob.client.subscribeToFriendStatusEvents(bob.as(FriendStatusListener.class));
        alice.client.requestFriend(bob.user(), alice.as(FriendStatusListener.class));
        // The requester's event carries the target as its second argument, and the target's event
        // carries the requester as its first.
        assertEquals("bob", ((User) alice.await("onFriendRequested")[1]).getUsername());
        assertEquals("alice", ((User) bob.await("onFriendRequested")[0]).getUsername());
        bob.client.declineFriendRequest(alice.user(), bob.as(FriendStatusListener.class));
        alice.await("onFriendRequestDeclined");

        alice.client.requestFriend(bob.user(), alice.as(FriendStatusListener.class));
        bob.await("onFriendRequested");
        // A pending request shows in the target's settings at a fresh login.
        assertEquals("[alice]", names(settingsAtLogin("bob").getPendingFriends()).toString());
        bob.client.acceptFriendRequest(alice.user(), bob.as(FriendStatusListener.class));
        alice.await("onFriendRequestAccepted");
        assertEquals("[bob]", names(settingsAtLogin("alice").getFriends()).toString());
        // Accepting also sends bob a status for his new friend.
        bob.await("onFriendStatusReceived");

        alice.client.disconnect();
        User friend = (User) bob.await("onFriendStatusReceived")[0];
        assertEquals("alice", friend.getUsername());
        // A friend's logout reaches bob as an OFFLINE status, and the next login reaches him as
        // ONLINE.
        assertEquals(User.Status.OFFLINE, friend.getStatus());
        login("alice");
        assertEquals(User.Status.ONLINE, ((User) bob.await("onFriendStatusReceived")[0]).getStatus());

        // A user built from the name alone is enough to name the friend.
        bob.client.deleteFriend(LiveChessClientFacade.createUser("alice"), bob.as(FriendStatusListener.class));
        bob.await("onFriendDeleted");
        assertTrue(names(settingsAtLogin("alice").getFriends()).isEmpty());

        bob.client.blockUser(LiveChessClientFacade.createUser("carol"));
        // blockUser gives no answer event, so the pause lets it reach the server before the
        // settings are read.
        Thread.sleep(300);
        UserSettings settings = settingsAtLogin("bob");
        assertEquals("[carol]", names(settings.getBlockedUsers()).toString());
        // Blocking is stored on both sides: as a blocked user for bob and as a blocking user for
        // carol.
        assertEquals("[bob]", names(settingsAtLogin("carol").getBlockingUsers()).toString());
        bob.client.unblockUser(LiveChessClientFacade.createUser("carol"));
        Thread.sleep(300);
        assertTrue(names(settingsAtLogin("bob").getBlockedUsers()).isEmpty());
    }

    @Test
    public void adminMessagesReachTheTargetAndTheModerators() {
        Recorder marshal = login("marshal");
        marshal.client.subscribeToAdminEvents(marshal.as(AdminEventListener.class));
        Recorder alice = login("alice");
        alice.client.subscribeToAdminEvents(alice.as(AdminEventListener.class));

        marshal.client.sendAdminMessage(LiveChessClient.AdminMessageType.Warn, "alice", "mind your language");
        // The target's notice holds the sender first, the type third and the text fifth. The
        // sender gets a notice too, naming the target second.
        Object[] warned = alice.await("onAdminMessageReceived");
        assertEquals("marshal", ((User) warned[0]).getUsername());
        assertEquals(LiveChessClient.AdminMessageType.Warn, warned[2]);
        assertEquals("mind your language", warned[4]);
        assertEquals("alice", ((User) marshal.await("onAdminMessageReceived")[1]).getUsername());
        marshal.client.sendAdminMessage(LiveChessClient.AdminMessageType.Mute, "alice", "quiet");
        assertEquals(LiveChessClient.AdminMessageType.Mute, alice.await("onAdminMessageReceived")[2]);

        marshal.client.sendAdminMessage(LiveChessClient.AdminMessageType.Kick, "alice", "out");
        // Kick and Ban both end in onKicked, with the reason as the third argument.
        assertEquals("out", alice.await("onKicked")[2]);
        Recorder bob = login("bob");
        marshal.client.sendAdminMessage(LiveChessClient.AdminMessageType.Ban, "bob", "gone");
        assertEquals("gone", bob.await("onKicked")[2]);

        marshal.client.sendServerShutdownAlert(5);
        Object[] shutdown = marshal.await("onServerShutdownAlertReceived");
        assertEquals("marshal", ((User) shutdown[0]).getUsername());
        // The alert comes back to the sender with text that mentions the 5.
        assertTrue(((String) shutdown[1]).contains("5"));
    }

    @Test
    public void announcesComeFromModeratorsOnly() throws Exception {
        Recorder marshal = login("marshal");
        Recorder carol = login("carol");
        carol.client.subscribeToAnnounces(carol.as(AnnounceListener.class));
        Thread.sleep(300); // the announce subscription leaves with the log-in and has no answer to wait for
        marshal.client.sendAnnounceMessage("tournament at noon");
        ChatMessage announce = (ChatMessage) carol.await("onAnnounceMessageReceived")[0];
        assertEquals("tournament at noon", announce.getMessage());
        assertEquals("marshal", announce.getAuthor().getUsername());

        carol.client.sendAnnounceMessage("free pizza");
        // Carol's own announce must not arrive within half a second.
        assertFalse(carol.received("onAnnounceMessageReceived", 500));
    }

    @Test
    public void errorAndIdleNoticesReachTheStandInLog() throws Exception {
        LogCapture log = new LogCapture(Logger.getLogger("standin"));
        try {
            Recorder carol = login("carol");
            carol.client.sendErrorMessage("board froze");
            // Since contains matches substrings, the idle check below passes for any logged figure
            // that starts with 600.
            carol.client.notifyOnIdle(60000);
            // Waits for the idle notice before the capture is closed in finally.
            log.await("is idle");
        } finally {
            log.close();
        }
        assertTrue(log.messages.toString(), log.contains("Client error from carol: board froze"));
        assertTrue(log.messages.toString(), log.contains("carol is idle: 600"));
    }
}
