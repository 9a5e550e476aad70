/*
 * Generates legal chess moves and end-of-game results for a ChessGameSetup, working on its
 * expboard, a 12x12 byte board whose two-cell border surrounds the 8x8 playing cells. The public
 * methods first copy the side to move, en passant file and castling rights from the setup's string
 * flags into its lastJump and castling arrays, then call genLegalMoves. That generator walks the
 * requested squares, proposes candidate moves by piece kind and hands each to addLegal, which
 * replays it on the setup's scratch board texpboard via tmakeMove and keeps it only if isChecked
 * finds the mover's king unattacked.
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.Area;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.rules.Piece;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and no state of its own; all position state lives in the ChessGameSetup
 * passed in, whose expboard, texpboard, lastJump and castling arrays these methods read and
 * overwrite.
 */
class Oldschool {

// Constants used for internal board representation

    static final byte NONE = 0;
    /**
     * WHITE and BLACK are distinct single bits (64 and 32), so cell & BOTH yields WHITE, BLACK, 0
     * for an empty cell or BOTH for a border cell; one mask separates colour, emptiness and board
     * edge.
     */
    static final byte WHITE = 64;
    static final byte BLACK = 32;
    static final byte BOTH = 96;
    /**
     * Piece kinds fit in the low three bits, which is why genLegalMoves recovers the kind of any
     * cell with & 7 whatever its colour bits.
     */
    static final byte PAWN = 1;
    static final byte ROOK = 2;
    static final byte KNIGHT = 3;
    static final byte BISHOP = 4;
    static final byte QUEEN = 5;
    static final byte KING = 6;
    /**
     * A cell stores colour plus kind; for example WKNIGHT is 64 + 3 = 67 and BQUEEN is 32 + 5 =
     * 37, and BOTH - colour + KING gives the other side's king code.
     */
    static final byte WPAWN = WHITE + PAWN;
    static final byte WROOK = WHITE + ROOK;
    static final byte WKNIGHT = WHITE + KNIGHT;
    static final byte WBISHOP = WHITE + BISHOP;
    static final byte WQUEEN = WHITE + QUEEN;
    static final byte WKING = WHITE + KING;
    static final byte BPAWN = BLACK + PAWN;
    static final byte BROOK = BLACK + ROOK;
    static final byte BKNIGHT = BLACK + KNIGHT;
    static final byte BBISHOP = BLACK + BISHOP;
    static final byte BQUEEN = BLACK + QUEEN;
    static final byte BKING = BLACK + KING;
    /**
     * Move types stored in LegalMove.legalType. tmakeMove gives extra board effects only to ENPA,
     * PROM, KCAS and QCAS; NORM, JUMP, KGMV, KRMV and QRMV just move the piece and serve as
     * labels.
     */
    static final byte NORM = 0;
    static final byte ENPA = 1;
    static final byte PROM = 2;
    static final byte JUMP = 3;
    static final byte KGMV = 4;
    static final byte KRMV = 5;
    static final byte QRMV = 6;
    static final byte KCAS = 7;
    static final byte QCAS = 8;
    /**
     * Value of lastJump when no en passant file is set; genLegalMoves compares lastJump with i - 3
     * and i - 1 for i from 2 to 9, so 127 never matches.
     */
    static final byte NOJUMP = 127;


    /**
     * One candidate move that passed the king-safety test in addLegal; its fields are filled there
     * and read by getLegalMoves.
     */
    public static final class LegalMove {
        /**
         * Squares are encoded as file + 8 * row, with file 0 being a and row 0 being rank 8; e2 is
         * 4 + 8 * 6 = 52.
         */
        int legalFrom;
        int legalTo;
        byte legalType;
        /**
         * True when the move leaves the opponent's king attacked, as found by isChecked on the
         * trial board.
         */
        boolean legalCheck;
        /**
         * Piece kind without colour bits (KNIGHT, BISHOP, ROOK or QUEEN) for PROM moves; stays 0
         * for every other type.
         */
        int legalProm;
    }

    /**
     * Returns a set of all legal moves for given <code>ChessGameSetup</code>.
     *
     * @param gameSetup - representation of the given chess game.
     * @return collection of all legal moves.
     */
    public static Set<GameMove> getLegalMoves(final ChessGameSetup gameSetup) {
        // Limits 1 to 8 cover all files and ranks; genLegalMoves adds one to each bound, giving
        // the border-shifted cells 2 to 9.
        return getLegalMoves(gameSetup, 1, 8, 1, 8);
    }


