/*
 * Holds one snapshot of a game's state in public final fields that are set once in the
 * constructor, with a toString for logging. The players, abortables, clocks, draws and results
 * lists are wrapped in unmodifiable views, so code holding this object cannot add or remove their
 * entries. Each view still reflects later changes made to the list the caller passed in.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Game;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameState {

    public final Long gameId;
	
	public final Game.ServerStatus serverStatus;
	
	public final List<UserImpl> players;

	public final List<Boolean> abortables;
    
    public final Integer seq;

    public final String moves;
	
	public final List<Long> clocks;

	public final List<UserImpl> draws;

	public final Boolean repeated;

	public final List<Game.Result> results;
	
	public final List<Double> grudgeMatchScores;
	
	public final Long tournamentId;
	
	public final List<Double> tournamentScores;
	
    public final List<Long> toggleRates;   
   
	public GameState(Long gameId, Game.ServerStatus serverStatus, List<UserImpl> players, List<Boolean> abortables, Integer seq,
			String moves, List<Long> clocks, List<UserImpl> draws, Boolean repeated,
			List<Game.Result> results, List<Double> grudgeMatchScores, Long tournamentId, List<Double> tournamentScores,
			List<Long> toggleRates)
	{
		this.gameId = gameId;
        this.serverStatus = serverStatus;
   		// A null players, abortables, clocks or draws argument becomes an empty unmodifiable list,
   		// so readers of these four fields can iterate without checking for null.
   		this.players = (players != null) ? Collections.unmodifiableList(players) : Collections.unmodifiableList(new LinkedList<UserImpl>());
		this.abortables = (abortables != null) ? Collections.unmodifiableList(abortables) : Collections.unmodifiableList(new LinkedList<Boolean>());
		this.seq = seq;
		this.moves = moves;
		this.clocks = (clocks != null) ? Collections.unmodifiableList(clocks) : Collections.unmodifiableList(new LinkedList<Long>());
		this.draws = (draws != null) ? Collections.unmodifiableList(draws) : Collections.unmodifiableList(new LinkedList<UserImpl>());
		this.repeated = repeated;
		// Unlike the four lists above, a null results argument stays null, so readers must check
		// this field before using it.
		this.results = (results != null) ? Collections.unmodifiableList(results) : null; 
	    // grudgeMatchScores, tournamentScores and toggleRates are stored exactly as passed, with
	    // no empty-list default and no unmodifiable wrapper, so any of them may be null.
	    this.grudgeMatchScores = grudgeMatchScores; 
	    this.tournamentId = tournamentId;
	    this.tournamentScores = tournamentScores;
        this.toggleRates = toggleRates;
	}
    
    @Override
    public String toString() {
    	// The two user lists are printed through UserImpl.usersShortlyToString; every other field
    	// uses its own toString.
    	return new StringBuilder()
    	    .append(getClass().getSimpleName()).append("{")
    	    .append("gameId=").append(gameId)
    	    .append(", serverStatus=").append(serverStatus)
    	    .append(", players=").append(UserImpl.usersShortlyToString(players))
    	    .append(", abortables=").append(abortables)
    	    .append(", seq=").append(seq)
    	    .append(", moves=").append(moves)
    	    .append(", clocks=").append(clocks)
    	    .append(", draws=").append(UserImpl.usersShortlyToString(draws))
    	    .append(", repeated=").append(repeated)
    	    .append(", results=").append(results)
    	    .append(", grudgeMatchScores=").append(grudgeMatchScores)
    	    .append(", tournamentId=").append(tournamentId)
    	    .append(", tournamentScores=").append(tournamentScores)
    	    .append(", toggleRates=").append(toggleRates)
    	    .append("}")
    	    .toString();
    }
}
