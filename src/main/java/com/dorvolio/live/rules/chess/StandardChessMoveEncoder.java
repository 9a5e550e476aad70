/*
 * Decodes a compact two-character move code into a GameMove for the given setup. The first
 * character is looked up in a table of 64 single-character keys, one per square, to find the
 * source square. The second character is either another square key or one of twelve promotion
 * symbols. Each promotion symbol fixes the promoted piece and whether the pawn moves one file
 * left, straight, or one file right onto the last rank. The squares are resolved through
 * gameSetup, and the single piece on the source square becomes the moving piece; every failed
 * lookup ends in an Assert RuntimeException.
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.Area;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.Piece;
import com.dorvolio.live.tools.Assert;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class StandardChessMoveEncoder {

    /**
     * Holds the square table, filled once in the static block. Each of the 64 keys maps to a
     * distinct square id made of a file letter and a rank digit.
     */
    private static final Map<String, String> decodeMap = new HashMap<String, String>();

    static {
        decodeMap.put("a", "a1");
        decodeMap.put("i", "a2");
        decodeMap.put("q", "a3");
        decodeMap.put("y", "a4");
        decodeMap.put("G", "a5");
        decodeMap.put("O", "a6");
        decodeMap.put("W", "a7");
        decodeMap.put("4", "a8");

        decodeMap.put("b", "b1");
        decodeMap.put("j", "b2");
        decodeMap.put("r", "b3");
        decodeMap.put("z", "b4");
        decodeMap.put("H", "b5");
        decodeMap.put("P", "b6");
        decodeMap.put("X", "b7");
        decodeMap.put("5", "b8");

        decodeMap.put("c", "c1");
        decodeMap.put("k", "c2");
        decodeMap.put("s", "c3");
        decodeMap.put("A", "c4");
        decodeMap.put("I", "c5");
        decodeMap.put("Q", "c6");
        decodeMap.put("Y", "c7");
        decodeMap.put("6", "c8");

        decodeMap.put("d", "d1");
        decodeMap.put("l", "d2");
        decodeMap.put("t", "d3");
        decodeMap.put("B", "d4");
        decodeMap.put("J", "d5");
        decodeMap.put("R", "d6");
        decodeMap.put("Z", "d7");
        decodeMap.put("7", "d8");

        // e e1
        // m e2
        // u e3
        // C e4
        // K e5
        // S e6
        // 0 e7
        // 8 e8
        decodeMap.put("e", "e1");
        decodeMap.put("m", "e2");
        decodeMap.put("u", "e3");
        decodeMap.put("C", "e4");
        decodeMap.put("K", "e5");
        decodeMap.put("S", "e6");
        decodeMap.put("0", "e7");
        decodeMap.put("8", "e8");

        decodeMap.put("f", "f1");
        decodeMap.put("n", "f2");
        decodeMap.put("v", "f3");
        decodeMap.put("D", "f4");
        decodeMap.put("L", "f5");
        decodeMap.put("T", "f6");
        decodeMap.put("1", "f7");
        decodeMap.put("9", "f8");

        decodeMap.put("g", "g1");
        decodeMap.put("o", "g2");
        decodeMap.put("w", "g3");
        decodeMap.put("E", "g4");
        decodeMap.put("M", "g5");
        decodeMap.put("U", "g6");
        decodeMap.put("2", "g7");
        decodeMap.put("!", "g8");

        decodeMap.put("h", "h1");
        decodeMap.put("p", "h2");
        decodeMap.put("x", "h3");
        decodeMap.put("F", "h4");
        decodeMap.put("N", "h5");
        decodeMap.put("V", "h6");
        decodeMap.put("3", "h7");
        decodeMap.put("?", "h8");
    }

    /**
     * None of the twelve promotion symbols is a key of the square table, so the second character
     * can be told apart without ambiguity.
     */
    private static final String PROMO_LEFT_QUEEN = "{";
    private static final String PROMO_STRAIGHT_QUEEN = "~";
    private static final String PROMO_RIGHT_QUEEN = "}";
    private static final String PROMO_LEFT_KNIGHT = "(";
    private static final String PROMO_STRAIGHT_KNIGHT = "^";
    private static final String PROMO_RIGHT_KNIGHT = ")";
    private static final String PROMO_LEFT_ROOK = "[";
    private static final String PROMO_STRAIGHT_ROOK = "_";
    private static final String PROMO_RIGHT_ROOK = "]";
    private static final String PROMO_LEFT_BISHOP = "@";
    private static final String PROMO_STRAIGHT_BISHOP = "#";
    private static final String PROMO_RIGHT_BISHOP = "$";

    public static GameMove decodeMove(String encodedMove, GameSetup gameSetup) {
        // The code needs at least two characters, because substring throws on a shorter string;
        // any characters after the second are ignored.
        String fromAreaEncoded = encodedMove.substring(0, 1);
        String toAreaEncoded = encodedMove.substring(1, 2);

        // An unknown first character leaves fromAreaId null, so the charAt call below throws a
        // NullPointerException.
        String fromAreaId = decodeMap.get(fromAreaEncoded);
        String toAreaId;
        String additionalInfo = null;

        // The file letter is held as an int char code so that adding or subtracting 1 moves to the
        // neighbouring file.
        int fromFileCode = fromAreaId.charAt(0);
        // A null value means the second character is not a promotion symbol.
        Integer toFileCode = null;
        if (toAreaEncoded.equals(PROMO_LEFT_QUEEN)) {
            toFileCode = fromFileCode - 1;
            additionalInfo = "q";
        } else if (toAreaEncoded.equals(PROMO_STRAIGHT_QUEEN)) {
            toFileCode = fromFileCode;
            additionalInfo = "q";
        } else if (toAreaEncoded.equals(PROMO_RIGHT_QUEEN)) {
            toFileCode = fromFileCode + 1;
            additionalInfo = "q";
        } else if (toAreaEncoded.equals(PROMO_LEFT_KNIGHT)) {
            toFileCode = fromFileCode - 1;
            additionalInfo = "n";
        } else if (toAreaEncoded.equals(PROMO_STRAIGHT_KNIGHT)) {
            toFileCode = fromFileCode;
            additionalInfo = "n";
        } else if (toAreaEncoded.equals(PROMO_RIGHT_KNIGHT)) {
            toFileCode = fromFileCode + 1;
            additionalInfo = "n";
        } else if (toAreaEncoded.equals(PROMO_LEFT_ROOK)) {
            toFileCode = fromFileCode - 1;
            additionalInfo = "r";
        } else if (toAreaEncoded.equals(PROMO_STRAIGHT_ROOK)) {
            toFileCode = fromFileCode;
            additionalInfo = "r";
        } else if (toAreaEncoded.equals(PROMO_RIGHT_ROOK)) {
            toFileCode = fromFileCode + 1;
            additionalInfo = "r";
        } else if (toAreaEncoded.equals(PROMO_LEFT_BISHOP)) {
            toFileCode = fromFileCode - 1;
            additionalInfo = "b";
        } else if (toAreaEncoded.equals(PROMO_STRAIGHT_BISHOP)) {
            toFileCode = fromFileCode;
            additionalInfo = "b";
        } else if (toAreaEncoded.equals(PROMO_RIGHT_BISHOP)) {
            toFileCode = fromFileCode + 1;
            additionalInfo = "b";
        }

        // Example: "0~" decodes the source "0" to e7, and "~" keeps file 'e' with a queen, so the
        // target is e8 with additional info "q".
        if (toFileCode != null) {
            // The pawn's rank decides the promotion rank: rank 7 promotes on rank 8, rank 2
            // promotes on rank 1.
            char fromRank = fromAreaId.charAt(1);
            //noinspection IfCanBeSwitch
            if (fromRank == '7') {
                // The cast turns the code back into a char before concatenation, and the int 8 is
                // appended as the digit "8", so 'd' gives "d8".
                toAreaId = "" + (char) toFileCode.intValue() + 8;
            } else if (fromRank == '2') {
                toAreaId = "" + (char) toFileCode.intValue() + 1;
            } else {
                // Assert.fail always throws, so this null only satisfies Java's
                // definite-assignment rule.
                toAreaId = null;
                Assert.fail();
            }
        } else {
            // A target character that is neither a promotion symbol nor a square key yields null
            // and fails the assertion below.
            toAreaId = decodeMap.get(toAreaEncoded);
            Assert.assertNotNull(toAreaId);
        }

        Area fromArea = gameSetup.getArea(fromAreaId);
        Assert.assertNotNull(fromArea);
        // A promotion off the board edge, such as a left move from the a-file, produces an id that
        // gameSetup must resolve here, or the assertion throws.
        Area toArea = gameSetup.getArea(toAreaId);
        Assert.assertNotNull(toArea);

        //noinspection ConstantConditions
        Collection<Piece> pieces = fromArea.getPieces();
        // The source square must hold exactly one piece, which becomes the mover; the target
        // square is not checked.
        Assert.assertTrue(pieces.size() == 1);

        //noinspection ConstantConditions
        Piece piece = pieces.iterator().next();

        return new GameMove(piece, fromArea, toArea, additionalInfo);
    }
}
