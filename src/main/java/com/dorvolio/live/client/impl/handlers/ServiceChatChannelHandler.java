/*
 * Dispatches chat-channel events by event name to the inner handler objects registered in
 * initEventHandlers; each handler turns the event's data map into Chat, User or ChatMember values
 * and passes them to the user's chat listener. Room and RoomList events parse full chats and make
 * the user enter them. The four private-chat events share one parsing step in
 * GenericPrivateChatEventHandler, which builds a bare ChatImpl from the id plus a member list and
 * then calls the subclass's postHandle. VoiceKey resolves an already entered chat by id, or a
 * placeholder one. Handling goes ahead only when the inherited check passes and the user has a
 * chat listener.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatMember;
import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.VoiceRole;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.ChatMemberImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class ServiceChatChannelHandler extends GenericListChannelHandler {

    protected static final String     EVENT_ROOM                  = "Room";
    protected static final String     EVENT_ROOM_LIST             = "RoomList";
    protected static final String     EVENT_CHAT_REQUEST          = "ChatRequest";
    protected static final String     EVENT_CANCEL_CHAT_REQUEST   = "CancelChatRequest";
    protected static final String     EVENT_CHAT_RSVP             = "ChatRsvp";
    protected static final String     EVENT_CHAT_REMOVE           = "ChatRemove";
    protected static final String     EVENT_VOICE_KEY             = "VoiceKey";

    protected class RoomEventHandler extends GenericEventHandler {

        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {

            Object roomValue = data.get("room");
            // Only a map payload is parsed; a missing or non-map "room" entry fails the event with
            // a formatted error that names the Room event.
            if (roomValue != null && roomValue instanceof Map) {
                Chat chat = ParseUtils.parseChat(roomValue, user);

                if (Constants.LOG.isDebugEnabled()) {
                    Constants.LOG.debug("ServiceChatChannelHandler.RoomEventHandler: "
                            + "Room message received: user=" + user.getUsername() 
                            + ", roomId=" + chat.getId() + ", roomName=" + chat.getName());
                }

                // auto-entering chats
                user.enterChat(chat);
            } else {
                throw new HandlerException(GenericEventHandler.formatErrorMessage(channelId, EVENT_ROOM));
            }
        }
    }

    protected class RoomListEventHandler extends GenericListChannelHandler.GenericListEventHandler<ChatImpl> {

        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // The inherited list parser is given the "rooms" key and builds chats through
            // createEntityFromObjectAndPutToMap below, so the returned map is keyed by chat id; a
            // null map means nothing is re-entered and the listener is not called.
            Map<String, ChatImpl> chatMap = doHandleEvent(channelId, user, data, EVENT_ROOM_LIST, "rooms");

            String str = "RoomListEventHandler: Previously subscribed RoomList received by user: " + user.getUsername() + ": ";
            if(chatMap != null) {
                for (ChatImpl chat : chatMap.values()) {
                    // auto-re-entering chats
                    user.enterChat(chat);
                    str += "\n  Room: id=" + chat.getId() + ", name=" + chat.getName() + " - auto-reentering";
                }
                Constants.LOG.debug(str);
                // Called only after every chat in the map has been entered, with the same
                // collection that was just iterated.
                user.getChatListener().onSubscribedChatListReceived(chatMap.values());
            }
        }

        @Override
        public ChatImpl createEntityFromObjectAndPutToMap(Map<String, ChatImpl> chatMap,
                                                          Object entity, SystemUserImpl user, String errMsg) {
            return doCreateChatFromObjectAndPutToMap(chatMap, entity, user, errMsg);
        }
    }

    protected abstract class GenericPrivateChatEventHandler extends GenericEventHandler {

        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object from = data.get("from");
            Object to = data.get("to");
            // These casts assume the payload types: a non-String id, non-Boolean rsvp or non-array
            // livemembers fails with ClassCastException before any listener is reached.
            String id = (String) data.get("id");
            Boolean rsvp = (Boolean) data.get("rsvp");
            Object[] livemembers = (Object[]) data.get("livemembers");
            Object head = data.get("head");

            UserImpl headUser = head != null ? ParseUtils.parseUser(head) : null;
            User fromUser = from != null ? ParseUtils.parseUser(from) : null;
            User toUser = to != null ? ParseUtils.parseUser(to) : null;
            // The id check comes after the users are parsed, so a bad from, to or head entry fails
            // first even when id is missing.
            if (id == null) {
                throw new HandlerException("id is null");
            }

            // The chat carries only its id; no name or other room data is read from private-chat
            // events.
            Chat chat = new ChatImpl(id);

            List<ChatMember> members = new ArrayList<ChatMember>();
            if (livemembers != null) {
                for (Object liveMember : livemembers) {
                    UserImpl member = ParseUtils.parseUser(liveMember);
                    if (member != null) {
                        // isHead is null rather than false when the event has no head, and true
                        // only on a username match; with head "ann", member "ann" gets true and
                        // member "bob" gets false.
                        Boolean isHead = headUser != null ? member.getUsername().equals(headUser.getUsername()) : null;
                        members.add(new ChatMemberImpl(member.getUsername(), member, isHead));
                    }
                }
            }

            // The head is built separately from the member list, so the same user can appear both
            // here and in members.
            ChatMemberImpl headMember = headUser != null
                    ? new ChatMemberImpl(headUser.getUsername(), headUser, true)
                    : null;

            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug(this.getClass().getSimpleName() + ": eventId=" + eventId + ", user=" + user.getUsername() + ", fromUser=" +
                        (fromUser != null ? fromUser.getUsername() : null) + ", toUser=" + (toUser != null ? toUser.getUsername() : null) +
                        ", roomId=" + id + ", rsvp=" + rsvp);
            }

            // rsvp is forwarded without a check; only the ChatRsvp subclass requires it.
            postHandle(user, data, eventId, fromUser, toUser, chat, rsvp, members, headMember);
        }

        protected abstract void postHandle(SystemUserImpl user, Map data, String eventId, User from, User to, Chat chat, Boolean rsvp, List<ChatMember> members, ChatMember headMember);
    }

    protected class ChatRequestEventHandler extends GenericPrivateChatEventHandler {
        @Override
        protected void postHandle(SystemUserImpl user, Map data, String eventId, User from, User to, Chat chat, Boolean rsvp, List<ChatMember> members, ChatMember headMember) {
            user.getChatListener().onInvitedToPrivateChat(chat, from, to, members, headMember);
        }
    }

    protected class CancelChatRequestEventHandler extends GenericPrivateChatEventHandler {
        @Override
        protected void postHandle(SystemUserImpl user, Map data, String eventId, User from, User to, Chat chat, Boolean rsvp, List<ChatMember> members, ChatMember headMember) {
            user.getChatListener().onPrivateChatInvitationCancelled(chat, from);
        }
    }

    protected class ChatRsvpEventHandler extends GenericPrivateChatEventHandler {
        @Override
        protected void postHandle(SystemUserImpl user, Map data, String eventId, User from, User to, Chat chat, Boolean rsvp, List<ChatMember> members, ChatMember headMember) {
            // A missing rsvp fails the event; true reports acceptance and false reports rejection,
            // both with the sending user.
            if (rsvp == null) {
                throw new HandlerException("rsvp is null");
            }
            if (rsvp) {
                user.getChatListener().onPrivateChatInvitationAccepted(chat, from);
            } else {
                user.getChatListener().onPrivateChatInvitationRejected(chat, from);
            }
        }
    }

    protected class ChatRemoveEventHandler extends GenericPrivateChatEventHandler {
        @Override
        protected void postHandle(SystemUserImpl user, Map data, String eventId, User from, User to, Chat chat, Boolean rsvp, List<ChatMember> members, ChatMember headMember) {
            user.getChatListener().onRemovedFromPrivateChat(chat, from);
        }
    }

    protected class VoiceKeyEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            Map vkey = (Map) data.get("vkey");

            // The "vkey" map must be present; without it these lookups fail with
            // NullPointerException.
            String roomid = (String) vkey.get("id");
            String role = (String) vkey.get("role");
            String key = (String) vkey.get("key");

            // Only chats the user has entered are found here; otherwise a bare chat with just the
            // id is used so the callback still gets a Chat.
            Chat chat = user.getChatById(roomid);
            if (chat == null) {
                // fictive Chat instance for the listener callback
                Constants.LOG.warn("Chat is not entered, creating a fictive one: username=" + user.getUsername()
                        + ", roomId=" + roomid);
                chat = new ChatImpl(roomid);
            }

            if (user.getChatListener() != null) {
                user.getChatListener().onVoiceKeyReceived(chat, VoiceRole.getInstance(role), key);
            }
        }
    }

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // Every handler here relies on the chat listener, so events are refused up front when it
        // is absent.
        return super.isHandlingPossible(channelId, user, data) && user.getChatListener() != null;
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // Event names map to handler instances on top of the inherited entries; a name with no
        // entry here is left to the superclass.
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_ROOM, new RoomEventHandler());
        rv.put(EVENT_ROOM_LIST, new RoomListEventHandler());
        rv.put(EVENT_CHAT_REQUEST, new ChatRequestEventHandler());
        rv.put(EVENT_CANCEL_CHAT_REQUEST, new CancelChatRequestEventHandler());
        rv.put(EVENT_CHAT_RSVP, new ChatRsvpEventHandler());
        rv.put(EVENT_CHAT_REMOVE, new ChatRemoveEventHandler());
        rv.put(EVENT_VOICE_KEY, new VoiceKeyEventHandler());

        return rv;
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        // This channel supplies no pagination listener.
        return null;
    }

    // Shared by RoomListEventHandler; any parse failure is wrapped in a HandlerException carrying
    // errMsg. A chat whose id is already in the map replaces the earlier one, and a null map just
    // returns the parsed chat.
    protected static ChatImpl doCreateChatFromObjectAndPutToMap(Map<String, ChatImpl> chatMap, Object theObject, SystemUserImpl currentUser, String errMsg) {
        try {
            ChatImpl rv = ParseUtils.parseChat(theObject, currentUser);
            if (chatMap != null) {
                chatMap.put(rv.getId(), rv);
            }
            return rv;
        } catch (Exception x) {
            throw new HandlerException(errMsg, x);
        }
    }
}
