/*
 * Applies chess rules to the framework's game setup. Legal-move lists, results and legality checks
 * are handed to Oldschool, while this class builds the starting position and carries out moves
 * itself. makeMove first checks legality, then moves the piece and updates the setup's shared
 * string flags in order: "ep" for the en-passant square, "cs" for castling rights, "sm" for the
 * side to move, and "wk"/"bk" for the king squares. It then updates the fifty-move counter and
 * records the position for the repetition check.
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.Area;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.rules.GameRules;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.Piece;
import com.dorvolio.live.tools.Assert;

import java.util.Collection;
import java.util.List;

/**
 * Holds no per-game state; every method works only on the GameSetup passed in, which must be a
 * ChessGameSetup or the casts throw ClassCastException.
 */
public class ChessRules implements GameRules {

    /**
     * Delegates entirely to Oldschool after casting the setup.
     */
    public Collection<GameMove> getLegalMoves(GameSetup gameSetup) {
        return Oldschool.getLegalMoves((ChessGameSetup)gameSetup);
    }

	public List<GameResult> getResultList(GameSetup gameSetup) {
		return Oldschool.getResultList((ChessGameSetup) gameSetup);
	}

	/**
	 * Builds a fresh setup with all 32 pieces and 64 areas. The third ChessArea argument
	 * alternates between 2 and 1, so neighbours along a rank or file always differ: a1 is 2, b1 is
	 * 1 and a2 is 1.
	 */
	public GameSetup createDefaultGameSetup() {
        GameSetup gameSetup = new ChessGameSetup();

        // add pieces (color 1 = white, 2 = black)
        Piece wk = new ChessPiece(gameSetup, "WA", Chess.KING, 1);
        // Each piece id is W or B by colour plus a letter from A to P, so all 32 ids differ within
        // the setup.
        Piece wq = new ChessPiece(gameSetup, "WB", Chess.QUEEN, 1);
        Piece wr1 = new ChessPiece(gameSetup, "WC", Chess.ROOK, 1);
        Piece wr2 = new ChessPiece(gameSetup, "WD", Chess.ROOK, 1);
        Piece wb1 = new ChessPiece(gameSetup, "WE", Chess.BISHOP, 1);
        Piece wb2 = new ChessPiece(gameSetup, "WF", Chess.BISHOP, 1);
        Piece wn1 = new ChessPiece(gameSetup, "WG", Chess.KNIGHT, 1);
        Piece wn2 = new ChessPiece(gameSetup, "WH", Chess.KNIGHT, 1);
        Piece wp1 = new ChessPiece(gameSetup, "WI", Chess.PAWN, 1);
        Piece wp2 = new ChessPiece(gameSetup, "WJ", Chess.PAWN, 1);
        Piece wp3 = new ChessPiece(gameSetup, "WK", Chess.PAWN, 1);
        Piece wp4 = new ChessPiece(gameSetup, "WL", Chess.PAWN, 1);
        Piece wp5 = new ChessPiece(gameSetup, "WM", Chess.PAWN, 1);
        Piece wp6 = new ChessPiece(gameSetup, "WN", Chess.PAWN, 1);
        Piece wp7 = new ChessPiece(gameSetup, "WO", Chess.PAWN, 1);
        Piece wp8 = new ChessPiece(gameSetup, "WP", Chess.PAWN, 1);

        Piece bk = new ChessPiece(gameSetup, "BA", Chess.KING, 2);
        Piece bq = new ChessPiece(gameSetup, "BB", Chess.QUEEN, 2);
        Piece br1 = new ChessPiece(gameSetup, "BC", Chess.ROOK, 2);
        Piece br2 = new ChessPiece(gameSetup, "BD", Chess.ROOK, 2);
        Piece bb1 = new ChessPiece(gameSetup, "BE", Chess.BISHOP, 2);
        Piece bb2 = new ChessPiece(gameSetup, "BF", Chess.BISHOP, 2);
        Piece bn1 = new ChessPiece(gameSetup, "BG", Chess.KNIGHT, 2);
        Piece bn2 = new ChessPiece(gameSetup, "BH", Chess.KNIGHT, 2);
        Piece bp1 = new ChessPiece(gameSetup, "BI", Chess.PAWN, 2);
        Piece bp2 = new ChessPiece(gameSetup, "BJ", Chess.PAWN, 2);
        Piece bp3 = new ChessPiece(gameSetup, "BK", Chess.PAWN, 2);
        Piece bp4 = new ChessPiece(gameSetup, "BL", Chess.PAWN, 2);
        Piece bp5 = new ChessPiece(gameSetup, "BM", Chess.PAWN, 2);
        Piece bp6 = new ChessPiece(gameSetup, "BN", Chess.PAWN, 2);
        Piece bp7 = new ChessPiece(gameSetup, "BO", Chess.PAWN, 2);
        Piece bp8 = new ChessPiece(gameSetup, "BP", Chess.PAWN, 2);

        // add areas, placing the starting pieces
        new ChessArea(gameSetup, "a1", 2).addPiece(wr1);
        new ChessArea(gameSetup, "b1", 1).addPiece(wn1);
        new ChessArea(gameSetup, "c1", 2).addPiece(wb1);
        new ChessArea(gameSetup, "d1", 1).addPiece(wq);
        new ChessArea(gameSetup, "e1", 2).addPiece(wk);
        new ChessArea(gameSetup, "f1", 1).addPiece(wb2);
        new ChessArea(gameSetup, "g1", 2).addPiece(wn2);
        new ChessArea(gameSetup, "h1", 1).addPiece(wr2);
        
        new ChessArea(gameSetup, "a2", 1).addPiece(wp1);
        new ChessArea(gameSetup, "b2", 2).addPiece(wp2);
        new ChessArea(gameSetup, "c2", 1).addPiece(wp3);
        new ChessArea(gameSetup, "d2", 2).addPiece(wp4);
        new ChessArea(gameSetup, "e2", 1).addPiece(wp5);
        new ChessArea(gameSetup, "f2", 2).addPiece(wp6);
        new ChessArea(gameSetup, "g2", 1).addPiece(wp7);
        new ChessArea(gameSetup, "h2", 2).addPiece(wp8);
        
        new ChessArea(gameSetup, "a3", 2);
        new ChessArea(gameSetup, "b3", 1);
        new ChessArea(gameSetup, "c3", 2);
        new ChessArea(gameSetup, "d3", 1);
        new ChessArea(gameSetup, "e3", 2);
        new ChessArea(gameSetup, "f3", 1);
        new ChessArea(gameSetup, "g3", 2);
        new ChessArea(gameSetup, "h3", 1);

        new ChessArea(gameSetup, "a4", 1);
        new ChessArea(gameSetup, "b4", 2);
        new ChessArea(gameSetup, "c4", 1);
        new ChessArea(gameSetup, "d4", 2);
        new ChessArea(gameSetup, "e4", 1);
        new ChessArea(gameSetup, "f4", 2);
        new ChessArea(gameSetup, "g4", 1);
        new ChessArea(gameSetup, "h4", 2);

        new ChessArea(gameSetup, "a5", 2);
        new ChessArea(gameSetup, "b5", 1);
        new ChessArea(gameSetup, "c5", 2);
        new ChessArea(gameSetup, "d5", 1);
        new ChessArea(gameSetup, "e5", 2);
        new ChessArea(gameSetup, "f5", 1);
        new ChessArea(gameSetup, "g5", 2);
        new ChessArea(gameSetup, "h5", 1);

        new ChessArea(gameSetup, "a6", 1);
        new ChessArea(gameSetup, "b6", 2);
        new ChessArea(gameSetup, "c6", 1);
        new ChessArea(gameSetup, "d6", 2);
        new ChessArea(gameSetup, "e6", 1);
        new ChessArea(gameSetup, "f6", 2);
        new ChessArea(gameSetup, "g6", 1);
        new ChessArea(gameSetup, "h6", 2);

        new ChessArea(gameSetup, "a7", 2).addPiece(bp1);
        new ChessArea(gameSetup, "b7", 1).addPiece(bp2);
        new ChessArea(gameSetup, "c7", 2).addPiece(bp3);
        new ChessArea(gameSetup, "d7", 1).addPiece(bp4);
        new ChessArea(gameSetup, "e7", 2).addPiece(bp5);
        new ChessArea(gameSetup, "f7", 1).addPiece(bp6);
        new ChessArea(gameSetup, "g7", 2).addPiece(bp7);
        new ChessArea(gameSetup, "h7", 1).addPiece(bp8);

        new ChessArea(gameSetup, "a8", 1).addPiece(br1);
        new ChessArea(gameSetup, "b8", 2).addPiece(bn1);
        new ChessArea(gameSetup, "c8", 1).addPiece(bb1);
        new ChessArea(gameSetup, "d8", 2).addPiece(bq);
        new ChessArea(gameSetup, "e8", 1).addPiece(bk);
        new ChessArea(gameSetup, "f8", 2).addPiece(bb2);
        new ChessArea(gameSetup, "g8", 1).addPiece(bn2);
        new ChessArea(gameSetup, "h8", 2).addPiece(br2);

        // add flags
        gameSetup.setFlag("sm", "1");
        // All four castling rights start available; makeMove replaces letters with '-' as rights
        // are lost.
        gameSetup.setFlag("cs", "kqKQ");
        // "-" means there is no en-passant target square.
        gameSetup.setFlag("ep", "-");
        // makeMove keeps these king squares in step whenever a king moves.
        gameSetup.setFlag("wk", "e1");
        gameSetup.setFlag("bk", "e8");
        // The start position counts toward the repetition check like every later one.
        ((ChessGameSetup) gameSetup).storeFenForRepetitionCheck();

        return gameSetup;
    }

