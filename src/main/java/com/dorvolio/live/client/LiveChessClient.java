/*
 * Main client API. Setters configure transport (HTTP client, auth URL, host, port, URI, executor)
 * and client features. Connecting takes a token or a username and password. Then come subscribe
 * and unsubscribe pairs for each event area, plus actions for challenges, games, chat, friends,
 * examine boards, tournaments, admin tasks and pings. Nearly every method returns void, and
 * outcomes come back through listener interfaces. List subscriptions return a SubscriptionId,
 * which the matching unsubscribe takes back.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.client.impl.util.ConcurrentTaskExecutor;
import com.dorvolio.live.util.GameTimeConfig;

import java.util.Date;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;

public interface LiveChessClient {
	/**
	 * Sort orders for the paged list subscriptions below, one enum per list kind.
	 */
	public enum UserListOrderBy {
        Username, BlitzRating, QuickRating, StandardRating
    }

    public enum SeekListOrderBy {
        Default, Time, Rating
    }

    public enum GameListOrderBy {
        Default, Time
    }

    public enum ExamineBoardListOrderBy {
        Default
    }

    /**
     * The same kinds arrive in AdminEventListener.onAdminMessageReceived as its messageType
     * argument.
     */
    public enum AdminMessageType {
        Warn,
        Mute,
        Kick,
        Ban
    }

    public enum PublicEventListOrderBy {
        Default
    }
    
    /**
     * Takes a configuration and returns an HttpClient, while setHttpClient instead accepts an
     * existing one.
     */
    public HttpClient setHttpClientConfiguration(HttpClientConfiguration httpClientConfig);

    public void setHttpClient(HttpClient httpClient);

    void setAuthUrl(String authUrl);

    void setHost(String host);

    void setPort(int port);
    
    void setUri(String uri);

	void setExecuteMethod(ConcurrentTaskExecutor.ExecuteMethod executeMethod);

    void setGameTimeoutDetectionEnabled(boolean gameTimeoutEnabled);

    void setCriticalActionsResendingEnabled(boolean criticalActionsResendingEnabled);

    /**
     * Client identity is given as three separate strings: client name, app name and app type.
     */
    void setClientInfo(String clientname, String appname, String apptype);

    /**
     * Flags for two optional client features, given together in one call.
     */
    void setSupportedClientFeatures(boolean isGetRecentGamesSupported, boolean isDrawOfferedSupported);

    /**
     * Can be used to force specific cgid to be applied on client initialization
     *
     * @param chatGroupId
     */
    void setChatGroupId(Long chatGroupId);

    /**
     * Connection outcome is reported through the ConnectionListener callbacks rather than
     * returned.
     */
    void connect(String token, ConnectionListener connectionListener);

    /**
     * Same as the token form but authenticates with username and password; failures come back as
     * FailureDetails in onConnectionFailure.
     */
    void connect(String username, String password, ConnectionListener connectionListener);

    void disconnect();

    /**
     * Takes an order, a page size and a listener, and returns a SubscriptionId. Keep the id: the
     * unsubscribe needs it, and the listener callbacks carry it to tell simultaneous subscriptions
     * apart.
     */
    SubscriptionId subscribeToUserList(UserListOrderBy orderBy, final int size, UserListListener userListListener);

    void unsubscribeFromUserList(final SubscriptionId subscriptionId);

    void requestPaginationInfo(String serviceName);

    /**
     * Same pattern as the user list: order, size and listener in, SubscriptionId out for the
     * matching unsubscribe.
     */
    SubscriptionId subscribeToSeekList(SeekListOrderBy orderBy, final int size, SeekListListener seekListListener);

    void unsubscribeFromSeekList(final SubscriptionId subscriptionId);

    /**
     * Game list chunks arrive through GameListListener with a total count, followed by single
     * additions and removals.
     */
    SubscriptionId subscribeToGameList(GameListOrderBy orderBy, final int size, GameListListener gameListListener);

    void unsubscribeFromGameList(final SubscriptionId subscriptionId);

    /**
     * Event-area subscriptions take a listener, but their unsubscribe takes no argument, so it
     * cannot target one of several listeners.
     */
    void subscribeToChallengeEvents(ChallengeListener challengeListener);

    void unsubscribeFromChallengeEvents();

    /**
     * Send, accept and reject take a ChallengeListener per call, while cancel takes only the
     * challenge.
     */
    void sendChallenge(Challenge challenge, ChallengeListener challengeListener);

    void cancelChallenge(Challenge challenge);

    void acceptChallenge(Challenge challenge, ChallengeListener challengeListener);

    void rejectChallenge(Challenge challenge, ChallengeListener challengeListener);

    void subscribeToGameEvents(GameListener gameListener);

    void unsubscribeFromGameEvents();

    /**
     * Pairs with DebugGameListener, which reports publish and republish of moves and timeouts.
     */
    void subscribeToDebugGameEvents(DebugGameListener debugGameListener);

    void unsubscribeFromDebugGameEvents();

    /**
     * IllegalArgumentException is unchecked and declared here for callers. Game offers
     * isMoveValidationEnabled and isMoveValid for checking a move before sending.
     */
    void makeMove(Game game, String move) throws IllegalArgumentException;

    /**
     * Draw, reject-draw, resign and abort each send a message string along with the game.
     */
    void makeDraw(Game game, String message);

    void rejectDraw(Game game, String message);

    void makeResign(Game game, String message);

    void abortGame(Game game, String message);

    /**
     * Queries address games by id, and archives by player name.
     */
    void queryGameState(Long gameId);

    void queryGameArchive(String toPlayer);

    /**
     * Observing takes a game id and a listener, and unobserving needs only the id.
     */
    void observeGame(Long gameId, GameListener gameListener);

    void unobserveGame(Long gameId);

    /**
     * Takes the Game object rather than an id, unlike unobserveGame.
     */
    void exitGame(Game game);

    /**
     * Follow takes three listeners, for follow confirmations, games and examine boards, while
     * unfollow takes only a FollowListener.
     */
    void follow(String username, FollowListener followListener, GameListener gameListener, ExamineBoardListener examineBoardListener);

    void unfollow(String username, FollowListener followListener);

    /**
     * Observes a user by name, with separate listeners for games and for examine boards.
     */
    void observe(String username, GameListener gameListener, ExamineBoardListener examineBoardListener);

    void subscribeToFollowEvents(FollowListener followListener);

    void unsubscribeFromFollowEvents();

    void subscribeToChatEvents(ChatListener chatListener);

    void unsubscribeFromChatEvents();

    /**
     * This overload returns the Chat for the given game and role, while the Chat overload returns
     * void; both take a listener for the enter response.
     */
    Chat enterChat(Game game, UserRoleEnum userRole, ChatListener fastEnterChatResponseListener);

    void enterChat(Chat chat, ChatListener fastEnterChatResponseListener);

    void exitChat(Chat chat);

    void disableChat(Chat chat);

    /**
     * Chat actions take the Chat object; invitation and membership actions also take a target
     * username.
     */
    void sendChatMessage(Chat chat, String message);

    void removeChatMessage(Chat chat, ChatMessage message);

    void inviteToPrivateChat(Chat chat, String username);

    void cancelPrivateChatInvitation(Chat chat, String username);

    void acceptPrivateChatInvitation(Chat chat, String username);

    void rejectPrivateChatInvitation(Chat chat, String username);

    void removeFromPrivateChat(Chat chat, String username);

    /**
     * VoiceRole is the same type that ChatListener.onVoiceKeyReceived reports alongside the key.
     */
    void requestVoiceKey(Chat chat, VoiceRole voiceRole);

    void requestPublicChatInfo();

    /**
     * AdminEventListener notes that its events concern admin users only.
     */
    void subscribeToAdminEvents(AdminEventListener adminEventListener);

    void unsubscribeFromAdminEvents();

    /**
     * The arguments mirror onAdminMessageReceived's messageType, details and text parameters.
     */
    void sendAdminMessage(AdminMessageType messageType, String details, String message);

    void subscribeToAnnounces(AnnounceListener announceListener);

    void unsubscribeFromAnnounces();

    void sendAnnounceMessage(String message);

    /**
     * The seconds go out as an int, while onServerShutdownAlertReceived reports them as a String.
     */
    void sendServerShutdownAlert(int seconds);

    void sendErrorMessage(String message);

    /**
     * The idle interval is given in milliseconds.
     */
    void notifyOnIdle(long notifyOnIdleMsec);

    void subscribeToFriendStatusEvents(FriendStatusListener friendStatusListener);

    void unsubscribeFromFriendStatusEvents();

    /**
     * Friend request actions take a FriendStatusListener per call; blockUser and unblockUser take
     * none.
     */
    void requestFriend(User friend, FriendStatusListener friendStatusListener);

    void deleteFriend(User friendship, FriendStatusListener friendStatusListener);

    void acceptFriendRequest(User friend, FriendStatusListener friendStatusListener);

    void declineFriendRequest(User friendRequest, FriendStatusListener friendStatusListener);

    void blockUser(User friend);

    void unblockUser(User friend);

    /**
     * Three ways to start a board: from separate settings, from an ExamineBoard object, or from a
     * game id with a joined flag.
     */
    void startExamineBoard(String title, Boolean isPrivate, Boolean isPresented, Integer requiredMembershipLevel, ExamineBoardListener examineBoardListener);

    void startExamineBoard(ExamineBoard examineBoard, ExamineBoardListener examineBoardListener);

    void startExamineBoard(Long gameId, boolean isGameJoined, ExamineBoardListener examineBoardListener);

    /**
     * Observing and exiting address a board by id, while the editing calls below take the
     * ExamineBoard.
     */
    void observeExamineBoard(Long id, ExamineBoardListener examineBoardListener);

    void exitExamineBoard(Long id);

    /**
     * Parameters correspond to ExamineBoard getters: title, privacy, membership level, rules,
     * student reset, flip, initial position, moves and results.
     */
    void setupExamineBoard(ExamineBoard examineBoard, String title, Boolean isPrivate, Integer requiredMembershipLevel,
                           Boolean rulesEnabled, Boolean resetAllowedForStudents,
                           Boolean flippedBoard, String initPos,
                           String moves, List<String> results);

    /**
     * Sends moves together with the current ply, matching getMoves and getCurrentPly on
     * ExamineBoard.
     */
    void makeMovesOnExamineBoard(ExamineBoard examineBoard, String moves, Integer currentPly);

    /**
     * Squares and arrows setups share the same (squares, arrows) parameters.
     */
    void setupExamineBoardSquares(ExamineBoard examineBoard, String squares, String arrows);

    void setupExamineBoardArrows(ExamineBoard examineBoard, String squares, String arrows);

    /**
     * Role values come from ExamineRole: Owner, Student or Observer.
     */
    void grantExamineBoardRole(ExamineBoard examineBoard, String username, ExamineRole role);

    void kickExamineBoardMember(ExamineBoard examineBoard, String username);

    void muteExamineBoardMember(ExamineBoard examineBoard, String username);

    void unmuteExamineBoardMember(ExamineBoard examineBoard, String username);

    /**
     * Bulk mute picks members by role flags for students, observers and owners; the unmute form
     * takes the same flags.
     */
    void muteExamineBoardMembers(ExamineBoard examineBoard, Boolean muteStudents, Boolean muteObservers, Boolean muteOwners);

    void unmuteExamineBoardMembers(ExamineBoard examineBoard, Boolean muteStudents, Boolean muteObservers, Boolean muteOwners);

    /**
     * Invitations are sent by username, while accept and reject need only the board.
     */
    void inviteUserToExamineBoard(ExamineBoard examineBoard, String username);

    void cancelUserInvitationToExamineBoard(ExamineBoard examineBoard, String username);

    void acceptInvitationToExamineBoard(ExamineBoard examineBoard);

    void rejectInvitationToExamineBoard(ExamineBoard examineBoard);

    void subscribeToExamineBoardEvents(ExamineBoardListener examineBoardResponseListener);

    /**
     * Deprecated, like its unsubscribe; it still returns a SubscriptionId for that call.
     */
    @Deprecated
    SubscriptionId subscribeToExamineBoardList(ExamineBoardListOrderBy orderBy, final int size, ExamineBoardListListener examineBoardListListener);

    @Deprecated
    void unsubscribeFromExamineBoardList(final SubscriptionId subscriptionId);

    /**
     * Schedules from separate settings, with rating bounds, rounds and player limits; the overload
     * takes a Tournament object instead.
     */
    void scheduleTournament(String name, Date startTime, GameTimeConfig timeConfig, Boolean isPrivate, Integer minRating, Integer maxRating, Integer rounds, Integer minPlayers, Integer maxPlayers, TournamentListener tournamentListener);

    void scheduleTournament(Tournament tournament, TournamentListener tournamentListener);

    void cancelTournament(Long id);

    void joinTournament(Long id);

    void withdrawFromTournament(Long id);

    /**
     * Entering and observing both take a TournamentListener; exiting and unobserving need only the
     * id.
     */
    void enterTournament(Long id, TournamentListener tournamentListener);

    void exitTournament(Long id);

    void queryTournamentState(Long id);

    void subscribeToTournamentEvents(TournamentListener tournamentListener);

    void observeTournament(Long id, TournamentListener tournamentListener);

    void unobserveTournament(Long id);

    /**
     * Same list pattern: order, size and listener in, SubscriptionId out for
     * unsubscribeFromPublicEventList.
     */
    SubscriptionId subscribeToPublicEventList(PublicEventListOrderBy orderBy, final int size, PublicEventListListener publicEventListListener);

    void unsubscribeFromPublicEventList(final SubscriptionId subscriptionId);

    /**
     * Special request for ping access to CometD server over HTTP connection
     *
     * @param cometdHost       CometD host name
     * @param cometdPort       CometD port
     * @param cometdTargetPath CometD target path
     * @param message          message to send
     * @param pingListener     ping listener
     */
    void pingHttp(String cometdHost, int cometdPort, String cometdTargetPath, String message, PingListener pingListener);

    /**
     * Special request for ping access to CometD server using CometD connection
     *
     * @param pingListener ping listener
     */
    void pingCometd(final PingListener pingListener);

}
