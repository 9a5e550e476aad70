/*
 * Republishes a player's move message on the UserServices channel each time the timer fires. It
 * stops, and cancels itself, once the game's sequence passes the move, the game ends, the user
 * disconnects or the run limit is reached. The task id is built from username, game id, converted
 * move and seq, so two tasks for the same move compare equal.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.util.Notation;

import java.util.Map;

public class MoveMessageResendingTask extends MessageResendingTask {

    /**
     * Maximum number of executions of this timer task.
     */
    public static final int MAX_EXECUTION_COUNT = 100;

    private final SystemUserImpl user;
    private final GameImpl game;
    private final String move;
    private final int seq;

    private int executionCounter;

    public MoveMessageResendingTask(SystemUserImpl user, GameImpl game, String move, int seq, Map<String,Object> cometdMessageData) {
        super(genTaskId(user, game.getId(), move, seq), user, cometdMessageData);
        this.user = user;
        this.game = game;
        this.move = move;
        this.seq = seq;
    }

    public static String genTaskId(SystemUserImpl user, long gameId, String move, int seq) {
        return MoveMessageResendingTask.class.getSimpleName()+ ": "
                + "username=" + user.getUsername()
                + ", gameId=" + gameId
                + ", move=" + Notation.live2coord(move)
                + ", seq=" + seq;
    }

    @Override
    public void doRun() {

        // The counter is always evaluated and incremented first, so at most 100 republishes happen
        // and the 101st run cancels. The task continues only while game.getSeq() is at most this
        // move's seq: with seq 12, a game seq of 12 republishes and 13 cancels.
        if (executionCounter++ < MAX_EXECUTION_COUNT
            && !game.isEnded()
            && game.getSeq().intValue() <= seq
            && user.isConnected()) {

            LOG.warn(new StringBuilder()
                    .append("Re-publishing Move: ")
                    .append("user=").append(user.getUsername()).append(", ")
                    .append("gameId=").append(game.getId()).append(", ")
                    .append("move=").append(move).append(", ")
                    .append("seq=").append(seq)
                    .toString());

            getUser().publishMessage(ChannelDefinition.UserServices, getCometdMessageData());

            if (getUser().getDebugGameListener() != null) {
                getUser().getDebugGameListener().onMoveRepublished(game, seq, Notation.live2coord(move));
            }
        }
        else {
            // TimerTask.cancel stops all further scheduled runs of this task.
            cancel();

            if (getUser().getDebugGameListener() != null) {
                getUser().getDebugGameListener().onMoveRepublishCancelled(game, seq, Notation.live2coord(move));
            }
        }
    }

    public GameImpl getGame() {
        return game;
    }

    public String getMove() {
        return move;
    }

    public int getSeq() {
        return seq;
    }

}
