/*
 * Represents one member of a chat, identified by a username that may also carry the resolved User
 * and a head flag. The username is required and is the only field used by equals and hashCode, so
 * entries with the same username but different user or head values count as one member. toString
 * appends "(head)" only when head is TRUE, and a null head counts as not head.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.ChatMember;
import com.dorvolio.live.client.User;

/**
 * <p>The implementation of the ChatMember interface.</p>
 *
 */
public class ChatMemberImpl implements ChatMember {

    private String username;
    private User user;
    private Boolean head;

    public ChatMemberImpl(String username) {
        this(username, null, null);
    }

    public ChatMemberImpl(String username, User user) {
        this(username, user, null);
    }

    public ChatMemberImpl(String username, Boolean head) {
        this(username, null, head);
    }

    /**
     * Only the username is checked; user and head may be null and are stored as given.
     */
    public ChatMemberImpl(String username, User user, Boolean head) {
        if (username == null) {
            throw new NullPointerException("Username must not be null");
        }

        this.username = username;
        this.user = user;
        this.head = head;
    }

    public String getUsername() {
        return username;
    }

    public User getUser() {
        return user;
    }

    public Boolean isHead() {
        return head;
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatMemberImpl that = (ChatMemberImpl) o;

        if (!username.equals(that.username)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }

    @Override
    public String toString() {
        return getUsername() + (head != null && head ? "(head)" : "");
    }
}
