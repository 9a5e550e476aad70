/*
 * Keeps one user's live session with the server over a Bayeux (CometD) long-polling client, and
 * turns user actions into messages published on that client. Login either uses a stored key
 * directly or first fetches one from an auth URL. It then builds the Bayeux client, handshakes and
 * subscribes to the service channels, recording every subscription in a map keyed by full channel
 * id. Connection callbacks move the State enum between Created, LoggingIn, LoggedIn, Disconnected
 * and Disabled, and forward each change to the ConnectionListener. Lazily created concurrent maps
 * cache played and observed games, chats, examine boards, tournaments and hidden seeks. The
 * notify* methods fill these caches, and logout or a lost connection clears them. Most request
 * methods build a map with "sid" and "tid" keys and publish it to the user-services channel, and
 * they do nothing until a Bayeux client exists.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.AdminEventListener;
import com.dorvolio.live.client.AnnounceListener;
import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.ChallengeListener;
import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatListener;
import com.dorvolio.live.client.ChatMessage;
import com.dorvolio.live.client.ConnectionListener;
import com.dorvolio.live.client.DebugGameListener;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardListListener;
import com.dorvolio.live.client.ExamineBoardListener;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.FailureDetails;
import com.dorvolio.live.client.FollowListener;
import com.dorvolio.live.client.FriendStatusListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListListener;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.LiveChessClientException;
import com.dorvolio.live.client.PingListener;
import com.dorvolio.live.client.PublicEventListListener;
import com.dorvolio.live.client.SeekListListener;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserListListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.VoiceRole;
import com.dorvolio.live.client.impl.util.DateTimeUtils;
import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Notation;
import com.dorvolio.live.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.ext.AckExtension;
import org.cometd.client.ext.TimesyncClientExtension;
import org.cometd.client.transport.LongPollingTransport;
import org.cometd.common.AbstractClientSession;
import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.EofException;

/**
 * Threads share this state through volatile client fields, concurrent maps and two blocks
 * synchronized on this (doLogin and resubscribeAll). Listener fields are plain references, set
 * before login and read from callback threads.
 */
public class SystemUserImpl extends UserImpl {
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * All four conditions must hold. After a drop, the state stays Disconnected until
     * notifyOnConnect runs, so this returns false even if the Bayeux client already reports itself
     * connected again.
     */
    public boolean isConnected() {
        return bayeuxClient != null && bayeuxClient.isConnected() &&
                httpClient != null && httpClient.isRunning() && getState() == State.LoggedIn;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Runs when the server confirms the session. The first call in any state other than LoggedIn
     * subscribes to the role-specific channels, then switches to LoggedIn. A repeat call while
     * already LoggedIn only logs, so channels are not subscribed twice and the listener is not
     * called twice.
     */
    public void notifyOnConnectionEstablished(UserSettingsImpl settings, ServerStatsImpl serverStats) {
        if (getState() != State.LoggedIn) {
            // The subscriptions are grouped in one Bayeux batch, which holds the messages until
            // endBatch and then sends them together.
            bayeuxClient.startBatch();

            subscribe(ChannelDefinition.Announces, null, (Integer) null, null);
            // Admin channels are joined only by moderators or staff, and Pings only by monitors.
            // Ordinary users get just Announces here.
            if (isModerator() || isStaff()) {
                subscribe(ChannelDefinition.AdminServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.Admins, null, (Integer) null, null);
            }
            if (isMonitor()) {
                subscribe(ChannelDefinition.Pings, null, (Integer) null, SUBSCRIBE_MESSAGE);
            }

            bayeuxClient.endBatch();

            if (LOG.isDebugEnabled()) {
                LOG.debug("SUI-CON: User connection established: user=" + getUsername()
                        + ", oldUserState=" + getState() + ", newUserState=" + State.LoggedIn);
            }

            // The state changes before the listener runs, so a listener that calls isConnected or
            // getState already sees LoggedIn.
            setState(State.LoggedIn);
            if (connectionListener != null) {
                connectionListener.onConnectionEstablished(this, settings, serverStats);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SUI-CON: User connection RE-established (do nothing): user=" + getUsername()
                        + ", userState=" + getState());
            }
        }
    }

