/*
 * Player color with an integer code: 0 undefined, 1 white, 2 black.
 */
package com.dorvolio.live.client;

/**
 * Piece color (or sort of player color).
 */
public enum PieceColor {
    UNDEFINED(0),
    WHITE(1),
    BLACK(2),
    ;

    private Integer integerValue;

    /**
     * Looks up by ordinal, so null gives UNDEFINED and a code outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static PieceColor fromInteger(Integer integerValue) {
        PieceColor rv = UNDEFINED;

        if (integerValue != null) {
            rv = PieceColor.values()[integerValue];
        }

        return rv;
    }

    private PieceColor(Integer integerValue) {
        this.integerValue = integerValue;
    }

    public Integer toInteger() {
        // UNDEFINED maps back to null; for example, WHITE gives 1.
        return integerValue != PieceColor.UNDEFINED.integerValue ? integerValue : null;
    }
}