    /**
     * Returns a set of legal moves for given <code>ChessGameSetup</code> and area limits.
     *
     * @param gameSetup - representation of the given chess game.
     * @param iLow      - area lower x limit
     * @param iHigh     - area higher x limit
     * @param jLow      - area lower y limit
     * @param jHigh     - area higher y limit
     * @return collection of all legal moves.
     */
    public static Set<GameMove> getLegalMoves(final ChessGameSetup gameSetup, int iLow, int iHigh, int jLow, int jHigh) {

        // A HashSet, so generated moves that compare equal under GameMove's equals and hashCode
        // end up as one entry; isMoveLegal answers through contains on this set.
        Set<GameMove> moves = new HashSet<GameMove>();

        // lastJump is reset before the flag is read, so a value left on the setup by an earlier
        // call cannot yield an en passant move when the ep flag is "-".
        gameSetup.lastJump = NOJUMP;
        byte side = WHITE;
        // White moves only when the sm flag is exactly "1"; any other value selects black.
        final String sideToMove = gameSetup.getFlag("sm");
        if (!sideToMove.equals("1"))
            side = BLACK;

        final String ep = gameSetup.getFlag("ep");
        // Only the first character, a file letter, is kept: a flag starting with 'e' gives
        // lastJump = 'e' - 'a' = 4. genLegalMoves supplies the rank itself through the row of the
        // capturing pawn.
        if (!ep.equals("-"))
            gameSetup.lastJump = (byte) (ep.charAt(0) - 'a');

        final String cs = gameSetup.getFlag("cs");
        // Index 0 of each castling array belongs to white and is read from the lowercase flag
        // letters; index 1 belongs to black and is read from uppercase. This must match how the
        // castling code indexes kingCastlePossible and queenCastlePossible.
        gameSetup.kingCastlePossible[0] = cs.indexOf("k") != -1;
        gameSetup.kingCastlePossible[1] = cs.indexOf("K") != -1;
        gameSetup.queenCastlePossible[0] = cs.indexOf("q") != -1;
        gameSetup.queenCastlePossible[1] = cs.indexOf("Q") != -1;

        // Must run after the flags are loaded, since genLegalMoves reads lastJump and the castling
        // arrays from the setup rather than from its arguments.
        Collection<LegalMove> legalMoves = genLegalMoves(gameSetup, side, false, iLow, iHigh, jLow, jHigh);

        for (LegalMove m : legalMoves) {
            // Decodes the 0 to 63 index back into an area id: 52 gives file 52 % 8 = 4, 'e', and
            // rank '8' - 52 / 8 = '8' - 6 = '2', so "e2".
            String fromAreaId = "" + (char) (m.legalFrom % 8 + 'a') + (char) ('8' - m.legalFrom / 8);
            String toAreaId = "" + (char) (m.legalTo % 8 + 'a') + (char) ('8' - m.legalTo / 8);
            Area fromArea = gameSetup.getArea(fromAreaId);
            Area toArea = gameSetup.getArea(toAreaId);
            // Takes the first of the origin area's pieces as the moving piece.
            Piece piece = fromArea.getPieces().iterator().next();
            String additionalInfo = null;
            // Underpromotions carry a lowercase letter in additionalInfo, while a queen promotion
            // and every non-promotion move both leave it null.
            if (m.legalType == PROM) {
                switch (m.legalProm) {
                    case (ROOK):
                        additionalInfo = "r";
                        break;

                    case (KNIGHT):
                        additionalInfo = "n";
                        break;

                    case (BISHOP):
                        additionalInfo = "b";
                        break;

                    case (QUEEN):
                        additionalInfo = null;
                        break;

                    default:
                        throw new RuntimeException("?");
                }
            }

            moves.add(new GameMove(piece, fromArea, toArea, additionalInfo));
        }

        return moves;
    }

