package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.Area;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.Piece;

/**
 * Area that mirrors its occupant's byte code into its setup's 12x12 expboard, writing the piece
 * code on add and Oldschool.NONE on remove.
 */
class ChessArea extends Area {

    private final ChessGameSetup gameSetup;
    private final int x;
    private final int y;

    public ChessArea(GameSetup gameSetup, String id, int color) {
        super(gameSetup, id, color);
        // The cast requires the setup to be a ChessGameSetup.
        this.gameSetup = (ChessGameSetup) gameSetup;
        // Files a to h map to x 2..9 and ranks 1 to 8 to y 9..2, inside the two-cell border: "e4"
        // gives x 6, y 6, and "a1" gives x 2, y 9.
        x = 2 + id.charAt(0) - 'a';
        y = 9 - (id.charAt(1) - '1');
    }

    @Override
    public void addPiece(Piece piece) {
        super.addPiece(piece);
        setCode(((ChessPiece) piece).getCode());
    }

    @Override
    public void removePiece(Piece piece) {
        super.removePiece(piece);
        setCode(Oldschool.NONE);
    }

    public void setCode(byte code) {
        gameSetup.expboard[x][y] = code;
    }
}
