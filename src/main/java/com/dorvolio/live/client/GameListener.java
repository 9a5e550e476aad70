/*
 * Callbacks for game lists and archives, game start, end and abort, full game data, and
 * ServerStatus transitions with old and new values. Also moves, resignations, and the draw offer,
 * accept and reject sequence.
 */
package com.dorvolio.live.client;

import java.util.Collection;

public interface GameListener {
    void onGameListReceived(Collection<? extends Game> games);

    void onGameArchiveReceived(User player, Collection<? extends Game> games);

    void onGameStarted(Game game);

    void onGameEnded(Game game);

    void onGameAborted(Game game);

    void onFullGameReceived(Game game);

    void onServerStatusChanged(Game game, Game.ServerStatus oldStatus, Game.ServerStatus newStatus);

    void onMoveMade(Game game, User player, String move);

    void onResignMade(Game game, User player, User opponent);

    void onDrawOffered(Game game, User ofPlayer);

    void onDrawAccepted(Game game, User byPlayer);

    void onDrawRejected(Game game, User byPlayer);
}
