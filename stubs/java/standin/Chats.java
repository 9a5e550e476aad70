/*
 * Stand-in for the live chess server (see StandInServer): public, game and private chat rooms,
 * their members and messages, and voice keys.
 */
package standin;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import static standin.StandInServer.map;

class Chats {
    static final Pattern ROOM = Pattern.compile("/chat/[A-Z]\\d+");

    private final StandInServer server;
    /** The public rooms of the settings, by id. */
    final Map<String, Map<String, Object>> rooms = new LinkedHashMap<String, Map<String, Object>>();
    final Map<String, List<Map<String, Object>>> history = new HashMap<String, List<Map<String, Object>>>();

    Chats(final StandInServer server) {
        this.server = server;
        for (String key : server.settings.stringPropertyNames())
            if (key.startsWith("room.")) {
                String[] room = server.settings.getProperty(key).split("\\|");
                rooms.put(key.substring(5), map("id", key.substring(5), "name", room[0], "message", room[1]));
            }

        server.subscriptions.put(ROOM, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                String id = channel.substring(6);
                List<Map<String, Object>> messages = history.get(id);
                server.reply(session, channel, map("tid", "ChatArchive", "id", id,
                        "messages", messages != null ? messages : new ArrayList<Object>()));
                List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
                for (ServerSession member : server.channel(channel).getSubscribers())
                    if (server.accountOf(member) != null)
                        members.add(server.accountOf(member).toMap());
                server.reply(session, channel, map("tid", "Members", "room", map("id", id,
                        "count", (long) members.size(), "livemembers", members)));
                server.publish(channel, map("tid", "MemberStatus", "member", map("roomid", id, "uid", who.name, "status", true)));
            }
        });
        server.unsubscriptions.put(ROOM, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                server.publish(channel, map("tid", "MemberStatus", "member", map("roomid", channel.substring(6), "uid", who.name, "status", false)));
            }
        });

        server.requests.put("Chat", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                String id = (String) data.get("id");
                Map<String, Object> message = map("id", id, "txt", data.get("txt"), "txtid", server.nextId(),
                        "dateTime", System.currentTimeMillis(), "from", from.toMap());
                if (!history.containsKey(id))
                    history.put(id, new ArrayList<Map<String, Object>>());
                history.get(id).add(message);
                server.publish("/chat/" + id, map("tid", "Chat", "message", message));
            }
        });
        server.requests.put("RemoveText", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                String id = (String) data.get("id");
                if (history.containsKey(id))
                    for (Iterator<Map<String, Object>> it = history.get(id).iterator(); it.hasNext(); )
                        if (it.next().get("txtid").equals(data.get("txtid")))
                            it.remove();
                server.publish("/chat/" + id, map("tid", "RemoveText", "id", id, "txtid", data.get("txtid"), "from", from.toMap()));
            }
        });
        server.requests.put("DisableChat", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                server.publish("/chat/" + data.get("id"), map("tid", "DisableChat", "id", data.get("id"), "from", from.toMap()));
            }
        });
        server.requests.put("QueryPublicRoomInfo", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Map<String, Object> counts = new LinkedHashMap<String, Object>();
                for (String id : rooms.keySet()) {
                    ServerChannel channel = server.channel("/chat/" + id);
                    counts.put(id, channel != null ? (long) channel.getSubscribers().size() : 0L);
                }
                server.reply(session, "/chat", map("tid", "PublicRoomInfo", "roommembercounts", counts));
            }
        });
        server.requests.put("RequestVoiceKey", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                server.reply(session, "/service/chat", map("tid", "VoiceKey", "vkey", map("id", data.get("id"),
                        "role", data.get("role"), "key", UUID.randomUUID().toString())));
            }
        });
        for (final String tid : new String[] {"ChatRequest", "CancelChatRequest", "ChatRsvp", "ChatRemove"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    privateChat(tid, from, data);
                }
            });
    }

    /** The room list that answers the join on /chat. */
    void joined(ServerSession session) {
        server.reply(session, "/chat", map("tid", "RoomList", "rooms", new ArrayList<Object>(rooms.values())));
    }

    /**
     * Private rooms: each request reaches the other user; a new room opens for its inviter, an accepted invitation
     * opens it for both.
     */
    private void privateChat(String tid, StandInServer.Account from, Map<String, Object> data) {
        StandInServer.Account to = server.accounts.get(data.get("to"));
        if (to == null)
            return;
        String id = data.get("id") != null ? (String) data.get("id") : "C" + server.nextId();
        Map<String, Object> event = map("tid", tid, "id", id, "from", from.toMap(), "to", to.toMap());
        if (tid.equals("ChatRsvp"))
            event.put("rsvp", Boolean.TRUE.equals(data.get("rsvp")));
        if (tid.equals("ChatRequest"))
            event.put("livemembers", new Object[] {from.toMap()});
        server.send(to.name, "/service/chat", event);
        Map<String, Object> room = map("tid", "Room", "room", map("id", id, "name", "Private chat", "message", ""));
        if (tid.equals("ChatRequest") && data.get("id") == null)
            server.send(from.name, "/service/chat", room);
        if (tid.equals("ChatRsvp") && Boolean.TRUE.equals(data.get("rsvp")))
            for (String user : new String[] {from.name, to.name})
                server.send(user, "/service/chat", room);
    }
}