    /**
     * @param gameSetup
     * @return a list containing white and black result
     */
    public static List<GameResult> getResultList(final ChessGameSetup gameSetup) {
        // Index 0 holds white's result and index 1 black's: when white is to move and mated, index
        // 0 becomes CHECKMATED and index 1 WIN.
        List<GameResult> result = new ArrayList<GameResult>(2);

        result.add(GameResult.NONE);
        result.add(GameResult.NONE);

        // Loads the same flags as getLegalMoves so that genLegalMoves sees the current en passant
        // file and castling rights.
        gameSetup.lastJump = NOJUMP;
        byte side = WHITE;
        final String sideToMove = gameSetup.getFlag("sm");
        if (!sideToMove.equals("1"))
            side = BLACK;

        final String ep = gameSetup.getFlag("ep");
        if (!ep.equals("-"))
            gameSetup.lastJump = (byte) (ep.charAt(0) - 'a');

        final String cs = gameSetup.getFlag("cs");
        gameSetup.kingCastlePossible[0] = cs.indexOf("k") != -1;
        gameSetup.kingCastlePossible[1] = cs.indexOf("K") != -1;
        gameSetup.queenCastlePossible[0] = cs.indexOf("q") != -1;
        gameSetup.queenCastlePossible[1] = cs.indexOf("Q") != -1;

        // firstOnly is true because only emptiness matters here; the generator returns as soon as
        // one origin square has produced any legal move.
        Collection<LegalMove> legalMoves = genLegalMoves(gameSetup, side, true);

        if (legalMoves.isEmpty()) { // the game is over
            // The wk or bk flag names the king's area, and getArea followed by getId yields its
            // square name, such as "e1".
            final String playerKingAreaId = side == WHITE ? gameSetup.getFlag("wk") : gameSetup.getFlag("bk");
            final String areaName = gameSetup.getArea(playerKingAreaId).getId();
            int kingx = areaName.charAt(0) - 'a';
            // Rows count down from rank 8: "e1" gives kingx 4 and kingy 7 - 0 = 7, so the check
            // test runs on expanded cell (6, 9).
            int kingy = 7 - (areaName.charAt(1) - '1');
            if (isChecked(gameSetup.expboard, kingx + 2, kingy + 2, side)) {// the expanded board has a two-square border
                if (side == WHITE) { // black is the winner
                    result.set(0, GameResult.CHECKMATED);
                    result.set(1, GameResult.WIN);
                } else {
                    result.set(0, GameResult.WIN);
                    result.set(1, GameResult.CHECKMATED);
                }
            } else {
                result.set(0, GameResult.STALEMATE);
                result.set(1, GameResult.STALEMATE);
            }
        } else { // the game still continues or the draw can be offered
            // Repetition is tested before the fifty-move rule, so when both are claimable the
            // result reports repetition.
            if (gameSetup.isRepetitionDrawClaimable()) {
                result.set(0, GameResult.DRAW_BY_REPETITION);
                result.set(1, GameResult.DRAW_BY_REPETITION);
            } else if (gameSetup.isFiftyMoveDrawClaimable()) {
                result.set(0, GameResult.DRAW_BY_50_MOVE);
                result.set(1, GameResult.DRAW_BY_50_MOVE);
            }

            // With four or fewer pieces the insufficient-material test runs, and when it succeeds
            // it overwrites any draw claim set just above.
            int pieceCount = gameSetup.getPieces().size();
            if (pieceCount <= 4) {
                Map<Integer, Map<Piece.Type, Integer>> pieceCounts = gameSetup.getPieceCounts();

                // check if neither player can win
                boolean insufficient = false;
                // Two pieces in total are taken to be the two kings.
                if (pieceCount == 2) {
                    insufficient = true;
                } else if (pieceCount == 3 && pieceCounts.get(1).get(Chess.BISHOP).equals(1)) {
                    insufficient = true;
                } else if (pieceCount == 3 && pieceCounts.get(2).get(Chess.BISHOP).equals(1)) {
                    insufficient = true;
                } else if (pieceCount == 3 && pieceCounts.get(1).get(Chess.KNIGHT).equals(1)) {
                    insufficient = true;
                } else if (pieceCount == 3 && pieceCounts.get(2).get(Chess.KNIGHT).equals(1)) {
                    insufficient = true;
                } else if (pieceCount == 4
                        && pieceCounts.get(1).get(Chess.BISHOP) == 1 && pieceCounts.get(2).get(Chess.BISHOP) == 1) {
                    // With one bishop each, the draw holds only when both stand on areas of the
                    // same colour: the first bishop's area colour is remembered, a match on the
                    // second sets insufficient, and a mismatch breaks out leaving it false.
                    Integer colorTest = null;
                    for (Piece p : gameSetup.getPieces()) {
                        if (p.getType() == Chess.BISHOP) {
                            if (colorTest == null) {
                                colorTest = p.getArea().getColor();
                            } else if (colorTest.equals(p.getArea().getColor())) {
                                insufficient = true;
                            } else {
                                break;
                            }
                        }
                    }
                }
                if (insufficient) {
                    result.set(0, GameResult.DRAW_BY_INSUFFICIENT_MATERIAL);
                    result.set(1, GameResult.DRAW_BY_INSUFFICIENT_MATERIAL);
                }
            }
        }

        return result;
    }

    // tmakeMove should never fail, the calling function
    // should check before call it -- should not crash
    // board should always contain a valid board, expanded

