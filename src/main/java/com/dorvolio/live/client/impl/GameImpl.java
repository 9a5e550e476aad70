/*
 * Keeps the client's copy of a two-player chess game and refreshes it from server snapshots
 * through update(GameState), which overwrites the status, abortable flags, sequence, encoded
 * moves, draw offers, results and scores, and passes clock data to a ClockManager. The players
 * list holds white at index 0 and black at index 1, and the per-player lists (ratings, results,
 * abortables, clocks) use the same order. Whose turn it is comes from the parity of seq. Move
 * checking and SAN output share one lazily built chess position, guarded by moveValidationSync.
 * That position replays encodedMoves two characters at a time and resumes from where the last
 * replay stopped.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.util.DateTimeUtils;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameRules;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.MoveNotationGenerator;
import com.dorvolio.live.rules.chess.ChessRules;
import com.dorvolio.live.rules.chess.StandardAlgebraicNotationGenerator;
import com.dorvolio.live.rules.chess.StandardChessMoveEncoder;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.Notation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @see Game
 */
public class GameImpl implements Game, Constants {

    @Deprecated
    public static final State DEFAULT_STATE = State.Created;
    /**
     * Used by the constructors that take no status. While the status is Init, isMoveOf is false
     * for every player.
     */
    public static final ServerStatus DEFAULT_SERVER_STATUS = ServerStatus.Init;

    private Long id;

    /**
     * Changed only by setState and updateState. update(GameState) leaves it as it is.
     */
    private State state = DEFAULT_STATE;
    private ServerStatus serverStatus;
    /**
     * Index 0 is white and index 1 is black. setPlayers always replaces this with a copy of
     * exactly two users.
     */
    private List<UserImpl> players = new ArrayList<UserImpl>(2);

    private Date startTime;
    private GameTimeConfig gameTimeConfig;
    private Boolean rated;
    /**
     * A null list, a short list or a null element all read as not abortable in the isAbortableBy
     * methods.
     */
    private List<Boolean> abortables; // abortable by the white and the black player respectively
    /**
     * Counts moves made. An even value means white is to move, and getSeq turns a stored null into
     * 0.
     */
    private Integer seq;
    /**
     * Moves packed two characters each, with no separator. setEncodedMoves never stores null, so
     * the length-based code below needs no null check.
     */
    private String encodedMoves = "";
    /**
     * @see GameState#clocks
     */
    private final ClockManager clockManager;
    /**
     * The LinkedHashMap keeps insertion order, which getLastDrawMaker relies on.
     */
    private Map<String, UserImpl> drawMakers; // users who have made a draw offer, by username
    private Integer lastDrawSeq;
    /**
     * One entry per player, in player order. Any non-empty list makes isEnded true.
     */
    private List<Result> results;
    private String endGameMessage;
    private String codeMessage;
    /**
     * The constructor pre-fills ratings and ratingChanges with two zeros, so setRating and
     * setRatingChange can set index 0 or 1.
     */
    private List<Long> ratings = new ArrayList<Long>(2);
    private List<Long> ratingChanges = new ArrayList<Long>(2);
    /**
     * Starts empty and is only ever replaced as a whole by its setter.
     */
    private List<Long> possibleRatingChanges = new ArrayList<Long>(2);
    private List<Double> grudgeMatchScores;
    private Long tournamentId;
    private List<Double> tournamentScores;
    private List<Long> toggleRates;

    // move validation data
    private final Object moveValidationSync = new Object();
    /**
     * When false, isMoveValid accepts any move without building a position.
     */
    private boolean moveValidationEnabled = true;
    private GameRules gameRules;
    private GameSetup gameSetup;
    private MoveNotationGenerator moveNotationGenerator;
    /**
     * The prefix of encodedMoves already replayed into gameSetup. Its length is the offset where
     * playMoves resumes.
     */
    private StringBuilder acceptedMoves;
    /**
     * The SAN of each accepted move followed by a space. It stays null until initMoveValidation
     * runs.
     */
    private StringBuilder sanMoves;

    public GameImpl(Long id, String currentUsername, List<UserImpl> players) {
        this(id, currentUsername, players, null);
    }

    public GameImpl(Long id, String currentUsername, List<UserImpl> players, GameTimeConfig gameTimeConfig) {
        this(id, currentUsername, DEFAULT_SERVER_STATUS, players, gameTimeConfig);
    }

