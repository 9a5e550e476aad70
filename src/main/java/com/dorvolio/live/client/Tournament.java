/*
 * Read-only view of one tournament: identity, owner and status, registered player names, round
 * progress, server and start times, time control, and entry limits on membership, player count and
 * rating, plus trophy URLs, standings and games.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.util.GameTimeConfig;

import java.util.Date;
import java.util.List;

/**
 * Tournament.
 */
public interface Tournament {
    Long getId();

    String getTitle();

    User getOwner();

    TournamentStatus getStatus();

    List<String> getPlayers();

    boolean isPlayer(String username);

    Integer getCurrentRound();

    Date getServerTime();

    Date getStartTime();

    GameTimeConfig getTimeConfig();

    Boolean getTitled();

    Boolean getRated();

    Integer getRequiredMembershipLevel();

    Integer getMinPlayers();

    Integer getMaxPlayers();

    Integer getMinRating();

    Integer getMaxRating();

    Integer getTotalRounds();

    List<String> getTrophyUrls();

    List<TournamentUserStanding> getStandings();

    List<TournamentGame> getGames();
}