    static boolean tmakeMove(byte[][] texpboard, int fx, int fy, int tx, int ty, int color, byte type, int prom) {
        // Plays the move in place on the given board without any legality test; the piece is
        // copied first so the origin can then be cleared, which also overwrites any captured piece
        // on the target.
        texpboard[tx][ty] = texpboard[fx][fy];
        texpboard[fx][fy] = NONE;
        if (type == ENPA) { // enpa
            // The pawn taken en passant stands beside the mover, on the target file but on the
            // origin row, not on the target square.
            texpboard[tx][fy] = NONE;
        }
        if (type == PROM) { // prom
            // Replaces the moved pawn with the chosen kind in the mover's colour, e.g. WHITE +
            // QUEEN = 69.
            texpboard[tx][ty] = (byte) (color + prom);
        }
        if (type == KCAS) { // kingside castle
            // The king has already gone two files right; the rook three files right of its origin
            // jumps to the square the king crossed. From e1 (6, 9) the rook on (9, 9) goes to (7,
            // 9).
            texpboard[fx + 1][fy] = texpboard[fx + 3][fy];
            texpboard[fx + 3][fy] = NONE;
        }
        if (type == QCAS) { // queenside castle
            // Queenside the rook starts four files left: from e1 the rook on (2, 9) goes to (5,
            // 9), beside the king now on (4, 9).
            texpboard[fx - 1][fy] = texpboard[fx - 4][fy];
            texpboard[fx - 4][fy] = NONE;
        }
        // The result is constant and the callers shown here ignore it.
        return true;
    }

    /**
     * Reports whether cell (x, y), in expanded coordinates 2 to 9, is attacked by the side
     * opposite view. The two-cell border keeps every probe, including knight offsets of two,
     * inside the 12x12 array.
     */
    static boolean isChecked(byte[][] expb, int x, int y, int view) {
        // view = color of the king
        int o = BOTH - view; // enemy's color
        int oKNIGHT = o + KNIGHT;
        int oBISHOP = o + BISHOP;
        int oROOK = o + ROOK;
        int oQUEEN = o + QUEEN;
        int oKING = o + KING;

        // Black pawns advance toward higher y, so a white king is hit from row y - 1; white pawns
        // advance toward lower y and hit a black king from row y + 1.
        if (view == WHITE) {
            if ((expb[x - 1][y - 1] == BPAWN) || (expb[x + 1][y - 1] == BPAWN))
                return true;
        } else /* view==BLACK */ {
            if ((expb[x - 1][y + 1] == WPAWN) || (expb[x + 1][y + 1] == WPAWN))
                return true;
        }

        if ((expb[x + 1][y + 2] == oKNIGHT) || (expb[x + 1][y - 2] == oKNIGHT) || (expb[x - 1][y + 2] == oKNIGHT) || (expb[x - 1][y - 2] == oKNIGHT) || (expb[x + 2][y + 1] == oKNIGHT) || (expb[x + 2][y - 1] == oKNIGHT) || (expb[x - 2][y + 1] == oKNIGHT) || (expb[x - 2][y - 1] == oKNIGHT))
            return true;
        for (int i = 0; i < 4; i++) {
            int dx;
            int dy;
            switch (i) {
                case (0):
                    dx = 1;
                    dy = 1;
                    break;
                case (1):
                    dx = 1;
                    dy = -1;
                    break;
                case (2):
                    dx = -1;
                    dy = 1;
                    break;
                default:
                    dx = -1;
                    dy = -1;
                    break;
            }
            int px = x;
            int py = y;
            while (expb[(px += dx)][(py += dy)] == NONE);
            // The ray loop above stops at the first non-empty cell, and border cells are
            // non-empty, so each ray ends at the edge at worst; only the first piece met on a ray
            // can give check.
            if (expb[px][py] == oBISHOP || expb[px][py] == oQUEEN)
                return true;
        }

        for (int i = 0; i < 4; i++) {
            int dx;
            int dy;
            switch (i) {
                case (0):
                    dx = 1;
                    dy = 0;
                    break;
                case (1):
                    dx = -1;
                    dy = 0;
                    break;
                case (2):
                    dx = 0;
                    dy = 1;
                    break;
                default:
                    dx = 0;
                    dy = -1;
                    break;
            }
            int px = x;
            int py = y;
            while (expb[(px += dx)][(py += dy)] == NONE);
            if (expb[px][py] == oROOK || expb[px][py] == oQUEEN)
                return true;
        }

        // An adjacent enemy king also counts, which keeps a king from stepping next to the other
        // king.
        if (expb[x + 1][y] == oKING ||
                expb[x + 1][y + 1] == oKING ||
                expb[x][y + 1] == oKING ||
                expb[x - 1][y + 1] == oKING ||
                expb[x - 1][y] == oKING ||
                expb[x - 1][y - 1] == oKING ||
                expb[x][y - 1] == oKING ||
                expb[x + 1][y - 1] == oKING)
            return true;

        return false;
    }

