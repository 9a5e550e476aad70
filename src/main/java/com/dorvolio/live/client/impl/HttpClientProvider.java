/*
 * Builds Jetty HttpClient instances from an HttpClientConfiguration, either handing out one lazily
 * created static client or a new one per call, and does the same for the QueuedThreadPool each
 * client runs on. getHttpClient chooses the shared or fresh path. createHttpClient applies the
 * connector type, connection limit and idle timeout, attaches a pool obtained from getThreadPool,
 * and starts the client if asked. Any failure while building is rethrown as
 * LiveChessClientException.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.HttpClientConfiguration;
import com.dorvolio.live.client.LiveChessClientException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class HttpClientProvider implements Constants {

    /**
     * Shares both the client and its thread pool: 40000 is the per-address connection limit, 5000
     * the idle timeout and 5000 the pool's maximum thread count, with daemon threads.
     */
    public static final HttpClientConfiguration DEFAULT_CONFIGURATION = new HttpClientConfigurationImpl(
            true, // shared
            HttpClientConfiguration.ConnectorType.CONNECTOR_SELECT_CHANNEL,
            40000,
            5000L,

            true, // threadPoolShared
            5000, // threadPoolMaxThreads
            true // threadPoolDaemon
    );

    /**
     * Set by the first call that has a shared configuration, and kept for the life of the class.
     */
    private static HttpClient sharedHttpClient;
    private static QueuedThreadPool sharedThreadPool;

    public static HttpClient getHttpClient() throws LiveChessClientException {
        return getHttpClient(true);
    }

    public static HttpClient getHttpClient(boolean start) throws LiveChessClientException {
        return getHttpClient(DEFAULT_CONFIGURATION, start);
    }

    public static HttpClient getHttpClient(HttpClientConfiguration configuration, boolean start) throws LiveChessClientException {
        HttpClient httpClient;
        // Once the shared client exists, later shared requests get it back whatever their
        // configuration or start flag, so only the first caller's settings apply.
        if (configuration.isShared()) {
            if (sharedHttpClient == null) {
                sharedHttpClient = createHttpClient(configuration, start);
            }
            httpClient = sharedHttpClient;
        }
        else {
            httpClient = createHttpClient(configuration, start);
        }
        return httpClient;
    }

    private static HttpClient createHttpClient(HttpClientConfiguration configuration, boolean start) throws LiveChessClientException {
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.setConnectorType(configuration.getConnectorType().toInt());
            httpClient.setMaxConnectionsPerAddress(configuration.getMaxConnectionsPerAddress());
            httpClient.setIdleTimeout(configuration.getIdleTimeout());

            // createThreadPool has already started the pool, even when start is false and the
            // client itself is left unstarted.
            QueuedThreadPool pool = getThreadPool(configuration);
            httpClient.setThreadPool(pool);

            if (start) {
                httpClient.start();
            }
            LOG.warn("HttpClient created: " + configuration);

            return httpClient;
        }
        catch (Exception x) {
            throw new LiveChessClientException("Unable to initialize HttpClient", x);
        }
    }

    private static QueuedThreadPool getThreadPool(HttpClientConfiguration configuration) throws Exception {
        QueuedThreadPool pool;
        if (configuration.isThreadPoolShared()) {
            if (sharedThreadPool == null) {
                sharedThreadPool = createThreadPool(configuration);
            }
            pool = sharedThreadPool;
        }
        else {
            pool = createThreadPool(configuration);
        }
        return pool;
    }

    private static QueuedThreadPool createThreadPool(HttpClientConfiguration configuration) throws Exception {
        QueuedThreadPool pool = new QueuedThreadPool(configuration.getThreadPoolMaxThreads());
        pool.setDaemon(configuration.isThreadPoolDaemon());
        pool.start();
        if (LOG.isDebugEnabled()) {
            LOG.debug("QueuedThreadPool created: maxThreads=" + configuration.getThreadPoolMaxThreads()
                    + ", isDaemon=" + configuration.isThreadPoolDaemon());
        }
        return pool;
    }

}
