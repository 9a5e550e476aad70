package com.dorvolio.live.rules;

/**
 * Game piece placed on an {@link Area} of its {@link GameSetup}.
 */
public class Piece {

	private final GameSetup gameSetup;
	private final String id;
	private Type type;
	private int color;

	/**
	 * Back link to the area holding the piece; the area keeps the forward set.
	 */
	private Area area;

	public Piece(GameSetup gameSetup, String id, Type type, int color) {
		this.gameSetup = gameSetup;
		this.id = id;
		this.type = type;
		this.color = color;
		// Creating a piece registers it with its setup; destroy unregisters it.
		gameSetup.registerPiece(this);
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Area getArea() {
		return area;
	}

	/**
	 * This is package-private, so only classes of this package can change the back link. It must
	 * stay in step with the area's set of pieces.
	 */
	void setAreaLink(Area area) {
		this.area = area;
	}

	public void destroy() {
		gameSetup.unregisterPiece(this);
	}

	/**
	 * Kind of a piece; each kind is a single instance, compared by identity.
	 */
	public static class Type {

		private final String typeId;

		public Type(String typeId) {
			this.typeId = typeId;
		}

		public String getTypeId() {
			return typeId;
		}
	}
}
