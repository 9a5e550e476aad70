package com.dorvolio.live.client;

import java.util.Collection;
import java.util.Map;

/**
 * Listener for chat events; several callbacks pass a head member alongside the member collection.
 */
public interface ChatListener {
    /**
     * @param chats collection of user readable chat objects
     */
    void onPublicChatListReceived(Collection<? extends Chat> chats);

    /**
     * @param chats collection of user readable chat objects
     */
    void onSubscribedChatListReceived(Collection<? extends Chat> chats);

    /**
     * @param chat new chat
     */
    void onChatOpened(Chat chat);

    /**
     * The member argument is the one who entered, paired with the chat it entered.
     */
    void onChatEntered(Chat chat, ChatMember member);

    void onChatExited(Chat chat, ChatMember member);

    void onChatDisabled(Chat chat, ChatMember head);

    /**
     * Members list can be received if you entered private room or observing game room
     *
     * @param chat
     * @param id
     * @param users collection of users included to this room
     * @param head
     */
    void onMembersListReceived(Chat chat, Integer id, Collection<ChatMember> users, ChatMember head);

    void onMessageReceived(Chat chat, ChatMessage message);

    /**
     * @param chat
     * @param moderator
     * @param messageId id of removed message(as well as content)
     */
    void onMessageRemoved(Chat chat, User moderator, Long messageId);

    void onMessageHistoryReceived(Chat chat, Collection<ChatMessage> messages);

    /**
     * Both the sender and the inviter are passed, plus the current members and the head.
     */
    void onInvitedToPrivateChat(Chat chat, User sender, User inviter, Collection<ChatMember> members, ChatMember head);

    void onPrivateChatInvitationCancelled(Chat chat, User inviter);

    void onPrivateChatInvitationAccepted(Chat chat, User user);

    /**
     * rejection from user client by fact, silent rejection interpreted as just no response
     *
     * @param chat
     * @param inviter
     */
    void onPrivateChatInvitationRejected(Chat chat, User inviter);

    void onRemovedFromPrivateChat(Chat chat, User info);

    /**
     * Delivers the voice key for the requested role in this chat.
     */
    void onVoiceKeyReceived(Chat chat, VoiceRole role, String key);

    /**
     * @param info collection of user readable chat objects with their membership levels
     */
    void onPublicChatInfoReceived(Map<String, Integer> info);
}
