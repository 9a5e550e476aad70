/*
 * Mutable implementation of HttpClientConfiguration holding the settings HttpClientProvider uses
 * to build a Jetty HttpClient and its QueuedThreadPool. Those settings are whether the client and
 * the pool are shared, the connector type, the per-address connection limit, the idle timeout, the
 * pool's maximum thread count and its daemon flag. The constructor sets all seven fields and logs
 * the result when debug logging is on; setters may change any field later. equals and hashCode
 * cover all seven fields.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.HttpClientConfiguration;

public class HttpClientConfigurationImpl implements HttpClientConfiguration, Constants {

    /**
     * When true, HttpClientProvider hands out one static HttpClient instead of building a new one
     * on each call.
     */
    private boolean shared;
    private ConnectorType connectorType;
    private int maxConnectionsPerAddress;
    private long idleTimeout;
    /**
     * When true, HttpClientProvider reuses one static QueuedThreadPool for the clients it builds.
     */
    private boolean threadPoolShared;
    private int threadPoolMaxThreads;
    private boolean threadPoolDaemon;

    public HttpClientConfigurationImpl(boolean shared, ConnectorType connectorType, int maxConnectionsPerAddress, long idleTimeout,
            boolean threadPoolShared, int threadPoolMaxThreads, boolean threadPoolDaemon)
    {
        this.shared = shared;
        this.connectorType = connectorType;
        this.maxConnectionsPerAddress = maxConnectionsPerAddress;
        this.idleTimeout = idleTimeout;
        this.threadPoolShared = threadPoolShared;
        this.threadPoolMaxThreads = threadPoolMaxThreads;
        this.threadPoolDaemon = threadPoolDaemon;

        // The isDebugEnabled check avoids building the toString text when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("HttpClientConfiguration created: " + this);
        }
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public ConnectorType getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(ConnectorType connectorType) {
        this.connectorType = connectorType;
    }

    @Override
    public int getMaxConnectionsPerAddress() {
        return maxConnectionsPerAddress;
    }

    public void setMaxConnectionsPerAddress(int maxConnectionsPerAddress) {
        this.maxConnectionsPerAddress = maxConnectionsPerAddress;
    }

    @Override
    public long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    @Override
    public boolean isThreadPoolShared() {
        return threadPoolShared;
    }

    public void setThreadPoolShared(boolean threadPoolShared) {
        this.threadPoolShared = threadPoolShared;
    }

    @Override
    public int getThreadPoolMaxThreads() {
        return threadPoolMaxThreads;
    }

    public void setThreadPoolMaxThreads(int threadPoolMaxThreads) {
        this.threadPoolMaxThreads = threadPoolMaxThreads;
    }

    @Override
    public boolean isThreadPoolDaemon() {
        return threadPoolDaemon;
    }

    public void setThreadPoolDaemon(boolean threadPoolDaemon) {
        this.threadPoolDaemon = threadPoolDaemon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality requires the exact same runtime class, so an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        HttpClientConfigurationImpl that = (HttpClientConfigurationImpl) o;

        // All seven fields must match; connectorType is compared by reference, not with equals.
        return (idleTimeout == that.idleTimeout)
                && (maxConnectionsPerAddress == that.maxConnectionsPerAddress)
                && (shared == that.shared)
                && (threadPoolDaemon == that.threadPoolDaemon)
                && (threadPoolMaxThreads == that.threadPoolMaxThreads)
                && (threadPoolShared == that.threadPoolShared)
                && (connectorType == that.connectorType);
    }

    /**
     * The setters change the fields used here, so an instance changed after being stored in a
     * hash-based collection is no longer found under its old hash.
     */
    @Override
    public int hashCode() {
        int result = (shared ? 1 : 0);
        // connectorType.hashCode() is called directly, so hashing needs a non-null connector type.
        result = 31 * result + connectorType.hashCode();
        result = 31 * result + maxConnectionsPerAddress;
        // Folds the high 32 bits of the long into the low 32 before the int cast. For an
        // idleTimeout of 5000 the high half is zero, so the term adds 5000.
        result = 31 * result + (int) (idleTimeout ^ (idleTimeout >>> 32));
        result = 31 * result + (threadPoolShared ? 1 : 0);
        result = 31 * result + threadPoolMaxThreads;
        result = 31 * result + (threadPoolDaemon ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(getClass().getSimpleName()).append("{")
                .append("shared=").append(shared)
                .append(", connectorType=").append(connectorType)
                .append(", maxConnectionsPerAddress=").append(maxConnectionsPerAddress)
                .append(", idleTimeout=").append(idleTimeout)
                .append(", threadPoolShared=").append(threadPoolShared)
                .append(", threadPoolMaxThreads=").append(threadPoolMaxThreads)
                .append(", threadPoolDaemon=").append(threadPoolDaemon)
                .append('}')
                .toString();
    }
}
