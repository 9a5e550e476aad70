/*
 * Links one game to its tournament, with standings and result strings.
 */
package com.dorvolio.live.client;

import java.util.List;

/**
 * Tournament Game.
 */
public interface TournamentGame {
    Long getTournamentId();

    Long getGameId();

    List<TournamentUserStanding> getStandings();
    
    List<String> getResults();
}
