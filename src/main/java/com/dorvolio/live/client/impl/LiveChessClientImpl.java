/*
 * Implements the live chess client on top of a single logged-in SystemUserImpl. It keeps
 * connection settings and client preferences, and each connect builds a new user object from them.
 * Server requests are wrapped in small AbstractTask subclasses and handed to
 * concurrentTaskExecutor. Listener registration and pings go straight to the current user on the
 * calling thread. The loggedInUser field is the state every task reads when its hooks run, and
 * each hook checks it for null, so requests made before a successful connect or after a disconnect
 * are dropped without error. Static OrderByExt tables turn list-ordering enums into subchannel
 * strings for list subscriptions, and construction also installs default TLS trust settings for
 * the JVM.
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
import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.DebugGameListener;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardListListener;
import com.dorvolio.live.client.ExamineBoardListener;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.FollowListener;
import com.dorvolio.live.client.FriendStatusListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListListener;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.HttpClientConfiguration;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.LiveChessClientException;
import com.dorvolio.live.client.PingListener;
import com.dorvolio.live.client.PublicEventListListener;
import com.dorvolio.live.client.SeekListListener;
import com.dorvolio.live.client.SubscriptionId;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserListListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.VoiceRole;
import com.dorvolio.live.client.impl.util.AbstractTask;
import com.dorvolio.live.client.impl.util.ConcurrentTaskExecutor;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.TickTimer;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.HttpClient;

/**
 * An instance is not tied to one user: it can connect, disconnect and connect again, and each
 * connect builds a new SystemUserImpl from the settings held in the fields at the bottom of the
 * class.
 */
