/*
 * Static entry point that builds HTTP client configurations, clients, users, seeks, challenges and
 * examine boards, so callers never instantiate the impl classes themselves. Almost every method
 * just passes its arguments to one impl constructor. The exception is
 * createHttpClientConfiguration(boolean), which chooses between the default configuration and two
 * fixed presets. The class has no fields, so no state carries over between calls.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.HttpClientConfigurationImpl;
import com.dorvolio.live.client.impl.HttpClientProvider;
import com.dorvolio.live.client.impl.LiveChessClientImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.util.GameTimeConfig;

/**
 * Facade for accessing Chess Live client functionality.
 */
public class LiveChessClientFacade {

    public static HttpClientConfiguration getDefaultHttpClientConfiguration() {
        return HttpClientProvider.DEFAULT_CONFIGURATION;
    }

    /**
     * Returns the default configuration object when its shared flag already equals the request.
     * Otherwise it builds a fresh configuration from the matching preset.
     */
    public static HttpClientConfiguration createHttpClientConfiguration(boolean shared) {
        HttpClientConfiguration rv = getDefaultHttpClientConfiguration();
        if (shared != rv.isShared()) {
            if (shared) {
                // Shared preset: a select-channel connector, up to 5000 connections per address,
                // an idle timeout of 5000, and a shared daemon pool of at most 500 threads.
                rv = createHttpClientConfiguration(true,
                        HttpClientConfiguration.ConnectorType.CONNECTOR_SELECT_CHANNEL,
                        5000, 5000, true, 500, true);
            } else {
                // Unshared preset: a socket connector, 5 connections per address, an idle timeout
                // of 5000, and an unshared daemon pool of at most 50 threads. For example, if the
                // default is shared and false is passed, this branch runs.
                rv = createHttpClientConfiguration(false,
                        HttpClientConfiguration.ConnectorType.CONNECTOR_SOCKET,
                        5, 5000, false, 50, true);
            }

        }

        return rv;
    }

    public static HttpClientConfiguration createHttpClientConfiguration(boolean shared,
            HttpClientConfiguration.ConnectorType connectorType,
            int maxConnectionsPerAddress, long idleTimeout, boolean threadPoolShared,
            int threadPoolMaxThreads, boolean threadPoolDaemon) {
        return new HttpClientConfigurationImpl(shared,
                connectorType, maxConnectionsPerAddress, idleTimeout, threadPoolShared,
                threadPoolMaxThreads, threadPoolDaemon);
    }

    /**
     * The createClient overloads differ only in which of auth URL, port and URI they supply. Any
     * value left out is up to LiveChessClientImpl.
     */
    public static LiveChessClient createClient(String host) {
        return new LiveChessClientImpl(host);
    }

    public static LiveChessClient createClient(String host, int port) {
        return new LiveChessClientImpl(host, port);
    }

    public static LiveChessClient createClient(String host, int port, String uri) {
        return new LiveChessClientImpl(host, port, uri);
    }

    public static LiveChessClient createClient(String authURL, String host) {
        return new LiveChessClientImpl(authURL, host);
    }

    public static LiveChessClient createClient(String authURL, String host, int port) {
        return new LiveChessClientImpl(authURL, host, port);
    }

    public static LiveChessClient createClient(String authURL, String host, int port, String uri) {
        return new LiveChessClientImpl(authURL, host, port, uri);
    }

    public static User createUser(String username) {
        return new UserImpl(username);
    }

    public static Challenge createSimpleSeek(User from) {
        return new ChallengeImpl(from);
    }

    public static Challenge createSimpleChallenge(User from, String to) {
        return new ChallengeImpl(from, to);
    }

    /**
     * All seven arguments go straight to ChallengeImpl unchanged, including nulls.
     */
    public static Challenge createCustomSeekOrChallenge(User from, String to,
            PieceColor color, Boolean rated, GameTimeConfig gameTimeConfig, Integer minRating, Integer maxRating) {
        return new ChallengeImpl(from, to, color, rated, gameTimeConfig, minRating, maxRating);
    }

    public static ExamineBoard createExamineBoard(String title, User owner, Boolean isPrivate,
                                                  Boolean presented, Integer requiredMembershipLevel) {
        // The leading null fills the first ExamineBoardImpl argument, which callers of this
        // factory cannot set.
        return new ExamineBoardImpl(null, title, owner, isPrivate, presented, requiredMembershipLevel);
    }
}
