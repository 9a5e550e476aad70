/*
 * Keeps the user's played and observed games in step with game events from a channel and reports
 * changes to the game-list and game listeners. List, add and remove events only parse the payload
 * for the list listener. FullGame merges the payload into a game the user already holds through
 * updateGame, reports it to the user as played or observed, and fires the start and full-game
 * callbacks. GameState events go through doHandleGameState, which applies moves by sequence number
 * and works out draw offers, acceptances, rejections and server status changes by comparing the
 * state before and after the update.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.GameState;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TimeoutDetector;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameChannelHandler extends GenericListChannelHandler {

  /**
   * Keys under which initEventHandlers registers each handler.
   */
  protected static final String EVENT_GAME_LIST = "GameList";
  protected static final String EVENT_GAME = "Game";
  protected static final String EVENT_GAME_REMOVE = "GameRemove";
  protected static final String EVENT_FULL_GAME = "FullGame";
  protected static final String EVENT_GAME_STATE = "GameState";

  protected class GameListEventHandler extends GenericListEventHandler<Game> {
    @Override
    public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
      // A null map or no list listener ends handling with no callback and no error; a missing
      // total becomes null, otherwise it is narrowed to int.
      Map<String, Game> gameMap = doHandleEvent(channelId, user, data, EVENT_GAME_LIST, "games");
      Long total = (Long) data.get("total");
      if (gameMap != null && user.getGameListListener() != null) {
        user.getGameListListener().onGameListReceived(user.getSubscriptionIdFor(channelId), gameMap.values(), total != null ? total.intValue() : null);
      }
    }

    @Override
    public Game createEntityFromObjectAndPutToMap(Map<String, Game> gameMap, Object entity, SystemUserImpl user, String errMsg) {
      GameImpl game = ParseUtils.parseGame(entity, user);
      if (gameMap != null) {
        // Games are keyed by the string form of their id, so when two games share an id the later
        // one is kept.
        gameMap.put(game.getId().toString(), game);
      }
      return game;
    }
  }

  protected class GameAddedEventHandler extends GenericEventHandler {
    @Override
    public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
      Map gameValue = (Map) data.get("game");

      // A missing "game" value is raised as a HandlerException instead of being ignored.
      if (gameValue != null) {
        Game game = ParseUtils.parseGame(gameValue, user);
        if (user.getGameListListener() != null) {
          user.getGameListListener().onGameItemAdded(user.getSubscriptionIdFor(channelId), game);
        }
      } else {
        throw new HandlerException(formatErrorMessage(channelId, EVENT_GAME));
      }
    }
  }

  protected class GameRemovedEventHandler extends GenericEventHandler {
    @Override
    public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {

      Object gameValue = data.get("game");
      // The instanceof test also rejects a null value, so anything other than a map under "game"
      // is reported as an error; only the game's id reaches the listener.
      if (gameValue != null && gameValue instanceof Map) {
        Long gameId = (Long) ((Map) gameValue).get("id");
        if (user.getGameListListener() != null) {
          user.getGameListListener().onGameItemRemoved(user.getSubscriptionIdFor(channelId), gameId);
        }
      } else {
        throw new HandlerException(formatErrorMessage(channelId, EVENT_GAME_REMOVE));
      }
    }
  }

  protected class FullGameEventHandler extends GenericEventHandler {
    @Override
    @SuppressWarnings({"unchecked"})
    public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
      // updateGame returns either the game the user already holds, refreshed from the payload, or
      // the newly parsed game marked Started.
      GameImpl game = updateGame(data, user);

      if (game != null) {
        Object ratingchanges = data.get("ratingchanges");
        // Rating changes are optional; each element is cast to Long, and a cast failure is turned
        // into a HandlerException by GenericEventHandler.handleEvent.
        if (ratingchanges != null && ratingchanges instanceof Object[]) {
          Object[] ratingChanges = (Object[]) ratingchanges;
          List<Long> ratingChangesList = new ArrayList<Long>();
          for (Object ratingChange : ratingChanges) {
            ratingChangesList.add(((Long) ratingChange));
          }
          game.setPossibleRatingChanges(ratingChangesList);
        }

        // Whether the user plays is decided by username; otherwise the game is reported as
        // observed and a chat for it is entered with the Observer role.
        if (game.isPlayer(user.getUsername())) {
          user.notifyPlayedGameStarted(game);
        } else {
          user.notifyObservedGameStarted(game);
          user.enterChat(ChatImpl.createChatForGame(game, UserRoleEnum.Observer, user));
        }

        if (user.getGameListener() != null) {
          // onGameStarted fires only for a game with sequence 0 that has not ended, and always
          // before onFullGameReceived; updateState for an ended game runs after the listener has
          // seen the game, and only when a listener is set.
          if (game.getSeq().intValue() == 0 && !game.isEnded()) {
            user.getGameListener().onGameStarted(game);
          }
          user.getGameListener().onFullGameReceived(game);
          if (game.isEnded()) {
            game.updateState();
          }
        }
      } else {
        handleUnsupported(channelId, user, data);
      }
    }
  }

  protected class GameStateEventHandler extends GenericEventHandler {
    @Override
    protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
      Map gameMap = ParseUtils.extractGameMap(data);
      GameImpl game = ParseUtils.extractGame(user, gameMap);

      if (game != null) {
        GameState gameState = ParseUtils.parseGameState(gameMap, user, true);
        doHandleGameState(user, game, gameState);
      }
    }
  }

  protected static void doHandleGameState(SystemUserImpl user, GameImpl game, GameState gameState) throws HandlerException {
    if (game != null && gameState != null) {
      // The previous draw makers and server status are captured before any update, so the
      // comparisons below see the values from before this state was applied.
      Collection<UserImpl> prevDrawMakers = game.getDrawMakers();
      Set<UserImpl> prevDrawMakersSet = new LinkedHashSet<UserImpl>();
      if (prevDrawMakers != null && !prevDrawMakers.isEmpty()) {
        prevDrawMakersSet.addAll(prevDrawMakers);
      }
      Game.ServerStatus oldServerStatus = game.getServerStatus();

      GameListener listener = user.getGameListener();
      // A state marked repeated is always applied and its draw state always evaluated, with no
      // sequence check; other states are filtered by sequence number below.
      if (gameState.repeated != null && gameState.repeated) {
        game.update(gameState);
        // A move callback is raised only when the game has at least one encoded move; timeout
        // detection runs only when it is now the user's turn.
        if (game.getEncodedMoves().length() > 0) {
          if (game.isMoveOf(user)) {
            TimeoutDetector.detectTimeout(user, game);
          }
          if (listener != null) {
            listener.onMoveMade(game, game.getLastMoveMaker(), game.getLastMove());
          }
        }
        // A draw counts as rejected when someone had offered and now no one has. The rejector is
        // the first player not among the previous offerers, so players [A, B] with previous
        // offerers {A} gives B, and the rejector is null when every player had offered.
        if (!prevDrawMakersSet.isEmpty() && gameState.draws.isEmpty()) {
          // draw rejected
          LinkedHashSet<UserImpl> playersSet = new LinkedHashSet<UserImpl>(gameState.players);
          playersSet.removeAll(prevDrawMakersSet);
          UserImpl drawRejector = !playersSet.isEmpty() ? playersSet.iterator().next() : null;
          game.resetDrawMakers();
          if (listener != null) {
            listener.onDrawRejected(game, drawRejector);
          }
        } else if (gameState.draws.containsAll(gameState.players)) {
          // draw accepted
          if (listener != null) {
            listener.onDrawAccepted(game, game.getLastDrawMaker());
          }
        } else if (!gameState.draws.isEmpty()) {
          // draw offered
          if (listener != null) {
            // Reached only with a non-empty set of draw makers that lacks at least one player,
            // that is, an offer still waiting for the others.
            listener.onDrawOffered(game, game.getLastDrawMaker());
          }
        }
      } else {
        // Moves are applied only from a newer sequence number: with a local seq of 5, a state with
        // seq 6 updates the game, while seq 5 or lower is skipped here.
        if (game.getSeq().intValue() < gameState.seq.intValue()) {
          game.update(gameState);
          if (game.getEncodedMoves().length() > 0) {
            if (game.isMoveOf(user)) {
              TimeoutDetector.detectTimeout(user, game);
            }
            if (listener != null) {
              listener.onMoveMade(game, game.getLastMoveMaker(), game.getLastMove());
            }
          }
        }
        // compare draw makers as sets, ignoring order
        LinkedHashSet<UserImpl> curDrawMakersSet = new LinkedHashSet<UserImpl>(gameState.draws);
        // Draw makers are compared as sets, so the same users in another order count as no change;
        // on a change the state is applied and the same rejected, accepted and offered checks as
        // above decide the callback.
        if (!curDrawMakersSet.equals(prevDrawMakersSet)) {
          game.update(gameState);
          if (!prevDrawMakersSet.isEmpty() && gameState.draws.isEmpty()) {
            // draw rejected
            LinkedHashSet<UserImpl> playersSet = new LinkedHashSet<UserImpl>(gameState.players);
            playersSet.removeAll(prevDrawMakersSet);
            UserImpl drawRejector = !playersSet.isEmpty() ? playersSet.iterator().next() : null;
            game.resetDrawMakers();
            if (listener != null) {
              listener.onDrawRejected(game, drawRejector);
            }
          } else if (gameState.draws.containsAll(gameState.players)) {
            // draw accepted
            if (listener != null) {
              listener.onDrawAccepted(game, game.getLastDrawMaker());
            }
          } else if (!gameState.draws.isEmpty()) {
            // draw offered
            if (listener != null) {
              listener.onDrawOffered(game, game.getLastDrawMaker());
            }
          }
        } else {
          // With no draw change the state is still applied, even when the sequence check above
          // skipped it.
          game.update(gameState);
        }
      }

      // A server status change is reported when the status goes from null to a value, from a value
      // to null, or between unequal values; null to null or equal values give no callback.
      if (listener != null && (
          (game.getServerStatus() != null && oldServerStatus == null) ||
              (game.getServerStatus() == null && oldServerStatus != null) ||
              (game.getServerStatus() != null && !game.getServerStatus().equals(oldServerStatus))
      )) {
        listener.onServerStatusChanged(game, oldServerStatus, game.getServerStatus());
      }
    }
  }

  /**
   * Merges a parsed game into the one the user already plays or observes, looked up by id in that
   * order. Only non-null fields overwrite the held game's metadata, then moves, clocks, draws and
   * scores are applied through a GameState built from the parsed game. The held object is
   * returned, so existing references see the change; a game the user does not hold yet is returned
   * as parsed and marked Started.
   */
  private static GameImpl updateGame(Map data, SystemUserImpl user) {
    GameImpl aGame = ParseUtils.parseGame(data.get("game"), user);
    GameImpl uGame = user.getPlayedGameById(aGame.getId());

    if (uGame == null) {
      uGame = user.getObservedGameById(aGame.getId());
    }

    if (uGame != null) {
      if (aGame.getServerStatus() != null) {
        uGame.setServerStatus(aGame.getServerStatus());
      }
      if (aGame.getPlayers() != null) {
        uGame.setPlayers(aGame.getPlayers());
      }
      if (aGame.getStartTime() != null) {
        uGame.setStartTime(aGame.getStartTime());
      }
      if (aGame.getGameTimeConfig() != null) {
        uGame.setGameTimeConfig(aGame.getGameTimeConfig());
      }
      if (aGame.isRated() != null) {
        uGame.setRated(aGame.isRated());
      }

      // The draw makers are copied into a new list rather than shared with the parsed game.
      GameState gameState = new GameState(aGame.getId(), aGame.getServerStatus(), aGame.getPlayers(),
          aGame.getAbortables(), aGame.getSeq(), aGame.getEncodedMoves(),
          aGame.getClocks(), new ArrayList<UserImpl>(aGame.getDrawMakers()),
          false,
          aGame.getGameResults(), aGame.getGrudgeMatchScores(),
          aGame.getTournamentId(), aGame.getTournamentScores(),
          aGame.getToggleRates());
      uGame.update(gameState);
      aGame = uGame;
    } else {
      aGame.setState(Game.State.Started);
    }
    return aGame;
  }

  @Override
  protected Map<String, EventHandler> initEventHandlers() {
    // Adds the game events to the base handlers; a name equal to a base key would replace that
    // entry.
    Map<String, EventHandler> rv = super.initEventHandlers();
    rv.put(EVENT_GAME_LIST, new GameListEventHandler());
    rv.put(EVENT_GAME, new GameAddedEventHandler());
    rv.put(EVENT_GAME_REMOVE, new GameRemovedEventHandler());
    rv.put(EVENT_FULL_GAME, new FullGameEventHandler());
    rv.put(EVENT_GAME_STATE, new GameStateEventHandler());
    return rv;
  }

  @Override
  protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
    // Paging information for game lists goes to the game-list listener.
    return user.getGameListListener();
  }
}
