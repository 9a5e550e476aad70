package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.Piece;

/**
 * Piece that caches a byte code, the color base (WHITE for color 1, else BLACK) plus its type's
 * code. It pushes that code to its ChessArea whenever its type or color changes, so the setup's
 * expboard stays current.
 */
class ChessPiece extends Piece {

	private byte code;

	public ChessPiece(GameSetup gameSetup, String id, ChessPiece.Type type, int color) {
		super(gameSetup, id, type, color);
		updateCode();
	}

	@Override
	public void setType(Piece.Type type) {
		super.setType(type);
		updateCode();
		// A piece with no area has nothing to update; otherwise the cast requires the area to be a
		// ChessArea.
		ChessArea area = (ChessArea) getArea();
		if (area != null)
			area.setCode(code);
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
		updateCode();
		ChessArea area = (ChessArea) getArea();
		if (area != null)
			area.setCode(code);
	}

	public byte getCode() {
		return code;
	}

	private void updateCode() {
		code = getColor() == 1 ? Oldschool.WHITE : Oldschool.BLACK;
		code += ((ChessPiece.Type) getType()).getCode();
	}

	/**
	 * Chess piece type carrying the byte code that updateCode adds to the color base.
	 */
	public static class Type extends Piece.Type {

		private final byte code;

		public Type(String typeId, byte code) {
			super(typeId);
			this.code = code;
		}

		public byte getCode() {
			return code;
		}
	}
}
