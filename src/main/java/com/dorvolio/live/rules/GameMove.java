/*
 * Immutable move of one piece between two areas with optional extra text, compared by value so
 * moves can be matched in collections.
 */
package com.dorvolio.live.rules;

public class GameMove {

	private final Piece piece;
	private final Area fromArea;
	private final Area toArea;
	private final String additionalInfo;

	public GameMove(Piece piece, Area fromArea, Area toArea, String additionalInfo) {
		this.piece = piece;
		this.fromArea = fromArea;
		this.toArea = toArea;
		this.additionalInfo = additionalInfo;
	}

	public Piece getPiece() {
		return piece;
	}

	public Area getFromArea() {
		return fromArea;
	}

	public Area getToArea() {
		return toArea;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	@Override
	public boolean equals(Object o) {
		GameMove move = (GameMove) o;

		// Extra text "q" counts as none, so a move with "q" equals the same move with null but not
		// the same move with "r".
		String ai = additionalInfo;
		if ("q".equals(ai))
			ai = null;

		String moveAi = move.additionalInfo;
		if ("q".equals(moveAi))
			moveAi = null;

		return piece.equals(move.piece) && fromArea.equals(move.fromArea) && toArea.equals(move.toArea)
				&& (ai == null && moveAi == null || ai != null && ai.equals(moveAi));
	}

	@Override
	public int hashCode() {
		String ai = additionalInfo;
		// Applies the same "q"-to-null step as equals, so equal moves hash alike.
		if ("q".equals(ai))
			ai = null;
		return piece.hashCode() ^ fromArea.hashCode() ^ toArea.hashCode() ^ (ai == null ? 0 : ai.hashCode());
	}

	@Override
	public String toString() {
		// A null extra text prints as "null" after the colon.
		return piece.toString() + fromArea + "-" + toArea + ":" + additionalInfo;
	}
}