    public GameImpl(Long id, String currentUsername, ServerStatus serverStatus, List<UserImpl> players,
                    GameTimeConfig gameTimeConfig) {
        this(id, currentUsername, serverStatus, players, new Date(), gameTimeConfig);
    }

    /**
     * The other constructors all end here, filling in the Init status, the current time and a null
     * time config where none is given.
     */
    public GameImpl(Long id, String currentUsername, ServerStatus serverStatus, List<UserImpl> players, Date startTime,
                    GameTimeConfig gameTimeConfig) {
        setId(id);
        setServerStatus(serverStatus);
        setPlayers(players);
        setStartTime(startTime);
        setGameTimeConfig(gameTimeConfig);
        // The game starts at sequence 0, so white is to move once the status leaves Init.
        this.seq = 0;

        this.ratings.add(0L);
        this.ratings.add(0L);
        this.ratingChanges.add(0L);
        this.ratingChanges.add(0L);

        // Created last, so the players, start time and time config are already assigned when the
        // manager receives this game.
        clockManager = new ClockManager(this, currentUsername);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        if (id == null)
            throw new NullPointerException("Game ID must not be null");
        this.id = id;
    }

    @Override
    public State getState() {
        return state;
    }

    @Deprecated
    public void setState(State state) {
        this.state = state;
    }

    @Override
    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(ServerStatus serverStatus) {
        this.serverStatus = serverStatus;
    }

    public List<UserImpl> getPlayers() {
        return players;
    }

    /**
     * Copies the list so the caller's list can change without effect here. Null throws
     * NullPointerException and any size other than 2 throws IllegalArgumentException.
     */
    public void setPlayers(List<UserImpl> players) {
        final String errMsg = "2 players expected";

        if (players == null)
            throw new NullPointerException(errMsg);
        if (players.size() != 2)
            throw new IllegalArgumentException(errMsg);

        this.players = new ArrayList<UserImpl>(players);
    }

    @Override
    public UserImpl getWhitePlayer() {
        return players.get(0);
    }

    public void setWhitePlayer(UserImpl whitePlayer) {
        if (whitePlayer == null)
            throw new NullPointerException("White Player must not be null");
        players.set(0, whitePlayer);
    }

    @Override
    public UserImpl getBlackPlayer() {
        return players.get(1);
    }

    public void setBlackPlayer(UserImpl blackPlayer) {
        if (blackPlayer == null)
            throw new NullPointerException("Black Player must not be null");
        players.set(1, blackPlayer);
    }

    /**
     * Returns the index of the first player whose username matches, or players.size() (2) when
     * none does. A null argument compares against null and so yields 2. Callers test the result
     * against a list size.
     */
    public int getPlayerIndex(User player) {
        int i = 0;
        for (; i < players.size(); i++) {
            if (players.get(i).getUsername().equals(player != null ? player.getUsername() : null))
                break;
        }
        return i;
    }

