/*
 * Routes service-channel events about challenges and games to handlers that initEventHandlers
 * registers under each event name. List events use the inherited list handling, which calls back
 * into createEntityFromObjectAndPutToMap to build id-keyed maps. Those maps then update the
 * SystemUserImpl and reach its listeners. Single events parse one challenge, reply or game
 * straight from the data map. EndGame copies ratings, rating changes and messages onto the game,
 * applies a newer state, reports an abort or a resignation, and fires onGameEnded last. The
 * handlers share state only through the SystemUserImpl they are given.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.ChallengeListener;
import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.GameState;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.util.GameTimeClass;

import java.util.Map;

public class ServiceGameChannelHandler extends GenericListChannelHandler {
    protected static final String EVENT_CHALLENGE_LIST = "ChallengeList";
    protected static final String EVENT_GAME_LIST = "GameList";
    protected static final String EVENT_GAME_ARCHIVE = "GameArchive";
    protected static final String EVENT_CHALLENGE = "Challenge";
    protected static final String EVENT_CHALLENGE_RSVP = "ChallengeRSVP";
    protected static final String EVENT_CHALLENGE_REMOVE = "ChallengeRemove";
    protected static final String EVENT_GAME = "Game";
    protected static final String EVENT_END_GAME = "EndGame";

    protected class ChallengeListEventHandler extends GenericListEventHandler<Challenge> {
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // The inherited list routine gets the event name and the "challenges" key. If either
            // the map or the challenge listener is missing, the event is dropped silently, unlike
            // the game list, which falls back to handleUnsupported.
            Map<String, Challenge> challengeMap = doHandleEvent(channelId, user, data, EVENT_CHALLENGE_LIST, "challenges");
            if (challengeMap != null && user.getChallengeListener() != null) {
                user.getChallengeListener().onChallengeListReceived(challengeMap.values());
            }
        }

        // Returns the created Challenge and puts it in the map if the map isn't null.
        public Challenge createEntityFromObjectAndPutToMap(Map<String, Challenge> challengeMap, Object entity, SystemUserImpl user, String errMsg) {
            ChallengeImpl challenge = ParseUtils.parseChallenge(entity, user);
            if (challengeMap != null) {
                // Challenges are keyed by the string form of their id, so a later entry with the
                // same id replaces the earlier one.
                challengeMap.put(challenge.getId().toString(), challenge);
            }
            return challenge;
        }
    }

    protected class GameListEventHandler extends GenericListEventHandler<GameImpl> {
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map<String, GameImpl> gameMap = doHandleEvent(channelId, user, data, EVENT_GAME_LIST, "games");
            // Every listed game is marked Started. A game the user plays is reported as a played
            // game; any other game is reported as observed, and the user then observes it by id.
            if (gameMap != null && !gameMap.isEmpty()) {
                for (GameImpl game : gameMap.values()) {
                    game.setState(Game.State.Started);
                    if (game.isPlayer(user)) {
                        user.notifyPlayedGameStarted(game);
                    } else {
                        user.notifyObservedGameStarted(game);
                        //observe
                        user.observeGame(game.getId());
                    }
                }
            }
            // This check runs after the games above have already been started or observed. A null
            // map or a missing game listener therefore reaches handleUnsupported only after those
            // side effects.
            if (gameMap != null && user.getGameListener() != null) {
                user.getGameListener().onGameListReceived(gameMap.values());
            } else {
                handleUnsupported(channelId, user, data);
            }
        }

        public GameImpl createEntityFromObjectAndPutToMap(Map<String, GameImpl> gameMap, Object entity, SystemUserImpl user, String errMsg) {
            return doCreateGameFromObjectAndPutToMap(gameMap, entity, user, errMsg);
        }
    }

    protected class GameArchiveEventHandler extends GenericListEventHandler<GameImpl> {
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // The "user" entry names whose archive this is, and it is handed to the listener
            // together with the games.
            UserImpl requestedUser = ParseUtils.parseUser(data.get("user"));
            Map<String, GameImpl> gameMap = doHandleEvent(channelId, user, data, EVENT_GAME_ARCHIVE, "games");
            if (gameMap != null && user.getGameListener() != null) {
                user.getGameListener().onGameArchiveReceived(requestedUser, gameMap.values());
            } else {
                handleUnsupported(channelId, user, data);
            }
        }

        public GameImpl createEntityFromObjectAndPutToMap(Map<String, GameImpl> gameMap, Object entity, SystemUserImpl user, String errMsg) {
            return doCreateGameFromObjectAndPutToMap(gameMap, entity, user, errMsg);
        }
    }

    protected class ChallengeEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Challenge cand = ParseUtils.parseChallenge(data.get("challenge"), user);
            // A challenge that fails to parse counts as unsupported, while a parsed challenge with
            // no listener is ignored.
            if (cand != null) {
                if (user.getChallengeListener() != null) {
                    user.getChallengeListener().onChallengeReceived(cand);
                }
            } else
                handleUnsupported(channelId, user, data);
        }
    }

    protected class ChallengeRsvpEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map challenge = (Map) data.get("challenge");
            Long id = (Long) challenge.get("id");
            String by = (String) challenge.get("by");
            // The "rsvp" value arrives as a string, and parseBoolean treats only "true" (any case)
            // as true, so null gives false. For user "ann" with rsvp "false": by "bob" gives a
            // rejection, while by "ann" or a null by gives a cancellation.
            Boolean rsvp = Boolean.parseBoolean((String) challenge.get("rsvp"));
            String txt = (String) challenge.get("txt");
            ChallengeListener listener = user.getChallengeListener();
            if (listener != null) {
                if (rsvp)
                    listener.onChallengeAccepted(id, by, txt);
                else if (by != null && !user.getUsername().equals(by))
                    listener.onChallengeRejected(id, by, txt);
                else
                    listener.onChallengeCancelled(id, by, txt);
            }
        }
    }

    protected class ChallengeRemoveEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map challenge = (Map) data.get("challenge");
            Long id = (Long) challenge.get("id");
            Boolean expire = (Boolean) challenge.get("expire");
            String txt = (String) challenge.get("txt");
            // Only an explicit expire of false produces a callback, a cancellation with a null
            // sender. An expire of true or a missing expire produces no callback.
            if (expire != null && !expire) {
                ChallengeListener listener = user.getChallengeListener();
                if (listener != null) {
                    listener.onChallengeCancelled(id, null, txt);
                }
            }
        }
    }

    protected class GameEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            final Object gameValue = data.get("game");
            // A missing "game" entry, or one that is not a map, aborts with a HandlerException
            // that carries the username and the raw value.
            if (gameValue == null || !(gameValue instanceof Map)) {
                throw new HandlerException("Unable to parse " + EVENT_GAME + " event: user=" + user.getUsername() + ", game=" + gameValue);
            }

            // A null map is passed, so the game is parsed but not stored in any collection.
            final GameImpl game = doCreateGameFromObjectAndPutToMap(null, gameValue, user, formatErrorMessage(channelId, EVENT_GAME));

            // Only games the user neither plays nor observes are started, so a repeated Game event
            // for a known game does nothing. This branch tests by username and, for a non-player,
            // only observes the game without sending the observed-game notification.
            if (user.getPlayedGameById(game.getId()) == null && user.getObservedGameById(game.getId()) == null) {
                game.setState(Game.State.Started);
                if (game.isPlayer(user.getUsername())) {
                    user.notifyPlayedGameStarted(game);
                } else {
                    user.observeGame(game.getId());
                }
            }
        }
    }

    protected class EndGameEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            final Map gameMap = ParseUtils.extractGameMap(data);
            final GameImpl game = ParseUtils.extractGame(user, gameMap);
            // If no game can be extracted from the payload, the whole event is ignored.
            if (game != null) {
                final String message = (String) data.get("message");
                final Object[] ratings = (Object[]) data.get("ratings");
                final Object[] ratingchanges = (Object[]) data.get("ratingchanges");
                final String codemessage = (String) data.get("codemessage");

                game.setEndGameMessage(message);
                game.setCodeMessage(codemessage);

                if (ratings != null) {
                    // Ratings line up with game.getPlayers() by index, and null entries are
                    // skipped. For example, [1500, null] updates only player 0. Each rating is
                    // narrowed to an int and stored under the game's time class. It is also
                    // written to the current user's own record when that player is the current
                    // user.
                    for (int i = 0; i < ratings.length; i++) {
                        if (ratings[i] != null) {
                            game.setRating(i, (Long) ratings[i]);
                            int intRating = ((Long) ratings[i]).intValue();
                            UserImpl player = game.getPlayers().get(i);

                            final GameTimeClass gtc = game.getGameTimeConfig().getGameTimeClass();
                            player.setRatingFor(gtc, intRating);

                            if (user.getUsername().equals(player.getUsername())) {
                                user.setRatingFor(gtc, intRating);
                            }

                        }
                    }
                }
                if (ratingchanges != null) {
                    // Rating changes are stored by player index in the same way, without the null
                    // check used for ratings.
                    for (int i = 0; i < ratingchanges.length; i++) {
                        game.setRatingChange(i, (Long) ratingchanges[i]);
                    }
                }

                final GameState gameState = ParseUtils.parseGameState(gameMap, user, true);
                // The parsed state is run through GameChannelHandler.doHandleGameState only when
                // its seq is ahead of the game's seq. For example, game 40 and state 42 is
                // handled, but 42 and 42 is not. game.update then applies the state either way.
                if (game.getSeq().intValue() < gameState.seq.intValue()) {
                    GameChannelHandler.doHandleGameState(user, game, gameState);
                }

                game.update(gameState);

                // notify about game results
                if (gameState.results != null) {
                    // The state is derived again from the results before they are checked for
                    // Aborted or Resigned. Other outcomes get no extra callback here.
                    game.updateState();
                    if (game.getState() == Game.State.Aborted) {
                        if (user.getGameListener() != null) {
                            user.getGameListener().onGameAborted(game);
                        }
                    } else if (game.getState() == Game.State.Resigned) {
                        User resigner = null;
                        User winner = null;

                        // Results line up with players by index. If no entry matches, resigner or
                        // winner stays null. If several match, the last one wins.
                        for (int i = 0; i < gameState.results.size(); i++) {
                            final Game.Result gameResult = gameState.results.get(i);
                            if (gameResult == Game.Result.RESIGNED) {
                                resigner = (User) game.getPlayers().get(i);
                            }
                            if (gameResult == Game.Result.WIN) {
                                winner = (User) game.getPlayers().get(i);
                            }
                        }
                        if (user.getGameListener() != null) {
                            user.getGameListener().onResignMade(game, resigner, winner);
                        }
                    }
                }

                if (user.isModerator()) { // a moderator leaves the game's chat of the other role
                    // A moderator who is a player leaves the game's Observer chat; otherwise the
                    // moderator leaves its Player chat. Nothing happens if the user is not in that
                    // chat.
                    final UserRoleEnum chatToExit = game.isPlayer(user) ? UserRoleEnum.Observer : UserRoleEnum.Player;
                    final Chat secondChat = user.getChatById(ChatImpl.gameIdToChatId(game.getId(), chatToExit));
                    if (secondChat != null) {
                        user.exitChat(secondChat);
                    }
                }

                // onGameEnded fires last, after ratings, state and any abort or resign callback,
                // so listeners see the final game.
                if (user.getGameListener() != null) {
                    user.getGameListener().onGameEnded(game);
                }
            }
        }
    }

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // Only delegates, so handling is allowed exactly when the base class allows it.
        return super.isHandlingPossible(channelId, user, data);
    }

    protected Map<String, EventHandler> initEventHandlers() {
        // Each event name maps to its own handler instance added to the base map. A new event
        // needs both a constant and an entry here.
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_CHALLENGE_LIST, new ChallengeListEventHandler());
        rv.put(EVENT_GAME_LIST, new GameListEventHandler());
        rv.put(EVENT_GAME_ARCHIVE, new GameArchiveEventHandler());
        rv.put(EVENT_CHALLENGE, new ChallengeEventHandler());
        rv.put(EVENT_CHALLENGE_RSVP, new ChallengeRsvpEventHandler());
        rv.put(EVENT_CHALLENGE_REMOVE, new ChallengeRemoveEventHandler());
        rv.put(EVENT_GAME, new GameEventHandler());
        rv.put(EVENT_END_GAME, new EndGameEventHandler());

        return rv;
    }

    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        // No pagination listener is supplied for this channel.
        return null;
    }

    protected static GameImpl doCreateGameFromObjectAndPutToMap(Map<String, GameImpl> gameMap, Object theObject, SystemUserImpl currentUser, String errMsg) {
        // Shared by the game-list, archive and single-game handlers. Games are keyed by the string
        // form of their id, and the map is filled only when it is not null.
        GameImpl rv = ParseUtils.parseGame(theObject, currentUser);
        if (gameMap != null) {
            gameMap.put(rv.getId().toString(), rv);
        }
        return rv;
    }
}
