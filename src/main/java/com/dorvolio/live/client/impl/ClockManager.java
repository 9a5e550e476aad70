/*
 * Owns the white and black clocks of one game and feeds them from two sources: game states pushed
 * by the server, and moves the local user sends. Server states are applied only to games in
 * progress. When the server sequence matches the local one, only the opponent's or observed clocks
 * are updated, so the player's own locally set clock is left alone. The side that just moved is
 * taken from the parity of the move sequence.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Game;

/**
 * Clock manager which has client side copies of Clocks
 */
public class ClockManager {

    private final GameImpl game;
    private final ClockImpl whiteClock;
    private final ClockImpl blackClock;

    public ClockManager(GameImpl game, String currentUsername) {
        this.game = game;
        this.whiteClock = new ClockImpl(game, true, currentUsername);
        this.blackClock = new ClockImpl(game, false, currentUsername);
    }

    public GameImpl getGame() {
        return game;
    }

    public ClockImpl getWhiteClock() {
        return whiteClock;
    }

    public ClockImpl getBlackClock() {
        return blackClock;
    }

    public void notifyOnGameStateReceived(GameState gameState) {
        // gameState.seq is unboxed below, so it must not be null.
        if (gameState.serverStatus == Game.ServerStatus.InProgress) { // for started games only

            // update both clocks when the sequence differs from the local one
            boolean updateBoth = !gameState.seq.equals(game.getSeq());
            boolean updateWhite = updateBoth || whiteClock.isOpponentClock() || whiteClock.isObserverModeClock();
            boolean updateBlack = updateBoth || blackClock.isOpponentClock() || blackClock.isObserverModeClock();

            // determine last move color (clock is active if next move)
            boolean lastMoveIsWhite = gameState.seq % 2 == 1;

            if (updateWhite) {
                long newWhiteServerValue = gameState.clocks.get(0).longValue();
                whiteClock.update(newWhiteServerValue, !lastMoveIsWhite);
            }

            if (updateBlack) {
                long newBlackServerValue = gameState.clocks.get(1).longValue();
                blackClock.update(newBlackServerValue, lastMoveIsWhite);
            }
        }
    }

    /**
     * Applied only when newSeq directly follows the game's current sequence, so stale or duplicate
     * sends are ignored. The mover's clock takes the value sent and stops; the other clock gets
     * null, which keeps its value and starts it.
     */
    public void notifyOnMoveSent(int newSeq, long clockValueSentToServer) {
        if (game.getServerStatus() == Game.ServerStatus.InProgress && newSeq == game.getSeq() + 1) {
            // determine last move color
            boolean lastMoveIsWhite = newSeq % 2 == 1;

            whiteClock.update(lastMoveIsWhite ? clockValueSentToServer : null, !lastMoveIsWhite);
            blackClock.update(!lastMoveIsWhite ? clockValueSentToServer : null, lastMoveIsWhite);
        }
    }

    /**
     * Returns 0 in observer mode, where neither clock belongs to an opponent.
     */
    public long getOpponentClockDelay() {
        return whiteClock.isOpponentClock() ? whiteClock.getOpponentClockDelay() :
                blackClock.isOpponentClock() ? blackClock.getOpponentClockDelay() : 0;
    }

    public String toString() {
        StringBuilder rv = new StringBuilder("Game Clock Info: gameId=" + game.getId()).append(':');
        rv.append("\n  White: player=").append(game.getWhitePlayer().getUsername()).append(", clock=").append(whiteClock);
        rv.append("\n  Black: player=").append(game.getBlackPlayer().getUsername()).append(", clock=").append(blackClock);
        return rv.toString();
    }
}
