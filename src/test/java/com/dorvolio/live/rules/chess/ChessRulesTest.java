/*
 * Replays moves in the two-character encoding on ChessRules positions and checks the SAN produced,
 * the resulting FEN, move legality, loss of castling rights and repetition. It also checks that
 * every game sequence loaded by GameSequenceConfig ends in the per-player results its key encodes.
 * Results come as a two-entry list with white's first, as the checkmate expectations show; a list
 * of nulls means the game goes on.
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.client.Game;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.util.config.GameSequenceConfig;
import com.dorvolio.live.util.config.GameSequenceConfig.GameSequence;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ChessRulesTest {

    /**
     * One shared rules instance; each test creates its own setup, so positions do not carry over
     * between tests.
     */
    static final ChessRules RULES = ChessRules.getInstance();

    /**
     * Replays two-character encoded moves and returns their SAN.
     */
    static List<String> play(GameSetup setup, String encodedMoves) {
        List<String> san = new ArrayList<String>();
        // Each move takes two characters, so an odd-length string makes the last substring throw
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < encodedMoves.length(); i += 2) {
            GameMove move = StandardChessMoveEncoder.decodeMove(encodedMoves.substring(i, i + 2), setup);
            // SAN is generated before makeMove because it describes the move in the position it is
            // played from, where captures and ambiguity are decided.
            san.add(new StandardAlgebraicNotationGenerator(setup, RULES).getMoveNotation(move));
            RULES.makeMove(move, setup);
        }
        return san;
    }

    static String fen(GameSetup setup) {
        // Only a ChessGameSetup has a FEN; any other setup type throws ClassCastException here.
        return ((ChessGameSetup) setup).getFen();
    }

    static String results(GameSetup setup) {
        return RULES.getResultList(setup).toString();
    }

    @Test
    public void replaysAShortGameInSan() {
        GameSetup setup = RULES.createDefaultGameSetup();
        assertEquals("[e4, e5, Nf3, Nc6, Bb5]", play(setup, "mC0Kgv5QfH").toString());
        // After Bb5 black is to move, all four castling rights stand and there is no en passant
        // square; the FEN carries no move counters.
        assertEquals("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq -", fen(setup));
    }

    @Test
    public void startPositionGivesTwentyMovesAndRefusesIllegalOnes() {
        GameSetup setup = RULES.createDefaultGameSetup();
        assertEquals(20, RULES.getLegalMoves(setup).size());
        assertTrue(RULES.isMoveLegal(StandardChessMoveEncoder.decodeMove("mC", setup), setup));

        GameMove tooFar = StandardChessMoveEncoder.decodeMove("mK", setup);
        // decodeMove still builds the move, but the rules refuse it; makeMove must then throw and
        // leave the position as it was, which the FEN comparison checks.
        assertFalse(RULES.isMoveLegal(tooFar, setup));
        String before = fen(setup);
        try {
            RULES.makeMove(tooFar, setup);
            fail("e2e5 accepted");
        } catch (RuntimeException expected) {
            assertEquals(before, fen(setup));
        }
    }

    @Test
    public void sanForCastlingCapturesEnPassantPromotionAndDisambiguation() {
        assertEquals("[e4, e5, Nf3, Nc6, Bc4, Bc5, O-O]",
                play(RULES.createDefaultGameSetup(), "mC0Kgv5QfA9Ieg").toString());

        GameSetup setup = RULES.createDefaultGameSetup();
        assertEquals("[e4, a6, e5, d5, exd6]", play(setup, "mCWOCKZJKR").toString());
        // The fifth rank is empty because the en passant capture removed the black pawn that had
        // stepped to d5.
        assertEquals("rnbqkbnr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR b KQkq -", fen(setup));

        setup = RULES.createDefaultGameSetup();
        assertEquals("[a4, b5, axb5, a6, bxa6, Bb7, axb7, Nc6, bxa8=Q]",
                play(setup, "iyXHyHWOHO6XOX5QX{").toString());
        // Taking the a8 rook removes black's queen-side right, leaving "KQk".
        assertEquals("Q2qkbnr/2pppppp/2n5/8/8/8/1PPPPPPP/RNBQKBNR b KQk -", fen(setup));

        // After d3 both knights can reach d2, so the SAN adds the b1 knight's file.
        assertEquals("[Nf3, a6, d3, a5, Nbd2]", play(RULES.createDefaultGameSetup(), "gvWOltOGbl").toString());
    }

    @Test
    public void capturedCornerRookEndsCastlingRight() {
        // g3 b6 Bh3 Bb7 Nf3 e6 Nd4 Bxh1
        GameSetup setup = RULES.createDefaultGameSetup();
        play(setup, "owXPfx6Xgv0SvBXh");
        // The bishop's capture on h1 removes white's king-side right, leaving "Qkq".
        assertTrue(fen(setup).endsWith(" w Qkq -"));
        assertFalse(RULES.isMoveLegal(StandardChessMoveEncoder.decodeMove("eg", setup), setup));

        // ... a3 Bb7: the bishop has left h1, no rook stands there
        play(setup, "iqhX");
        // With h1 now empty the move stays illegal, so a lost right is not restored.
        assertFalse(RULES.isMoveLegal(StandardChessMoveEncoder.decodeMove("eg", setup), setup));
    }

    @Test
    public void startPositionCountsTowardRepetition() {
        GameSetup setup = RULES.createDefaultGameSetup();
        play(setup, "gv!TvgT!gv!Tvg");
        // After seven moves no result is set; the eighth makes the game a repetition draw for both
        // sides.
        assertEquals("[null, null]", results(setup));
        play(setup, "T!");
        assertEquals("[repetition, repetition]", results(setup));
    }

    @Test
    public void builtInAndShippedGamesEndInTheResultTheirKeyNames() {
        Map<GameSequence, List<GameResult>> expected = new java.util.EnumMap<GameSequence, List<GameResult>>(GameSequence.class);
        expected.put(GameSequence.WHITE_CHECKMATED, Arrays.asList(GameResult.CHECKMATED, GameResult.WIN));
        expected.put(GameSequence.BLACK_CHECKMATED, Arrays.asList(GameResult.WIN, GameResult.CHECKMATED));
        expected.put(GameSequence.DRAW_BY_REPETITION, Arrays.asList(GameResult.DRAW_BY_REPETITION, GameResult.DRAW_BY_REPETITION));
        expected.put(GameSequence.DRAW_BY_INSUFFICIENT_MATERIAL, Arrays.asList(GameResult.DRAW_BY_INSUFFICIENT_MATERIAL, GameResult.DRAW_BY_INSUFFICIENT_MATERIAL));
        expected.put(GameSequence.DRAW_BY_50_MOVE, Arrays.asList(GameResult.DRAW_BY_50_MOVE, GameResult.DRAW_BY_50_MOVE));
        expected.put(GameSequence.STALEMATE, Arrays.asList(GameResult.STALEMATE, GameResult.STALEMATE));

        Map<GameSequence, Set<String>> sequences = GameSequenceConfig.loadGameSequences();
        int shipped = 0;
        for (GameSequence key : GameSequence.values()) {
            List<GameResult> result = expected.get(key);
            // A key is the two results' Game.Result ordinals as decimal digits, white's first;
            // ordinals 4 and 1, for example, would make "41". Every GameSequence needs an entry in
            // expected, or result.get throws NullPointerException.
            assertEquals(key.name(), resultIndex(result.get(0)) + resultIndex(result.get(1)), key.key);
            // Every sequence under the key is replayed from the start position and must end in
            // exactly that pair; loadGameSequences must give a set for every key.
            for (String moves : sequences.get(key)) {
                GameSetup setup = RULES.createDefaultGameSetup();
                play(setup, moves);
                assertEquals(key + ": " + moves, result, RULES.getResultList(setup));
            }
            // Counts the sequences beyond the first under each key; four such are expected across
            // all keys.
            shipped += sequences.get(key).size() - 1;
        }
        assertEquals(4, shipped);

        assertSame(GameResult.DRAW_BY_50_MOVE, GameResult.getGameResultByCode("50move"));
        // An unknown code gives null instead of throwing.
        assertNull(GameResult.getGameResultByCode("nonsense"));

        Map.Entry<GameSequence, String> picked = GameSequenceConfig.selectRandomSequence(sequences, GameSequence.STALEMATE);
        assertEquals(GameSequence.STALEMATE, picked.getKey());
        assertTrue(sequences.get(GameSequence.STALEMATE).contains(picked.getValue()));
        // With null any key may be picked, so only the match between key and sequence is checked.
        picked = GameSequenceConfig.selectRandomSequence(sequences, null);
        assertTrue(sequences.get(picked.getKey()).contains(picked.getValue()));
    }

    /**
     * A result's code in the data files: its place in {@link Game.Result}.
     */
    private static String resultIndex(GameResult result) {
        // Finds the Game.Result whose id equals the result's code and returns its ordinal as text,
        // such as "2" for the third constant; with no match the test fails with AssertionError.
        for (Game.Result r : Game.Result.values())
            if (result.getCode().equals(r.id))
                return Integer.toString(r.ordinal());
        throw new AssertionError(result);
    }
}
