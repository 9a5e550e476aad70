package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameSetup;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ChessRulesTest {

    static final ChessRules RULES = ChessRules.getInstance();

    /**
     * Replays two-character encoded moves from the start position and returns their SAN.
     */
    static List<String> play(GameSetup setup, String encodedMoves) {
        List<String> san = new ArrayList<String>();
        for (int i = 0; i < encodedMoves.length(); i += 2) {
            GameMove move = StandardChessMoveEncoder.decodeMove(encodedMoves.substring(i, i + 2), setup);
            san.add(new StandardAlgebraicNotationGenerator(setup, RULES).getMoveNotation(move));
            RULES.makeMove(move, setup);
        }
        return san;
    }

    @Test
    public void replaysAShortGameInSan() {
        GameSetup setup = RULES.createDefaultGameSetup();
        assertEquals("[e4, e5, Nf3, Nc6, Bb5]", play(setup, "mC0Kgv5QfH").toString());
        assertEquals("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq -",
                ((ChessGameSetup) setup).getFen());
    }
}
