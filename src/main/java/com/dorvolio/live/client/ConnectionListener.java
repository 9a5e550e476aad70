package com.dorvolio.live.client;

public interface ConnectionListener {
    /**
     * Called once login succeeds, with the user's settings and server statistics.
     */
    void onConnectionEstablished(User user, UserSettings settings, ServerStats stats);

    /**
     * Either details or error may be what explains the failure, so handlers should read both.
     */
    void onConnectionFailure(User user, String message, FailureDetails details, Throwable error);

    void onConnectionLost(User user, String message, FailureDetails details, Throwable error);

    /**
     * You get this event if you are restoring connection to the server
     *
     * @param user
     */
    void onConnectionRestored(User user);

    /**
     * You get this event after you reconnected(communication restored after disconnection)
     *
     * @param user
     */
    void onConnectionReestablished(User user);

    /**
     * if action execution failed
     *
     * @param user this session user
     * @param e    exception object
     */
    void onPublishFailed(User user, Throwable e);

    void onSettingsChanged(User user, UserSettings settings);

    void onOtherClientEntered(User user);

    void onKicked(User user, String reason, String message);

    /**
     * Reports our protocol version against the server's current one.
     */
    void onObsoleteProtocolVersion(User user, String ourVersion, String currentVersion);
}
