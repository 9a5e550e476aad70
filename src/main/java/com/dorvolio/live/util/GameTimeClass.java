/*
 * Names three game time classes, each paired with a lowercase string, and converts such a string
 * back to its constant.
 */
package com.dorvolio.live.util;

public enum GameTimeClass {

    LIGHTNING("lightning"),
    BLITZ("blitz"),
    STANDARD("standard");

    private String value;

    GameTimeClass(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static GameTimeClass getInstance(String gtc) {
        for (GameTimeClass gameTimeClass : values()) {
            // A null input returns null; this check can sit inside the loop because the enum
            // always has constants.
            if (gtc == null) {
                return null;
            }

            if (gtc.equals(gameTimeClass.getValue())) {
                return gameTimeClass;
            }
        }
        // Matching is exact and case-sensitive, so "Blitz" or any unknown string throws.
        throw new IllegalArgumentException("No such " + GameTimeClass.class.getSimpleName());
    }

}