    /**
     * Tries one candidate move for color and appends a LegalMove for each version that leaves the
     * mover's king unattacked. The return value only says whether the target was empty, so sliding
     * loops continue past a square even when the move there was rejected, and stop after trying a
     * capture.
     */
    static boolean addLegal(ChessGameSetup gameSetup, Collection<LegalMove> legalMoves, int fromX, int fromY,
                            int toX, int toY, byte color, byte type) {
        byte[][] expboard = gameSetup.expboard;
        byte[][] texpboard = gameSetup.texpboard;

        // A target holding any piece of the mover's own colour is refused. Border cells carry both
        // colour bits, so this same test also rejects moves off the board.
        if ((expboard[toX][toY] & color) != 0) {
            return false;
        }

        int kx = 0;
        int ky = 0;

        if (type == PROM) {
            // Each of the four promotion kinds is tried on a fresh 12x12 copy of expboard, border
            // included, because tmakeMove changes texpboard in place and isChecked probes border
            // cells.
            for (int k = 0; k < 4; k++) {
                byte king = (byte) (color + KING);
                // we now try this type of move, make sure we're not in check
                // afterwards
                for (int i = 0; i < 12; i++)
                    System.arraycopy(expboard[i], 0, texpboard[i], 0, 12);
                int prom;
                switch (k) {
                    case (0):
                        prom = KNIGHT;
                        break;
                    case (1):
                        prom = BISHOP;
                        break;
                    case (2):
                        prom = ROOK;
                        break;
                    default:
                        prom = QUEEN;
                        break;
                }
                // prom is passed as a bare kind; tmakeMove adds the mover's colour.
                tmakeMove(texpboard, fromX, fromY, toX, toY, color, type, prom);
                boolean kingFound = false;
                // The king is searched for on the trial board instead of being tracked, scanning
                // only the playing cells 2 to 9.
                for (int i = 2; i < 10 && !kingFound; i++) {
                    for (int j = 2; j < 10; j++) {
                        if (texpboard[i][j] == king) {
                            kx = i;
                            ky = j;
                            kingFound = true;
                            break;
                        }
                    }
                }
                // Only a trial position in which the mover's king is not attacked produces a
                // LegalMove.
                if (!isChecked(texpboard, kx, ky, color)) {
                    // Switches to the opponent's king code so the same scan finds it and
                    // legalCheck can record whether the move gives check.
                    king = (byte) ((BOTH - color) + KING);

                    boolean opponentKingFound = false;
                    for (int i = 2; i < 10 && !opponentKingFound; i++) {
                        for (int j = 2; j < 10; j++) {
                            if (texpboard[i][j] == king) {
                                kx = i;
                                ky = j;
                                opponentKingFound = true;
                                break;
                            }
                        }
                    }

                    LegalMove m = new LegalMove();
                    // Converts expanded coordinates to the 0 to 63 index; from (6, 8) it gives 4 +
                    // 6 * 8 = 52, which is e2.
                    m.legalFrom = (fromX - 2) + (fromY - 2) * 8;
                    m.legalTo = (toX - 2) + (toY - 2) * 8;
                    m.legalType = type;
                    m.legalCheck = isChecked(texpboard, kx, ky, BOTH - color);
                    m.legalProm = prom;

                    legalMoves.add(m);
                }
            }
        } else {
            byte king = (byte) (color + KING);
            // we now try this type of move, make sure we're not in check
            // afterwards
            for (int i = 0; i < 12; i++)
                System.arraycopy(expboard[i], 0, texpboard[i], 0, 12);
            tmakeMove(texpboard, fromX, fromY, toX, toY, color, type, 0);
            boolean kingFound = false;
            // The king is located after the move because, when the king itself is the moving
            // piece, its new square is the one that must be tested.
            for (int i = 2; i < 10 && !kingFound; i++) {
                for (int j = 2; j < 10; j++) {
                    if (texpboard[i][j] == king) {
                        kx = i;
                        ky = j;
                        kingFound = true;
                        break;
                    }
                }
            }

            if (!isChecked(texpboard, kx, ky, color)) {
                king = (byte) ((BOTH - color) + KING);

                boolean opponentKingFound = false;
                for (int i = 2; i < 10 && !opponentKingFound; i++) {
                    for (int j = 2; j < 10; j++) {
                        if (texpboard[i][j] == king) {
                            kx = i;
                            ky = j;
                            opponentKingFound = true;
                            break;
                        }
                    }
                }

                LegalMove m = new LegalMove();
                m.legalFrom = (fromX - 2) + (fromY - 2) * 8;
                m.legalTo = (toX - 2) + (toY - 2) * 8;
                m.legalType = type;
                m.legalCheck = isChecked(texpboard, kx, ky, BOTH - color);

                legalMoves.add(m);
            }
        }

        // Reads the untouched expboard: true means the target was empty, so a ray may go on; a
        // capture ends it, and own-colour or border targets already returned false above.
        return (((expboard[toX][toY]) & BOTH) == 0);
    }

