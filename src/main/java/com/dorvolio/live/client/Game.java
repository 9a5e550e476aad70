/*
 * Read-only model of one game: players, time control, moves, clocks, draw offers, results, ratings
 * and tournament data. Three nested enums carry status and outcome. State is deprecated.
 * ServerStatus converts lowercase status strings. Result gives each outcome a score and three
 * flags. Per-player lookups come as overloads taking either a User or a username.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.util.GameTimeConfig;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Contains all the data about the game object
 */
public interface Game {
    /**
     * Deprecated together with getState; ServerStatus, read through getServerStatus, is the
     * non-deprecated status type.
     */
    @Deprecated
    enum State {
        Created,
        Started,
        Aborted,
        Resigned,
        Drawn,
        Won,
        Other
    }

    static enum ServerStatus {
        Init("init"),
        Starting("starting"),
        InProgress("in_progress"),
        Finished("finished"),
        Inactivated("inactivated");

        private String value;

        /**
         * Matches case-insensitively, so "IN_PROGRESS" and "in_progress" both give InProgress. An
         * unknown or null value returns null instead of throwing, so callers must check the
         * result.
         */
        public static ServerStatus getServerStatusFor(String value) {
            for (ServerStatus serverStatus : values()) {
                if (serverStatus.getValue().equalsIgnoreCase(value)) {
                    return serverStatus;
                }
            }
            return null;
        }

        ServerStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    static enum Result {
        /**
         * NONE carries only nulls, so unboxing its score or any flag throws NullPointerException.
         */
        NONE(null, null, null, null, null),
        /**
         * score is the points a result is worth. WIN gives 1, every draw kind gives 0.5, and
         * CHECKMATED, TIMEOUT, RESIGNED, LOSE, ABANDONED and ABORTED give 0.
         */
        WIN("win", 1d, true, false, true),
        CHECKMATED("checkmated", 0d, true, false, true),
        DRAW_AGREED("agreed", 0.5, true, true, false),
        /**
         * DRAW_BY_REPETITION and DRAW_BY_50_MOVE are the only results besides NONE with autofinish
         * false.
         */
        DRAW_BY_REPETITION("repetition", 0.5, false, true, false),
        /**
         * TIMEOUT and LOSE leave draw and someBodyWon null, so those flags must be null-checked
         * before use.
         */
        TIMEOUT("timeout", 0d, true, null, null),
        RESIGNED("resigned", 0d, true, false, true),
        STALEMATE("stalemate", 0.5, true, true, false),
        LOSE("lose", 0d, true, null, null),
        DRAW_BY_INSUFFICIENT_MATERIAL("insufficient", 0.5, true, true, false),
        DRAW_BY_50_MOVE("50move", 0.5, false, true, false),
        ABANDONED("abandoned", 0d, true, false, true),
        /**
         * ABORTED is the only zero-score result whose draw and someBodyWon are both false.
         */
        ABORTED("aborted", 0d, true, false, false),
        ;
        /**
         * Fields are public and final. id is a short string code, and this enum has no lookup by
         * id, unlike ServerStatus.
         */
        public final String id;
        public final Double score;
        public final Boolean autofinish;
        public final Boolean draw;
        public final Boolean someBodyWon;

        Result(String id, Double score, Boolean autofinish, Boolean draw, Boolean someBodyWon) {
            this.id = id;
            this.score = score;
            this.autofinish = autofinish;
            this.draw = draw;
            this.someBodyWon = someBodyWon;
        }
    }

    Long getId();

    @Deprecated
    State getState();

    ServerStatus getServerStatus();

    User getWhitePlayer();

    User getBlackPlayer();

    Date getStartTime();

    GameTimeConfig getGameTimeConfig();

    Boolean isRated();

    boolean isAbortableByWhitePlayer();

    boolean isAbortableByBlackPlayer();

    Integer getSeq();

    String getEncodedMoves();

    /**
     * @return the moves list
     */
    Collection<String> getMoves();

    /**
     * @return moves list
     */
    String getMovesAsString(String delimiter);

    String getMovesInSanNotation();

    /**
     * Overloads by User and by username; the same pairing repeats for isPlayer, clock and result
     * lookups.
     */
    boolean isMoveOf(User user);

    boolean isMoveOf(String username);

    boolean isMoveValidationEnabled();

    boolean isMoveValid(String move);

    /**
     * Primarily for debugging purposes, see {@link Clock#getServerValue}
     *
     * @return an initial clock values expressed in milliseconds
     */
    List<Long> getClocks();

    Long getClockForPlayer(User player);

    Long getClockForPlayer(String username);

    /**
     * @return current approximate clock time values in milliseconds
     */
    List<Long> getActualClocks();

    List<Long> getActualClocksMs();

    Long getActualClockForPlayer(User player);

    Long getActualClockForPlayer(String username);

    Long getActualClockForPlayerMs(User player);

    Long getActualClockForPlayerMs(String username);

    long getOpponentClockDelay();

    /**
     * makers of draw
     *
     * @return users who offered draw
     */
    Collection<? extends User> getDrawMakers();

    User getLastDrawMaker();

    boolean isDrawOffered();

    /**
     * Results come as a list here, while getGameResultForPlayer picks out one player's Result.
     */
    List<Result> getGameResults();

    Result getGameResultForPlayer(User player);

    Result getGameResultForPlayer(String username);

    boolean isEnded();

    List<Long> getRatings();

    List<Long> getRatingChanges();

    List<Long> getPossibleRatingChanges();

    String getEndGameMessage();

    boolean isPlayer(User user);

    boolean isPlayer(String username);

    List<Double> getGrudgeMatchScores();

    Long getTournamentId();

    List<Double> getTournamentScores();

    List<Long> getToggleRates();
}
