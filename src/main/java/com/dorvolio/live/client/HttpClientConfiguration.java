/*
 * Settings for building an HTTP client: sharing, connector type, per-address connection limit,
 * idle timeout and thread pool.
 */
package com.dorvolio.live.client;

public interface HttpClientConfiguration {
    static enum ConnectorType {
        /**
         * Each type carries an int code, 0 or 2, returned by toInt; these are not ordinals, so use
         * toInt rather than ordinal().
         */
        CONNECTOR_SOCKET(0),  // #CONNECTOR_SOCKET
        CONNECTOR_SELECT_CHANNEL(2);    // #SELECT_CHANNEL

        private int intValue;

        ConnectorType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }
    }

    boolean isShared();

    ConnectorType getConnectorType();

    int getMaxConnectionsPerAddress();

    long getIdleTimeout();

    boolean isThreadPoolShared();

    int getThreadPoolMaxThreads();

    boolean isThreadPoolDaemon();
}
