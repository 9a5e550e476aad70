package com.dorvolio.live.client;

/**
 * Notifies about HTTP and COMETD ping events by Chess LIVE server.
 */
public interface PingListener {
    /**
     * Notifies that client sent HTTP request to server with Ping item and registers time
     * when server got it.
     * @param ts Server time when it receives ping request
     */
    void onHttpPinged(long ts);

    /**
     * Notifies that ping server error happens.
     * @param errorDescription a readable description of occurred error
     */
    void onHttpPingError(String errorDescription);

    /**
     * Notifies that client received special item from COMETD channel at /service/ping channel.
     * @param ts Server time when it sends this item
     */
    void onCometdPinged(long ts);

    /**
     * Notifies that ping server error happens.
     * @param errorDescription a readable description of occurred error
     */
    void onCometdPingError(String errorDescription);
}
