package com.dorvolio.live.rules;

import com.dorvolio.live.tools.Assert;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class holds complete state of the physical game at particular moment. It
 * (together with rules requirements) fully defines what moves are possible and
 * which are not for one or another player.
 */
public abstract class GameSetup {

	/**
	 * All available areas.
	 */
	protected final Map<String, Area> areaMap = new HashMap<String, Area>();

	/**
	 * All available pieces.
	 */
	protected final Map<String, Piece> pieceMap = new HashMap<String, Piece>();

	/**
	 * All available flags (text states of the game).
	 */
	protected final Map<String, Flag> flagMap = new HashMap<String, Flag>();

	public Map<String, Area> getAreaMap() {
		return areaMap;
	}

	public Collection<Area> getAreas() {
		return areaMap.values();
	}

	public Map<String, Piece> getPieceMap() {
		return pieceMap;
	}

	public Collection<Piece> getPieces() {
		return pieceMap.values();
	}

	public Map<String, Flag> getFlagMap() {
		return flagMap;
	}

	public Collection<Flag> getFlags() {
		return flagMap.values();
	}

	/**
	 * A piece with an id already present replaces the earlier entry.
	 */
	void registerPiece(Piece piece) {
		pieceMap.put(piece.getId(), piece);
	}

	void unregisterPiece(Piece piece) {
		// Fails if the piece was never registered.
		Assert.assertNotNull(pieceMap.remove(piece.getId()));
	}

	void registerArea(Area area) {
		areaMap.put(area.getId(), area);
	}

	public Area getArea(String id) {
		return areaMap.get(id);
	}

	public Piece getPiece(String id) {
		return pieceMap.get(id);
	}

	/**
	 * Creates the flag on first use; the Flag constructor rejects a null value.
	 */
	public void setFlag(String id, String value) {
		Flag flag = flagMap.get(id);
		if (flag == null)
			flagMap.put(id, flag = new Flag(id, value));
		flag.setValue(value);
	}

	/**
	 * The flag must already exist, or the assertion fails.
	 */
	public String getFlag(String id) {
		Flag flag = flagMap.get(id);
		Assert.assertNotNull(flag);
		return flag.getValue();
	}

	public abstract Map<Integer, Map<Piece.Type, Integer>> getPieceCounts();

	public static class Flag {
		private final String id;
		private String value;

		public Flag(String id, String value) {
			Assert.assertNotNull(id);
			Assert.assertNotNull(value);
			this.id = id;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			// Flags are equal by id only; the value is ignored.
			return o != null && id.equals(((Flag) o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}
}
