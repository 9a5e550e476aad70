package com.dorvolio.live.rules;

import com.dorvolio.live.tools.Assert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Game area (cell or field of the board on which certain game pieces could be
 * placed).
 */
public class Area {

	/**
	 * Default maximum piece count.
	 */
	public static final int DEFAULT_PIECE_AT_SQUARE_COUNT = 1;

	/**
	 * Reference to the {@link GameSetup} instance.
	 */
	private final GameSetup gameSetup;

	/**
	 * Area identifier.
	 */
	private final String id;

	/**
	 * Color of the area.
	 */
	private final int color;

	/**
	 * Pieces contained in the area.
	 */
	private final Collection<Piece> pieces;

	/**
	 * Registration with the setup happens in the constructor, so a null setup throws only after
	 * the fields are set.
	 */
	public Area(GameSetup gameSetup, String id, int color) {
		pieces = new HashSet<Piece>(1);

		Assert.assertNotNull(id);
		this.id = id;
		this.color = color;
		this.gameSetup = gameSetup;
		this.gameSetup.registerArea(this);
	}

	public String getId() {
		return id;
	}

	public int getColor() {
		return color;
	}

	public void addPiece(Piece piece) {
		// A piece may be added to the same area only once.
		Assert.assertFalse(pieces.contains(piece));
		pieces.add(piece);
		// Keeps the piece's back link in step with this area.
		piece.setAreaLink(this);
	}

	public void removePiece(Piece piece) {
		Assert.assertTrue(pieces.contains(piece));
		pieces.remove(piece);
		piece.setAreaLink(null);
	}

	public Collection<Piece> getPieces() {
		return pieces;
	}

	public void clear() {
		// Iterates a copy, since removePiece changes the set.
		for (Piece p : new ArrayList<Piece>(pieces)) {
			removePiece(p);
			p.destroy();
		}
		Assert.assertTrue(pieces.isEmpty());
	}

	@Override
	public boolean equals(Object o) {
		// Areas are equal by id alone; any non-Area argument throws ClassCastException.
		return o != null && id.equals(((Area) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
