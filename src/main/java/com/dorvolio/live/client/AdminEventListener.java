package com.dorvolio.live.client;

/**
 * All methods can be invoked only by admin user
 */
public interface AdminEventListener {
    /**
     * Occurs when admin received message
     * @param author sender user
     * @param receiver receiver user
     * @param messageType message type
     * @param details type-specific message data
     * @param text message
     */
    void onAdminMessageReceived(User author, User receiver, LiveChessClient.AdminMessageType messageType, String details, String text);

    /**
     * Occurs when shutdown request received
     * @param admin admin user
     * @param seconds the time in seconds server will be shut down after
     */
    void onServerShutdownAlertReceived(User admin, String seconds);
}
