/*
 * Callbacks reporting each publish, republish and cancelled republish, of moves with their
 * sequence number and of timeouts, for a game.
 */
package com.dorvolio.live.client;

public interface DebugGameListener {
    void onMovePublished(Game game, int seq, String move);

    void onMoveRepublished(Game game, int seq, String move);

    void onMoveRepublishCancelled(Game game, int seq, String move);

    void onTimeoutPublished(Game game);

    void onTimeoutRepublished(Game game);

    void onTimeoutRepublishCancelled(Game game);
}