    /**
     * Handshake failure always ends in Disabled. Only the listed kinds of failure also abort the
     * Bayeux client; any other value, or null details, leaves the client as it is.
     */
    public void notifyOnHandshakeFailed(FailureDetails details, Throwable throwable) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("SUI-CON: User handshake failed: user=" + getUsername()
                    + ", oldUserState=" + getState() + ", newUserState=" + State.Disabled
                    + ", details=" + details);
        }

        setState(State.Disabled);
        if (details != null) {
            switch (details) {
                case ACCOUNT_FAILED:
                case AUTH_URL_FAILED:
                case PASSWORD_FAILED:
                case SERVER_STOPPED:
                case USER_KICKED:
                    try {
                        bayeuxClient.abort();
                    } catch (Exception e) {
                        LOG.warn("BayeuxClient stopping error: username=" + getUsername()
                                + ", failureDetails=" + details);
                    }
                    break;
            }
        }
        if (connectionListener != null) {
            // The message text carries the username and the auth key; details and throwable are
            // passed through unchanged.
            connectionListener.onConnectionFailure(this, "Connection/login error for the user: " +
                    "username=" + getUsername() + ", authKey=" + getAuthKey(), details, throwable);
        }
    }

    /**
     * A failed connect (as opposed to a failed handshake) only marks the session Disconnected.
     * Caches stay in place so notifyOnConnect can re-query the games once the link returns.
     */
    public void notifyOnConnectFailed(FailureDetails details, Throwable throwable) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("SUI-CON: User disconnected: user=" + getUsername()
                    + ", oldUserState=" + getState() + ", newUserState=" + State.Disconnected
                    + ", details=" + details);
        }

        setState(State.Disconnected);
        if (connectionListener != null) {
            // The failure details are logged but not forwarded; the listener receives null in
            // their place.
            connectionListener.onConnectionLost(this, "Connection/login error for the user: " +
                    "username=" + getUsername() + ", authKey=" + getAuthKey(), null, throwable);
        }
    }

    /**
     * Only an EofException ends the session here: the client is aborted, the state becomes
     * Disconnected and the caches are emptied. Other failures, or a null throwable, are only
     * passed to the listener.
     */
    public void notifyOnPublishFailed(Throwable th) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("SUI-CON: Message publish failed: user=" + getUsername()
                    + ", userState=" + getState());
        }

        if (th != null && th instanceof EofException) {
            try {
                bayeuxClient.abort();
            } catch (Exception e) {
                LOG.warn("BayeuxClient stopping error: username=" + getUsername()
                        + ", th=" + th);
            }
            setState(State.Disconnected);
            // Cleared after the abort, so no game, chat or board of the dead session remains
            // cached when a new session is built.
            clearData();
        }

        if (connectionListener != null) {
            connectionListener.onPublishFailed(this, th);
        }
    }

    /**
     * A rehandshake creates a new Bayeux session, and server-side subscriptions do not carry over.
     * Only Disconnected or Disabled sessions react here; Created, LoggingIn and LoggedIn ignore
     * the event.
     */
    public void notifyOnRehandshake() {
        // Relies on the declaration order of State: Disconnected and Disabled are the only
        // constants at or after Disconnected.
        if (getState().ordinal() >= State.Disconnected.ordinal()) {
            clearData();

            if (LOG.isDebugEnabled()) {
                LOG.debug("SUI-CON: User rehandshake: user=" + getUsername()
                        + ", oldUserState=" + getState() + ", newUserState=" + State.Disconnected);
            }
            setState(State.Disconnected);

            // Every service channel is subscribed again under the new client id, because the map
            // of subscriptions from the old session no longer matches the server.
            resubscribeAll();

            if (connectionListener != null) {
                connectionListener.onConnectionReestablished(this);
            }
        }
    }

    /**
     * Moves the state forward on a successful connect. A null or Created state becomes LoggingIn.
     * Disconnected becomes LoggedIn, and every cached game is re-queried. LoggingIn, LoggedIn and
     * Disabled are left unchanged.
     */
    public void notifyOnConnect() {
        State state = getState();
        // The ordinal test keeps the declaration order of State: only Created comes before
        // LoggingIn, so this branch covers null and Created.
        if (state == null || state.ordinal() < State.LoggingIn.ordinal()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SUI-CON: User still connecting: user=" + getUsername()
                        + ", oldUserState=" + state + ", newUserState=" + State.LoggingIn);
            }
            setState(State.LoggingIn);
        } else {
            if (state == State.Disconnected) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SUI-CON: User reconnected: user=" + getUsername()
                            + ", oldUserState=" + state + ", newUserState=" + State.LoggedIn);
                }

                setState(State.LoggedIn);

                // Send queries to the server for actual game states

                if (playedGames != null && !playedGames.isEmpty()) {
                    // The values are copied into a list, so the query loop walks a fixed snapshot
                    // while other threads may add or remove games.
                    queryFullGameStates(new ArrayList<Game>(playedGames.values()));
                }
                if (observedGames != null && !observedGames.isEmpty()) {
                    queryFullGameStates(new ArrayList<Game>(observedGames.values()));
                }

                if (connectionListener != null) {
                    connectionListener.onConnectionRestored(this);
                }
            }
        }
    }

    public void notifyOnSettingsChanged() {
    }

    public void notifyOnOtherClientEntered() {
        if (connectionListener != null) {
            connectionListener.onOtherClientEntered(this);
        }
    }

    /**
     * Logs out before telling the listener, so the session is already closed when the listener
     * runs. The listener receives both the client's protocol version constant and the version
     * reported by the server.
     */
    public void notifyOnObsoleteProtocolVersion(String serverProtocolVersion) {
        logout();
        if (connectionListener != null) {
            connectionListener.onObsoleteProtocolVersion(this, VERSION_INFO_PROTOCOL_VERSION, serverProtocolVersion);
        }
    }

    public String getAuthKey() {
        return authKey;
    }

    public UserSettingsImpl getSettings() {
        return settings;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public UserListListener getUserListListener() {
        return userListListener;
    }

    public void setUserListListener(UserListListener userListListener) {
        this.userListListener = userListListener;
    }

    public SeekListListener getSeekListListener() {
        return seekListListener;
    }

    public void setSeekListListener(SeekListListener seekListListener) {
        this.seekListListener = seekListListener;
    }

    public GameListListener getGameListListener() {
        return gameListListener;
    }

    public void setGameListListener(GameListListener gameListListener) {
        this.gameListListener = gameListListener;
    }

    public ChallengeListener getChallengeListener() {
        return challengeListener;
    }

    public void setChallengeListener(ChallengeListener challengeListener) {
        this.challengeListener = challengeListener;
    }

    public GameListener getGameListener() {
        return gameListener;
    }

    public void setGameListener(GameListener gameListener) {
        this.gameListener = gameListener;
    }

    public DebugGameListener getDebugGameListener() {
        return debugGameListener;
    }

    public void setDebugGameListener(DebugGameListener debugGameListener) {
        this.debugGameListener = debugGameListener;
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public AdminEventListener getAdminEventListener() {
        return adminEventListener;
    }

    public void setAdminEventListener(AdminEventListener listener) {
        adminEventListener = listener;
    }

    public AnnounceListener getAnnounceListener() {
        return announceListener;
    }

    public void setAnnounceListener(AnnounceListener announceListener) {
        this.announceListener = announceListener;
    }

    public FriendStatusListener getFriendStatusListener() {
        return friendStatusListener;
    }

    public void setFriendStatusListener(FriendStatusListener friendStatusListener) {
        this.friendStatusListener = friendStatusListener;
    }

    public ExamineBoardListener getExamineBoardListener() {
        return examineBoardListener;
    }

    public void setExamineBoardListener(ExamineBoardListener examineBoardListener) {
        this.examineBoardListener = examineBoardListener;
    }

    public ExamineBoardListListener getExamineBoardListListener() {
        return examineBoardListListener;
    }

    public void setExamineBoardListListener(ExamineBoardListListener examineBoardListListener) {
        this.examineBoardListListener = examineBoardListListener;
    }

    public TournamentListener getTournamentListener() {
        return tournamentListener;
    }

    public void setTournamentListener(TournamentListener tournamentListener) {
        this.tournamentListener = tournamentListener;
    }

    public PublicEventListListener getPublicEventListListener() {
        return publicEventListListener;
    }

    public void setPublicEventListListener(PublicEventListListener publicEventListListener) {
        this.publicEventListListener = publicEventListListener;
    }

    public FollowListener getFollowListener() {
        return followListener;
    }

    public void setFollowListener(FollowListener followListener) {
        this.followListener = followListener;
    }

    /**
     * Replaces the whole hidden-seek cache with the received list: the map is created on first
     * use, otherwise emptied, then refilled. Monitor users skip this and keep whatever they had.
     */
    public void notifyHiddenSeekListReceived(Map<Long, Challenge> seeks) {
        if (!isMonitor()) {
            if (hiddenSeeks == null) {
                hiddenSeeks = new ConcurrentHashMap<Long, Challenge>();
            } else {
                hiddenSeeks.clear();
            }
            hiddenSeeks.putAll(seeks);
        }
    }

    /**
     * putIfAbsent keeps the first seek stored under an id, so a repeated add for the same id is
     * ignored.
     */
    public void notifyHiddenSeekAdded(Challenge seek) {
        if (hiddenSeeks == null) {
            hiddenSeeks = new ConcurrentHashMap<Long, Challenge>();
        }
        hiddenSeeks.putIfAbsent(seek.getId(), seek);
    }

    /**
     * Returns the removed seek, or null when the id was absent or the cache was never created.
     */
    public Challenge notifyHiddenSeekRemoved(Long seekId) {
        return hiddenSeeks != null ? hiddenSeeks.remove(seekId) : null;
    }

    public boolean isTherePlayedGame() {
        return (playedGames != null && !playedGames.isEmpty());
    }

    /**
     * Null-safe on both the id and the map; either missing gives null.
     */
    public GameImpl getPlayedGameById(Long gameId) {
        return (gameId != null && playedGames != null) ? playedGames.get(gameId) : null;
    }

    /**
     * Registers a game this user plays. Only the first call for a game id changes the seek and
     * game subscriptions.
     */
    public void notifyPlayedGameStarted(GameImpl game) {
        if (playedGames == null) {
            playedGames = new ConcurrentHashMap<Long, GameImpl>();
        }

        // putIfAbsent returns null only when the id was new, so a duplicate start for the same
        // game does not rerun the resubscription batch.
        if (playedGames.putIfAbsent(game.getId(), game) == null) {
            updateGameSeekSubscriptions();
        }
    }

    public GameImpl getObservedGameById(Long gameId) {
        return (gameId != null && observedGames != null) ? observedGames.get(gameId) : null;
    }

    /**
     * Unlike a played game, an observed game changes no subscriptions; observeGame already
     * subscribed to its channel.
     */
    public void notifyObservedGameStarted(GameImpl game) {
        if (observedGames == null) {
            observedGames = new ConcurrentHashMap<Long, GameImpl>();
        }
        observedGames.putIfAbsent(game.getId(), game);
    }

    /**
     * Played games are searched first, so a game id present in both maps resolves to the played
     * copy.
     */
    public GameImpl findGameById(Long gameId) {
        GameImpl game = getPlayedGameById(gameId);
        if (game == null) {
            game = getObservedGameById(gameId);
        }
        return game;
    }

    public Chat getChatById(String id) {
        return enteredChats != null ? enteredChats.get(id) : null;
    }

    /**
     * put replaces any chat already stored under the same id.
     */
    public void notifyChatEntered(Chat chat) {
        if (enteredChats == null) {
            enteredChats = new ConcurrentHashMap<String, Chat>();
        }

        enteredChats.put(chat.getId(), chat);
    }

    public void notifyChatExited(String chatId) {
        if (enteredChats != null) {
            enteredChats.remove(chatId);
        }
    }

    public SeekChannelSubscriptionType getSeekChannelSubscriptionType() {
        return seekChannelSubscriptionType;
    }

    /**
     * A null argument is ignored, so the field never becomes null. updateGameSeekSubscriptions
     * relies on that to pick its channels. A new type takes effect the next time that method runs.
     */
    public void setSeekChannelSubscriptionType(SeekChannelSubscriptionType seekChannelSubscriptionType) {
        if (seekChannelSubscriptionType != null) {
            this.seekChannelSubscriptionType = seekChannelSubscriptionType;
        }
    }

    /**
     * Pairs with pingCometd, which stores the send time. Zero means no ping is outstanding, so a
     * reply without a prior ping, or a second reply, is ignored. For example, a ping sent at 1000
     * and answered at 1250 reports a lag of 250 ms, and the timestamp is reset to 0.
     */
    public void notifyCometdPinged() {
        if (pingListener != null && cometdPingedAt != 0L) {
            long lag = System.currentTimeMillis() - cometdPingedAt;
            cometdPingedAt = 0L;
            pingListener.onCometdPinged(lag);
        }
    }

    public boolean isGameTimeoutDetectionEnabled() {
        return gameTimeoutDetectionEnabled;
    }

    public void setGameTimeoutDetectionEnabled(boolean gameTimeoutDetectionEnabled) {
        this.gameTimeoutDetectionEnabled = gameTimeoutDetectionEnabled;
    }

    /**
     * Read when makeMove and sendTimeout decide whether to schedule a resending task for the
     * message they publish.
     */
    public void setCriticalActionsResendingEnabled(boolean enabled) {
        criticalActionsResendingEnabled = enabled;
    }

    /**
     * Stored as one "name - version" string; for example ("Foo", "1.2", "7") gives client name
     * "Foo - 1.2" and client id "7". These features go out with the handshake, so they count from
     * the next handshake on.
     */
    public void setClientInfo(String clientName, String clientVersion, String clientId) {
        clientFeatures.put(CLIENT_FEATURE_CLIENT_NAME, clientName + " - " + clientVersion);
        clientFeatures.put(CLIENT_FEATURE_CLIENT_ID, clientId);
    }

    /**
     * Overrides the default false values that each instance copies from DEFAULT_CLIENT_FEATURES.
     */
    public void setSupportedClientFeatures(boolean multipleGamesSupported, boolean examineBoardsSupported) {
        clientFeatures.put(CLIENT_FEATURE_MULTIPLE_GAMES, multipleGamesSupported);
        clientFeatures.put(CLIENT_FEATURE_EXAMINE_BOARD, examineBoardsSupported);
    }

    public Long getChatGroupId() {
        return chatGroupId;
    }

    /**
     * Sent at handshake as chatRoomId with a "g" prefix; for example 42 is sent as "g42".
     */
    public void setChatGroupId(Long chatGroupId) {
        this.chatGroupId = chatGroupId;
    }

    /**
     * Only subscribes to the board's channel. The board enters the cache later, through
     * notifyExamineBoardEntered.
     */
    public void notifyExamineBoardReceived(ExamineBoard board) {
        doSubscribeExamineBoard(board.getId());
    }

    public void notifyExamineBoardEntered(ExamineBoardImpl board) {
        if (examineBoards == null) {
            examineBoards = new ConcurrentHashMap<Long, ExamineBoardImpl>();
        }
        examineBoards.put(board.getId(), board);
    }

    /**
     * Removes the board here and again in exitExamineBoard, which also unsubscribes the board and
     * its chat channel.
     */
    public void notifyExamineBoardExited(ExamineBoardImpl board) {
        if (examineBoards != null) {
            examineBoards.remove(board.getId());
        }

        exitExamineBoard(board.getId());
    }

    public ExamineBoardImpl getExamineBoardById(Long boardId) {
        return (examineBoards != null) ? examineBoards.get(boardId) : null;
    }

    /**
     * Only subscribes to the tournament's channel; the cache entry is added by
     * notifyTournamentEntered.
     */
    public void notifyTournamentReceived(Tournament tournament) {
        doSubscribeTournament(tournament.getId());
    }

    public void notifyTournamentEntered(TournamentImpl tournament) {
        if (tournaments == null) {
            tournaments = new ConcurrentHashMap<Long, TournamentImpl>();
        }
        tournaments.put(tournament.getId(), tournament);
    }

    public void notifyTournamentExited(TournamentImpl tournament) {
        if (tournaments != null) {
            tournaments.remove(tournament.getId());
        }
    }

    public TournamentImpl getTournamentById(Long tournamentId) {
        return (tournaments != null) ? tournaments.get(tournamentId) : null;
    }

    public int getMaxBackoffInterval() {
        return maxBackoffInterval;
    }

    /**
     * Passed to the BayeuxClientImpl constructor when initBayeuxClient builds a client, so set it
     * before login.
     */
    public void setMaxBackoffInterval(int maxBackoffInterval) {
        this.maxBackoffInterval = maxBackoffInterval;
    }

    public boolean isMessagePublishingEnabled() {
        return messagePublishingEnabled;
    }

    /**
     * While this is false, both publishMessage overloads drop every outgoing message without
     * error. Subscriptions themselves still go out, but their join messages do not.
     */
    public void setMessagePublishingEnabled(boolean messagePublishingEnabled) {
        LOG.warn("!!! MESSAGE PUBLISHING " + (messagePublishingEnabled ? "ENABLED" : "DISABLED") + " !!! : user=" + getUsername());
        this.messagePublishingEnabled = messagePublishingEnabled;
    }

    ////////////////////////////////////////   API methods   //////////////////////////////////////////////

    public void login(HttpClient httpClient,
                      ConnectionListener connectionListener,
                      String authUrl, Address hostAddress, String uri) throws LiveChessClientException {
        // A null argument keeps the current HttpClient; if none is set either, initBayeuxClient
        // fetches one from HttpClientProvider.
        if (httpClient != null) {
            this.httpClient = httpClient;
        }
        // Replaced even when the argument is null, which turns off all connection callbacks.
        this.connectionListener = connectionListener;

        // A stored key wins. Without one, username and password fetch a key first and then take
        // the same key path. With neither, nothing connects and no listener is called.
        if (authKey != null) {
            doLogin(hostAddress, uri);
        } else if (getUsername() != null && password != null) {
            doLogin(authUrl, hostAddress, uri);
        }
    }

    /**
     * Sends a Bayeux disconnect and forgets the client, then empties the subscription map and the
     * game, chat, board and hidden-seek caches. Tournaments are not cleared. Any exception is
     * rethrown wrapped in LiveChessClientException.
     */
    public void logout() {
        try {
            if (bayeuxClient != null) {
                bayeuxClient.disconnect();
                // With the field null, publishMessage drops later messages, and the next login
                // builds a fresh client in initBayeuxClient.
                bayeuxClient = null;
            } else {
                LOG.warn("User is already disconnected, cannot log-out: " + getUsername());
            }
            // Emptied so that the next login's doSubscribe calls record fresh ids; putIfAbsent
            // would otherwise keep ids carrying the old client id.
            subscribedChannels.clear();
            if (hiddenSeeks != null) {
                hiddenSeeks.clear();
            }
            if (playedGames != null) {
                playedGames.clear();
            }
            if (observedGames != null) {
                observedGames.clear();
            }
            if (enteredChats != null) {
                enteredChats.clear();
            }
            if (examineBoards != null) {
                examineBoards.clear();
            }
        } catch (Exception x) {
            throw new LiveChessClientException("User logout error: " + this, x);
        }
    }

    /**
     * Aborts the Bayeux client without sending a disconnect message. The state and caches are left
     * as they are.
     */
    public void leave() {
        LOG.warn("Leaving: user=" + getUsername());
        bayeuxClient.abort();
    }

    /**
     * Hands the delay to the client's setNetworkDown so the connection acts as if it were down;
     * zero or a negative delay is rejected first.
     */
    public void disconnectAbnormally(long reconnectIn) throws IllegalArgumentException {
        if (reconnectIn <= 0L) {
            throw new IllegalArgumentException("ReconnectIn can must be greater than 0");
        }

        LOG.warn("Abnormal disconnection: user=" + getUsername() + ", reconnectIn=" + reconnectIn);
        bayeuxClient.setNetworkDown(reconnectIn);
    }

    /**
     * Kept only for callers; it logs and changes nothing.
     */
    @Deprecated
    public void reconnectAbnormally() {
        LOG.warn("Abnormal reconnection forced explicitly does nothing: user=" + getUsername());
    }

    ///////////////////////////////////   Subscription  //////////////////////////////////////////

    public SubscriptionIdImpl createSubscriptionId(ChannelDefinition channel, String subchannelId, Integer page) {
        // Builds a paged id stamped with the current Bayeux client id.
        return new SubscriptionIdImpl(channel, subchannelId, page, null, bayeuxClient.getId());
    }

    /**
     * Builds an id keyed by a string id instead of a page; the client id part is null when no
     * client exists yet.
     */
    public SubscriptionIdImpl createSubscriptionId(ChannelDefinition channel, String subchannelId, String id) {
        return new SubscriptionIdImpl(channel,
                subchannelId, null, id, bayeuxClient != null ? bayeuxClient.getId() : null);
    }

    /**
     * The paged and string-id overloads differ only by the third parameter, which is why callers
     * write (Integer) null to pick this one.
     */
    public void subscribe(ChannelDefinition channel, String subchannelId, Integer page, Map<String, Object> messageData) {
        subscribe(createSubscriptionId(channel, subchannelId, page), messageData);
    }

    public void subscribe(ChannelDefinition channel, String subchannelId, String id, Map<String, Object> messageData) {
        subscribe(createSubscriptionId(channel, subchannelId, id), messageData);
    }

    /**
     * Extra rules apply before the subscription is sent. A Users subscription first makes sure the
     * four root user channels are subscribed. A seek subscription is redirected to match whether a
     * game is being played.
     */
    public void subscribe(SubscriptionIdImpl subscriptionId, Map<String, Object> messageData) {
        ChannelDefinition channelDefinition = subscriptionId.getChannelDefinition();

        // subscribeToRootChannel skips any root channel already in the map, so repeated Users
        // subscriptions add no duplicates.
        if (channelDefinition == ChannelDefinition.Users) {
            subscribeToRootChannel(ChannelDefinition.Users, "");
            subscribeToRootChannel(ChannelDefinition.Users, "-b");
            subscribeToRootChannel(ChannelDefinition.Users, "-q");
            subscribeToRootChannel(ChannelDefinition.Users, "-l");
        }

        // Switch between fast seeks and seeks if needed
        if (channelDefinition == ChannelDefinition.FastSeeks && isTherePlayedGame()) {
            // The id object is changed in place, so the caller's subscription id ends up with the
            // swapped channel definition. For example, a FastSeeks request made while a game is
            // played is subscribed, and recorded, as Seeks.
            subscriptionId.setChannelDefinition(ChannelDefinition.Seeks);
        } else if (channelDefinition == ChannelDefinition.Seeks && !isTherePlayedGame()) {
            subscriptionId.setChannelDefinition(ChannelDefinition.FastSeeks);
        }

        doSubscribe(subscriptionId, messageData);
    }

    /**
     * Removes by full channel id. Unsubscribing a channel that was never recorded is still sent to
     * the client, and the map removal does nothing.
     */
    public void unsubscribe(SubscriptionIdImpl subscriptionId) {
        String channelId = subscriptionId.getFullChannelId();
        bayeuxClient.unsubscribe(channelId);
        subscribedChannels.remove(channelId);
    }

    /**
     * Rebuilds every subscription of a fresh session in one batch. It uses the same service list
     * as doLogin, plus the role channels from notifyOnConnectionEstablished.
     */
    public void resubscribeAll() {
        synchronized (this) {
            try {
                // Cleared first, because doSubscribe's putIfAbsent would otherwise keep ids made
                // with the previous client id.
                subscribedChannels.clear();
                bayeuxClient.startBatch();

                subscribe(ChannelDefinition.UserServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.TournamentServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.GameServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.ChatServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.ExamineServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.Chats, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.Announces, null, (Integer) null, null);
                if (isModerator() || isStaff()) {
                    subscribe(ChannelDefinition.AdminServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                    subscribe(ChannelDefinition.Admins, null, (Integer) null, null);
                }
                if (isMonitor()) {
                    subscribe(ChannelDefinition.Pings, null, (Integer) null, SUBSCRIBE_MESSAGE);
                }
            } finally {
                // Ended in finally, so an exception thrown mid-list does not leave the Bayeux
                // client stuck in an open batch.
                bayeuxClient.endBatch();
            }
        }
    }

    /**
     * Subscribes a root channel with no page and no id. The map check makes repeated calls cheap
     * and free of duplicates.
     */
    public void subscribeToRootChannel(ChannelDefinition channelDefinition, String subChannelId) {
        SubscriptionIdImpl channelSubscription = new SubscriptionIdImpl(channelDefinition,
                subChannelId, null, null, bayeuxClient.getId());

        if (!subscribedChannels.containsKey(channelSubscription.getFullChannelId())) {
            doSubscribe(channelSubscription, null);
        }
    }

    public boolean isSubscribedTo(String fullChannelId) {
        return subscribedChannels.containsKey(fullChannelId);
    }

    public SubscriptionIdImpl getSubscriptionIdFor(String fullChannelId) {
        return subscribedChannels.get(fullChannelId);
    }

    /**
     * Loops over a snapshot of the map values, so callers may unsubscribe and resubscribe the
     * returned ids while the map changes. The result keeps the map's iteration order.
     */
    public Set<SubscriptionIdImpl> getSubscriptionIdsFor(ChannelDefinition channelDefinition) {
        Set<SubscriptionIdImpl> rv = new LinkedHashSet<SubscriptionIdImpl>(subscribedChannels.size());
        for (SubscriptionIdImpl sii : new ArrayList<SubscriptionIdImpl>(subscribedChannels.values())) {
            if (sii.getChannelDefinition() == channelDefinition) {
                rv.add(sii);
            }
        }
        return rv;
    }

    /**
     * The id is recorded, the channel subscribed, then any join data published on that same full
     * channel, for example SUBSCRIBE_MESSAGE with join set to true. If an id is already recorded
     * for the channel, it is kept and the subscribe is still sent.
     */
    protected void doSubscribe(SubscriptionIdImpl subscriptionId, Map<String, Object> messageData) {
        String channelId = subscriptionId.getFullChannelId();
        // Known before the subscription goes out, so a reply handled at once finds its id.
        subscribedChannels.putIfAbsent(channelId, subscriptionId);
        bayeuxClient.subscribe(channelId);
        if (messageData != null) {
            publishMessage(subscriptionId, messageData);
        }
    }

    //////////////////////////////////////   UserService messages   ///////////////////////////////////////////

    public void requestPaginationInfo(String usernameStartsWith) {
        // A null prefix is sent as a null value; HashMap accepts it.
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "userv");
        msgData.put("tid", "RequestPaginationInfo");
        msgData.put("startswith", usernameStartsWith);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    //////////////////////////////////////   GameService messages   ///////////////////////////////////////////

    public void sendChallenge(Challenge c) {
        // The challenge must come from this user, otherwise IllegalArgumentException is thrown
        // before any message is built.
        checkChallengerUsernameConflict(c);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "Challenge");
        msgData.put("from", c.getFrom().getUsername());
        // A directed challenge names its target; without one the key is left out.
        if (c.getTo() != null) {
            msgData.put("to", c.getTo());
        }
        msgData.put("basetime", c.getGameTimeConfig().getBaseTime());
        msgData.put("timeinc", c.getGameTimeConfig().getTimeIncrement());
        msgData.put("type", c.getGameTimeConfig().getGameTimeClass());
        msgData.put("minrating", c.getMinRating());
        msgData.put("maxrating", c.getMaxRating());
        // A missing colour is sent as null. Rating limits and the rematch game id are sent even
        // when null.
        msgData.put("color", c.getColor() != null ? c.getColor().toInteger() : null);
        msgData.put("rated", c.isRated());
        msgData.put("rematchgid", c.getRematchGameId());
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void cancelChallenge(Challenge c) {
        // Only a challenge that already has a server id, and was made by this user, can be
        // cancelled.
        if (c.getId() == null) {
            throw new NullPointerException("Cannot cancel an unidentified challenge");
        }
        if (!getUsername().equals(c.getFrom().getUsername())) {
            throw new IllegalArgumentException("Cannot cancel an alien challenge: thisUser=" + getUsername() + ", challengeOfferer=" + c.getFrom().getUsername());
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "ChallengeRSVP");
        msgData.put("id", c.getId());
        msgData.put("from", getUsername());
        msgData.put("rsvp", false);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void acceptChallenge(Challenge c) {
        // Accepting has no ownership check; any identified challenge can be answered with rsvp
        // true.
        if (c.getId() == null) {
            throw new NullPointerException("Cannot accept an unidentified challenge");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "ChallengeRSVP");
        msgData.put("id", c.getId());
        msgData.put("from", getUsername());
        msgData.put("rsvp", true);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void rejectChallenge(Challenge c) {
        if (c.getId() == null) {
            throw new NullPointerException("Cannot reject an unidentified challenge");
        }
        // Only the addressee may reject. An open seek has no target, so it fails this check.
        if (!getUsername().equals(c.getTo())) {
            throw new IllegalArgumentException("Cannot reject an alien challenge or seek: thisUser=" + getUsername() + ", challengeOfferedTo=" + c.getTo());
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "ChallengeRSVP");
        msgData.put("id", c.getId());
        msgData.put("from", getUsername());
        // The message is the same as in cancelChallenge; the two differ only in which local check
        // they pass.
        msgData.put("rsvp", false);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Sends a move together with the player's clock. If the clock has already reached zero, a
     * timeout is sent in place of the move.
     */
    public void makeMove(GameImpl game, String move, Boolean toggled) {
        // Timeout detection for this game is cancelled first, so it cannot fire while the move is
        // under way.
        TimeoutDetector.cancelDetection(this, game);

        // Two readings of the same clock: one in the game's clock unit and one in milliseconds.
        long actualClockForPlayer = game.getActualClockForPlayer(getUsername());
        long actualClockForPlayerMs = game.getActualClockForPlayerMs(getUsername());
        if (actualClockForPlayer > 0L) {
            // The increment is added only for a game in progress. An increment of 20 adds 20 to
            // the clock and 20 × 100 = 2000 to the millisecond clock.
            if (game.getServerStatus() == Game.ServerStatus.InProgress) {
                actualClockForPlayer += game.getGameTimeConfig().getTimeIncrement();
                actualClockForPlayerMs += game.getGameTimeConfig().getTimeIncrement() * 100L;
            }

            // Moves longer than two characters go through Notation.coord2live; two-character moves
            // are sent unchanged.
            if (move.length() > 2) {
                move = Notation.coord2live(move);
            }

            // Each move takes two characters of the encoded move string, so seq should equal half
            // its length; for example 10 characters means seq 5. A mismatch is only logged and the
            // move is still sent.
            if (game.getSeq() != (game.getEncodedMoves().length() / 2)) {
                LOG.warn(getClass().getSimpleName() + ": Sequence error: seq=" + game.getSeq()
                        + ", encodedMovesLength=" + game.getEncodedMoves().length()
                        + ", gameId=" + game.getId() + ", user=" + this.getUsername()
                );
            }

            final HashMap<String, Object> msgData = new HashMap<String, Object>();
            msgData.put("sid", "gserv");
            msgData.put("tid", "Move");
            HashMap<String, Object> moveData = new HashMap<String, Object>();
            moveData.put("gid", game.getId());
            moveData.put("uid", getUsername());
            moveData.put("seq", game.getSeq());
            moveData.put("clock", actualClockForPlayer);
            moveData.put("clockms", actualClockForPlayerMs);
            moveData.put("move", move);
            // The squared flag is sent only when a value was given.
            if (toggled != null) {
                moveData.put("squared", toggled);
            }
            msgData.put("move", moveData);

            // Recorded before publishing, with the next sequence number; seq 5 records 6, together
            // with the clock sent.
            game.notifyLastMoveSent(game.getSeq() + 1, actualClockForPlayer);

            // The resending task keeps the message and the current seq. The timer runs it first
            // after 5 seconds and then every 5 seconds.
            if (criticalActionsResendingEnabled) {
                MESSAGE_RESENDING_TIMER.schedule(
                        new MoveMessageResendingTask(this, game, move, game.getSeq(), msgData),
                        MESSAGE_RESENDING_INTERVAL, MESSAGE_RESENDING_INTERVAL);
            }

            if (debugGameListener != null) {
                // The debug listener receives the move converted back to coordinate form, whatever
                // form the caller passed.
                debugGameListener.onMovePublished(game, game.getSeq(), Notation.live2coord(move));
            }
            publishMessage(ChannelDefinition.UserServices, msgData);
        } else {
            // With a clock of zero or less, the move is dropped. Its sequence number is still
            // recorded, and a Timeout is published.
            game.notifyLastMoveSent(game.getSeq() + 1, actualClockForPlayer);

            sendTimeout(game);
        }
    }

    /**
     * Claims a timeout in the given game. The resend task is scheduled before publishing, and the
     * debug listener hears about it after.
     */
    public void sendTimeout(GameImpl game) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "Timeout");
        msgData.put("gid", game.getId());
        if (criticalActionsResendingEnabled) {
            MESSAGE_RESENDING_TIMER.schedule(new TimeoutMessageResendingTask(this, game, msgData), MESSAGE_RESENDING_INTERVAL, MESSAGE_RESENDING_INTERVAL);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);

        if (debugGameListener != null) {
            debugGameListener.onTimeoutPublished(game);
        }
    }

    /**
     * Offering and accepting a draw send the same Draw message; only rejectDraw adds the decline
     * flag.
     */
    public void makeDraw(GameImpl game, String reasonMessage) {
        sendGameEndMessage(game, reasonMessage, GameEndType.Draw, null);
    }

    public void rejectDraw(GameImpl game, String reasonMessage) {
        sendGameEndMessage(game, reasonMessage, GameEndType.Draw, true);
    }

    public void makeResign(GameImpl game, String reasonMessage) {
        sendGameEndMessage(game, reasonMessage, GameEndType.Resign, null);
    }

    public void abortGame(GameImpl game, String reasonMessage) {
        sendGameEndMessage(game, reasonMessage, GameEndType.Abort, null);
    }

    /**
     * The game id must be present; Assert enforces this before anything is sent.
     */
    public void queryGameState(Long gameId) {
        Assert.assertNotNull(gameId);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "QueryGameState");
        msgData.put("gid", gameId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void queryGameArchive(String username) {
        Assert.assertNotNull(username);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "QueryGameArchive");
        msgData.put("uid", username);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Leaves a played game locally: unsubscribes the game channel and both of its chat channels,
     * and drops the game and chats from the caches. It sends no message to the server.
     */
    public void exitGame(Game game) {
        // Unsubscribe from Game
        SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, game.getId().toString());
        unsubscribe(gsid);
        playedGames.remove(game.getId());
        // clean up Chat
        ChatImpl playerChat = ChatImpl.createChatForGame(game, UserRoleEnum.Player, this);
        ChatImpl observerChat = ChatImpl.createChatForGame(game, UserRoleEnum.Observer, this);
        String playerChatId = playerChat.getId();
        String observerChatId = observerChat.getId();
        unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, playerChatId));
        unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, observerChatId));
        notifyChatExited(playerChatId);
        notifyChatExited(observerChatId);

        // A game that has not ended is marked Inactivated, so it no longer reads as in progress;
        // an ended game keeps its status.
        if (!game.isEnded() && game instanceof GameImpl) {
            ((GameImpl) game).setServerStatus(Game.ServerStatus.Inactivated);
        }
    }

    /**
     * Only subscribes. The game appears in observedGames only when notifyObservedGameStarted is
     * called for it.
     */
    public void observeGame(Long gameId) {
        SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, gameId.toString());
        subscribe(gsid, null);
    }

    /**
     * Chat ids come straight from the game id, so no Game object is needed. The observed-games map
     * may still be uncreated.
     */
    public void unobserveGame(Long gameId) {
        SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, gameId.toString());
        unsubscribe(gsid);
        if (observedGames != null) {
            observedGames.remove(gameId);
        }
        // clean up Chat
        String playerChatId = ChatImpl.gameIdToChatId(gameId, UserRoleEnum.Player);
        String observerChatId = ChatImpl.gameIdToChatId(gameId, UserRoleEnum.Observer);
        unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, playerChatId));
        unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, observerChatId));
        notifyChatExited(playerChatId);
        notifyChatExited(observerChatId);
    }

    //////////////////////////////////////   UserService messages   ///////////////////////////////////////////

    public void observe(String username) {
        // Observe, follow and unfollow share one message shape, differing only in tid.
        doGameObserveAction(username, "Observe");
    }

    public void follow(String username) {
        doGameObserveAction(username, "Follow");
    }

    public void unfollow(String username) {
        doGameObserveAction(username, "Unfollow");
    }

    ///////////////////////////////////////////////   Chat messages   ////////////////////////////////////////////////

    public void enterChat(Chat chat) {
        SubscriptionIdImpl sid = createSubscriptionId(ChannelDefinition.Chats, null, chat.getId());
        // Entered before the subscription goes out, so a members list answered at once finds it.
        notifyChatEntered(chat);
        subscribe(sid, null);
    }

    /**
     * Unsubscribes and then drops the chat from the cache; nothing is sent to the server.
     */
    public void exitChat(Chat chat) {
        SubscriptionIdImpl sid = createSubscriptionId(ChannelDefinition.Chats, null, chat.getId());
        unsubscribe(sid);
        notifyChatExited(chat.getId());
    }

    /**
     * Asks the chat service to disable the chat; the local cache is unchanged.
     */
    public void disableChat(Chat chat) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "cserv");
        msgData.put("tid", "DisableChat");
        msgData.put("id", chat.getId());
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void sendChatMessage(Chat chat, String message) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "cserv");
        msgData.put("tid", "Chat");
        msgData.put("id", chat.getId());
        msgData.put("txt", message);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void removeChatMessage(Chat chat, ChatMessage message) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "cserv");
        msgData.put("tid", "RemoveText");
        msgData.put("id", chat.getId());
        msgData.put("txtid", message.getId());
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void inviteToPrivateChat(Chat chat, String whom) {
        // Inviting does not require a chat id, so chat may be null or not yet identified; the
        // other private-chat actions require one.
        doPrivateChatAction(chat, whom, "invite", "ChatRequest", false, null);
    }

    public void cancelPrivateChatInvitation(Chat chat, String whom) {
        doPrivateChatAction(chat, whom, "cancel", "CancelChatRequest", true, null);
    }

    public void acceptPrivateChatInvitation(Chat chat, String whom) {
        // Accept and reject share the ChatRsvp message and differ only in the rsvp flag.
        doPrivateChatAction(chat, whom, "accept", "ChatRsvp", true, true);
    }

    public void rejectPrivateChatInvitation(Chat chat, String whom) {
        doPrivateChatAction(chat, whom, "reject", "ChatRsvp", true, false);
    }

    public void removeFromPrivateChat(Chat chat, String whom) {
        doPrivateChatAction(chat, whom, "remove", "ChatRemove", true, null);
    }

    /**
     * Both arguments are checked before any message is built; the role is sent as its code.
     */
    public void requestVoiceKey(Chat chat, VoiceRole role) {
        if (chat == null) {
            throw new NullPointerException("Chat is null");
        }
        if (role == null) {
            throw new NullPointerException("VoiceRole is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "cserv");
        msgData.put("tid", "RequestVoiceKey");
        msgData.put("id", chat.getId());
        msgData.put("role", role.getCode());
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void requestPublicChatInfo() {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "cserv");
        msgData.put("tid", "QueryPublicRoomInfo");
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    ////////////////////////////////////////   Admin messages   ////////////////////////////////////////////////

    public void sendAdminMessage(LiveChessClient.AdminMessageType messageType, String targetedUsername, String message) {
        // The tid is the enum constant's toString. No role check is made here, unlike the announce
        // and shutdown senders below.
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "mserv");
        msgData.put("tid", messageType.toString());
        msgData.put("to", targetedUsername);
        msgData.put("txt", message);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void sendAnnounceMessage(String message) {
        // Checked on the client: anyone other than a moderator gets UnsupportedOperationException,
        // and nothing is sent.
        if (!isModerator()) {
            throw new UnsupportedOperationException("The operation is supported for moderators only. User " + this.getUsername() + " is not a moderator");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "aserv");
        msgData.put("tid", "Announce");
        msgData.put("txt", message);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void sendServerShutdownAlert(int minutes) {
        // Checked on the client: anyone other than staff gets UnsupportedOperationException, and
        // nothing is sent.
        if (!isStaff()) {
            throw new UnsupportedOperationException("The operation is supported for staff users only. User " + this.getUsername() + " is not a staff member");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "mserv");
        msgData.put("tid", "Shutdown");
        msgData.put("minutes", minutes);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    ////////////////////////////////////////   Client error messages   ///////////////////////////////////////////

    public void sendErrorMessage(String message) {
        // Reports a client-side error text to the server.
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "userv");
        msgData.put("tid", "ClientError");
        msgData.put("error", message);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    ////////////////////////////////////////   Examine messages   ///////////////////////////////////////////

    public void startExamineBoard(ExamineBoard board) {
        // Opens a new board from the given one. The title must be non-empty; every other property
        // is added only when it is non-null.
        if (board.getTitle() == null || board.getTitle().length() == 0) {
            throw new IllegalArgumentException("Cannot create untitled Examine Board");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "Examine");
        msgData.put("title", board.getTitle());
        if (board.isPrivate() != null) {
            msgData.put("private", board.isPrivate());
        }
        if (board.isPresented() != null) {
            msgData.put("presented", board.isPresented());
        }
        if (board.getRequiredMembershipLevel() != null) {
            msgData.put("minml", board.getRequiredMembershipLevel());
        }
        if (board.getInitPos() != null) {
            msgData.put("initpos", board.getInitPos());
        }
        if (board.getMoves() != null) {
            msgData.put("moves", board.getMoves());
        }
        if (board.getCurrentPly() != null) {
            msgData.put("ply", board.getCurrentPly());
        }
        // as it is a new board, squares and arrows are only added if present
        if (board.getSquares() != null) {
            msgData.put("squaresadd", board.getSquares());
        }
        if (board.getArrows() != null) {
            msgData.put("arrowsadd", board.getArrows());
        }
        if (board.isRulesEnabled() != null) {
            msgData.put("rules", board.isRulesEnabled());
        }
        if (board.isResetAllowedForStudents() != null) {
            msgData.put("resetallowed", board.isResetAllowedForStudents());
        }
        if (board.isFlipped() != null) {
            msgData.put("flip", board.isFlipped());
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void startExamineBoard(Long gameId, boolean archive) {
        if (gameId == null) {
            throw new NullPointerException("gameId must not be null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        // The archive flag only selects the tid; both forms carry just the game id.
        msgData.put("tid", (archive ? "ExamineArchiveGame" : "ExamineGame"));
        msgData.put("gid", gameId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Only subscribes to the board channel; the cache is filled through notifyExamineBoardEntered.
     */
    public void observeExamineBoard(Long examineBoardId) {
        if (examineBoardId == null) {
            throw new NullPointerException("Cannot observe unidentified Examine Board");
        }
        doSubscribeExamineBoard(examineBoardId);
    }

    /**
     * Unsubscribes the board and its chat channel, then drops the board from the cache if the
     * cache exists.
     */
    public void exitExamineBoard(Long examineBoardId) {
        if (examineBoardId == null) {
            throw new NullPointerException("Cannot exit unidentified Examine Board");
        }

        doUnsubscribeExamineBoard(examineBoardId);
        if (examineBoards != null) {
            examineBoards.remove(examineBoardId);
        }
    }

    /**
     * Changes only what is passed: the board id is always sent, and each other argument becomes a
     * key only when non-null. Passing only a title, for example, sends sid, tid, id and title.
     */
    public void setupExamineBoard(ExamineBoard board,
                                  String title,
                                  Boolean presented,
                                  Integer requiredMembershipLevel,
                                  Boolean rulesEnabled,
                                  Boolean resetAllowedForStudents,
                                  Boolean flipped,
                                  String initPos,
                                  String pgn,
                                  List<String> results) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineAction");
        msgData.put("id", board.getId());
        if (title != null) {
            msgData.put("title", title);
        }
        if (presented != null) {
            msgData.put("presented", presented);
        }
        if (requiredMembershipLevel != null) {
            msgData.put("minml", requiredMembershipLevel);
        }
        if (rulesEnabled != null) {
            msgData.put("rules", rulesEnabled);
        }
        if (resetAllowedForStudents != null) {
            msgData.put("resetallowed", resetAllowedForStudents);
        }
        if (flipped != null) {
            msgData.put("flip", flipped);
        }
        if (initPos != null) {
            msgData.put("initpos", initPos);
        }
        if (pgn != null) {
            msgData.put("pgn", pgn);
        }
        if (results != null) {
            // The results are copied into a new list before being put into the message.
            List<String> jsonResults = new ArrayList<String>();
            for(String result : results) {
                jsonResults.add(result);
            }
            msgData.put("results", jsonResults);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Moves and ply are optional; with both null, only the board id is sent.
     */
    public void makeMovesOnExamineBoard(ExamineBoard board, String moves, Integer currentPly) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineAction");
        msgData.put("id", board.getId());
        if (moves != null) {
            msgData.put("moves", moves);
        }
        if (currentPly != null) {
            msgData.put("ply", currentPly);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Either list may be null and is then left out; the arrow setter below follows the same rule.
     */
    public void setupExamineBoardSquares(ExamineBoard board, String squaresToBeAdded, String squaresToBeRemoved) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineAction");
        msgData.put("id", board.getId());
        if (squaresToBeAdded != null) {
            msgData.put("squaresadd", squaresToBeAdded);
        }
        if (squaresToBeRemoved != null) {
            msgData.put("squaresremove", squaresToBeRemoved);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void setupExamineBoardArrows(ExamineBoard board, String arrowsToBeAdded, String arrowsToBeRemoved) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineAction");
        msgData.put("id", board.getId());
        if (arrowsToBeAdded != null) {
            msgData.put("arrowsadd", arrowsToBeAdded);
        }
        if (arrowsToBeRemoved != null) {
            msgData.put("arrowsremove", arrowsToBeRemoved);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * A board and a username are required. A null role leaves the role key out, and any other role
     * is sent as its name in lower case.
     */
    public void grantExamineBoardRole(ExamineBoard board, String username, ExamineRole newUserRole) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }
        if (username == null) {
            throw new NullPointerException("Username is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineRole");
        msgData.put("id", board.getId());
        msgData.put("uid", username);
        if (newUserRole != null) {
            msgData.put("role", newUserRole.toString().toLowerCase());
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * The mute flag is always sent. The target user and each group flag are added only when
     * non-null.
     */
    public void sendExamineMuteMessage(ExamineBoard board, boolean mute, String username, Boolean all, Boolean allStudents, Boolean allObservers, Boolean allBasicMembers) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineMute");
        msgData.put("id", board.getId());
        msgData.put("mute", mute);
        if (username != null) {
            msgData.put("uid", username);
        }
        if (all != null) {
            msgData.put("all", all);
        }
        if (allStudents != null) {
            msgData.put("allstudents", allStudents);
        }
        if (allObservers != null) {
            msgData.put("allobservers", allObservers);
        }
        if (allBasicMembers != null) {
            msgData.put("allbasics", allBasicMembers);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Board and username are both required; the cancel method below checks the same way.
     */
    public void inviteUserToExamineBoard(ExamineBoard board, String username) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }
        if (username == null) {
            throw new NullPointerException("Username is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineInvite");
        msgData.put("id", board.getId());
        msgData.put("uid", username);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void cancelUserInvitationToExamineBoard(ExamineBoard board, String username) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }
        if (username == null) {
            throw new NullPointerException("Username is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "CancelExamineInvite");
        msgData.put("id", board.getId());
        msgData.put("uid", username);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Sends the answer first; on acceptance it then subscribes to the board as an observer.
     */
    public void acceptOrRejectInvitationToExamineBoard(ExamineBoard board, boolean accept) {
        if (board == null) {
            throw new NullPointerException("Examine Board is null");
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "eserv");
        msgData.put("tid", "ExamineRsvp");
        msgData.put("id", board.getId());
        msgData.put("rsvp", accept);
        publishMessage(ChannelDefinition.UserServices, msgData);

        if (accept) {
            observeExamineBoard(board.getId());
        }
    }

    //////////////////////////////////////   Tournament messages   ///////////////////////////////////////////

    public void scheduleTournament(Tournament tournament) {
        // Every required field is asserted before the message is built; titled, minplayers and the
        // rating limits are added only when non-null.
        Assert.assertNotNull(tournament.getTitle());
        Assert.assertFalse(tournament.getTitle().length() == 0);
        Assert.assertNotNull(tournament.getStartTime());
        Assert.assertNotNull(tournament.getTimeConfig());
        Assert.assertNotNull(tournament.getTimeConfig().getBaseTime());
        Assert.assertNotNull(tournament.getTimeConfig().getTimeIncrement());
        Assert.assertNotNull(tournament.getRequiredMembershipLevel());
        Assert.assertNotNull(tournament.getMaxPlayers());
        Assert.assertNotNull(tournament.getTotalRounds());
        Assert.assertNotNull(tournament.getRated());

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "tserv");
        msgData.put("tid", "ScheduleTournament");
        msgData.put("name", tournament.getTitle());
        // The start time is sent as text in the "yyyy.MM.dd HH:mm:ss" pattern.
        msgData.put("starttime", DateTimeUtils.fromDateTime(tournament.getStartTime(), "yyyy.MM.dd HH:mm:ss"));
        msgData.put("basetime", tournament.getTimeConfig().getBaseTime());
        msgData.put("timeinc", tournament.getTimeConfig().getTimeIncrement());
        msgData.put("minml", tournament.getRequiredMembershipLevel());
        msgData.put("maxplayers", tournament.getMaxPlayers());
        msgData.put("rounds", tournament.getTotalRounds());
        msgData.put("rated", tournament.getRated());
        if (tournament.getTitled() != null) {
            msgData.put("titled", tournament.getTitled());
        }
        if (tournament.getMinPlayers() != null) {
            msgData.put("minplayers", tournament.getMinPlayers());
        }
        if (tournament.getMinRating() != null) {
            msgData.put("minrating", tournament.getMinRating());
        }
        if (tournament.getMaxRating() != null) {
            msgData.put("maxrating", tournament.getMaxRating());
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void cancelTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "tserv");
        msgData.put("tid", "CancelTournament");
        msgData.put("id", tournamentId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void joinTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "tserv");
        msgData.put("tid", "JoinTournament");
        msgData.put("id", tournamentId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    public void withdrawFromTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "tserv");
        msgData.put("tid", "WithdrawFromTournament");
        msgData.put("id", tournamentId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Subscribes to the tournament channel only, the same as observeTournament, and logs the call
     * at warn level.
     */
    public void enterTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);
        LOG.warn("enterTournament: user=" + getUsername() + ", tournamentId=" + tournamentId);
        doSubscribeTournament(tournamentId);
    }

    /**
     * Unsubscribes the tournament channel only; unlike unobserveTournament, the tournament chat is
     * not left.
     */
    public void exitTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);
        LOG.warn("exitTournament: user=" + getUsername() + ", tournamentId=" + tournamentId);
        doUnsubscribeTournament(tournamentId);
    }

    public void queryTournamentState(Long tournamentId) {
        Assert.assertNotNull(tournamentId);

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "tserv");
        msgData.put("tid", "QueryTournamentState");
        msgData.put("id", tournamentId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Goes through subscribe, so the id is recorded in the map like any other subscription.
     */
    public void observeTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);

        SubscriptionIdImpl tsid = createSubscriptionId(ChannelDefinition.Tournaments, null, tournamentId.toString());
        LOG.warn("observeTournament: user=" + getUsername() + ", tournamentId=" + tournamentId
                + ", channel=" + tsid.getFullChannelId());
        subscribe(tsid, null);
    }

    /**
     * Leaves the tournament channel and the tournament's chat, and drops that chat from the cache.
     */
    public void unobserveTournament(Long tournamentId) {
        Assert.assertNotNull(tournamentId);

        SubscriptionIdImpl tsid = createSubscriptionId(ChannelDefinition.Tournaments, null, tournamentId.toString());
        unsubscribe(tsid);

        // clean up TournamentChat
        String tournamentChatId = ChatImpl.tournamentIdToChatId(tournamentId);
        unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, tournamentChatId));
        notifyChatExited(tournamentChatId);
        LOG.warn("unobserveTournament: user=" + getUsername() + ", tournamentId=" + tournamentId
                + ", channel=" + tsid.getFullChannelId()
                + ", tournamentChatId=" + tournamentChatId);
    }

    //////////////////////////////////////////////   Ping stuff   ////////////////////////////////////////////////

    public void pingHttp(String host, int port, String uri, PingListener listener) {
        pingHttp(host, port, uri, "http://" + host + ":" + port + uri, listener);
    }

    /**
     * Times one GET request. The listener is also kept as pingListener, which the Bayeux ping
     * reports to as well.
     */
    public void pingHttp(String host, int port, String uri, String url, final PingListener listener) {
        pingListener = listener;

        // Captured before the exchange is built, so the lag includes setup and queueing time as
        // well as the round trip.
        final long startedAt = System.currentTimeMillis();
        try {
            ContentExchange exchange = new ContentExchange(true) {
                protected void onResponseComplete() throws IOException {
                    int status = getResponseStatus();
                    // Only status 200 counts as a ping. Any other status is reported as an error,
                    // or logged when there is no listener.
                    if (status == HttpStatus.OK_200) {
                        long endedAt = System.currentTimeMillis();
                        long lag = endedAt - startedAt;
                        if (listener != null) {
                            listener.onHttpPinged(lag);
                        } else {
                            LOG.warn("HTTP-PING: Server pinged: " + endedAt + ", lag=" + lag + "ms");
                        }
                    } else {
                        if (listener != null) {
                            listener.onHttpPingError("Ping error: status=" + status);
                        } else {
                            LOG.error("HTTP-PING: Ping error: status=" + status);
                        }
                    }
                }
            };

            exchange.setMethod("GET");
            exchange.setAddress(new Address(host, port));
            exchange.setURI(uri);
            exchange.setURL(url);

            // The send is asynchronous. The result arrives in onResponseComplete, and this catch
            // only sees errors raised while building or submitting the request.
            httpClient.send(exchange);
        } catch (Exception x) {
            // A listener receives the exception's class and message; the stack trace still goes to
            // the error log.
            if (listener != null) {
                listener.onHttpPingError("HTTP-PING: Ping error: exception=" + x.getClass().getSimpleName() + ", message=" + x.getMessage());
                LOG.error("Ping error: ", x);
            } else {
                LOG.error("HTTP-PING: Ping error: ", x);
            }
        }
    }

    /**
     * Stores the send time that notifyCometdPinged later subtracts. The empty map is non-null, so
     * publishMessage does send it.
     */
    public void pingCometd(PingListener listener) {
        pingListener = listener;
        cometdPingedAt = System.currentTimeMillis();
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        publishMessage(ChannelDefinition.Pings, msgData);
    }

    /////////////////////////////////////////   inner classes   /////////////////////////////////////////

    protected String doToString() {
        // When no auth key is set, the text begins with the separator; game and chat counts print
        // a placeholder when their maps were never created.
        StringBuilder rv = new StringBuilder();

        if (authKey != null) {
            rv.append("authKey=\"").append(authKey).append("\"");
        }

        rv.append(", ");
        rv.append(super.doToString());

        rv.append(", playedGames.count=");
        if (playedGames != null) {
            rv.append(playedGames.size());
        } else {
            rv.append("no playedGames");
        }

        rv.append(", enteredChats.count=");
        if (enteredChats != null) {
            rv.append(enteredChats.size());
        } else {
            rv.append("no chats");
        }

        return rv.toString();
    }

    /**
     * Adds the client feature map and the chat group to the handshake message. The three other
     * hooks return true, which lets every other message through unchanged.
     */
    protected class ClientFeaturesExtension implements ClientSession.Extension {
        public boolean rcv(final ClientSession session, final Message.Mutable message) {
            return true;
        }

        public boolean rcvMeta(final ClientSession session, final Message.Mutable message) {
            return true;
        }

        public boolean send(final ClientSession from, final Message.Mutable message) {
            return true;
        }

        /**
         * Acts on handshake meta messages only. The feature map is put as is, so changes made
         * before a handshake are sent with it.
         */
        public boolean sendMeta(final ClientSession from, final Message.Mutable message) {
            if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
                message.put("clientFeatures", clientFeatures);
                if (chatGroupId != null) {
                    message.put("chatRoomId", "g" + chatGroupId);
                }
            }
            return true;
        }
    }

    /**
     * The declaration order matters: notifyOnConnect and notifyOnRehandshake compare ordinals, so
     * reordering or inserting constants changes which transitions they allow.
     */
    public enum State {
        Created,
        LoggingIn,
        LoggedIn,
        Disconnected,
        Disabled;
    }

    //////////////////////////////////////////   Private part   ////////////////////////////////////////////


    protected void doLogin(Address hostAddress, String uri) throws LiveChessClientException {
        // The key-based login. It sets LoggingIn, builds the client if needed, handshakes, and
        // queues the service subscriptions in one batch. All of this runs while holding the lock
        // on this, which resubscribeAll also takes.
        try {
            synchronized (this) {
                state = State.LoggingIn;
                this.hostAddress = hostAddress;
                this.uri = uri;

                // initBayeuxClient must run first: it builds the client that handshake and
                // subscribe use, and it does nothing if a client already exists.
                initBayeuxClient();

                bayeuxClient.handshake();

                bayeuxClient.startBatch();

                // Each service subscription publishes SUBSCRIBE_MESSAGE on its channel right after
                // subscribing.
                subscribe(ChannelDefinition.UserServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.TournamentServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.GameServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.ChatServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.ExamineServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
                subscribe(ChannelDefinition.Chats, null, (Integer) null, SUBSCRIBE_MESSAGE);

                bayeuxClient.endBatch();
            }
        } catch (LiveChessClientException x) {
            // A LiveChessClientException is rethrown as is, keeping any failure details; anything
            // else is wrapped.
            throw x;
        } catch (Exception x) {
            throw new LiveChessClientException("User login error: " + x.getMessage(), x);
        }
    }

    /**
     * Fetches an auth key from authUrl, then continues with the key-based login. The URL is a
     * format pattern: its first placeholder gets the username and its second the URL-encoded
     * password.
     */
    protected void doLogin(String authUrl, Address hostAddress, String uri) throws LiveChessClientException {
        try {
            StringBuilder result = new StringBuilder();
            String urlString = new Formatter().format(authUrl, getUsername(), URLEncoder.encode(password, "UTF-8")).toString();
            URL url = new URL(urlString);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;
            // Lines are joined without separators, so a multi-line response is parsed as one
            // string.
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            in.close();

            // Stored before connecting, because initBayeuxClient sets the key as a session cookie.
            authKey = parseLoginResult(result);

            doLogin(hostAddress, uri);
        } catch (IOException x) {
            // Covers failures to build the URL, encode the password, open the stream or read it;
            // all are reported as AUTH_URL_FAILED.
            LiveChessClientException xx = new LiveChessClientException("User login error: " + x.getMessage(), x);
            xx.setFailureDetails(FailureDetails.AUTH_URL_FAILED);
            throw xx;
        } catch (LiveChessClientException x) {
            throw x;
        } catch (Exception x) {
            LiveChessClientException xx = new LiveChessClientException("User login error: " + x.getMessage(), x);
            xx.setFailureDetails(FailureDetails.UNKNOWN);
            throw xx;
        }
    }

    /**
     * Parses the auth response. A response beginning with "Error+" means a password failure, and
     * the rest of the text becomes the message. A response beginning with "Success+" yields the
     * fourth colon-separated field. Anything else, or a parse problem, is reported as UNKNOWN.
     */
    protected static String parseLoginResult(StringBuilder result) throws LiveChessClientException {
        final String ERR_ID = "Error+";
        final String SUCCESS_ID = "Success+";
        final String DELIM = ":";
        final int AUTH_KEY_TOKEN = 3;

        // Only an error prefix at position 0 counts; the same text later in the response is not
        // treated as an error.
        int index = result.indexOf(ERR_ID);
        if (index == 0) {
            LiveChessClientException x = new LiveChessClientException("Login error: " + result.substring(index + ERR_ID.length()));
            x.setFailureDetails(FailureDetails.PASSWORD_FAILED);
            throw x;
        }

        try {
            index = result.indexOf(SUCCESS_ID);
            if (index != 0) {
                throw new ParseException("Expected token not found", 0);
            }

            // Walks three colons forward. In "Success+a:b:c:KEY:x", the index ends on the colon
            // after "c".
            int i = 0;
            while (i < AUTH_KEY_TOKEN) {
                index = result.indexOf(DELIM, index + 1);
                i++;
            }
            if (i != AUTH_KEY_TOKEN) {
                throw new ParseException("Expected token not found", index);
            }

            // Takes the rest after the third colon and cuts it at the next colon; the example
            // gives "KEY". With no further colon, the rest is returned whole.
            String authKey = result.substring(index + 1);
            index = authKey.indexOf(DELIM);
            if (index > 0) {
                authKey = authKey.substring(0, index);
            }
            return authKey;
        } catch (Exception x) {
            LiveChessClientException xx = new LiveChessClientException("Login error, unable to parse response: ", x);
            xx.setFailureDetails(FailureDetails.UNKNOWN);
            throw xx;
        }
    }

    static final Logger LOG = Logger.getLogger(SystemUserImpl.class.getName());

    /**
     * Password login: the key stays null until doLogin fetches one, and a null password is
     * rejected.
     */
    public SystemUserImpl(String username, String password) throws NullPointerException, IllegalArgumentException {
        super(username);

        if (password == null) {
            throw new NullPointerException("Password must not be null");
        }
        this.password = password;
    }

    /**
     * Key login: the key is passed to the superclass constructor, then checked for null or empty
     * before it is stored.
     */
    public SystemUserImpl(String authKey) throws NullPointerException, IllegalArgumentException {
        super(authKey);

        if (authKey == null) {
            throw new NullPointerException("Authentication Key must not be null");
        }
        if (authKey.length() == 0) {
            throw new IllegalArgumentException("Authentication Key must not be empty");
        }
        this.authKey = authKey;
    }

    /**
     * Chooses the seek channel for updateGameSeekSubscriptions. Seek always uses Seeks, Fastseek
     * always uses FastSeeks, and Auto uses Seeks while a game is played and FastSeeks otherwise.
     */
    public static enum SeekChannelSubscriptionType {
        Seek,
        Fastseek,
        Auto;
    }

    /**
     * The idle time is divided by 100 before it is sent; 60000 becomes 600.
     */
    protected void notifyOnIdle(long idleTime) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "userv");
        msgData.put("tid", "Idle");
        msgData.put("idletimeout", (idleTime / 100L));
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Drops the message without error when the data is null, no client exists, or publishing is
     * disabled.
     */
    protected void publishMessage(ChannelDefinition channel, Map<String, Object> messageData) {
        if (messageData != null) {
            // Each volatile field is read once into a local, so the check and the publish use the
            // same client even if logout nulls the field in between.
            BayeuxClientImpl bayeuxClient = this.bayeuxClient;
            boolean messagePublishingEnabled = this.messagePublishingEnabled;
            if (bayeuxClient != null && messagePublishingEnabled) {
                bayeuxClient.publish(channel.getChannelId(), messageData);
            }
        }
    }

    /**
     * Publishes to the subscription's full channel, including subchannel and id, rather than to
     * the base channel of a definition; doSubscribe uses this for join data.
     */
    protected void publishMessage(SubscriptionIdImpl subscriptionId, Map<String, Object> messageData) {
        if (messageData != null) {
            BayeuxClientImpl bayeuxClient = this.bayeuxClient;
            boolean messagePublishingEnabled = this.messagePublishingEnabled;
            if (bayeuxClient != null && messagePublishingEnabled) {
                bayeuxClient.publish(subscriptionId.getFullChannelId(), messageData);
            }
        }
    }

    /**
     * Builds the Bayeux client only once per login; later calls do nothing while a client exists.
     * It picks an HttpClient, sets the auth key cookie, attaches the meta and message listeners
     * and adds three extensions.
     */
    protected void initBayeuxClient() {
        if (bayeuxClient == null) {
            if (httpClient == null) {
                httpClient = HttpClientProvider.getHttpClient();
            }

            // The target is plain http, host address followed by the uri given at login.
            String url = "http://" + hostAddress.toString() + uri;
            LOG.warn("Connection URL: " + url);

            LongPollingTransport longPollingTransport = new LongPollingTransport(null, httpClient);
            BayeuxClientImpl bayeuxClient = new BayeuxClientImpl(longPollingTransport, url, this, maxBackoffInterval);

            // The auth key travels as a session cookie on every request of this client.
            bayeuxClient.setCookie("PHPSESSID", authKey);

            // One meta listener handles both handshake and connect replies, so both feed the
            // notifyOn* connection methods.
            MetaChannelListenerImpl metaListener = new MetaChannelListenerImpl(this);
            bayeuxClient.getChannel(Channel.META_HANDSHAKE).addListener(metaListener);
            bayeuxClient.getChannel(Channel.META_CONNECT).addListener(metaListener);

            MessageListenerImpl messageListener = new MessageListenerImpl(this);
            bayeuxClient.setMessageListener(messageListener);
            // A failed publish comes back, with no data, to the listeners of its channel only.
            bayeuxClient.getChannel("/**").addListener(new ClientSessionChannel.MessageListener() {
                public void onMessage(ClientSessionChannel channel, Message message) {
                    if (!message.isMeta() && !message.isSuccessful() && message.getData() == null)
                        notifyOnPublishFailed((Throwable) message.get("exception"));
                }
            });

            // Published to the field only after the listeners are attached.
            this.bayeuxClient = bayeuxClient;
            // Timesync, acknowledged delivery and the client feature handshake data are added as
            // extensions.
            bayeuxClient.addExtension(new TimesyncClientExtension());
            bayeuxClient.addExtension(new AckExtension());
            bayeuxClient.addExtension(new ClientFeaturesExtension());
        }
    }

    /**
     * The challenge's sender must be the logged-in user, compared by username.
     */
    private void checkChallengerUsernameConflict(Challenge challenge) throws IllegalArgumentException {
        if (!challenge.getFrom().getUsername().equals(getUsername())) {
            throw new IllegalArgumentException("Challenge username conflict: current logged-in user is: " + getUsername()
                    + ", conflicted is: " + challenge.getFrom().getUsername());
        }
    }

    /**
     * Moves existing seek subscriptions to the channel the current type calls for. It also
     * subscribes any played game whose channel is not yet in the map. All of it runs in one batch,
     * closed in finally.
     */
    private void updateGameSeekSubscriptions() {
        try {
            bayeuxClient.startBatch();

            ChannelDefinition toBeFound = null;
            ChannelDefinition toBeSet = null;
            // The fixed types decide here; Auto leaves both null until the played-game check
            // below.
            if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Seek) {
                toBeFound = ChannelDefinition.FastSeeks;
                toBeSet = ChannelDefinition.Seeks;
            } else if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Fastseek) {
                toBeFound = ChannelDefinition.Seeks;
                toBeSet = ChannelDefinition.FastSeeks;
            }

            // With a game in play, Auto moves FastSeeks subscriptions to Seeks. Without one, Auto
            // moves Seeks subscriptions to FastSeeks.
            if (isTherePlayedGame()) {
                if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Auto) {
                    toBeFound = ChannelDefinition.FastSeeks;
                    toBeSet = ChannelDefinition.Seeks;
                }

                List<Game> games = new ArrayList<Game>(playedGames.values());
                for (Game game : games) {
                    final SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, game.getId().toString());
                    // Only games with no recorded channel are subscribed, so repeated calls add no
                    // duplicates.
                    if (!subscribedChannels.containsKey(gsid.getFullChannelId())) {
                        this.subscribe(gsid, null);
                    }
                }
            } else if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Auto) {
                toBeFound = ChannelDefinition.Seeks;
                toBeSet = ChannelDefinition.FastSeeks;
            }

            // The type is never null, so both channels are set by now. Each matching id is
            // unsubscribed, switched in place and subscribed again, keeping its subchannel, page
            // and id.
            Set<SubscriptionIdImpl> sids = getSubscriptionIdsFor(toBeFound);
            for (SubscriptionIdImpl sid : sids) {
                unsubscribe(sid);
                sid.setChannelDefinition(toBeSet);
                doSubscribe(sid, null);
            }
        } finally {
            bayeuxClient.endBatch();
        }
    }

    /**
     * The constant name is sent as the tid, so renaming a constant changes the message.
     */
    protected enum GameEndType {
        Abort,
        Resign,
        Draw;
    }

    /**
     * An empty reason is left out like a null one; the decline flag is present only when given.
     */
    protected void sendGameEndMessage(GameImpl game, String reasonMessage, GameEndType gameEndType, Boolean declineDraw) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", gameEndType.toString());
        msgData.put("gid", game.getId());
        if (reasonMessage != null && reasonMessage.length() > 0) {
            msgData.put("message", reasonMessage);
        }
        if (declineDraw != null) {
            msgData.put("decline", declineDraw);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Sends one QueryGameState message per game; with an empty collection, only the log line is
     * written.
     */
    protected void queryFullGameStates(Collection<? extends Game> games) {
        LOG.info("Querying Full Game States: user=" + getUsername() + ", gamesCount=" + games.size());

        for (Game game : games) {
            doQueryFullGameState(game.getId());
        }
    }

    /**
     * Sends the same message as queryGameState, without the null assertion.
     */
    protected void doQueryFullGameState(Long gameId) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "gserv");
        msgData.put("tid", "QueryGameState");
        msgData.put("gid", gameId);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    protected void doGameObserveAction(String username, String action) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "userv");
        msgData.put("tid", action);
        msgData.put("from", getUsername());
        msgData.put("to", username);
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Sends an action from this user to the given user's name.
     */
    protected void doUserAction(User friend, String action) {
        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "userv");
        msgData.put("tid", action);
        msgData.put("from", getUsername());
        msgData.put("to", friend.getUsername());
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * whom is always required. The chat and its id are checked only when idRequired is set;
     * otherwise the id is added only if it exists. rsvp is added only when non-null.
     */
    protected void doPrivateChatAction(Chat chat, String whom, String action, String message, boolean idRequired, Boolean rsvp) {
        if (whom == null) {
            throw new NullPointerException("whom is null");
        }
        if (idRequired) {
            if (chat == null) {
                throw new NullPointerException("chat is null");
            }
            if (chat.getId() == null) {
                throw new NullPointerException("chatId is null");
            }
        }

        final HashMap<String, Object> msgData = new HashMap<String, Object>();
        msgData.put("sid", "cserv");
        msgData.put("tid", message);
        msgData.put("from", this.getUsername());
        msgData.put("to", whom);
        if (chat != null && chat.getId() != null) {
            msgData.put("id", chat.getId());
        }
        if (rsvp != null) {
            msgData.put("rsvp", rsvp);
        }
        publishMessage(ChannelDefinition.UserServices, msgData);
    }

    /**
     * Uses the string-id overload, so the board id becomes the id part of the channel.
     */
    protected void doSubscribeExamineBoard(Long examineBoardId) {
        subscribe(ChannelDefinition.ExamineBoards, null, examineBoardId.toString(), null);
    }

    /**
     * Also unsubscribes the board's chat channel, without touching the chat cache.
     */
    protected void doUnsubscribeExamineBoard(Long examineBoardId) {
        SubscriptionIdImpl examineBoardSubs = createSubscriptionId(ChannelDefinition.ExamineBoards, null, examineBoardId.toString());
        unsubscribe(examineBoardSubs);

        // clean up ExamineBoardChat
        String chatId = ChatImpl.examineBoardIdToChatId(examineBoardId);
        unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, chatId));
    }

    protected void doSubscribeTournament(Long tournamentId) {
        subscribe(ChannelDefinition.Tournaments, null, tournamentId.toString(), null);
    }

    protected void doUnsubscribeTournament(Long tournamentId) {
        SubscriptionIdImpl tournamentSubs = createSubscriptionId(ChannelDefinition.Tournaments, null, tournamentId.toString());
        unsubscribe(tournamentSubs);
    }

    /**
     * Zero or a negative value returns at once; otherwise it blocks the calling thread, logging
     * before and after.
     */
    protected static void debugSleep(long msecs) {
        if (msecs > 0) {
            LOG.warn("Debug sleep: " + msecs + " ms...");
            Utils.sleep(msecs);
            LOG.warn("Debug sleep: " + msecs + " ms - done.");
        }
    }

    /**
     * Empties the game, chat and board caches but keeps the maps. Subscriptions, hidden seeks and
     * tournaments are left as they are.
     */
    protected void clearData() {
        if (playedGames != null) {
            playedGames.clear();
        }
        if (observedGames != null) {
            observedGames.clear();
        }
        if (enteredChats != null) {
            enteredChats.clear();
        }
        if (examineBoards != null) {
            examineBoards.clear();
        }
    }

    /**
     * The counters below return 0 for a map that was never created.
     */
    public int getSubscribedChannelsCount() {
        return subscribedChannels != null ? subscribedChannels.size() : 0;
    }

    public int getHiddenSeeksCount() {
        return hiddenSeeks != null ? hiddenSeeks.size() : 0;
    }

    public int getPlayedGamesCount() {
        return playedGames != null ? playedGames.size() : 0;
    }

    public int getObservedGamesCount() {
        return observedGames != null ? observedGames.size() : 0;
    }

    public int getEnteredChatsCount() {
        return enteredChats != null ? enteredChats.size() : 0;
    }

    public int getExamineBoardsCount() {
        return examineBoards != null ? examineBoards.size() : 0;
    }

    /**
     * Reads the session's private "_channels" map by reflection to list its channel keys. Any
     * failure, such as a missing client, is logged and the list collected so far is returned.
     */
    public List<String> getMonitoredChannelsInfo() {
        List<String> rv = new LinkedList<String>();
        try {
            Field channels = AbstractClientSession.class.getDeclaredField("_channels");
            channels.setAccessible(true);
            ConcurrentHashMap<?, ?> channelMap = (ConcurrentHashMap<?, ?>) channels.get(bayeuxClient);
            for(Object key : channelMap.keySet()) {
                rv.add(key != null ? key.toString() : null);
            }
        } catch (Exception x) {
            LOG.error("Unable to read monitored channels info", x);
        }
        return rv;
    }

    /**
     * The fields are copied into locals first, so each size and its loop use the same map. A
     * missing map prints its size as null.
     */
    private String getMonitorInfo() {
        ConcurrentMap<Long, GameImpl> playedGames = this.playedGames;
        ConcurrentMap<Long, GameImpl> observedGames = this.observedGames;
        ConcurrentMap<String, Chat> enteredChats = this.enteredChats;

        StringBuilder info = new StringBuilder("User Monitoring: ");
        info.append("username=").append(getUsername());
        info.append("\n  PlayedGames.size=").append((playedGames != null) ? playedGames.size() : null);
        if (playedGames != null) {
            for (GameImpl game : playedGames.values()) {
                info.append("\n    gameId=").append(game.getId()).append(", isEnded=").append(game.isEnded());
            }
        }
        info.append("\n  observedGames.size=").append((observedGames != null) ? observedGames.size() : null);
        if (observedGames != null) {
            for (GameImpl game : observedGames.values()) {
                info.append("\n    gameId=").append(game.getId()).append(", isEnded=").append(game.isEnded());
            }
        }
        info.append("\n  enteredChats.size=").append((enteredChats != null) ? enteredChats.size() : null);
        if (enteredChats != null) {
            for (Chat chat : enteredChats.values()) {
                info.append("\n    chatId=").append(chat.getId()).append(", gameId=")
                        .append((chat.getGame() != null) ? chat.getGame().getId() : null);
            }
        }

        return info.toString();
    }

    /**
     * Logs getMonitorInfo every minute on the shared monitoring timer, starting one minute after
     * the call.
     */
    private void startMonitoring() {
        MONITORING_TIMER.schedule(new TimerTask() {
            public void run() {
                LOG.warn(getMonitorInfo());
            }
        }, MONITORING_POLLING_INTERVAL, MONITORING_POLLING_INTERVAL);
    }

    private String password;
    private String authKey;

    /**
     * Starts as Created through DEFAULT_STATE; the notifyOn* methods and doLogin move it forward.
     */
    private State state = DEFAULT_STATE;
    private UserSettingsImpl settings;

    private Address hostAddress;
    private String uri;
    /**
     * Receives every connection callback; set by login and may be null.
     */
    private ConnectionListener connectionListener;

    private UserListListener userListListener;
    private SeekListListener seekListListener;
    private GameListListener gameListListener;
    private ChallengeListener challengeListener;
    private GameListener gameListener;
    private DebugGameListener debugGameListener;
    private ChatListener chatListener;
    private AdminEventListener adminEventListener;
    private AnnounceListener announceListener;
    private FriendStatusListener friendStatusListener;
    private ExamineBoardListener examineBoardListener;
    private ExamineBoardListListener examineBoardListListener;
    private TournamentListener tournamentListener;
    private PublicEventListListener publicEventListListener;
    private FollowListener followListener;
    /**
     * Shared by the HTTP and Bayeux pings; each ping call replaces it.
     */
    private PingListener pingListener;

    /**
     * Both are volatile because publishMessage and isConnected read them without locking while
     * logout may null the Bayeux client.
     */
    private volatile HttpClient httpClient;
    private volatile BayeuxClientImpl bayeuxClient;
    /**
     * A daemon timer, so it never keeps the JVM alive on its own; the other timers below are built
     * the same way.
     */
    private static final Timer SHARED_BAYEUX_CLIENT_TIMER = new Timer("SharedBayeuxClientTimer", true);

    /**
     * Keyed by full channel id and holding the id object used to subscribe. It is created once and
     * emptied by logout and resubscribeAll.
     */
    private final ConcurrentMap<String, SubscriptionIdImpl> subscribedChannels = new ConcurrentHashMap<String, SubscriptionIdImpl>();
    /**
     * The caches below are created on first use, so each reader handles null.
     */
    private ConcurrentMap<Long, Challenge> hiddenSeeks;
    private ConcurrentMap<Long, GameImpl> playedGames;
    private ConcurrentMap<Long, GameImpl> observedGames;
    private ConcurrentMap<String, Chat> enteredChats;
    private ConcurrentMap<Long, ExamineBoardImpl> examineBoards;
    private ConcurrentMap<Long, TournamentImpl> tournaments;
    /**
     * Auto by default; the setter never stores null.
     */
    private SeekChannelSubscriptionType seekChannelSubscriptionType = SeekChannelSubscriptionType.Auto;
    /**
     * Zero means no Bayeux ping is waiting for its reply.
     */
    private long cometdPingedAt;
    private boolean gameTimeoutDetectionEnabled = true;     // by default, if not told otherwise,
    // game timeout detection is enabled
    private boolean criticalActionsResendingEnabled = true; // by default, critical actions resending
                                                            // (move, timeout) is enabled
    private int maxBackoffInterval;

    /**
     * Each instance copies the defaults, so setClientInfo and setSupportedClientFeatures never
     * change the shared map.
     */
    private final Map<String, Object> clientFeatures = new HashMap<String, Object>(DEFAULT_CLIENT_FEATURES);
    private Long chatGroupId;

    private boolean messagePublishingEnabled = true;

    private static final Random RANDOM = new Random();

    private final static long MONITORING_POLLING_INTERVAL = 60 * 1000L; // 1 min
    private static final Timer MONITORING_TIMER = new Timer(SystemUserImpl.class.getSimpleName() + ".MONITORING_TIMER", true);
    private static final Timer RECONNECTION_TIMER = new Timer(SystemUserImpl.class.getSimpleName() + ".RECONNECTION_TIMER", true);
    private static final Timer MESSAGE_RESENDING_TIMER = new Timer(SystemUserImpl.class.getSimpleName() + ".MESSAGE_RESENDING_TIMER", true);

    /**
     * Used as both the first delay and the repeat period of the move and timeout resending tasks.
     */
    private static final long MESSAGE_RESENDING_INTERVAL = 5000L; // 5 sec

    protected static final Map<String, Object> DEFAULT_CLIENT_FEATURES = new HashMap<String, Object>();

    protected static final String CLIENT_FEATURE_CLIENT_NAME = "clientname";
    protected static final String CLIENT_FEATURE_CLIENT_ID = "clientid";
    protected static final String CLIENT_FEATURE_MULTIPLE_GAMES = "multiplegames";
    protected static final String CLIENT_FEATURE_EXAMINE_BOARD = "examineboard";
    protected static final String CLIENT_FEATURE_PROTOCOL_VERSION = "protocolversion";

    /**
     * The default client name carries this class's compile time stamp, formatted with the
     * "yyyyMMddhhmm" pattern.
     */
    protected static final String DEFAULT_CLIENT_NAME = "Unknown Java Client - " +
            DateTimeUtils.fromDateTime(Utils.getClassCompileTimeStamp(SystemUserImpl.class), "yyyyMMddhhmm");
    protected static final String DEFAULT_CLIENT_ID = "0";
    protected static final Boolean DEFAULT_MULTIPLE_GAMES_SUPPORTED = false;
    protected static final Boolean DEFAULT_EXAMINE_BOARD_SUPPORTED = false;

    static {
        // Fills the defaults at class load time, before any instance copies them into
        // clientFeatures.
        DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_CLIENT_NAME, DEFAULT_CLIENT_NAME);
        DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_MULTIPLE_GAMES, DEFAULT_MULTIPLE_GAMES_SUPPORTED);
        DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_EXAMINE_BOARD, DEFAULT_EXAMINE_BOARD_SUPPORTED);
        DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_PROTOCOL_VERSION, VERSION_INFO_PROTOCOL_VERSION);
    }

    public static final State DEFAULT_STATE = State.Created;
    public static final Integer DEFAULT_BLITZ_RATING = null;
    public static final Integer DEFAULT_QUICK_RATING = null;
    public static final Integer DEFAULT_STANDARD_RATING = null;

    /**
     * Join data published right after subscribing to a service channel; it holds one entry, join
     * set to true.
     */
    public static final Map<String, Object> SUBSCRIBE_MESSAGE = new HashMap<String, Object>();

    static {
        SUBSCRIBE_MESSAGE.put("join", true);
    }
}
