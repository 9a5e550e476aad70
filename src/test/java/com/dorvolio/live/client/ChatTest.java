/*
 * Exercises public room, game and private chat events between several clients logged into the same
 * server. Each user is a Recorder from StandInTestSupport: its as method gives listener views, and
 * its await gives the argument array of an awaited event, so assertions pick arguments by
 * position. Each step waits for the event showing the previous action arrived before the next user
 * acts.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.LogCapture;
import org.apache.log4j.Logger;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ChatTest extends StandInTestSupport {

    /** Logs in with chat events from the start, so the public room list reaches the listener. */
    private Recorder chatter(String name) {
        Recorder recorder = new Recorder(newClient());
        recorder.client.connect(name + "-token", recorder.as(ConnectionListener.class));
        recorder.client.subscribeToChatEvents(recorder.as(ChatListener.class));
        // The user comes from the first argument of the login event.
        recorder.user = recorder.await("onConnectionEstablished")[0];
        return recorder;
    }

    private static List<String> names(Collection<ChatMember> members) {
        // Usernames are kept in iteration order, so the string comparisons below depend on member
        // order.
        List<String> rv = new ArrayList<String>();
        for (ChatMember member : members)
            rv.add(member.getUsername());
        return rv;
    }

    @Test
    public void publicRoomsCarryMembersMessagesAndHistory() {
        Recorder alice = chatter("alice");
        Collection<Chat> rooms = (Collection<Chat>) alice.await("onPublicChatListReceived")[0];
        // The server offers two public rooms, and the first in iteration order is R1.
        assertEquals(2, rooms.size());
        Chat room = rooms.iterator().next();
        assertEquals("R1", room.getId());
        alice.client.enterChat(room, alice.as(ChatListener.class));
        // Entering yields the member list as the third argument, an empty history, and an entry
        // notice that names alice herself.
        assertEquals("[alice]", names((Collection<ChatMember>) alice.await("onMembersListReceived")[2]).toString());
        assertTrue(((Collection<?>) alice.await("onMessageHistoryReceived")[1]).isEmpty());
        assertEquals("alice", ((ChatMember) alice.await("onChatEntered")[1]).getUsername());

        Recorder bob = chatter("bob");
        Chat bobRoom = ((Collection<Chat>) bob.await("onPublicChatListReceived")[0]).iterator().next();
        bob.client.enterChat(bobRoom, bob.as(ChatListener.class));
        assertEquals("[alice, bob]", names((Collection<ChatMember>) bob.await("onMembersListReceived")[2]).toString());
        // An earlier member is told of each newcomer.
        assertEquals("bob", ((ChatMember) alice.await("onChatEntered")[1]).getUsername());

        bob.client.sendChatMessage(bobRoom, "hello");
        ChatMessage message = (ChatMessage) alice.await("onMessageReceived")[1];
        assertEquals("hello", message.getMessage());
        assertEquals("bob", message.getAuthor().getUsername());
        assertNotNull(message.getDateTime());
        // The sender receives his own message too.
        bob.await("onMessageReceived");
        bob.client.sendChatMessage(bobRoom, "second");
        alice.await("onMessageReceived");

        alice.client.removeChatMessage(room, message);
        // The removal reaches bob with the message id as the third argument.
        assertEquals(message.getId(), bob.await("onMessageRemoved")[2]);
        alice.client.requestPublicChatInfo();
        Map<String, Integer> counts = (Map<String, Integer>) alice.await("onPublicChatInfoReceived")[0];
        // Counts are keyed by room id: R1 holds alice and bob, and R2 holds nobody.
        assertEquals(Integer.valueOf(2), counts.get("R1"));
        assertEquals(Integer.valueOf(0), counts.get("R2"));

        Recorder carol = chatter("carol");
        Chat carolRoom = ((Collection<Chat>) carol.await("onPublicChatListReceived")[0]).iterator().next();
        carol.client.enterChat(carolRoom, carol.as(ChatListener.class));
        Collection<ChatMessage> history = (Collection<ChatMessage>) carol.await("onMessageHistoryReceived")[1];
        // The removed message is gone from the history, leaving only the second one.
        assertEquals("second", history.iterator().next().getMessage());
        assertEquals(1, history.size());

        bob.client.exitChat(bobRoom);
        assertEquals("bob", ((ChatMember) alice.await("onChatExited")[1]).getUsername());
        alice.client.disableChat(room);
        // Disabling reaches carol, who is still in the room, with alice as the member who acted.
        assertEquals("alice", ((ChatMember) carol.await("onChatDisabled")[1]).getUsername());
    }

    @Test
    public void playersAndObserversHaveTheirGameChats() {
        Recorder alice = player("alice");
        Recorder bob = player("bob");
        Recorder carol = player("carol");
        // Index 0 is used as alice's game and index 1 as bob's.
        Game[] game = startGame(alice, bob, 600);
        Chat aliceChat = alice.client.enterChat(game[0], UserRoleEnum.Player, alice.as(ChatListener.class));
        Chat bobChat = bob.client.enterChat(game[1], UserRoleEnum.Player, bob.as(ChatListener.class));
        // Player chats are named G plus the game id.
        assertEquals("G" + game[0].getId(), aliceChat.getId());
        // Both waits make sure bob has joined before alice speaks, so her message reaches him.
        bob.await("onMembersListReceived");
        alice.await("onChatEntered");
        alice.client.sendChatMessage(aliceChat, "good luck");
        Object[] received = bob.await("onMessageReceived");
        // Bob's copy of the message refers to his own Chat object, which has the same id.
        assertEquals(bobChat.getId(), ((Chat) received[0]).getId());
        assertEquals("good luck", ((ChatMessage) received[1]).getMessage());

        carol.client.subscribeToChatEvents(carol.as(ChatListener.class));
        carol.client.observeGame(game[0].getId(), carol.as(GameListener.class));
        Game observed = (Game) carol.await("onFullGameReceived")[0];
        // Observing alone already brings the observers' chat, named O plus the game id, with its
        // member list. This reaches carol because she subscribed to chat events first.
        assertEquals("O" + game[0].getId(), ((Chat) carol.await("onMembersListReceived")[0]).getId());
        Chat observers = carol.client.enterChat(observed, UserRoleEnum.Observer, carol.as(ChatListener.class));
        assertEquals("O" + game[0].getId(), observers.getId());
        carol.client.sendChatMessage(observers, "one");
        // Observer messages come back to the sender in the order they were sent.
        assertEquals("one", ((ChatMessage) carol.await("onMessageReceived")[1]).getMessage());
        carol.client.sendChatMessage(observers, "two");
        assertEquals("two", ((ChatMessage) carol.await("onMessageReceived")[1]).getMessage());
    }

    @Test
    public void privateChatInvitationsAndVoiceKeys() {
        Recorder alice = chatter("alice");
        Recorder bob = chatter("bob");
        // A null room asks for a new private room, and the inviter enters it at once.
        alice.client.inviteToPrivateChat(null, "bob");
        Chat room = (Chat) alice.await("onMembersListReceived")[0];
        // Private room ids start with C.
        assertTrue(room.getId().startsWith("C"));
        assertEquals("alice", ((ChatMember) alice.await("onChatEntered")[1]).getUsername());
        Object[] invited = bob.await("onInvitedToPrivateChat");
        Chat bobRoom = (Chat) invited[0];
        assertEquals(room.getId(), bobRoom.getId());
        // The invitation carries the shared room and the inviter.
        assertEquals("alice", ((User) invited[1]).getUsername());
        alice.client.cancelPrivateChatInvitation(room, "bob");
        assertEquals(room.getId(), ((Chat) bob.await("onPrivateChatInvitationCancelled")[0]).getId());

        // Later invitations reuse the existing room.
        alice.client.inviteToPrivateChat(room, "bob");
        bob.await("onInvitedToPrivateChat");
        bob.client.rejectPrivateChatInvitation(bobRoom, "alice");
        assertEquals("bob", ((User) alice.await("onPrivateChatInvitationRejected")[1]).getUsername());
        // Captures the client's own log while bob asks for a key to a room he has not entered.
        LogCapture log = new LogCapture(Logger.getLogger(Constants.LOG.getName()));
        try {
            bob.client.requestVoiceKey(bobRoom, VoiceRole.ChatMember);
            assertEquals(room.getId(), ((Chat) bob.await("onVoiceKeyReceived")[0]).getId());
        } finally {
            log.close();
        }
        // The log must report the chat as not entered and must not contain bob's login token.
        assertTrue(log.messages.toString(), log.contains("Chat is not entered") && !log.contains("bob-token"));

        alice.client.inviteToPrivateChat(room, "bob");
        bob.await("onInvitedToPrivateChat");
        bob.client.acceptPrivateChatInvitation(bobRoom, "alice");
        assertEquals("bob", ((User) alice.await("onPrivateChatInvitationAccepted")[1]).getUsername());
        // Accepting both notifies alice and enters bob into the room.
        assertEquals("bob", ((ChatMember) alice.await("onChatEntered")[1]).getUsername());
        bob.await("onMembersListReceived");
        bob.client.sendChatMessage(bobRoom, "hi");
        assertEquals("hi", ((ChatMessage) alice.await("onMessageReceived")[1]).getMessage());
        alice.client.removeFromPrivateChat(room, "bob");
        // The removal names alice, who removed him, as the second argument.
        assertEquals("alice", ((User) bob.await("onRemovedFromPrivateChat")[1]).getUsername());

        alice.client.requestVoiceKey(room, VoiceRole.ChatMember);
        Object[] key = alice.await("onVoiceKeyReceived");
        assertEquals(VoiceRole.ChatMember, key[1]);
        // A member of the room gets her role back and a non-empty key.
        assertTrue(((String) key[2]).length() > 0);
    }
}
