package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.Piece;
import com.dorvolio.live.tools.Assert;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a chess position in two forms: the inherited maps of areas, pieces and flags, and
 * expboard, a 12x12 byte grid. In expboard the two-cell border holds Oldschool.BOTH, and ChessArea
 * keeps the inner 8x8 cells in step with their pieces. getFen builds a position string from
 * expboard and the flags "cs", "sm" and "ep". storeFenForRepetitionCheck counts those strings, and
 * isRepetitionDrawClaimable reads the count for the current one. A separate counter drives the
 * fifty-move check, while getPieceCounts and hasMatingMaterial tally pieces by color and type.
 */
public final class ChessGameSetup extends GameSetup {

	private int fiftyMoveCounter = 0;
	private Map<String, Integer> repetitionMap = new HashMap<String, Integer>();

	/**
	 * Indexed [x][y]: x 2..9 are files a to h and y 2..9 are ranks 8 down to 1, so getFen reads
	 * row y 2 first.
	 */
	final byte[][] expboard = new byte[12][12];
	final byte[][] texpboard = new byte[12][12];
	byte lastJump;
	boolean[] kingCastlePossible = new boolean[2];
	boolean[] queenCastlePossible = new boolean[2];

	private static final byte[][] BOARD_PATTERN = new byte[12][12];

	static {
		for (int j = 0; j < 12; j++) {
			for (int i = 0; i < 12; i++) {
				// Cells in the outer two rows and columns on each side get BOTH; the 8x8 middle
				// gets NONE.
				byte b = j < 2 || j >= 10 || i < 2 || i >= 10 ? Oldschool.BOTH : Oldschool.NONE;
				BOARD_PATTERN[j][i] = b;
			}
		}
	}

	public ChessGameSetup() {
		// Copies the pattern row by row, so each setup gets its own grid.
		for (int i = 0; i < 12; i++)
			System.arraycopy(BOARD_PATTERN[i], 0, expboard[i], 0, 12);
	}

	public void increaseFiftyMoveCounter() {
		fiftyMoveCounter++;
	}

	public void resetFiftyMoveCounter() {
		fiftyMoveCounter = 0;
	}

	public boolean isFiftyMoveDrawClaimable() {
		// True once increaseFiftyMoveCounter has been called 100 times since the last reset.
		return fiftyMoveCounter >= 100;
	}

	public boolean isRepetitionDrawClaimable() {
		String fen = getFen();
		Integer count = repetitionMap.get(fen);
		// Claimable when the current position string has been stored three or more times; each
		// position must be stored for it to count.
		return count != null && count >= 3;
	}

	public void storeFenForRepetitionCheck() {
		String fen = getFen();
		Integer count = repetitionMap.get(fen);
		if (count == null)
			repetitionMap.put(fen, 1);
		else
			repetitionMap.put(fen, count + 1);
	}

	private static final Map<Byte, String> fenPieceMap;

	static {
		fenPieceMap = new HashMap<Byte, String>();
		fenPieceMap.put(Oldschool.WPAWN, "P");
		fenPieceMap.put(Oldschool.WKNIGHT, "N");
		fenPieceMap.put(Oldschool.WBISHOP, "B");
		fenPieceMap.put(Oldschool.WROOK, "R");
		fenPieceMap.put(Oldschool.WQUEEN, "Q");
		fenPieceMap.put(Oldschool.WKING, "K");
		fenPieceMap.put(Oldschool.BPAWN, "p");
		fenPieceMap.put(Oldschool.BKNIGHT, "n");
		fenPieceMap.put(Oldschool.BBISHOP, "b");
		fenPieceMap.put(Oldschool.BROOK, "r");
		fenPieceMap.put(Oldschool.BQUEEN, "q");
		fenPieceMap.put(Oldschool.BKING, "k");
	}

