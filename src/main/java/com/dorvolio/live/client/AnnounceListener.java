package com.dorvolio.live.client;

/**
 * All methods can be invoked only by admin user
 */
public interface AnnounceListener {
    /**
     * Occurs when admin sent some text announce message
     * @param message chat message
     */
    void onAnnounceMessageReceived(ChatMessage message);
}