    /**
     * Generate a list of all legal moves for the side color.
     *
     * @return Collection<LegalMove> a list of legal moves
     */
    private static Collection<LegalMove> genLegalMoves(ChessGameSetup gameSetup, byte color, boolean firstOnly) {
        // Covers the whole board, files and ranks 1 to 8.
        return genLegalMoves(gameSetup, color, firstOnly, 1, 8, 1, 8);
    }

    /**
     * Generate a list of all legal moves for the side color, in the area limits specified.
     *
     * @param gameSetup - setup of the game
     * @param iLow      - lower board x limits
     * @param iHigh     - higher board x limits
     * @param jLow      - lower board y limits
     * @param jHigh     - higher board y limits
     * @return Collection<LegalMove> a list of legal moves
     */
    private static Collection<LegalMove> genLegalMoves(ChessGameSetup gameSetup, byte color, boolean firstOnly, int iLow, int iHigh, int jLow, int jHigh) {
        // color means side to move
        byte[][] expboard = gameSetup.expboard;

        // A LinkedList keeps generation order; callers using firstOnly only ask whether it is
        // empty.
        Collection<LegalMove> legalMoves = new LinkedList<LegalMove>();

        /*
         * For each piece on the side to move
         */
        for (int i = iLow + 1; i <= iHigh + 1; i++)
            for (int j = jLow + 1; j <= jHigh + 1; j++) {
                // Skips empty cells and the opponent's pieces; with limits 1 to 8 the loop bounds
                // keep i and j on the playing cells 2 to 9.
                if ((expboard[i][j] & BOTH) != color)
                    continue;
                byte type;
                int k;
                int dx;
                int dy;
                int px;
                int py;
                // The low three bits give the piece kind regardless of colour.
                switch (expboard[i][j] & 7) {

                    /*
                         * Pawns
                         */
                    case (PAWN):
                        if (color == WHITE) {
                            // Row j == 3 is rank 7, so a white pawn there promotes on its next
                            // step; the capture moves below reuse the same type.
                            type = (j == 3) ? PROM : NORM;
                            if (((expboard[i][j - 1]) & BOTH) == 0) {
                                addLegal(gameSetup, legalMoves, i, j, i, j - 1, color, type);
                                // The double step starts only from row 8, rank 2, and sits inside
                                // the single-step test, so the crossed square must be empty too.
                                if (j == 8 && ((expboard[i][j - 2]) & BOTH) == 0) {
                                    addLegal(gameSetup, legalMoves, i, j, i, j - 2, color, JUMP);
                                }
                            }
                            // Capture targets must mask to exactly BLACK; border cells mask to
                            // BOTH and never qualify.
                            if (((expboard[i - 1][j - 1]) & BOTH) == BLACK) {
                                addLegal(gameSetup, legalMoves, i, j, i - 1, j - 1, color, type);
                            }
                            if (((expboard[i + 1][j - 1]) & BOTH) == BLACK) {
                                addLegal(gameSetup, legalMoves, i, j, i + 1, j - 1, color, type);
                            }
                            // lastJump holds the jump file, 0 to 7, while i is a border-shifted
                            // file, 2 to 9. lastJump == i - 3 therefore means the jump was on the
                            // file to the left, and i - 1 means the file to the right. j == 5 is
                            // white's 5th rank.
                            if (gameSetup.lastJump == i - 3 && j == 5) {
                                addLegal(gameSetup, legalMoves, i, j, i - 1, j - 1, color, ENPA);
                            }
                            if (gameSetup.lastJump == i - 1 && j == 5) {
                                addLegal(gameSetup, legalMoves, i, j, i + 1, j - 1, color, ENPA);
                            }
                        } else { /* color==BLACK */
                            // Rows run the other way for black: j == 8 is rank 2, the last row
                            // before promotion, and j == 3 is rank 7, where the double step
                            // starts.
                            type = (j == 8) ? PROM : NORM;
                            // move forward
                            if (((expboard[i][j + 1]) & BOTH) == 0) {
                                addLegal(gameSetup, legalMoves, i, j, i, j + 1, color, type);
                                if (j == 3 && ((expboard[i][j + 2]) & BOTH) == 0)
                                    addLegal(gameSetup, legalMoves, i, j, i, j + 2, color, JUMP);
                            }
                            // captures
                            if (((expboard[i - 1][j + 1]) & BOTH) == WHITE) {
                                addLegal(gameSetup, legalMoves, i, j, i - 1, j + 1, color, type);
                            }
                            if (((expboard[i + 1][j + 1]) & BOTH) == WHITE) {
                                addLegal(gameSetup, legalMoves, i, j, i +
                                        1, j + 1, color, type);
                            }
                            // Mirrors white's en passant with black moving toward higher j; row 6
                            // is rank 4, beside a white pawn that has just double-stepped.
                            if (gameSetup.lastJump == i - 3 && j == 6) {
                                addLegal(gameSetup, legalMoves, i, j, i - 1, j + 1, color, ENPA);
                            }
                            if (gameSetup.lastJump == i - 1 && j == 6) {
                                addLegal(gameSetup, legalMoves, i, j, i + 1, j + 1, color, ENPA);
                            }
                        }
                        break;

                    /*
                        * Knights
                        */
                    case (KNIGHT):
                        // The eight knight jumps; targets off the board land on border cells,
                        // which addLegal refuses.
                        addLegal(gameSetup, legalMoves, i, j, i + 1, j + 2, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i + 1, j - 2, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i - 1, j + 2, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i - 1, j - 2, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i + 2, j + 1, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i + 2, j - 1, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i - 2, j + 1, color, NORM);
                        addLegal(gameSetup, legalMoves, i, j, i - 2, j - 1, color, NORM);
                        break;

                    /*
                         * King
                         */
                    case (KING):
                        // One-step king moves are typed KGMV; the king-safety test in addLegal
                        // rejects steps onto attacked squares.
                        addLegal(gameSetup, legalMoves, i, j, i + 1, j, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i + 1, j + 1, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i, j + 1, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i - 1, j + 1, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i - 1, j, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i - 1, j - 1, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i, j - 1, color, KGMV);
                        addLegal(gameSetup, legalMoves, i, j, i + 1, j - 1, color, KGMV);
                        // Castling checks fixed cells of the home rank, row 9 for white and row 2
                        // for black, rather than cells relative to i and j, and depends on the
                        // castling flags for the king and rook positions.
                        if (color == WHITE) {
                            // Kingside needs cells 7 and 8 (f, g) empty and cells 6 to 8 (e, f, g)
                            // unattacked on the current board; the king then moves two files
                            // right.
                            if (gameSetup.kingCastlePossible[0] && expboard[7][9] == NONE && expboard[8][9] == NONE && !isChecked(expboard, 6, 9, color) && !isChecked(expboard, 7, 9, color) && !isChecked(expboard, 8, 9, color)) {
                                addLegal(gameSetup, legalMoves, i, j, i + 2, j, color, KCAS);
                            }
                            // Queenside needs cells 3 to 5 (b, c, d) empty but only cells 4 to 6
                            // (c, d, e) unattacked, since the king never crosses b.
                            if (gameSetup.queenCastlePossible[0] && expboard[3][9] == NONE && expboard[4][9] == NONE && expboard[5][9] == NONE && !isChecked(expboard, 4, 9, color) && !isChecked(expboard, 5, 9, color) && !isChecked(expboard, 6, 9, color)) {
                                addLegal(gameSetup, legalMoves, i, j, i - 2, j, color, QCAS);
                            }
                        } else { /* color==BLACK */
                            // The same tests for black on row 2, rank 8, using index 1 of the
                            // castling arrays.
                            if (gameSetup.kingCastlePossible[1] && expboard[7][2] == NONE && expboard[8][2] == NONE && !isChecked(expboard, 6, 2, color) && !isChecked(expboard, 7, 2, color) && !isChecked(expboard, 8, 2, color)) {
                                addLegal(gameSetup, legalMoves, i, j, i + 2, j, color, KCAS);
                            }
                            if (gameSetup.queenCastlePossible[1] && expboard[3][2] == NONE && expboard[4][2] == NONE && expboard[5][2] == NONE && !isChecked(expboard, 4, 2, color) && !isChecked(expboard, 5, 2, color) && !isChecked(expboard, 6, 2, color)) {
                                addLegal(gameSetup, legalMoves, i, j, i - 2, j, color, QCAS);
                            }
                        }
                        break;

                    /*
                       * Rook
                       */
                    case (ROOK):
                        // A rook on its own corner gets QRMV (file a, i == 2) or KRMV (file h, i
                        // == 9), so the move type records which corner it left; any other rook
                        // move is NORM.
                        type = NORM;
                        if (color == WHITE) {
                            if (i == 2 && j == 9) {
                                type = QRMV;
                            }
                            if (i == 9 && j == 9) {
                                type = KRMV;
                            }
                        } else { /* color== BLACK */
                            if (i == 2 && j == 2) {
                                type = QRMV;
                            }
                            if (i == 9 && j == 2) {
                                type = KRMV;
                            }
                        }
                        for (k = 0; k < 4; k++) {
                            switch (k) {
                                case (0):
                                    dx = 1;
                                    dy = 0;
                                    break;
                                case (1):
                                    dx = -1;
                                    dy = 0;
                                    break;
                                case (2):
                                    dx = 0;
                                    dy = 1;
                                    break;
                                default:
                                    dx = 0;
                                    dy = -1;
                                    break;
                            }
                            // Slides one step at a time; addLegal returns false at the first
                            // occupied or border cell, ending the ray after trying any capture
                            // there.
                            px = i;
                            py = j;
                            while (addLegal(gameSetup, legalMoves, i, j, (px += dx), (py += dy), color, type)) ;
                        }
                        break;

                    /*
                        * Bishop
                        */
                    case (BISHOP):
                        // The four diagonal directions, in the same order as the diagonal scan in
                        // isChecked.
                        for (k = 0; k < 4; k++) {
                            switch (k) {
                                case (0):
                                    dx = 1;
                                    dy = 1;
                                    break;
                                case (1):
                                    dx = 1;
                                    dy = -1;
                                    break;
                                case (2):
                                    dx = -1;
                                    dy = 1;
                                    break;
                                default:
                                    dx = -1;
                                    dy = -1;
                                    break;
                            }
                            px = i;
                            py = j;
                            while (addLegal(gameSetup, legalMoves, i, j, (px += dx), (py += dy), color, NORM)) ;
                        }
                        break;

                    /* Queen */

                    case (QUEEN):
                        // Directions 0 to 3 are diagonal and 4 to 7 orthogonal, giving the queen
                        // both bishop and rook rays.
                        for (k = 0; k < 8; k++) {
                            switch (k) {
                                case (0):
                                    dx = 1;
                                    dy = 1;
                                    break;
                                case (1):
                                    dx = 1;
                                    dy = -1;
                                    break;
                                case (2):
                                    dx = -1;
                                    dy = 1;
                                    break;
                                case (3):
                                    dx = -1;
                                    dy = -1;
                                    break;
                                case (4):
                                    dx = 1;
                                    dy = 0;
                                    break;
                                case (5):
                                    dx = -1;
                                    dy = 0;
                                    break;
                                case (6):
                                    dx = 0;
                                    dy = 1;
                                    break;
                                default:
                                    dx = 0;
                                    dy = -1;
                                    break;
                            }
                            px = i;
                            py = j;
                            while (addLegal(gameSetup, legalMoves, i, j, (px += dx), (py += dy), color, NORM)) ;
                        }
                }
                // Checked after each square, so with firstOnly the list may hold several moves,
                // all from the first square that produced any.
                if (firstOnly && !legalMoves.isEmpty()) {// already have a legal move, just return it
                    return legalMoves;
                }
            }
        return legalMoves;
    }

    /**
     * Checks if the given <code>GameMove</code> can be legally applied to the <code>ChessGameSetup</code>
     *
     * @param gameMove  - move to check
     * @param gameSetup - setup to check for move legality
     * @return true if the given <code>GameMove</code> can be legally applied
     */
    public static boolean isMoveLegal(final GameMove gameMove, final ChessGameSetup gameSetup) {
        // Turns the origin area id into the 1-based limits genLegalMoves expects: "e2" gives i = 1
        // + 4 = 5 and j = 8 - 1 = 7, which the generator shifts to cell (6, 8).
        final String fromAreaId = gameMove.getFromArea().getId();
        final int i = 1 + (fromAreaId.charAt(0) - 'a');
        final int j = 8 - (fromAreaId.charAt(1) - '1');

        // Setting both limits to the single origin square generates only that piece's moves, while
        // getLegalMoves still loads the flags as usual.
        Set<GameMove> moves = getLegalMoves(gameSetup, i, i, j, j); // optimized since only checks from area

        // The answer is whether the generated set contains gameMove as judged by GameMove's equals
        // and hashCode, so the promotion letter must match the one getLegalMoves builds.
        return moves.contains(gameMove);
    }


}