public class LiveChessClientImpl implements LiveChessClient, Constants {
	//-------------------------------------------------------------------------
	public static final int DEFAULT_PORT = 80;
	public static final String DEFAULT_URI = "";

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public LiveChessClientImpl(String host) throws LiveChessClientException {
		this(host, DEFAULT_PORT);
	}
	public LiveChessClientImpl(String host, int port) throws LiveChessClientException {
		this(host, port, DEFAULT_URI);
	}
	public LiveChessClientImpl(String host, int port, String uri) throws LiveChessClientException {
		// Constructors without an auth URL reach the full constructor through this one with
		// authUrl set to null, and that null is later passed to login unchanged.
		this(null, host, port, uri);
	}
	public LiveChessClientImpl(String authUrl, String host) throws LiveChessClientException {
		this(authUrl, host, DEFAULT_PORT);
	}
	public LiveChessClientImpl(String authUrl, String host, int port) throws LiveChessClientException {
		this(authUrl, host, port, DEFAULT_URI);
	}
	public LiveChessClientImpl(String authUrl, String host, int port, String uri) throws LiveChessClientException {
		// Runs on every construction, not only the first, and before the trust setup and the
		// setters below.
		TickTimer.start();
		
		// Static and guarded by the trustManagers field, so only a construction that finds the
		// field still null does the TLS setup; later constructions skip it.
		initTrustManager();
		setAuthUrl(authUrl);
		// setHost rejects null or empty hosts with IllegalArgumentException, so a bad host escapes
		// the constructor as that unchecked exception rather than the declared
		// LiveChessClientException. Port and uri are stored as given, with no range or format
		// check.
		setHost(host);
		setPort(port);
		setUri(uri);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public HttpClient setHttpClientConfiguration(HttpClientConfiguration configuration) {
		// The created client is stored through setHttpClient and also returned, so the caller
		// keeps a reference. The stored client is what a connect task passes to login, so it needs
		// to be set before connect runs.
		HttpClient httpClient = HttpClientProvider.getHttpClient(configuration, true);
		setHttpClient(httpClient);
		return httpClient;
	}

	@Override
	public void setHttpClient(HttpClient httpClient) {
		// No validation: null is stored as given and would be handed to login on the next connect.
		this.httpClient = httpClient;
	}
	
	public String getAuthUrl() {
		return authUrl;
	}
	@Override
	public void setAuthUrl(String authUrl) {
		// A null auth URL is accepted and passed through to login unchanged by the connect task.
		this.authUrl = authUrl;
	}

	public String getHost() {
		return host;
	}
	@Override
	public void setHost(String host) throws IllegalArgumentException {
		// The null test comes first so length() is never called on null; both cases throw before
		// the field is touched, leaving the previous host in place.
		if ( host==null || host.length()==0 )
			throw new IllegalArgumentException("The host must not be null or empty string");
		
		this.host = host;
	}

	public int getPort() {
		return port;
	}
	@Override
	public void setPort(int port) {
		// No range check. The value is only read by getPort and when a connect task builds its
		// Address, so changing it affects the next connect only.
		this.port = port;
	}

	public String getUri() {
		return uri;
	}
	@Override
	public void setUri(String uri) {
		// Read when a connect task calls login; null is stored as given.
		this.uri = uri;
	}
	//-------------------------------------------------------------------------

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void setExecuteMethod(ConcurrentTaskExecutor.ExecuteMethod executeMethod) {
		// The old executor is terminated before the replacement is built, so the client does not
		// keep two executors alive. The new one gets the same name the field initializer uses;
		// only the execute method differs.
		if ( concurrentTaskExecutor != null )
			concurrentTaskExecutor.terminate();
		
		concurrentTaskExecutor = new ConcurrentTaskExecutor(LiveChessClientImpl.class.getSimpleName(), executeMethod);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	public boolean isGameTimeoutDetectionEnabled() {
		// Delegates to the logged-in user. With nobody logged in it reports false, because this
		// flag is not stored on the client itself.
		SystemUserImpl u = getLoggedInUser();
		return u != null ? u.isGameTimeoutDetectionEnabled() : false;
	}
	@Override
	public void setGameTimeoutDetectionEnabled(boolean enabled) {
		// With no user logged in the call does nothing, and connect does not copy this flag into a
		// new user, so it only takes effect when called after a connect has succeeded.
		SystemUserImpl u = getLoggedInUser();
		if ( u != null )
			u.setGameTimeoutDetectionEnabled(enabled);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void setCriticalActionsResendingEnabled(boolean enabled) {
		// Same rule as game timeout detection: the flag lives only on the user, so calls made
		// before a successful connect are dropped.
		SystemUserImpl u = getLoggedInUser();
		if ( u != null )
			u.setCriticalActionsResendingEnabled(enabled);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void setClientInfo(String clientName, String clientVersion, String clientId) {
		// Stored on the client so the prepare step of a later connect can copy them into the new
		// user, and pushed into the current user if one exists. Connect copies all three only when
		// clientName is non-null, so a null name leaves version and id unset on the new user even
		// when they are set here.
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		this.clientId = clientId;
		
		SystemUserImpl u = getLoggedInUser();
		if ( u != null )
			u.setClientInfo(clientName, clientVersion, clientId);
	}
	@Override
	public void setSupportedClientFeatures(boolean multipleGamesSupported, boolean examineBoardsSupported) {
		// Stored for later connects, which copy both flags every time, and pushed into the current
		// user when there is one. Before any call both flags are false.
		this.multipleGamesSupported = multipleGamesSupported;
		this.examineBoardsSupported = examineBoardsSupported;
		
		SystemUserImpl u = getLoggedInUser();
		if ( u != null )
			u.setSupportedClientFeatures(multipleGamesSupported, examineBoardsSupported);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void setChatGroupId(Long chatGroupId) {
		// Stored for later connects, which copy the id only when it is non-null. Passing null
		// still forwards null to the current user, but a user built by a later connect simply gets
		// no id set.
		this.chatGroupId = chatGroupId;
		
		SystemUserImpl u = getLoggedInUser();
		if ( u != null )
			u.setChatGroupId(chatGroupId);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	public void setMaxBackoffInterval(int maxBackoffInterval) {
		// Not forwarded to a user that is already logged in. The value reaches a user only through
		// the prepare step of the next connect, which copies it every time, using 0 when it was
		// never set.
		this.maxBackoffInterval = maxBackoffInterval;
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	public SystemUserImpl getLoggedInUser() {
		// Null until a connect task's login returns normally; it becomes null again after the
		// disconnect task runs, after leave(), or when a connect attempt fails.
		return loggedInUser;
	}

	public boolean isAbnormallyDisconnected() {
		// True from a call to leave(), or to disconnectAbnormally with a positive delay, until
		// reconnectAbnormally clears the parked user.
		return abnormallyDisconnectedUser != null;
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected abstract class GenericConnectTask extends AbstractTask
	{
		//---------------------------------------------------------------------
		//---------------------------------------------------------------------
		//---------------------------------------------------------------------	
		public GenericConnectTask(ConnectionListener listener) {
			// Default task name used by both connect overloads.
			this("Connect", listener);
		}
		public GenericConnectTask(String taskName, ConnectionListener listener) {
			super(taskName);
			// Kept so handleException can report a failure to the same listener that login was
			// given.
			this.listener = listener;
		}
		//---------------------------------------------------------------------	

		
		//---------------------------------------------------------------------
		//---------------------------------------------------------------------
		//---------------------------------------------------------------------
		@Override
		public void execute() {
			// candidate is created by the subclass's prepare step; execute dereferences it. The
			// Address is built from host and port as they stand when this line runs, not as they
			// were when connect was called.
			candidate.login(httpClient, listener, authUrl, new Address(host, port), uri);
			// Published only after login returns without throwing, so tasks reading loggedInUser
			// never see a user whose login failed.
			loggedInUser=candidate;
		}
		
		@Override
		public void handleException(Exception x) {
			// The listener gets the candidate, the exception message and, only for
			// LiveChessClientException, its failure details; any other exception type gives null
			// details.
			super.handleException(x);

			// Notify the callback:
			listener.onConnectionFailure(
					candidate,
					x.getMessage(),
					(x instanceof LiveChessClientException)
							? ((LiveChessClientException)x).getFailureDetails()
							: null, 
					x
				);

			// Cleared after the callback. This also drops a user that was logged in before this
			// attempt, so a failed connect leaves the client with no logged-in user.
			loggedInUser = null;
		}	
		//---------------------------------------------------------------------	
		
		
		//---------------------------------------------------------------------
		//---------------------------------------------------------------------
		//---------------------------------------------------------------------
		protected ConnectionListener listener;
		/**
		 * Null until a subclass's prepare creates it; both connect overloads fill it there.
		 */
		protected SystemUserImpl candidate;
		//---------------------------------------------------------------------
	}

	@Override
	public void connect(final String username, final String password, final ConnectionListener listener) {
		// Settings are read when prepare runs, not when connect is called, so the new user gets
		// the values the fields hold at that moment.
		concurrentTaskExecutor.execute(new GenericConnectTask(listener) {
			@Override
			public void prepare() {
				if ( LOG.isDebugEnabled() )
					LOG.debug(new Formatter().format("%s: username=%s, password=%s, listener=%s", getName(), username, password != null ? "***" : null, this.listener));
				candidate = new SystemUserImpl(username, password);
				// Client name, version and id are copied together, and only when a name was set.
				if ( clientName != null )
					candidate.setClientInfo(clientName, clientVersion, clientId);
				// Feature flags and the backoff interval are copied every time, as false and 0
				// when never set.
				candidate.setSupportedClientFeatures(multipleGamesSupported, examineBoardsSupported);
				candidate.setMaxBackoffInterval(maxBackoffInterval);
				if ( chatGroupId != null )
					candidate.setChatGroupId(chatGroupId);
			}
		});
					
	}
	
	@Override
	public void connect(final String authKey, final ConnectionListener listener) {
		// Same flow as the password overload, but the user is built from an auth key, which is
		// masked in the log the same way.
		concurrentTaskExecutor.execute(new GenericConnectTask(listener) {
			@Override
			public void prepare() {
				if ( LOG.isDebugEnabled() )
					LOG.debug(new Formatter().format("%s: authKey=%s, listener=%s", getName(), authKey != null ? "***" : null, this.listener));
				candidate = new SystemUserImpl(authKey);
				if ( clientName != null )
					candidate.setClientInfo(clientName, clientVersion, clientId);
				candidate.setSupportedClientFeatures(multipleGamesSupported, examineBoardsSupported);
				candidate.setMaxBackoffInterval(maxBackoffInterval);
				if ( chatGroupId != null )
					candidate.setChatGroupId(chatGroupId);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void disconnect() {
		// Snapshot taken only for the log line; the task reads loggedInUser again when it runs, so
		// it logs out whichever user is current then.
		final SystemUserImpl user = loggedInUser;
		LOG.warn("DISCONNECT: user=" + (user != null ? user.getUsername() : null));
		
		// Goes through the executor like the other requests rather than running on the calling
		// thread, unlike leave and disconnectAbnormally.
		concurrentTaskExecutor.execute(new AbstractTask("Disconnect") {
			@Override
			public void prepare() {
				if ( loggedInUser != null )
					if ( LOG.isDebugEnabled() )
						LOG.debug(new Formatter().format("%s: %s", getName(), loggedInUser));
			}
			
			@Override
			public void execute() {
				// The null check means a second disconnect finds no user and does nothing.
				if ( loggedInUser != null ) {
					loggedInUser.logout();
					// Cleared only after logout returns; if logout throws, the field keeps the
					// user.
					loggedInUser = null;
				}
			}
		});
		
	}

	public void leave() {
		// Runs on the calling thread, not through the executor.
		final SystemUserImpl user = loggedInUser;
		if ( user != null ) {
			LOG.warn("LEAVE (Abort client and never return): user=" + user.getUsername());
			// The user is parked in abnormallyDisconnectedUser and loggedInUser is cleared before
			// user.leave() is called, so tasks that run afterwards find no user and do nothing.
			abnormallyDisconnectedUser = user;
			loggedInUser = null;
			user.leave();
		} else {
			// A second call to leave ends here, logging the user parked by the first call.
			LOG.error("LEAVE: user already disconnected/logged-out: abnormallyDisconnectedUser=" + (abnormallyDisconnectedUser != null ? abnormallyDisconnectedUser.getUsername() : null));
		}
	}
	
	public void disconnectAbnormally(long reconnectIn) {
		// Runs on the calling thread. Unlike leave, loggedInUser stays set, so requests keep being
		// forwarded to the same user object while it is disconnected.
		final SystemUserImpl user = loggedInUser;
		if ( user != null ) {
			LOG.warn("DISCONNECT ABNORMALLY (disconnect client and return in the given amount of time): user=" + user.getUsername());
			// Only a positive delay parks the user for reconnectAbnormally: 5 records it, while 0
			// or -1 does not. The user is told to disconnect abnormally in every case.
			if ( reconnectIn > 0 )
				abnormallyDisconnectedUser = user;
			user.disconnectAbnormally(reconnectIn);
		} else {
			LOG.error("DISCONNECT ABNORMALLY: user already disconnected/logged-out: abnormallyDisconnectedUser=" + (abnormallyDisconnectedUser != null ? abnormallyDisconnectedUser.getUsername() : null));
		}
	}
	
	@Deprecated
	public void reconnectAbnormally() {
		// Works on the parked user, not on loggedInUser. After leave() that field is still null
		// when this returns, because only the parked reference is touched here.
		final SystemUserImpl user = abnormallyDisconnectedUser;
		if ( user != null ) {
			LOG.warn("RECONNECT ABNORMALLY: user=" + user.getUsername());
			user.reconnectAbnormally();
			// Cleared after the call, so isAbnormallyDisconnected turns false only when
			// reconnectAbnormally returns normally.
			abnormallyDisconnectedUser = null;
		} else {
 			LOG.error("RECONNECT ABNORMALLY: user is not disconnected abnormally: abnormallyDisconnectedUser=null");
		}
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public SubscriptionId subscribeToUserList(
			final UserListOrderBy orderBy,
			final int page,
			final UserListListener listener
		)
	{
		// prepare builds the id from the Users channel, the subchannel for orderBy and the page,
		// and installs the listener; GenericSubscribeTask.execute then subscribes with that id.
		// With no user logged in the id stays null and null is returned.
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToUserList") {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(new Formatter().format("%s: orderBy=%s, page=%s, listener=%s", getName(), orderBy, page, listener));

					// A null orderBy looks up to a null subchannel, since the table is a plain
					// map.
					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Users, USER_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setUserListListener(listener);
				}
			}
		});
	}

	@Override
	public void unsubscribeFromUserList(SubscriptionId subscription) {
		// The id is cast to SubscriptionIdImpl, so it must come from one of this client's
		// subscribe methods.
		doGenericUnsubscribe("UnsubscribeFromUserList", subscription);
	}

	@Override
	public void requestPaginationInfo(final String usernameStartsWith)
	{
		// The prefix is the task entity, so it appears in the default debug log; the request is
		// dropped when nobody is logged in.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("RequestPaginationInfo-Task", usernameStartsWith) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.requestPaginationInfo(usernameStartsWith);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public SubscriptionId subscribeToSeekList(
			final SeekListOrderBy orderBy,
			final int page,
			final SeekListListener listener)
	{
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToSeekList") {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(new Formatter().format("%s: orderBy=%s, page=%d, listener=%s", getName(), orderBy, page, listener));

					// The channel depends on the user's state when prepare runs: Seeks if the user
					// has a played game, otherwise FastSeeks. The subchannel, page and listener
					// are the same either way.
					if ( loggedInUser.isTherePlayedGame() )
						subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Seeks, SEEK_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					else
						subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.FastSeeks, SEEK_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setSeekListListener(listener);
				}
			}
		});
	}

	@Override
	public void unsubscribeFromSeekList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeFromSeekList", subscription);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public SubscriptionId subscribeToGameList(
			final GameListOrderBy orderBy,
			final int page,
			final GameListListener listener)
	{
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToGameList") {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(new Formatter().format("%s: orderBy=%s, page=%d, listener=%s", getName(), orderBy, page, listener));

					// Same pattern as the user list, on the Games channel; the game table has two
					// entries.
					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Games, GAME_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setGameListListener(listener);
				}
			}
		});
	}