	public String getFen() {
		StringBuilder fen = new StringBuilder();
		// counter is the run of empty squares in the current row, written as a digit before the
		// next piece and at row end: a row whose only piece is a white pawn on its fourth cell
		// gives "3P4".
		int counter = 0;
		byte code;
		for (int i = 2; i < 10; i++) {
			for (int j = 2; j < 10; j++) {
				// The outer loop walks y (ranks 8 down to 1) and the inner loop walks x (files a
				// to h), matching FEN order; a code of zero counts as an empty square.
				code = expboard[j][i];
				if (code != 0) {
					if (counter > 0)
						fen.append(counter);
					fen.append(fenPieceMap.get(code));
					counter = 0;
				} else {
					counter++;
				}
			}
			if (counter > 0)
				fen.append(counter);
			if (i < 9)
				fen.append("/");
			counter = 0;
		}
		StringBuilder castling = new StringBuilder();
		// The flag must already exist, since getFlag asserts it. Lowercase letters in it become
		// uppercase castling letters, and uppercase letters become lowercase.
		String cs = getFlag("cs");
		if (cs.indexOf("k") != -1)
			castling.append("K");
		if (cs.indexOf("q") != -1)
			castling.append("Q");
		if (cs.indexOf("K") != -1)
			castling.append("k");
		if (cs.indexOf("Q") != -1)
			castling.append("q");
		if (castling.length() == 0)
			castling.append("-");

		// Only placement, side to move ("1" gives "w", any other value "b"), castling and en
		// passant are written, with no move counters. So the same position reached at different
		// move numbers gives the same string for repetition counting.
		fen.append(" ").append(getFlag("sm").equals("1") ? "w" : "b").append(" ").append(castling).append(" ").append(getFlag("ep"));

		return fen.toString();
	}

	@Override
	public Map<Integer, Map<Piece.Type, Integer>> getPieceCounts() {
		Map<Integer, Map<Piece.Type, Integer>> pieceCounts = new HashMap<Integer, Map<Piece.Type, Integer>>();

		// first initialize the data structure
		for (int i = 1; i <= 2; i++) {
			// Colors 1 and 2 each start with all six Chess types at zero, so the lookups below
			// fail on any other color or type.
			Map<Piece.Type, Integer> map = new HashMap<Piece.Type, Integer>();
			map.put(Chess.KING, 0);
			map.put(Chess.QUEEN, 0);
			map.put(Chess.ROOK, 0);
			map.put(Chess.BISHOP, 0);
			map.put(Chess.KNIGHT, 0);
			map.put(Chess.PAWN, 0);
			pieceCounts.put(i, map);
		}

		// now iterate over the pieces and count them
		for (Piece piece : getPieces()) {
			Map<Piece.Type, Integer> pieceTypes = pieceCounts.get(piece.getColor());
			Assert.assertNotNull(pieceTypes);
			Integer count = pieceTypes.get(piece.getType());
			Assert.assertNotNull(count);
			pieceTypes.put(piece.getType(), count + 1);
		}

		// Each side must hold exactly one king.
		Assert.assertTrue(pieceCounts.get(1).get(Chess.KING).equals(1));
		Assert.assertTrue(pieceCounts.get(2).get(Chess.KING).equals(1));

		return pieceCounts;
	}

	public boolean hasMatingMaterial(int playerColor) {
		// Reuses getPieceCounts, so its king assertions also apply here.
		Map<Integer, Map<Piece.Type, Integer>> pieceCounts = getPieceCounts();

		// search for other pieces...
		int queens = pieceCounts.get(playerColor).get(Chess.QUEEN);
		if (queens > 0)
			return true;
		int rooks = pieceCounts.get(playerColor).get(Chess.ROOK);
		if (rooks > 0)
			return true;
		int pawns = pieceCounts.get(playerColor).get(Chess.PAWN);
		if (pawns > 0)
			return true;
		int bishops = pieceCounts.get(playerColor).get(Chess.BISHOP);
		int knights = pieceCounts.get(playerColor).get(Chess.KNIGHT);
		// Two bishops, a bishop plus a knight, or three knights suffice; a lone bishop, or up to
		// two knights without a bishop, returns false.
		if (bishops > 1)
			return true;
		if (bishops == 1 && knights > 0)
			return true;
		if (knights > 2)
			return true;
		return false;
	}
}
