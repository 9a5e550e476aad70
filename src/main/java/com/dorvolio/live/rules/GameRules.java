package com.dorvolio.live.rules;

import java.util.Collection;
import java.util.List;

/**
 * Common interface for game rules.
 */
public interface GameRules {

	/**
	 * Creates the default setup for the game including board-related information.
	 *
	 * @return game setup instance
	 */
	GameSetup createDefaultGameSetup();

	/**
	 * Creates and returns all possible (legal) moves for the specified setup.
	 *
	 * @param gameSetup game setup containing all the required information
	 * @return all legal moves for the specified setup
	 */
	Collection<GameMove> getLegalMoves(GameSetup gameSetup);

	/**
	 * Checks whether given GameMove is legal (possible) move for the specified
	 * setup.
	 *
	 * @param move      game move instance
	 * @param gameSetup game setup containing all the required information
	 * @return <CODE>true</CODE> if specified move is legal in the
	 * specified position, <CODE>false</CODE> otherwise
	 */
	boolean isMoveLegal(GameMove move, GameSetup gameSetup);

	/**
	 * Immediately performs specified move.
	 *
	 * @param move      game move instance
	 * @param gameSetup game setup containing all the required information
	 */
	void makeMove(GameMove move, GameSetup gameSetup);

	/**
	 * Lists possible results and score for specified game setup.
	 *
	 * @param gameSetup game setup containing all the required information
	 * @return result list
	 */
	List<GameResult> getResultList(GameSetup gameSetup);
}
