package com.dorvolio.live.client;

/**
 * Chat member object
 */
public interface ChatMember {
    /**
     * @return user login name
     */
    String getUsername();

    /**
     * @return TRUE if this member is head of chat
     */
    Boolean isHead();
}
