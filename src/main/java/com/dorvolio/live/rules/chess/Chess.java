package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.Piece;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the six chess piece types, each with a one-letter id and a byte code, and maps ids back to
 * their types.
 */
public final class Chess {

	public static final ChessPiece.Type KING = new ChessPiece.Type("k", (byte) 6);
	public static final ChessPiece.Type QUEEN = new ChessPiece.Type("q", (byte) 5);
	public static final ChessPiece.Type ROOK = new ChessPiece.Type("r", (byte) 2);
	public static final ChessPiece.Type BISHOP = new ChessPiece.Type("b", (byte) 4);
	public static final ChessPiece.Type KNIGHT = new ChessPiece.Type("n", (byte) 3);
	public static final ChessPiece.Type PAWN = new ChessPiece.Type("p", (byte) 1);

	private static final Map<String, Piece.Type> idToType = new HashMap<String, Piece.Type>();

	static {
		idToType.put(KING.getTypeId(), KING);
		idToType.put(QUEEN.getTypeId(), QUEEN);
		idToType.put(ROOK.getTypeId(), ROOK);
		idToType.put(BISHOP.getTypeId(), BISHOP);
		idToType.put(KNIGHT.getTypeId(), KNIGHT);
		idToType.put(PAWN.getTypeId(), PAWN);
	}

	/**
	 * Returns null for any id not registered; lookup is case-sensitive, so "K" finds nothing.
	 */
	public static Piece.Type getPieceType(String id) {
		return idToType.get(id);
	}
}