    /**
     * Same lookup by name. An unknown or null name gives 2, e.g. "nobody" gives 2, and
     * getClockForPlayer then falls back to the base time.
     */
    public int getPlayerIndex(String playername) {
        int i = 0;
        for (; i < players.size(); i++) {
            if (players.get(i).getUsername().equals(playername))
                break;
        }
        return i;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public GameTimeConfig getGameTimeConfig() {
        return gameTimeConfig;
    }

    public void setGameTimeConfig(GameTimeConfig gameTimeConfig) {
        this.gameTimeConfig = gameTimeConfig;
    }

    @Override
    public Boolean isRated() {
        return rated;
    }

    public void setRated(Boolean rated) {
        this.rated = rated;
    }

    @Override
    public boolean isAbortableByWhitePlayer() {
        List<Boolean> abortables = this.abortables;
        return abortables != null && abortables.size() >= 1 && abortables.get(0) != null && abortables.get(0);
    }

    @Override
    public boolean isAbortableByBlackPlayer() {
        List<Boolean> abortables = this.abortables;
        return abortables != null && abortables.size() >= 2 && abortables.get(1) != null && abortables.get(1);
    }

    /**
     * @return List of abortable flags: 0 -- white player, 1 -- black player correspondingly
     * @see #isAbortableByWhitePlayer
     * @see #isAbortableByBlackPlayer
     */
    public List<Boolean> getAbortables() {
        return abortables;
    }

    public void setAbortables(List<Boolean> abortables) {
        this.abortables = abortables;
    }

    @Override
    public Integer getSeq() {
        // A null stored by setSeq is repaired to 0 here, on first read.
        if (seq == null) {
            seq = 0;
        }
        return seq;
    }

    /**
     * Null is stored but logged as a sequence error.
     */
    public void setSeq(Integer seq) {
        if (seq == null) {
            LOG.error(getClass().getSimpleName() + ": Sequence error: seq=null, gameId=" + id);
        }
        this.seq = seq;
    }

    @Override
    public String getEncodedMoves() {
        return encodedMoves;
    }

    public void setEncodedMoves(String encodedMoves) {
        // Null becomes the empty string, so encodedMoves always has a length.
        this.encodedMoves = encodedMoves != null ? encodedMoves : "";
    }

    @Override
    public List<String> getMoves() {
        return Notation.movesToList(encodedMoves);
    }

    @Override
    public String getMovesAsString(String delimiter) {
        return Notation.movesToString(encodedMoves, delimiter);
    }

    /**
     * Each move takes two characters, so the last move is the final two. For example, "abcd" gives
     * "cd", and a string shorter than 2 gives null.
     */
    public String getLastEncodedMove() {
        if (encodedMoves.length() >= 2) {
            return encodedMoves.substring(encodedMoves.length() - 2, encodedMoves.length());
        } else {
            return null;
        }
    }

    /**
     * Like getLastEncodedMove but converted with Notation.live2coord. It returns the empty string
     * rather than null when there is no move.
     */
    public String getLastMove() {
        return encodedMoves.length() >= 2 ? Notation.live2coord(encodedMoves.substring(encodedMoves.length() - 2,
                encodedMoves.length())) : "";
    }

    /**
     * An odd seq means white made the latest move. For example, seq 1 gives white, seq 2 gives
     * black and seq 0 gives null.
     */
    public UserImpl getLastMoveMaker() {
        UserImpl rv = null;
        int seq = getSeq();
        if (seq > 0) {
            if (seq % 2 != 0) {
                rv = getWhitePlayer();
            } else {
                rv = getBlackPlayer();
            }
        }
        return rv;
    }

    public UserImpl getCurrentMoveMaker() {
        // Falls back to black whenever it is not white's move, which includes before the game
        // starts and after it ends.
        return isMoveOf(getWhitePlayer()) ? getWhitePlayer() : getBlackPlayer();
    }

    @Override
    public String getMovesInSanNotation() {
        // Builds the replay on first use and otherwise catches up on moves received since. Any
        // exception is swallowed, so after an illegal move the text stops at the last legal one.
        try {
            synchronized (moveValidationSync) {
                if (!isMoveValidationInitialized()) {
                    initMoveValidation();
                } else {
                    playMoves();
                }
            }
        } catch (Exception x) {
            // ignore
        }
        return sanMoves.toString();
    }

    public String getClockInfo() {
        return clockManager.toString();
    }

    /**
     * @return List is always of length 2: [0] -- clock value for white player, [1] -- for black player
     */
    @Override
    public List<Long> getClocks() {
        // Server-side values from the clock manager, always white then black.
        List<Long> clocks = new ArrayList<Long>();
        clocks.add(clockManager.getWhiteClock().getServerValue());
        clocks.add(clockManager.getBlackClock().getServerValue());
        return clocks;
    }

    /**
     * @param player player to get clock value for
     * @return Clock value for the player
     */
    @Override
    public Long getClockForPlayer(User player) {
        return player != null ? getClockForPlayer(player.getUsername()) : null;
    }

    /**
     * @param playername the player to get clock value for
     * @return Clock value for the player
     */
    @Override
    public Long getClockForPlayer(String playername) {
        // An unknown name gives index 2, which fails the bounds check. The value then falls back
        // to the time config's base time.
        int playerIndex = getPlayerIndex(playername);
        List<Long> clocks = getClocks();
        Long value = playerIndex < players.size() && clocks != null && playerIndex < clocks.size() ?
                clocks.get(playerIndex).longValue() : (long) gameTimeConfig.getBaseTime().intValue();
        return value;
    }

    /**
     * @see GameState#clocks
     */
    @Override
    public synchronized List<Long> getActualClocks() {
        // Synchronized on the game, like update, so both clocks are read against the same received
        // state.
        List<Long> clocks = new ArrayList<Long>();
        clocks.add(clockManager.getWhiteClock().getActualValue());
        clocks.add(clockManager.getBlackClock().getActualValue());
        return clocks;
    }

    /**
     * @see GameState#clocks
     */
    @Override
    public synchronized List<Long> getActualClocksMs() {
        List<Long> clocks = new ArrayList<Long>();
        clocks.add(clockManager.getWhiteClock().getActualValueMs());
        clocks.add(clockManager.getBlackClock().getActualValueMs());
        return clocks;
    }

    /**
     * @see GameState#clocks
     */
    @Override
    public Long getActualClockForPlayer(User player) {
        return player != null ? getActualClockForPlayer(player.getUsername()) : null;
    }

    /**
     * @see GameState#clocks
     */
    @Override
    public Long getActualClockForPlayer(String playername) {
        // An unknown name gives index 2, which is out of range, so the result is null.
        int playerIndex = getPlayerIndex(playername);
        List<Long> actualClocks = getActualClocks();
        return playerIndex < actualClocks.size() ? actualClocks.get(playerIndex) : null;
    }

    @Override
    public Long getActualClockForPlayerMs(User player) {
        return player != null ? getActualClockForPlayerMs(player.getUsername()) : null;
    }

    @Override
    public Long getActualClockForPlayerMs(String playername) {
        // Millisecond variant of the lookup above, with the same null for an unknown name.
        int playerIndex = getPlayerIndex(playername);
        List<Long> actualClocks = getActualClocksMs();
        return playerIndex < actualClocks.size() ? actualClocks.get(playerIndex) : null;
    }

    @Override
    public long getOpponentClockDelay() {
        return clockManager.getOpponentClockDelay();
    }

    /**
     * @param newSeq                 new game sequence the corresponding move was made in
     * @param clockValueSentToServer clock value sent to server
     */
    public synchronized void notifyLastMoveSent(int newSeq, long clockValueSentToServer) {
        // Synchronized like update so the manager sees the sent move and incoming server states
        // one at a time.
        clockManager.notifyOnMoveSent(newSeq, clockValueSentToServer);
    }

    @Override
    public Collection<UserImpl> getDrawMakers() {
        return drawMakers != null ? drawMakers.values() : null;
    }

    /**
     * Merges rather than replaces. Each user is stored under its username, and entries missing
     * from the new collection stay. For example, a map holding "a" and a call with ["b"] gives
     * "a","b". Only null clears the map, by setting it to null.
     */
    public void setDrawMakers(Collection<UserImpl> drawMakers) {
        if (drawMakers != null) {
            if (this.drawMakers == null) {
                this.drawMakers = new LinkedHashMap<String, UserImpl>(drawMakers.size());
            }
            for (UserImpl drawMaker : drawMakers) {
                this.drawMakers.put(drawMaker.getUsername(), drawMaker);
            }
        } else {
            this.drawMakers = null;
        }
    }

    /**
     * Resets pending draws in the game
     */
    public void resetDrawMakers() {
        // Empties the map but keeps it, so isDrawOffered turns false while getDrawMakers still
        // returns an empty collection.
        if (drawMakers != null) {
            drawMakers.clear();
        }
    }

    @Override
    public User getLastDrawMaker() {
        User rv = null;
        // Walks to the final value in insertion order. Re-adding a username keeps its original
        // position, so this is the first-arrived among the current offers' last entry.
        if (drawMakers != null) {
            for (UserImpl user : drawMakers.values()) {
                rv = user;
            }
        }
        return rv;
    }

    @Override
    public boolean isDrawOffered() {
        return drawMakers != null && !drawMakers.isEmpty();
    }

    public boolean isDrawAccepted() {
        // A draw counts as accepted once every player has an offer in the map, which is two
        // entries for a standard game.
        return drawMakers != null && drawMakers.size() == players.size();
    }

    @Override
    public List<Result> getGameResults() {
        return results;
    }

    @Override
    public Result getGameResultForPlayer(User player) {
        return getGameResultForPlayer(player.getUsername());
    }

    @Override
    public Result getGameResultForPlayer(String playername) {
        // Results are matched by player position. An unknown name or a results list too short for
        // that index gives null.
        Result rv = null;
        for (int i = 0; i < players.size(); i++) {
            final UserImpl player = players.get(i);
            if (playername.equals(player.getUsername())) {
                if (results != null && results.size() > i) {
                    rv = results.get(i);
                }
                break;
            }
        }
        return rv;
    }

    public void setGameResults(List<Result> results) {
        this.results = results;
    }

    @Override
    public boolean isEnded() {
        // Ended if the server reports Finished or Inactivated, or any result has arrived, even
        // while the status still says otherwise.
        return serverStatus == ServerStatus.Finished ||
                serverStatus == ServerStatus.Inactivated ||
                (results != null && !results.isEmpty());
    }

    @Override
    public String getEndGameMessage() {
        return endGameMessage;
    }

    public void setEndGameMessage(String endGameMessage) {
        this.endGameMessage = endGameMessage;
    }

    public String getCodeMessage() {
        return codeMessage;
    }

    public void setCodeMessage(String codeMessage) {
        this.codeMessage = codeMessage;
    }

    @Override
    public List<Long> getRatings() {
        return ratings;
    }

    public void setRating(int index, Long rating) {
        // Only indexes 0 and 1 exist, from the constructor's pre-fill. Other indexes throw.
        ratings.set(index, rating);
    }

    @Override
    public List<Long> getRatingChanges() {
        return ratingChanges;
    }

    public void setRatingChange(int index, Long ratingChange) {
        ratingChanges.set(index, ratingChange);
    }

    @Override
    public List<Long> getPossibleRatingChanges() {
        return possibleRatingChanges;
    }

    public void setPossibleRatingChanges(List<Long> possibleRatingChanges) {
        this.possibleRatingChanges = possibleRatingChanges;
    }

    @Override
    public List<Double> getGrudgeMatchScores() {
        return grudgeMatchScores;
    }

    public void setGrudgeMatchScores(List<Double> grudgeMatchScores) {
        this.grudgeMatchScores = grudgeMatchScores;
    }

    @Override
    public Long getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(Long tournamentId) {
        this.tournamentId = tournamentId;
    }

    @Override
    public List<Double> getTournamentScores() {
        return tournamentScores;
    }

    public void setTournamentScores(List<Double> tournamentScores) {
        this.tournamentScores = tournamentScores;
    }

    @Override
    public List<Long> getToggleRates() {
        return toggleRates;
    }

    public void setToggleRates(List<Long> toggleRates) {
        this.toggleRates = toggleRates;
    }

    @Override
    public boolean isPlayer(User user) {
        boolean rv = false;
        User p;
        for (Iterator iterator = players.iterator(); iterator.hasNext(); ) {
            p = (UserImpl) iterator.next();
            // Compares by username only, so a different User object with the same name counts as a
            // player.
            if (user.getUsername().equals(p.getUsername())) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    @Override
    public boolean isPlayer(String username) {
        boolean rv = false;
        // A null name is never a player.
        if (username != null) {
            User p;
            for (Iterator iterator = players.iterator(); iterator.hasNext(); ) {
                p = (UserImpl) iterator.next();
                if (username.equals(p.getUsername())) {
                    rv = true;
                    break;
                }
            }
        }
        return rv;
    }


    public Integer getLastDrawSeq() {
        return lastDrawSeq;
    }

    public void setLastDrawSeq(Integer lastDrawSeq) {
        this.lastDrawSeq = lastDrawSeq;
    }

    @Override
    public boolean isMoveOf(User player) {
        final boolean rv = isMoveOf(player != null ? player.getUsername() : null);
        return rv;
    }

    @Override
    public boolean isMoveOf(String playerName) {
        boolean rv = false;
        // False before the server leaves Init and after the game ends. Otherwise an even seq is
        // white's turn. For example, seq 3 means black is to move. A name matching neither player
        // gets false.
        if (serverStatus != ServerStatus.Init && !isEnded()) {
            boolean whiteMove = getSeq() % 2 == 0;
            if (getWhitePlayer().getUsername().equals(playerName)) {
                rv = whiteMove;
            } else if (getBlackPlayer().getUsername().equals(playerName)) {
                rv = !whiteMove;
            }
        }
        return rv;
    }

    @Override
    public boolean isMoveValidationEnabled() {
        return moveValidationEnabled;
    }

    public void setMoveValidationEnabled(boolean moveValidationEnabled) {
        this.moveValidationEnabled = moveValidationEnabled;
    }

    @Override
    public boolean isMoveValid(String move) {
        boolean rv = true;
        if (isMoveValidationEnabled()) {
            // Longer input is taken as coordinate notation and turned into the two-character live
            // encoding used by encodedMoves.
            if (move.length() > 2) {
                move = Notation.coord2live(move);
            }
            synchronized (moveValidationSync) {
                // The position must reflect every received move before the candidate is tested. A
                // replay failure here propagates as IllegalStateException, while a failure to
                // decode the candidate gives false.
                if (!isMoveValidationInitialized()) {
                    initMoveValidation();
                } else {
                    playMoves();
                }
                try {
                    GameMove gameMove = StandardChessMoveEncoder.decodeMove(move, gameSetup);
                    rv = gameRules.isMoveLegal(gameMove, gameSetup);
                } catch (Exception x) {
                    rv = false;
                }
            }
        }
        return rv;
    }

    public void updateState() {
        // Null or empty results leave state untouched.
        if (results != null && !results.isEmpty()) {
            boolean allNones = true;
            boolean thereIsAborted = false;
            boolean thereIsResigned = false;
            boolean thereIsDrawn = false;
            boolean thereIsWon = false;
            boolean thereIsOther = false;
            // The scan stops at the first aborted, resigned or drawn result. Winning results
            // continue the scan, and anything else marks Other. Flags not set by an earlier break
            // stay false.
            for (Result result : results) {
                if (result != Result.NONE) {
                    allNones = false;
                }
                if (result == Result.ABORTED) {
                    thereIsAborted = true;
                    break;
                } else if (result == Result.RESIGNED) {
                    thereIsResigned = true;
                    break;
                } else if (result.draw != null && result.draw) {
                    thereIsDrawn = true;
                    break;
                } else if (result.someBodyWon != null && result.someBodyWon) {
                    thereIsWon = true;
                    continue;
                }
                thereIsOther = true;
            }
            // All NONE, or any ABORTED, makes the game Aborted. Otherwise the later assignments
            // override earlier ones, so the priority is Drawn, then Resigned, then Won, then
            // Other. For example, a scan that saw a win and then a resignation ends as Resigned.
            if (allNones || thereIsAborted) {
                state = State.Aborted;
                return;
            } else {
                if (thereIsOther) {
                    state = State.Other;
                }
                if (thereIsWon) {
                    state = State.Won;
                }
                if (thereIsResigned) {
                    state = State.Resigned;
                }
                if (thereIsDrawn) {
                    state = State.Drawn;
                }
            }
        }
    }

    /**
     * Looks up a Result by its id with a linear scan. A null id maps to NONE, and an id that
     * matches nothing throws IllegalArgumentException.
     */
    public static Result getGameResultById(String id) {
        Result rv = null;
        if (id != null) {
            for (Result result : Result.values()) {
                if (id.equals(result.id)) {
                    rv = result;
                    break;
                }
            }
        } else {
            rv = Result.NONE;
        }
        if (rv == null)
            throw new IllegalArgumentException("The given id is not mapped: " + id);
        return rv;
    }

    /**
     * Updates the game with the state received from server.
     *
     * @param gameState server game state to update the game with
     * @see State
     * @see ServerStatus
     */
    public synchronized void update(GameState gameState) {

        // The status is kept when the snapshot carries none. The clock manager is only told about
        // snapshots that carry clocks.
        if (gameState.serverStatus != null) {
            setServerStatus(gameState.serverStatus);
        }
        if (!gameState.clocks.isEmpty()) {
            clockManager.notifyOnGameStateReceived(gameState);
        }
        // These fields are overwritten even with null values: seq null is logged, null moves
        // become "", and null draws clear the offers. state is not recomputed here; updateState
        // has to be called separately.
        setAbortables(gameState.abortables);
        setSeq(gameState.seq);

        setEncodedMoves(gameState.moves);

        // Because setDrawMakers merges, offers missing from this snapshot stay in the map unless
        // the snapshot's draws is null.
        setDrawMakers(gameState.draws);

        setGameResults(gameState.results);

        setGrudgeMatchScores(gameState.grudgeMatchScores);

        setTournamentId(gameState.tournamentId);
        setTournamentScores(gameState.tournamentScores);
        setToggleRates(gameState.toggleRates);
    }

    @Override
    public String toString() {
        // Also reads the clock manager, and getActualClocks takes the game's lock.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", state=" + state +
                ", serverStatus=" + serverStatus +
                ", players.size=" + getPlayers().size() +
                ", whitePlayer=" + getWhitePlayer() +
                ", blackPlayer=" + getBlackPlayer() +
                ", abortables=" + abortables +
                ", startTime=" + (startTime != null ? DateTimeUtils.fromDateTime(startTime) : null) +
                ", gameTimeConfig=" + gameTimeConfig +
                ", rated=" + rated +
                ", seq=" + seq +
                ", encodedMoves=" + (encodedMoves != null ? "\"" + encodedMoves + "\"" : null) +
                ", moves=" + (encodedMoves != null ? getMoves() : null) +
                ", drawMakers=" + drawMakers +
                ", clocks=" + getClocks() +
                ", actualClocks=" + getActualClocks() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        GameImpl game = (GameImpl) o;
        // Identity is the id alone, which setId guarantees is non-null, so hashCode agrees with
        // this.
        return id.equals(game.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    protected boolean isMoveValidationInitialized() {
        synchronized (moveValidationSync) {
            // sanMoves and moveNotationGenerator are assigned in the same block as these three, so
            // checking these covers them too.
            return gameRules != null && gameSetup != null && acceptedMoves != null;
        }
    }

    protected void initMoveValidation() {
        synchronized (moveValidationSync) {
            // Starts from a fresh default position with empty buffers. Calling it again discards
            // earlier replay progress and re-plays every move.
            gameRules = ChessRules.getInstance();
            gameSetup = gameRules.createDefaultGameSetup();
            acceptedMoves = new StringBuilder();
            sanMoves = new StringBuilder();
            moveNotationGenerator = new StandardAlgebraicNotationGenerator(gameSetup, ChessRules.getInstance());

            // Replays the full move string into the new position.
            playMoves();
        }
    }

    protected void playMoves() {
        synchronized (moveValidationSync) {
            // Runs only after initialization and only when encodedMoves holds characters beyond
            // the accepted prefix. For example, moves "abcd" with "ab" accepted replays just "cd".
            if (isMoveValidationInitialized() && encodedMoves != null &&
                    encodedMoves.length() > acceptedMoves.length()) {
                String movesToPlay = encodedMoves.substring(acceptedMoves.length());
                int i = 0;
                while (i < movesToPlay.length()) {
                    String move = null;
                    boolean legal = false;
                    Exception exception = null;
                    try {
                        // An odd-length tail makes substring throw. That is caught and reported as
                        // an illegal move.
                        move = movesToPlay.substring(i, i + 2);
                        GameMove gameMove = StandardChessMoveEncoder.decodeMove(move, gameSetup);
                        legal = gameRules.isMoveLegal(gameMove, gameSetup);
                        if (legal) {
                            // Notation is requested before makeMove changes gameSetup, so it
                            // describes the move from the position it was played in.
                            sanMoves.append(moveNotationGenerator.getMoveNotation(gameMove)).append(" ");
                            gameRules.makeMove(gameMove, gameSetup);
                            // Only legal moves extend the prefix. After a failure the next call
                            // resumes at the same bad move.
                            acceptedMoves.append(move);
                        }
                    } catch (Exception x) {
                        exception = x;
                    }
                    // A move that is illegal, or fails to decode or play, stops the replay with
                    // IllegalStateException. The message carries the id, seq, the move and the
                    // full string.
                    if (!legal || exception != null) {
                        final String msg = "Illegal move: gameId=" + id + ", seq=" + seq + ", move=" + move +
                                ", moves=" + encodedMoves;
                        if (exception != null) {
                            throw new IllegalStateException(msg, exception);
                        } else {
                            throw new IllegalStateException(msg);
                        }
                    }
                    i += 2;
                }
            }
        }
    }
}