    /**
     * Delegates to Oldschool. makeMove calls this first, so a move is never applied unless this
     * returns true.
     */
    public boolean isMoveLegal(GameMove gameMove, GameSetup gameSetup) {
        return Oldschool.isMoveLegal(gameMove, (ChessGameSetup)gameSetup);
    }

    /**
     * Moves without any rule check, so it also serves for the rook step in castling. Clearing the
     * destination drops any piece on it, which is how captures happen.
     */
    private void makeRawMove(Piece piece, Area toArea, GameSetup gameSetup) {
        Area fromArea = piece.getArea();
        fromArea.removePiece(piece);
        toArea.clear();
        toArea.addPiece(piece);
    }

    public void makeMove(GameMove gameMove, GameSetup setup) {
        ChessGameSetup gameSetup = (ChessGameSetup)setup;

        // Throws before anything changes, so an illegal move leaves the setup untouched.
        if (!isMoveLegal(gameMove, gameSetup)) {
            throw new RuntimeException("Illegal move: " + gameMove);
        }

        // move the piece
        Piece piece = gameMove.getPiece();
        Area fromArea = gameMove.getFromArea();
        Area toArea = gameMove.getToArea();
        String additionalInfo = gameMove.getAdditionalInfo();

		// Builds square ids joined together, such as "e1g1", which the castling branch matches
		// against.
		String move = fromArea.getId() + toArea.getId();

        // Read before the move, since afterwards the destination holds only the moving piece. An
        // en-passant capture lands on an empty square and counts as false here, but the pawn
        // branch below still resets the counter.
        boolean capture = !toArea.getPieces().isEmpty();

        // The piece must actually stand on the move's from-square.
        Assert.assertTrue(piece.getArea().equals(fromArea));
        makeRawMove(piece, toArea, gameSetup);

        // The old value is kept for the en-passant capture test, and the flag is cleared at once.
        // A target therefore lasts exactly one move unless a new double step below sets it again.
        String enpassant = gameSetup.getFlag("ep");
        gameSetup.setFlag("ep", "-");

        // Castling is recognised only by the king's from/to squares. The rook is taken as the
        // first piece on the corner, relying on the legality check having ensured one is there.
        if (piece.getType() == Chess.KING) {
            // if castling move rook
            if (move.equals("e1g1")) {
                // king side castles
                makeRawMove(gameSetup.getArea("h1").getPieces().iterator().next(), gameSetup.getArea("f1"), gameSetup);
            } else if (move.equals("e1c1")) {
                // queen side castles
                makeRawMove(gameSetup.getArea("a1").getPieces().iterator().next(), gameSetup.getArea("d1"), gameSetup);
            } else if (move.equals("e8g8")) {
                // king side castles
                makeRawMove(gameSetup.getArea("h8").getPieces().iterator().next(), gameSetup.getArea("f8"), gameSetup);
            } else if (move.equals("e8c8")) {
                // queen side castles
                makeRawMove(gameSetup.getArea("a8").getPieces().iterator().next(), gameSetup.getArea("d8"), gameSetup);
            }

            // store king position
            if (piece.getColor() == 1) {
                // Colour 1 updates the white king flag and colour 2 updates the black one.
                gameSetup.setFlag("wk", toArea.getId());
            } else if (piece.getColor() == 2) {
                gameSetup.setFlag("bk", toArea.getId());
            }
        } else if (piece.getType() == Chess.PAWN) {
            // test for en-passant capture
            if (!enpassant.equals("-")) {
                // get pawn from which it must be captured
                Area epArea = gameSetup.getArea(enpassant);
                // A flag naming a square that does not exist in the setup aborts the move with an
                // exception.
                if (epArea == null) {
                    throw new RuntimeException("B\u0415\u201a\u0414\u2026d flagi ep.");
                }

                // The captured pawn sits one row behind the target from the mover's side. For
                // example, a white pawn taking on "d6" gives row 6-1=5 and clears d5, and a black
                // pawn taking on "e3" gives row 3+1=4 and clears e4.
                if (toArea.equals(epArea)) {
                    int row = Integer.parseInt(enpassant.substring(1));
                    if (piece.getColor() == 1) {
                        row = row -1;
                    } else {
                        row = row + 1;
                    }
                    String areaToKill = enpassant.substring(0,1) + row;
                    gameSetup.getArea(areaToKill).clear();
                }

            }

            // test for en-passant possibility
            int fromRow = Integer.parseInt(fromArea.getId().substring(1));
            // Rows come from the id's text after the file letter, so ids must be one letter
            // followed by a number.
            int toRow = Integer.parseInt(toArea.getId().substring(1));
            // A two-row pawn step sets the square it skipped as the new target. For example, a
            // white pawn going e2-e4 gives row 4-1=3, so "ep" becomes "e3".
            if (Math.abs(fromRow-toRow) == 2) {
                int row = toRow;
                if (piece.getColor() == 1) {
                    row = row -1;
                } else {
                    row = row + 1;
                }
                String epArea = toArea.getId().substring(0,1) + row;
                gameSetup.setFlag("ep", epArea);
            }

            // test for promotion
            if (toRow == 1 || toRow == 8) {
                // this piece promotes, to a queen unless the move info names another type
                char promotionPiece = 'q';
                // The first character of the move's extra info chooses the new type; with no info
                // the pawn becomes a queen. This test sits inside the pawn branch, so only pawns
                // reaching row 1 or 8 change type.
                if (additionalInfo != null) {
                    promotionPiece = additionalInfo.charAt(0);
                }
                piece.setType(Chess.getPieceType("" + promotionPiece));
            }
        }

        // removing castling flags if needed
        String cs = gameSetup.getFlag("cs");
        // "----" means every right is already gone, so the checks are skipped.
        if (!cs.equals("----")) {
            boolean removeWhiteKingCastle = false;
            boolean removeWhiteQueenCastle = false;
            boolean removeBlackKingCastle = false;
            boolean removeBlackQueenCastle = false;
            // Any king move drops both rights of its colour, castling included.
            if (piece.getType() == Chess.KING) {
                if (piece.getColor() == 1) {
                    removeWhiteKingCastle = true;
                    removeWhiteQueenCastle = true;
                } else {
                    removeBlackKingCastle = true;
                    removeBlackQueenCastle = true;
                }
            }
            // A move from or onto a corner gives up the right tied to it: its rook has left or
            // been captured. Moves touching no corner change nothing.
            for (String cornerId : new String[] {fromArea.getId(), toArea.getId()}) {
                if (cornerId.equals("h1")) {
                    removeWhiteKingCastle = true;
                } else if (cornerId.equals("a1")) {
                    removeWhiteQueenCastle = true;
                } else if (cornerId.equals("h8")) {
                    removeBlackKingCastle = true;
                } else if (cornerId.equals("a8")) {
                    removeBlackQueenCastle = true;
                }
            }

            // wipe out castle flags
            if (removeWhiteKingCastle) {
                // In this flag, lowercase letters track colour 1's rights and uppercase letters
                // colour 2's. Each lost right becomes '-' in place, so the string stays four
                // characters long. For example, a rook leaving h1 turns "kqKQ" into "-qKQ".
                cs = cs.replace('k', '-');
            }
            if (removeWhiteQueenCastle) {
                cs = cs.replace('q', '-');
            }
            if (removeBlackKingCastle) {
                cs = cs.replace('K', '-');
            }
            if (removeBlackQueenCastle) {
                cs = cs.replace('Q', '-');
            }

            gameSetup.setFlag("cs", cs);
        }

        // changing side
        int sm = Integer.parseInt(gameSetup.getFlag("sm"));
        // Flips 1 to 2 and 2 to 1.
        sm = 3 - sm;
        gameSetup.setFlag("sm", Integer.toString(sm));

        // Quiet moves by non-pawns advance the counter. A capture or any pawn move resets it;
        // en-passant is covered as a pawn move.
        if (!capture && piece.getType() != Chess.PAWN) {
            gameSetup.increaseFiftyMoveCounter();
        } else {
            gameSetup.resetFiftyMoveCounter();
        }

        // Stored last, after every flag has been updated, so the record sees the finished
        // position.
        gameSetup.storeFenForRepetitionCheck();

    }

    /**
     * Lock object guarding the first creation of the shared instance.
     */
    private final static Object instanceSync = new Object();
    private static ChessRules instance;

    /**
     * Lazily creates one shared instance. The outer check avoids locking once it exists, and the
     * inner check inside the lock stops two threads that both saw null from each creating one.
     */
    public static ChessRules getInstance() {
        if (instance == null) {
            synchronized (instanceSync) {
                if (instance == null) {
                    instance = new ChessRules();
                }
            }
        }
        return instance;
    }	
	    
}
