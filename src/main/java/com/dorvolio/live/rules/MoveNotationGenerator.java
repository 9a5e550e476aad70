package com.dorvolio.live.rules;

/**
 * Generator interface for any move notation (SAN, PGN, FIDE e.t.c.).
 */
public interface MoveNotationGenerator {

	String getMoveNotation(GameMove move);
}
