/*
 * Handles chat channel events: room lists, single rooms, member lists, member status changes,
 * messages, message history, disabled chats, removed text and public room member counts.
 * initEventHandlers maps each event name to an inner handler, on top of the superclass map. Each
 * handler reads fields from the event's data map, usually looks up the chat through the
 * SystemUserImpl, and forwards the result to the user's chat listener. Most handlers skip the
 * listener when the chat is monitored and the user is not a monitor. isHandlingPossible also
 * requires a chat listener to be set.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatMember;
import com.dorvolio.live.client.ChatMessage;
import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.ChatMemberImpl;
import com.dorvolio.live.client.impl.ChatMessageImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChatChannelHandler extends GenericListChannelHandler {

    protected static final String EVENT_ROOM_LIST = "RoomList";
    protected static final String EVENT_ROOM = "Room";
    protected static final String EVENT_MEMBERS = "Members";
    protected static final String EVENT_MEMBER_STATUS = "MemberStatus";
    protected static final String EVENT_CHAT = "Chat";
    protected static final String EVENT_DISABLE_CHAT = "DisableChat";
    protected static final String EVENT_CHAT_ARCHIVE = "ChatArchive";
    protected static final String EVENT_REMOVE_TEXT = "RemoveText";
    protected static final String EVENT_PUBLIC_ROOM_INFO = "PublicRoomInfo";

    /**
     * Builds the chat map through the superclass list logic, reading the "rooms" entry. Each entry
     * is created and stored by the static helper of ServiceChatChannelHandler.
     */
    protected class RoomListEventHandler extends GenericListEventHandler<ChatImpl> {

        /**
         * Overrides handleEvent itself rather than doHandleEvent, so it can post-process the
         * parsed map before notifying the listener.
         */
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map<String, ChatImpl> chatMap = doHandleEvent(channelId, user, data, EVENT_ROOM_LIST, "rooms");
            // The debug text is built only when debug logging is on; otherwise it stays null and
            // the appends in the loop are skipped too.
            String str = Constants.LOG.isDebugEnabled() ? ("Public RoomList received by user: " + user.getUsername() + ", channel=" + channelId + ": ") : null;
            if (chatMap != null) {
                // Copies the values into a new list so that chats can be removed through the
                // iterator without changing chatMap.
                ArrayList<ChatImpl> chats = new ArrayList<ChatImpl>(chatMap.values());
                for (Iterator<ChatImpl> chatsIt = chats.iterator(); chatsIt.hasNext();) {
                    ChatImpl chat = chatsIt.next();
                    // Every user enters monitored chats automatically. Only monitor users keep
                    // them in the list sent to the listener. For example, with rooms A and B where
                    // B is monitored, a normal user enters B but receives only [A].
                    if (chat.isMonitored()) {
                        user.enterChat(chat);
                        if (!user.isMonitor()) chatsIt.remove();
                    }
                    if (Constants.LOG.isDebugEnabled()) str += "\n  Room: id=" + chat.getId() + ", name=" + chat.getName();
                }
                Constants.LOG.debug(str);
                // The list can be empty if every room was monitored and the user is not a monitor.
                if (user.getChatListener() != null) user.getChatListener().onPublicChatListReceived(chats);
            }
        }

        public ChatImpl createEntityFromObjectAndPutToMap(Map<String, ChatImpl> chatMap, Object entity, SystemUserImpl user, String errMsg) {
            return ServiceChatChannelHandler.doCreateChatFromObjectAndPutToMap(chatMap, entity, user, errMsg);
        }
    }

    protected class RoomEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object roomValue = data.get("room");
            // The "room" value must be a Map; anything else, including a missing value, raises a
            // HandlerException naming the Room event.
            if (roomValue != null && roomValue instanceof Map) {
                Chat chat = ParseUtils.parseChat(roomValue, user);
                Constants.LOG.warn("ChatChannelHandler.RoomEventHandler: Room message received: user="
                        + user.getUsername() + ", roomId=" + chat.getId() + ", roomName=" + chat.getName());
                // The listener hears of a monitored chat only when the current user is a monitor.
                if (!chat.isMonitored() || user.isMonitor()) {
                    if (user.getChatListener() != null) user.getChatListener().onChatOpened(chat);
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_ROOM));
            }
        }
    }

    protected class MemberStatusEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId) throws HandlerException {
            // The "member" map must be present, and "status" must be non-null, because it is
            // unboxed in the if below.
            Map member = (Map) data.get("member");
            String id = (String) member.get("roomid");
            String uid = (String) member.get("uid");
            Boolean status = (Boolean) member.get("status");
            Boolean head = (Boolean) member.get("head");
            Chat chat = currentUser.getChatById(id);
            // When the user has no chat with this id, a stand-alone ChatImpl is built that uses
            // the id as both id and name. Its game is looked up from the id, so the listener still
            // receives a Chat.
            if (chat == null) chat = new ChatImpl(id, id, currentUser, currentUser.findGameById(ChatImpl.chatIdToGameId(id)));
            if (status) {
                // The user's own entered state changes only when the uid is the current user's
                // name; other members only reach the listener.
                if (currentUser.getUsername().equals(uid)) currentUser.notifyChatEntered(chat);
                if (!chat.isMonitored() || currentUser.isMonitor()) {
                    if (currentUser.getChatListener() != null) {
                        currentUser.getChatListener().onChatEntered(chat, new ChatMemberImpl(uid, head));
                    }
                }
            } else {
                // Exit is recorded by chat id for the current user only, mirroring the enter
                // branch above.
                if (currentUser.getUsername().equals(uid)) currentUser.notifyChatExited(chat.getId());
                if (!chat.isMonitored() || currentUser.isMonitor()) {
                    if (currentUser.getChatListener() != null) {
                        currentUser.getChatListener().onChatExited(chat, new ChatMemberImpl(uid, head));
                    }
                }
            }
        }
    }

    protected class MembersEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map map = (Map) data.get("room");
            String id = (String) map.get("id");
            Long count = (Long) map.get("count");
            // "livemembers" is read as an Object array and may be absent. "head" is an optional
            // user.
            Object[] liveMembers = (Object[]) map.get("livemembers");
            Object head = map.get("head");
            UserImpl headUser = head != null ? ParseUtils.parseUser(head) : null;
            Chat chat = user.getChatById(id);
            if (chat != null) {
                List<ChatMember> members = new ArrayList<ChatMember>();
                if (liveMembers != null) for (Object liveMember : liveMembers) {
                    UserImpl member = ParseUtils.parseUser(liveMember);
                    if (member != null) {
                        // isHead is true or false when a head was sent, and null when none was
                        // sent, so members then carry an unknown head flag rather than false.
                        Boolean isHead = headUser != null ? member.getUsername().equals(headUser.getUsername()) : null;
                        members.add(new ChatMemberImpl(member.getUsername(), member, isHead));
                    }

                }
                // The head is reported separately and always flagged true, whether or not it also
                // appears among the live members.
                ChatMemberImpl headMember =
                        headUser != null
                        ? new ChatMemberImpl(headUser.getUsername(), headUser, true)
                        : null;
                if (!chat.isMonitored() || user.isMonitor()) {
                    if (user.getChatListener() != null) {
                        user.getChatListener().onMembersListReceived(
                                chat,
                                count != null ? count.intValue() : members.size(),
                                members, headMember);
                    }
                }
            } else {
                // Members for a chat the user does not hold are dropped and only logged at debug
                // level.
                if (Constants.LOG.isDebugEnabled())
                    Constants.LOG.debug("DBG-WARN: Unable to find a subscribed chat for received Members List: chatId=" + id + ", liveMembers.length=" + (liveMembers != null ? liveMembers.length : null));
            }

        }
    }


    protected class ChatEventHandler extends GenericEventHandler {

        @SuppressWarnings({"unchecked"})
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map message = (Map) data.get("message");
            String id = (String) message.get("id");
            String txt = (String) message.get("txt");
            Long txtid = (Long) message.get("txtid");
            // "dateTime" must be present, because it is unboxed into milliseconds for the Date.
            Date dateTime = new Date(((Long) message.get("dateTime")).longValue());
            UserImpl from = ParseUtils.parseUser(message.get("from"));
            Boolean vulgar = (Boolean) message.get("vulgar");
            Object latencies = message.get("latencies");
            Object uslatencies = message.get("uslatencies");
            Object movelatencies = message.get("movelatencies");
            Object usmovelatencies = message.get("usmovelatencies");

            // Each of the four latency fields is normalized independently, and each may come back
            // null.
            Map<Long, Long> latenciesMap = resortLatenciesMap(latencies);
            Map<Long, Long> usLatenciesMap = resortLatenciesMap(uslatencies);
            Map<Long, Long> moveLatenciesMap = resortLatenciesMap(movelatencies);
            Map<Long, Long> usMoveLatenciesMap = resortLatenciesMap(usmovelatencies);

            Chat chat = user.getChatById(id);
            if (chat != null) {
                if (!chat.isMonitored() || user.isMonitor()) {
                    if (user.getChatListener() != null) {
                        user.getChatListener().onMessageReceived(chat, new ChatMessageImpl(
                                txtid,
                                dateTime,
                                from,
                                txt,
                                vulgar != null && vulgar,
                                latenciesMap, usLatenciesMap,
                                moveLatenciesMap, usMoveLatenciesMap));
                    }
                }
            } else {
                if (Constants.LOG.isDebugEnabled())
                    Constants.LOG.debug("DBG-WARN: Unable to find a subscribed chat for the message: user=" + user.getUsername() + ", chatId=" + id + ", from=" + from);
            }
        }
    }

    /**
     * Copies a latency map into a TreeMap so that keys iterate in ascending order. Long keys and
     * values are kept; others are parsed from toString, and non-numeric text throws
     * NumberFormatException. Entries with a null key or value are skipped. For example, {"20":"5",
     * 3:7} becomes {3=7, 20=5}. A non-Map input, or a map left empty, returns null.
     */
    protected static Map<Long,Long> resortLatenciesMap(Object latencies) {
        Map<Long,Long> latenciesMap = null;
        if (latencies != null && latencies instanceof Map) {
            latenciesMap = new TreeMap<Long, Long>();
            Map<?,?> map = (Map<?,?>)latencies;
            for (Map.Entry me : map.entrySet()) {
                Object key = me.getKey();
                Object value = me.getValue();
                if (key != null && value != null)
                    latenciesMap.put(key instanceof Long ? (Long)key : Long.parseLong(key.toString()),
                                     value instanceof Long ? (Long)value : Long.parseLong(value.toString()));
            }
            if (latenciesMap.isEmpty()) latenciesMap = null;
        }
        return latenciesMap;
    }

    protected class DisableChatEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            String id = (String) data.get("id");
            Chat chat = user.getChatById(id);
            UserImpl from = ParseUtils.parseUser(data.get("from"));
            if (chat != null) {
                // When the sender is the current user, the parsed copy is replaced by the
                // SystemUserImpl itself, so the listener receives that object.
                if (user.getUsername().equals(from.getUsername())) from = user;
                if (!chat.isMonitored() || user.isMonitor()) {
                        if (user.getChatListener() != null) user.getChatListener().onChatDisabled(
                                chat, new ChatMemberImpl(from.getUsername(), from));
                }
            } else {
                if (Constants.LOG.isDebugEnabled())
                    Constants.LOG.debug("DBG-WARN: Unable to find a subscribed chat to be disabled: user=" + user.getUsername() + ", chatId=" + id + ", from=" + from);
            }
        }
    }

    protected class ChatArchiveEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            String id = (String) data.get("id");
            Object[] messages = (Object[]) data.get("messages");
            Chat chat = user.getChatById(id);
            // The "vulgar" flag belongs to the whole archive and is applied to every message in
            // it.
            Boolean vulgar = (Boolean) data.get("vulgar");
            if (chat != null) {
                LinkedList<ChatMessage> chatMessages = new LinkedList<ChatMessage>();
                // "messages" must be present, because it is iterated directly.
                for (Object message : messages) {
                    Map m = (Map) message;
                    Long txtid = (Long) m.get("txtid");
                    Date dateTime = new Date(((Long) m.get("dateTime")).longValue());
                    UserImpl from = ParseUtils.parseUser(m.get("from"));
                    String txt = (String) m.get("txt");
                    // Messages sent by monitor users are left out of the history unless the
                    // current user is also a monitor.
                    if (!from.isMonitor() || user.isMonitor()) {
                        chatMessages.add(new ChatMessageImpl(txtid, dateTime, from, txt, vulgar != null && vulgar.booleanValue()));
                    }
                }
                if (!chat.isMonitored() || user.isMonitor()) {
                        if (user.getChatListener() != null) user.getChatListener().onMessageHistoryReceived(chat, chatMessages);
                    }
                    } else {
                        if (Constants.LOG.isDebugEnabled())
                            Constants.LOG.debug("DBG-WARN: Unable to find a subscribed chat for received Members List: user=" + user.getUsername() + ", chatId=" + id + ", messages.length=" + messages.length);
                    }
        }
    }

    protected class RemoveTextEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            String id = (String) data.get("id");
            Map from = (Map) data.get("from");
            Long txtid = (Long) data.get("txtid");
            Chat chat = user.getChatById(id);
            // The sender is parsed only when "from" is present; a missing sender ends in the
            // debug-log branch.
            UserImpl fromUser = from != null ? ParseUtils.parseUser(data.get("from")) : null;
            // Removal is reported only when the chat, the sender and the text id are all known and
            // the chat is visible to this user; any other case is just logged.
            if (chat != null && fromUser != null && txtid != null && (!chat.isMonitored() || user.isMonitor())) {
                // As in DisableChat, the user's own entry is replaced by the SystemUserImpl
                // instance.
                if (user.getUsername().equals(fromUser.getUsername())) fromUser = user;
                user.getChatListener().onMessageRemoved(chat, fromUser, txtid);
            } else {
                if (Constants.LOG.isDebugEnabled())
                    Constants.LOG.debug("DBG-WARN: Unable to find a subscribed chat to remove text from: user=" + user.getUsername() + ", chatId=" + id + ", textId=" + txtid + ", from=" + fromUser);
            }
        }
    }

    protected class PublicRoomInfoHandler extends GenericEventHandler {

        /**
         * Converts per-room member counts from Long to int, keyed by room id. Nothing is sent when
         * there is no listener or no "roommembercounts" map, and an empty map yields an empty
         * result.
         */
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            if (user.getChatListener() != null) {
                Map<?, ?> roommembercounts = (Map) data.get("roommembercounts");
                if (roommembercounts != null) {
                    Map<String, Integer> memberCounts = new HashMap<String, Integer>();
                    for (Map.Entry<?, ?> entry : roommembercounts.entrySet()) {
                        String roomId = (String) entry.getKey();
                        Long memberCount = (Long) entry.getValue();
                        memberCounts.put(roomId, memberCount.intValue());
                    }
                    user.getChatListener().onPublicChatInfoReceived(memberCounts);
                }
            }
        }
    }

    /**
     * Adds a chat-listener requirement on top of the superclass checks, so this method returns
     * false for users without a chat listener.
     */
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        return super.isHandlingPossible(channelId, user, data)
                && user.getChatListener() != null;
    }

    /**
     * Each event name gets a new inner handler instance. Because put replaces existing keys, any
     * superclass entry with the same name is overridden.
     */
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_ROOM_LIST, new RoomListEventHandler());
        rv.put(EVENT_ROOM, new RoomEventHandler());
        rv.put(EVENT_MEMBERS, new MembersEventHandler());
        rv.put(EVENT_MEMBER_STATUS, new MemberStatusEventHandler());
        rv.put(EVENT_CHAT, new ChatEventHandler());
        rv.put(EVENT_DISABLE_CHAT, new DisableChatEventHandler());
        rv.put(EVENT_CHAT_ARCHIVE, new ChatArchiveEventHandler());
        rv.put(EVENT_REMOVE_TEXT, new RemoveTextEventHandler());
        rv.put(EVENT_PUBLIC_ROOM_INFO, new PublicRoomInfoHandler());
        return rv;
    }

    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return null; // chat lists are not paginated
    }
}