	@Override
	public void unsubscribeFromGameList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeFromGameList", subscription);
	}
	//-------------------------------------------------------------------------

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Challenge (Seek) on the fly
	@Override
	public void subscribeToChallengeEvents(ChallengeListener listener) {
		// Set directly on the calling thread, not through the executor. With nobody logged in the
		// listener is dropped and not remembered for a later connect; the other
		// subscribeTo...Events methods follow the same rule.
		if ( loggedInUser != null )
			loggedInUser.setChallengeListener(listener);
	}

	@Override
	public void unsubscribeFromChallengeEvents() {
		// Unsubscribing is done by installing null in place of the listener.
		if ( loggedInUser != null )
			loggedInUser.setChallengeListener(null);
	}

	//-------------------------------------------------------------------------
	@Override
	public void sendChallenge(final Challenge challenge, final ChallengeListener listener) {
		// The listener is set in execute just before sending, not in prepare, and only when a user
		// is logged in.
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Send-Challenge/Seek-Task", challenge) {
			@Override
			public void execute() {
				if ( loggedInUser != null ) {
					loggedInUser.setChallengeListener(listener);
					loggedInUser.sendChallenge(challenge);
				}
			}
		});
	}

	@Override
	public void cancelChallenge(final Challenge challenge) {
		// Leaves the challenge listener as it is; only the cancel is sent.
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Cancel-Challenge/Seek-Task", challenge) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.cancelChallenge(challenge);
			}
		});
	}

	@Override
	public void acceptChallenge(final Challenge challenge, final ChallengeListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Accept-Challenge/Seek-Task", challenge) {
			@Override
			public void execute() {
				if ( loggedInUser != null ) {
					// As with sending, the listener is set right before the accept in the same
					// step.
					loggedInUser.setChallengeListener(listener);
					loggedInUser.acceptChallenge(challenge);
				}
			}
		});
	}

	@Override
	public void rejectChallenge(final Challenge challenge, final ChallengeListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Reject-Challenge/Seek-Task", challenge) {
			@Override
			public void execute() {
				if ( loggedInUser != null ) {
					// Same order as accept: listener first, then the reject.
					loggedInUser.setChallengeListener(listener);
					loggedInUser.rejectChallenge(challenge);
				}
			}		
		});
	}
	//-------------------------------------------------------------------------	


	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void subscribeToGameEvents(GameListener listener) {
		// Set on the calling thread; dropped when nobody is logged in.
		if ( loggedInUser != null )
			loggedInUser.setGameListener(listener);
	}
		
	@Override
	public void unsubscribeFromGameEvents() {
		if ( loggedInUser != null )
			loggedInUser.setGameListener(null);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void subscribeToDebugGameEvents(DebugGameListener listener) {
		// Same direct pattern for the debug game listener.
		if ( loggedInUser != null )
			loggedInUser.setDebugGameListener(listener);
	}

	@Override
	public void unsubscribeFromDebugGameEvents() {
		if ( loggedInUser != null )
			loggedInUser.setDebugGameListener(null);
	}
	//-------------------------------------------------------------------------	


	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void subscribeToChatEvents(ChatListener listener) {
		// Same direct pattern for the chat listener; enterChat can also set it as part of its
		// task.
		if ( loggedInUser != null )
			loggedInUser.setChatListener(listener);
	}
		
	@Override
	public void unsubscribeFromChatEvents() {
		if ( loggedInUser != null )
			loggedInUser.setChatListener(null);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void makeMove(
			final Game game,
			final String move
		) throws IllegalArgumentException
	{
		// Passes null for toggled, which is forwarded unchanged to the user.
		makeMove(game, move, null);
	}
	public void makeMove(
			final Game game,
			final String move,
			final Boolean toggled
		) throws IllegalArgumentException
	{
		// prepare checks the move locally before anything is sent, and an invalid move raises
		// IllegalArgumentException from prepare.
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Make Move", game) {
			@Override
			public void prepare() {
				// The base prepare runs first, so the debug line for the game is written even when
				// validation then fails.
				super.prepare();

				// Check whether the move is valid locally:
				boolean moveValid = false;
				Exception exception = null;
				try {
					// isMoveValid may throw; the exception is kept as the cause instead of
					// escaping directly, so a throwing check and a false result both end in the
					// same kind of IllegalArgumentException.
					moveValid = game.isMoveValid(move);
				} catch (Exception x) {
					exception = x;
				}
				if ( !moveValid ) {
					// Built only on failure. It reads both players' usernames, so both players
					// must be set on the game for the message to be built.
					String msg = "Illegal move: "
							+ "user=" + (loggedInUser != null ? loggedInUser.getUsername() : null)
							+ ", gameId=" + game.getId()
							+ ", whitePlayer=" + game.getWhitePlayer().getUsername()
							+ ", blackPlayer=" + game.getBlackPlayer().getUsername()
							+ ", gameSeq=" + game.getSeq()
							+ ", move=" + move
							+ ", moves=" + game.getMoves();
					
					if ( exception != null )
						throw new IllegalArgumentException(msg, exception);
					else
						throw new IllegalArgumentException(msg);
				}
			}
			
			@Override
			public void handleException(Exception x) {
				// Every failure leaves this hook as an IllegalArgumentException: one already of
				// that type is rethrown as is, anything else is wrapped, and super.handleException
				// is not called.
				if ( x instanceof IllegalArgumentException )
					throw (IllegalArgumentException) x;
				else
					throw new IllegalArgumentException(x);
			}

			@Override
			public void execute() {
				// The game is cast to GameImpl, so the Game passed in must be a GameImpl.
				if ( loggedInUser != null )
					loggedInUser.makeMove((GameImpl) game, move, toggled);
			}
		});
	}
	@Override
	public void makeDraw(
			final Game game,
			final String reasonMessage) {
		// Same cast to GameImpl as makeMove; the reason message is passed through unchecked.
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Make Draw", game) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.makeDraw((GameImpl) game, reasonMessage);
			}
		});
	}
	@Override
	public void rejectDraw(
			final Game game,
			final String reasonMessage) {
		// Same shape as makeDraw, calling rejectDraw.
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Decline Draw", game) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.rejectDraw((GameImpl) game, reasonMessage);
			}
		});
	}
	@Override
	public void makeResign(
			final Game game,
			final String reasonMessage) {
		// Same shape as makeDraw, calling makeResign.
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Make Resign", game) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.makeResign((GameImpl) game, reasonMessage);
			}
		});
	}
	@Override
	public void abortGame(
			final Game game,
			final String reasonMessage)
	{
		// Same shape as makeDraw, calling abortGame.
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Abort Game", game) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.abortGame((GameImpl) game, reasonMessage);
			}
		});
	}

	//-------------------------------------------------------------------------
	@Override
	public void queryGameState(final Long gameId) {
		// The game id is the task entity, so it appears in the default debug log.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("Query Game State", gameId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.queryGameState(gameId);
			}
		});
	}

	@Override
	public void queryGameArchive(final String username) {
		// The username is the task entity and is forwarded unchanged.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("Query Game Archive", username) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.queryGameArchive(username);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void observeGame(final Long gameId, final GameListener listener) {
		// The listener is installed in prepare, only when logged in; execute checks loggedInUser
		// again because the user can change between the two hooks.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ObserveGameTask", gameId) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					super.prepare();
					loggedInUser.setGameListener(listener);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.observeGame(gameId);
			}
		});
	}

	@Override
	public void unobserveGame(final Long gameId) {
		// Leaves the game listener as it is; only the unobserve is sent.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("UnobserveGameTask", gameId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.unobserveGame(gameId);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void exitGame(final Game game) {
		// Passes the Game itself, with no cast, unlike the move and draw methods.
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("ExitGameTask", game) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.exitGame(game);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void observe(
			final String username,
			final GameListener gameListener,
			final ExamineBoardListener boardListener
		)
	{
		// prepare installs both the game and examine board listeners, so whichever kind of
		// activity the watched user is in can be reported.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("ObserveTask", username) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					super.prepare();
					loggedInUser.setGameListener(gameListener);
					loggedInUser.setExamineBoardListener(boardListener);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.observe(username);
			}
		});
	}

	@Override
	public void follow(
			final String username,
			final FollowListener followListener,
			final GameListener gameListener,
			final ExamineBoardListener boardListener
		)
	{
		// Three listeners are installed in prepare before execute sends the follow.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("FollowTask", username) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					super.prepare();
					loggedInUser.setFollowListener(followListener);
					loggedInUser.setGameListener(gameListener);
					loggedInUser.setExamineBoardListener(boardListener);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.follow(username);
			}
		});
	}

	@Override
	public void unfollow(final String username, final FollowListener followListener) {
		// Only the follow listener is replaced; game and board listeners stay as they are.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("UnfollowTask", username) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					super.prepare();
					loggedInUser.setFollowListener(followListener);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.unfollow(username);
			}
		});
	}

	@Override
	public void subscribeToFollowEvents(FollowListener listener) {
		// Set on the calling thread; dropped when nobody is logged in.
		if ( loggedInUser != null )
			loggedInUser.setFollowListener(listener);
	}

	@Override
	public void unsubscribeFromFollowEvents() {
		if ( loggedInUser != null )
			loggedInUser.setFollowListener(null);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public Chat enterChat(Game game, final UserRoleEnum userRole, ChatListener listener) {
		// The chat object is created on the calling thread and returned at once, before the enter
		// task has run. With no user logged in nothing is queued and null is returned.
		ChatImpl rv = null;
		if ( loggedInUser != null ) {
			// Built for the game and role against the current user, then entered through the
			// task-based overload below.
			rv = ChatImpl.createChatForGame(game, userRole, loggedInUser);
			enterChat(rv, listener);
		}
		return rv;
	}

	@Override
	public void enterChat(final Chat chat, final ChatListener listener) {
		// prepare logs the chat and installs the listener only when logged in; execute enters the
		// chat.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("EnterChatTask", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					super.prepare();

					loggedInUser.setChatListener(listener);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.enterChat(chat);
			}
		});
	}

	@Override
	public void exitChat(final Chat chat) {
		// Leaves the chat listener as it is; only the exit is sent.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("ExitChatTask", chat) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.exitChat(chat);
			}
		});
	}

	@Override
	public void disableChat(final Chat chat) {
		// Same shape as exitChat, calling disableChat.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("DisableChatTask", chat) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.disableChat(chat);
			}
		});
	}

	@Override
	public void sendChatMessage(final Chat chat, final String message) {
		// prepare is overridden without calling super, so only this custom debug line is written,
		// and it includes the full message text.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("SendChatMessage", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity + ", message=\"" + message + "\"");
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.sendChatMessage(chat, message);
			}
		});
	}
	
	@Override
	public void removeChatMessage(final Chat chat, final ChatMessage message) {
		// The message object is forwarded unchanged together with the chat.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("RemoveChatMessage", chat) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.removeChatMessage(chat, message);
			}
		});		
	}
	
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void inviteToPrivateChat(final Chat chat, final String whom) {
		// The chat id is logged null-safely, but the chat and invitee are forwarded unchanged in
		// execute.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Invite To Private Chat", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity
								+ ", chatId=" + (chat != null ? chat.getId() : null)
								+ ", whom=" + whom);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.inviteToPrivateChat(chat, whom);
			}
		});		
	}
	
	@Override
	public void cancelPrivateChatInvitation(final Chat chat, final String whom) {
		// Same logging and forwarding shape as inviteToPrivateChat.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Cancel Private Chat Invitation", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity
								+ ", chatId=" + (chat != null ? chat.getId() : null)
								+ ", whom=" + whom);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.cancelPrivateChatInvitation(chat, whom);
			}
		});		
	}
	
	@Override
	public void acceptPrivateChatInvitation(final Chat chat, final String whom) {
		// Same shape, calling acceptPrivateChatInvitation.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Accept Private Chat Invitation", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity
								+ ", chatId=" + (chat != null ? chat.getId() : null)
								+ ", whom=" + whom);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.acceptPrivateChatInvitation(chat, whom);
			}
		});		
	}
	
	@Override
	public void rejectPrivateChatInvitation(final Chat chat, final String whom) {
		// Same shape, calling rejectPrivateChatInvitation.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Reject Private Chat Invitation", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity
								+ ", chatId=" + (chat != null ? chat.getId() : null)
								+ ", whom=" + whom);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.rejectPrivateChatInvitation(chat, whom);
			}
		});		
	}
	
	@Override
	public void removeFromPrivateChat(final Chat chat, final String whom) {
		// Same shape, calling removeFromPrivateChat.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Remove From Private Chat", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity
								+ ", chatId=" + (chat != null ? chat.getId() : null)
								+ ", whom=" + whom);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.removeFromPrivateChat(chat, whom);
			}
		});		
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void requestVoiceKey(final Chat chat, final VoiceRole role) {
		// Logs the chat and role, then forwards both unchanged.
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Request Voice Key", chat) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + entity
								+ ", chatId=" + (chat != null ? chat.getId() : null)
								+ ", role=" + role);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.requestVoiceKey(chat, role);
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void requestPublicChatInfo() {
		// No entity is involved, so null is passed and the default debug log shows null.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("Request Public Chat Info", null) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.requestPublicChatInfo();
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void subscribeToAdminEvents(AdminEventListener listener) {
		// Set on the calling thread; dropped when nobody is logged in.
		if ( loggedInUser != null )
			loggedInUser.setAdminEventListener(listener);
	}
	
	@Override
	public void unsubscribeFromAdminEvents() {
		if ( loggedInUser != null )
			loggedInUser.setAdminEventListener(null);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void sendAdminMessage(final AdminMessageType messageType, final String targetedUsername, final String message) {
		// The target username doubles as the task entity; the custom prepare replaces the default
		// log with one that also shows the type and message.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("SendAdminMessage", targetedUsername) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName()
								+ ": " + messageType
								+ ", targetedUsername: " + targetedUsername
								+ ", message=\"" + message + "\"");
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.sendAdminMessage(messageType, targetedUsername, message);
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void subscribeToAnnounces(AnnounceListener listener) {
		// Set on the calling thread; dropped when nobody is logged in.
		if ( loggedInUser != null )
			loggedInUser.setAnnounceListener(listener);
	}
	
	@Override
	public void unsubscribeFromAnnounces() {
		if ( loggedInUser != null )
			loggedInUser.setAnnounceListener(null);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void sendAnnounceMessage(final String message) {
		// The message text is both the entity and the logged value.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("SendAnnounceMessage", message) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName()
								+ ": \"" + message + "\"");
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.sendAnnounceMessage(message);
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void sendServerShutdownAlert(final int minutes) {
		// minutes is boxed into an Integer entity; no range check is made, so 0 or negative values
		// are sent as given.
		concurrentTaskExecutor.execute(new GenericEntityTask<Integer>("SendShutdown", minutes) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": " + minutes);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.sendServerShutdownAlert(minutes);
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void subscribeToFriendStatusEvents(FriendStatusListener listener) {
		// Set on the calling thread; dropped when nobody is logged in. Friend actions can also
		// replace it through doUserAction.
		if ( loggedInUser != null )
			loggedInUser.setFriendStatusListener(listener);
	}
	
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void sendErrorMessage(final String message) {
		// The message text is both the entity and the logged value, and is forwarded unchanged.
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("SendErrorMessage", message) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName()
								+ ": \"" + message + "\"");
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.sendErrorMessage(message);
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void notifyOnIdle(final long idleTime) {
		// idleTime is boxed into a Long entity and sent as given, with no range check.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("NotifyOnIdle", idleTime) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName()
								+ ": \"" + idleTime + "\"");
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.notifyOnIdle(idleTime);
			}
		});		
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void unsubscribeFromFriendStatusEvents() {
		// Clearing is done by installing null.
		if ( loggedInUser != null )
			loggedInUser.setFriendStatusListener(null);
	}
	
	@Override
	public void requestFriend(User friend, FriendStatusListener listener) {
		// Friend actions all go through doUserAction with a fixed action string; a non-null
		// listener given here is installed when the task prepares.
		doUserAction(friend, "RequestFriend", listener);
	}
	
	@Override
	public void deleteFriend(User friend, FriendStatusListener listener) {
		doUserAction(friend, "DeleteFriend", listener);
	}
	
	@Override
	public void acceptFriendRequest(User friend, FriendStatusListener listener) {
		doUserAction(friend, "AcceptFriendRequest", listener);
	}
	
	@Override
	public void declineFriendRequest(User friend, FriendStatusListener listener) {
		doUserAction(friend, "DeclineFriendRequest", listener);
	}
	
	@Override
	public void blockUser(User user) {
		// Passes no listener, so doUserAction keeps the current friend-status listener.
		doUserAction(user, "Block", null);
	}
	
	@Override
	public void unblockUser(User user) {
		// Same as blockUser, with the Unblock action.
		doUserAction(user, "Unblock", null);
	}
	
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void startExamineBoard(
			final String title,
			final Boolean isPrivate,
			final Boolean presented,
			final Integer requiredMembershipLevel,
			final ExamineBoardListener listener
		)
	{
		// The board is built on the calling thread from loggedInUser as it is at this moment,
		// which is null when nobody is logged in; the null first constructor argument is passed as
		// is.
		startExamineBoard(
				new ExamineBoardImpl(
						null, title, loggedInUser, isPrivate,
						presented, requiredMembershipLevel
					),
				listener
			);
	}
	
	@Override
	public void startExamineBoard(final ExamineBoard board, final ExamineBoardListener listener) {
		// prepare installs the board listener, execute starts the board; both are skipped when
		// nobody is logged in.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("StartExamineBoard", board) {
			@Override
			public void prepare() {
				if ( loggedInUser != null )
					loggedInUser.setExamineBoardListener(listener);
			}
			
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.startExamineBoard(board);
			}
		});
	}

	@Override
	public void startExamineBoard(final Long gameId, final boolean archive, final ExamineBoardListener listener) {
		// Same two steps as the board overload, starting from a game id; archive is passed through
		// unchanged.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("StartExamineBoard", gameId) {
			@Override
			public void prepare() {
				if ( loggedInUser != null )
					loggedInUser.setExamineBoardListener(listener);
			}
			
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.startExamineBoard(gameId, archive);
			}
		});
	}
	
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void observeExamineBoard(final Long examineBoardId, final ExamineBoardListener listener) {
		// The listener is set in prepare before the observe is sent in execute.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ObserveExamineBoard", examineBoardId) {
			@Override
			public void prepare() {
				if ( loggedInUser != null )
					loggedInUser.setExamineBoardListener(listener);
			}
			
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.observeExamineBoard(examineBoardId);
			}
		});
	}

	@Override
	public void exitExamineBoard(final Long examineBoardId) {
		// Leaves the board listener as it is; only the exit is sent.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ExitExamineBoard", examineBoardId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.exitExamineBoard(examineBoardId);
			}
		});
	}
	
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void setupExamineBoard(
			final ExamineBoard board,
			final String title,
			final Boolean presented,
			final Integer requiredMembershipLevel,
			final Boolean rulesEnabled,
			final Boolean resetAllowedForStudents,
			final Boolean flipped,
			final String initPos,
			final String pgn,
			final List<String> results
		)
	{
		// All ten values are forwarded in one call; nulls are passed through unchanged and none is
		// validated here.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("SetupExamineBoard", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.setupExamineBoard(
							board,
							title,
							presented,
							requiredMembershipLevel,
							rulesEnabled,
							resetAllowedForStudents,
							flipped,
							initPos,
							pgn,
							results
						);
			}
		});
	}
	
	@Override
	public void makeMovesOnExamineBoard(final ExamineBoard board, final String moves, final Integer currentPly) {
		// moves and currentPly are forwarded unchanged, with the board as task entity.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("MakeMovesOnExamineBoard", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.makeMovesOnExamineBoard(board, moves, currentPly);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void setupExamineBoardSquares(
			final ExamineBoard board,
			final String squaresToBeAdded,
			final String squaresToBeRemoved
		)
	{
		// Both square strings are forwarded as given.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("SetupExamineBoardSquares", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.setupExamineBoardSquares(board, squaresToBeAdded, squaresToBeRemoved);
			}
		});
	}

	@Override
	public void setupExamineBoardArrows(
			final ExamineBoard board,
			final String arrowsToBeAdded,
			final String arrowsToBeRemoved
		)
	{
		// Same shape as the squares call, for arrows.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("SetupExamineBoardArrows", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.setupExamineBoardArrows(board, arrowsToBeAdded, arrowsToBeRemoved);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void grantExamineBoardRole(final ExamineBoard board, final String username, final ExamineRole newUserRole) {
		// The new role is forwarded as given.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("GrantExamineBoardRole", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.grantExamineBoardRole(board, username, newUserRole);
			}
		});
	}

	@Override
	public void kickExamineBoardMember(final ExamineBoard board, final String username) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("KickExamineBoardUser", board) {
			@Override
			public void execute() {
				// Kicking is sent as a grant with a null role, so it reuses grantExamineBoardRole.
				if ( loggedInUser != null )
					loggedInUser.grantExamineBoardRole(board, username, null);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void muteExamineBoardMember(final ExamineBoard board, final String username) {
		// Targets one member: all and the three group flags are passed as null.
		doSendExamineMuteMessage("MuteExamineBoardMember", board, true, username, null, null, null, null);
	}
	
	@Override
	public void unmuteExamineBoardMember(final ExamineBoard board, final String username) {
		// Same as the mute above with mute=false.
		doSendExamineMuteMessage("UnmuteExamineBoardMember", board, false, username, null, null, null, null);
	}
	
	@Override
	public void muteExamineBoardMembers(
			final ExamineBoard board,
			final Boolean allStudents,
			final Boolean allObservers,
			final Boolean allBasicMembers
		)
	{
		// all is true only when both allStudents and allObservers are Boolean.TRUE; the null
		// checks keep unboxing from throwing, and allBasicMembers does not affect it. For example
		// allStudents=true and allObservers=null gives all=false, while true and true gives
		// all=true whatever allBasicMembers is.
		doSendExamineMuteMessage(
				"MuteExamineBoardMembers", board, true, null,
				allStudents != null && allStudents
						&& allObservers != null && allObservers,
				allStudents, allObservers, allBasicMembers
			);
	}
	
	@Override
	public void unmuteExamineBoardMembers(
			final ExamineBoard board,
			final Boolean allStudents,
			final Boolean allObservers,
			final Boolean allBasicMembers)
	{
		// Same derivation of all as muteExamineBoardMembers, with mute=false.
		doSendExamineMuteMessage(
				"UnmuteExamineBoardMembers", board, false, null,
				allStudents != null && allStudents
						&& allObservers != null && allObservers,
				allStudents, allObservers, allBasicMembers
		);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void inviteUserToExamineBoard(final ExamineBoard board, final String username) {
		// The invitee username is forwarded with the board.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("InviteUserToExamineBoard", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.inviteUserToExamineBoard(board, username);
			}
		});
	}

	@Override
	public void cancelUserInvitationToExamineBoard(final ExamineBoard board, final String username) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("CancelUserInvitationToExamineBoard", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.cancelUserInvitationToExamineBoard(board, username);
			}
		});
	}

	@Override
	public void acceptInvitationToExamineBoard(final ExamineBoard board) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("AcceptInvitationToExamineBoard", board) {
			@Override
			public void execute() {
				// Accept and reject share one user call, told apart by the boolean.
				if ( loggedInUser != null )
					loggedInUser.acceptOrRejectInvitationToExamineBoard(board, true);
			}
		});
	}
	
	@Override
	public void rejectInvitationToExamineBoard(final ExamineBoard board) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("RejectInvitationToExamineBoard", board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.acceptOrRejectInvitationToExamineBoard(board, false);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void subscribeToExamineBoardEvents(ExamineBoardListener listener) {
		// Set on the calling thread; dropped when nobody is logged in.
		if ( loggedInUser != null )
			loggedInUser.setExamineBoardListener(listener);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public SubscriptionId subscribeToExamineBoardList(
			final ExamineBoardListOrderBy orderBy,
			final int page,
			final ExamineBoardListListener listener) {
		// Same pattern as the other list subscriptions, on the ExamineBoards channel; that table
		// holds a single entry.
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToExamineBoardList") {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(new Formatter().format("%s: orderBy=%s, page=%d, listener=%s", getName(), orderBy, page, listener));

					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.ExamineBoards, EXAMINE_BOARD_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setExamineBoardListListener(listener);
				}
			}
		});		
	}
	
	@Override
	public void unsubscribeFromExamineBoardList(SubscriptionId subscription) {
		// Shares the generic unsubscribe path, so the id must be a SubscriptionIdImpl.
		doGenericUnsubscribe("UnsubscribeExamineBoardList", subscription);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void scheduleTournament(
			String title,
			Date startTime,
			GameTimeConfig timeConfig,
			Boolean rated,
			Integer requiredMembershipLevel,
			Integer minPlayers,
			Integer maxPlayers,
			Integer minRating,
			Integer maxRating,
			TournamentListener listener) {
	}
	
	@Override
	public void scheduleTournament(final Tournament tournament, final TournamentListener listener) {
		// The tournament listener is set in prepare, then the tournament is scheduled in execute.
		concurrentTaskExecutor.execute(new GenericEntityTask<Tournament>("ScheduleTournament", tournament) {
			@Override
			public void prepare() {
				if ( loggedInUser != null )
					loggedInUser.setTournamentListener(listener);
			}
			
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.scheduleTournament(tournament);
			}
		});
	
	}

	@Override
	public void cancelTournament(final Long tournamentId) {
		// Only the id is sent; the tournament listener is left as it is.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("CancelTournament", tournamentId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.cancelTournament(tournamentId);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void joinTournament(final Long tournamentId) {
		// Forwards the id; no listener is installed here.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("JoinTournament", tournamentId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.joinTournament(tournamentId);
			}
		});
	}

	@Override
	public void withdrawFromTournament(final Long tournamentId) {
		// Forwards the id; no listener is installed here.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("WithdrawFromTournament", tournamentId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.withdrawFromTournament(tournamentId);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void enterTournament(final Long tournamentId, final TournamentListener listener) {
		// The listener is set in prepare before the enter is sent in execute.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("EnterTournament", tournamentId) {
			@Override
			public void prepare() {
				if ( loggedInUser != null )
					loggedInUser.setTournamentListener(listener);
			}
			
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.enterTournament(tournamentId);
			}
		});
	}

	@Override
	public void exitTournament(final Long tournamentId) {
		// Leaves the tournament listener as it is.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ExitTournament", tournamentId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.exitTournament(tournamentId);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void queryTournamentState(final Long tournamentId) {
		// The tournament id is the task entity for the default debug log.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("QueryTournamentState", tournamentId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.queryTournamentState(tournamentId);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void subscribeToTournamentEvents(TournamentListener listener) {
		// Set on the calling thread; dropped when nobody is logged in.
		if ( loggedInUser != null )
			loggedInUser.setTournamentListener(listener);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void observeTournament(final Long tournamentId, final TournamentListener listener) {
		// prepare logs and installs the listener only when logged in; execute sends the observe.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ObserveTournament", tournamentId) {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					super.prepare();
					loggedInUser.setTournamentListener(listener);
				}
			}

			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.observeTournament(tournamentId);
			}
		});
	}

	@Override
	public void unobserveTournament(final Long tournamentId) {
		// Only the unobserve is sent; the listener stays.
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("UnobserveTournament", tournamentId) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.unobserveTournament(tournamentId);
			}
		});
	}
	//-------------------------------------------------------------------------

	
	// Server events on the fly
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public SubscriptionId subscribeToPublicEventList(
			final PublicEventListOrderBy orderBy,
			final int page,
			final PublicEventListListener listener
		)
	{
		// Same pattern as the other list subscriptions, on the Events channel with a one-entry
		// table.
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToPublicEventList") {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(new Formatter().format("%s: orderBy=%s, page=%d, listener=%s", getName(), orderBy, page, listener));

					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Events, SERVER_EVENT_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setPublicEventListListener(listener);
				}
			}
		});
	}

	@Override
	public void unsubscribeFromPublicEventList(SubscriptionId subscription) {
		// Shares the generic unsubscribe path.
		doGenericUnsubscribe("UnsubscribeFromPublicEventList", subscription);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	@Override
	public void pingHttp(String host, int port, String uri, String url, PingListener listener) {
		// Called directly on the calling thread with no task; with nobody logged in the listener
		// is not passed anywhere.
		if ( loggedInUser != null )
			loggedInUser.pingHttp(host, port, uri, url, listener);
	}

	@Override
	public void pingCometd(PingListener listener) {
		// Same direct call for the cometd ping.
		if ( loggedInUser != null )
			loggedInUser.pingCometd(listener);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected static class OrderByAssociation<E extends Enum> {
		/**
		 * Pairs one enum constant with the subchannel string used when subscribing.
		 */
		public OrderByAssociation(E original, String subchannelId) {
			this.original = original;
			this.subchannelId = subchannelId;
		}

		public E getOriginal() {
			return original;
		}

		public String getSubchannelId() {
			return subchannelId;
		}

		private E original;
		private String subchannelId;
	}

	protected static class OrderByExt<E extends Enum> {
		/**
		 * Requires one association per enum constant; an empty list or a count mismatch throws
		 * IllegalArgumentException. The check compares counts only, so each constant must also
		 * appear once for every constant to get an entry; a repeated constant keeps the last
		 * subchannel given.
		 */
		protected OrderByExt(OrderByAssociation<E>... associations) throws IllegalArgumentException {
			if ( associations.length>0 ) {
				// The enum class is taken from the first association's constant.
				if ( associations[0].getOriginal().getClass().getEnumConstants().length != associations.length )
					throw new IllegalArgumentException("Number of associations for the class " + getClass().getName() + " must be the same as the number of constants in the enum " + associations[0].getOriginal().getClass().getName());

				// Capacity is sized so all entries fit under the default 0.75 load factor without
				// resizing: 4 associations give (int)(4 / 0.75) + 1 = 6, and 6 × 0.75 = 4.5 holds
				// four entries.
				map = new LinkedHashMap<E, String>((int)(associations.length / 0.75f) + 1);
				for ( OrderByAssociation<E> a : associations )
					map.put(a.getOriginal(), a.getSubchannelId());
			} else
				throw new IllegalArgumentException("Number of associations must be > 0");
		}

		protected String getSubchannelIdForOriginal(E original) {
			// Returns null for a null constant or one not in the map.
			return map.get(original);
		}
		
		/**
		 * Filled once in the constructor and only read afterwards.
		 */
		private Map<E, String> map;
	}
	//-------------------------------------------------------------------------
	

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	static {
		// Runs when the class is initialized. If UserListOrderBy gains a constant without a
		// matching association here, the count check throws and class initialization fails with
		// ExceptionInInitializerError.
		USER_LIST_ORDER_BY = new OrderByExt<UserListOrderBy>( 
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.Username, ""),
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.BlitzRating, "-b"),
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.QuickRating, "-q"),
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.StandardRating, "-l")
		);
	}
	
	static {
		// Three associations, so SeekListOrderBy must have exactly three constants.
		SEEK_LIST_ORDER_BY = new OrderByExt<SeekListOrderBy>( 
			new OrderByAssociation<SeekListOrderBy>(SeekListOrderBy.Default, ""),
			new OrderByAssociation<SeekListOrderBy>(SeekListOrderBy.Time, "-t"),
			new OrderByAssociation<SeekListOrderBy>(SeekListOrderBy.Rating, "-r")
		);
	}

	static {
		// Two associations, matching a two-constant GameListOrderBy.
		GAME_LIST_ORDER_BY = new OrderByExt<GameListOrderBy>( 
			new OrderByAssociation<GameListOrderBy>(GameListOrderBy.Default, ""),
			new OrderByAssociation<GameListOrderBy>(GameListOrderBy.Time, "-t")
		);
	}

	static {
		// A single association, so ExamineBoardListOrderBy must have one constant.
		EXAMINE_BOARD_LIST_ORDER_BY = new OrderByExt<ExamineBoardListOrderBy>( 
			new OrderByAssociation<ExamineBoardListOrderBy>(ExamineBoardListOrderBy.Default, "")
		);
	}

	static {
		// A single association, so PublicEventListOrderBy must have one constant.
		SERVER_EVENT_LIST_ORDER_BY = new OrderByExt<PublicEventListOrderBy>( 
			new OrderByAssociation<PublicEventListOrderBy>(PublicEventListOrderBy.Default, "")
		);
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected static final OrderByExt<UserListOrderBy> USER_LIST_ORDER_BY;
	
	/**
	 * These finals are assigned in the static blocks above; Java allows a simple assignment to a
	 * blank static final before its declaration, and each block runs once at class initialization.
	 */
	protected static final OrderByExt<SeekListOrderBy> SEEK_LIST_ORDER_BY;

	protected static final OrderByExt<GameListOrderBy> GAME_LIST_ORDER_BY;

	protected static final OrderByExt<ExamineBoardListOrderBy> EXAMINE_BOARD_LIST_ORDER_BY;

	protected static final OrderByExt<PublicEventListOrderBy> SERVER_EVENT_LIST_ORDER_BY;
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected abstract class GenericSubscribeTask extends AbstractTask {
		/**
		 * Subclasses supply prepare, which must set subscriptionId for execute to use.
		 */
		protected GenericSubscribeTask(String name) {
			super(name);
		}

		@Override
		public void execute() {
			// Subscribes with the id prepared by the subclass and null as the second argument;
			// with no user logged in nothing is sent.
			if ( loggedInUser != null )
				loggedInUser.subscribe(subscriptionId, null);
		}

		/**
		 * Set only by a subclass's prepare; doGenericSubscribe reads it right after handing the
		 * task over.
		 */
		protected SubscriptionIdImpl subscriptionId = null;
	}
	
	private SubscriptionId doGenericSubscribe(final GenericSubscribeTask task) {
		// The task runs in whatever mode the current executor was built with.
		concurrentTaskExecutor.execute(task);
		// Returns whatever id the task holds when execute returns; if prepare has not run by then,
		// or found no user, the caller gets null.
		return task.subscriptionId;
	}
	//-------------------------------------------------------------------------
	

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected abstract class GenericUnsubscribeTask extends AbstractTask {
		/**
		 * The id is held for both hooks; there is no null check here.
		 */
		protected GenericUnsubscribeTask(String name, SubscriptionIdImpl subscriptionId) {
			super(name);
			this.subscriptionId = subscriptionId;
		}

		@Override
		public void prepare() {
			// With debug logging on, toDebugString is called on the id, so the id must not be null
			// then.
			if ( loggedInUser != null )
				if ( LOG.isDebugEnabled() )
					LOG.debug(getName() + ": " + subscriptionId.toDebugString());
		}

		@Override
		public void execute() {
			// With no user logged in nothing is sent.
			if ( loggedInUser != null )
				loggedInUser.unsubscribe(subscriptionId);
		}

		protected SubscriptionIdImpl subscriptionId = null;
	}

	private void doGenericUnsubscribe(final String unsubscribeTaskName, final SubscriptionId subscriptionId) {
		// The cast happens on the calling thread, so an id of another type fails with
		// ClassCastException before anything is queued; the empty braces create an instance of the
		// abstract class.
		concurrentTaskExecutor.execute(new GenericUnsubscribeTask(unsubscribeTaskName, (SubscriptionIdImpl) subscriptionId) {} );
	}	
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected abstract class GenericEntityTask<Entity> extends AbstractTask {
		/**
		 * The entity is used only for logging here; subclasses capture their own finals for the
		 * actual request.
		 */
		protected GenericEntityTask(String name, Entity entity) {
			super(name);
			this.entity = entity;
		}

		@Override
		public void prepare() {
			// Default debug log of the task name and entity; a subclass that overrides prepare
			// without calling super skips it.
			if ( LOG.isDebugEnabled() )
				LOG.debug(getName() + ": " + entity);
		}

		/**
		 * May be null, as requestPublicChatInfo shows; it is only concatenated into the log.
		 */
		protected Entity entity;
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected void doUserAction(
			final User user,
			final String action,
			final FriendStatusListener listener
		)
	{
		// Uses a plain AbstractTask, so there is no entity and no default log.
		concurrentTaskExecutor.execute(new AbstractTask("DoUserAction") {
			@Override
			public void prepare() {
				if ( loggedInUser != null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug(getName() + ": me=" + loggedInUser.getUsername() + ", user=" + user.getUsername() + ", action=" + action);

					// The listener is installed only when non-null, so block and unblock, which
					// pass null, keep whatever friend-status listener the user already has.
					if ( listener != null )
						loggedInUser.setFriendStatusListener(listener);
				}
					
			}

			@Override
			public void execute() {
				// The action string is forwarded unchanged.
				if ( loggedInUser != null )
					loggedInUser.doUserAction(user, action);
			}
		});
					
	}
	//-------------------------------------------------------------------------	

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------	
	protected void doSendExamineMuteMessage(
			String taskName,
			final ExamineBoard board,
			final boolean mute,
			final String username,
			final Boolean all,
			final Boolean allStudents,
			final Boolean allObservers,
			final Boolean allBasicMembers)
	{
		// Every mute variant funnels here; the board is the task entity for the default log, and
		// the flags are forwarded unchanged.
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>(taskName, board) {
			@Override
			public void execute() {
				if ( loggedInUser != null )
					loggedInUser.sendExamineMuteMessage(board, mute, username, all, allStudents, allObservers, allBasicMembers);
			}
		});
	}
	//-------------------------------------------------------------------------	

	
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	private static void initTrustManager() {
		// Guarded by the static field, so the setup runs only while trustManagers is still null.
		if ( trustManagers == null ) {
			try {
				// Use the platform's default certificate validation
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Initializing the factory with a null KeyStore makes it use the JVM's default
				// trust store.
				tmf.init((KeyStore) null);
				// Assigned before the SSLContext work, so a failure after this point still leaves
				// the field set and later constructions do not retry.
				trustManagers = tmf.getTrustManagers();

				SSLContext sc = SSLContext.getInstance("TLS");
			    sc.init(null, trustManagers, new SecureRandom());
			    // This replaces the default socket factory for every HttpsURLConnection in the
			    // JVM, not only for this client.
			    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				
			} catch (Exception x) {
				// Failures are logged and swallowed; construction goes on with whatever default
				// socket factory was already in place.
				LOG.warn("initTrustManager: " + x.getClass().getName() + ": " + x.getMessage());
			}
		}
	}
	//---------------------------------------------------------------------
	

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	private static TrustManager[] trustManagers = null;
	//---------------------------------------------------------------------

	
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	private HttpClient httpClient;
	private String authUrl;
	private String host;
	private int port;
	private String uri;
	/**
	 * Written by the connect task, the disconnect task and leave(); every request in this class
	 * goes through this reference.
	 */
	private SystemUserImpl loggedInUser;
	/**
	 * Set by leave() and by disconnectAbnormally with a positive delay, and cleared by
	 * reconnectAbnormally.
	 */
	private SystemUserImpl abnormallyDisconnectedUser;
	/**
	 * Copied into a new user only when non-null, together with version and id.
	 */
	private String clientName;
	private String clientVersion;
	private String clientId;
	/**
	 * Both false until setSupportedClientFeatures is called.
	 */
	private boolean multipleGamesSupported, examineBoardsSupported;

	/**
	 * 0 until setMaxBackoffInterval is called.
	 */
	private int maxBackoffInterval;

	/**
	 * Null means connect sets no chat group on the new user.
	 */
	private Long chatGroupId;

	/**
	 * Starts in Synchronous mode; setExecuteMethod terminates this executor and swaps in a new
	 * one.
	 */
	private ConcurrentTaskExecutor concurrentTaskExecutor = new ConcurrentTaskExecutor(LiveChessClientImpl.class.getSimpleName(), ConcurrentTaskExecutor.ExecuteMethod.Synchronous);
	//---------------------------------------------------------------------
}
