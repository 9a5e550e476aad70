/*
 * One user's standing in one tournament: start and current place, score, opponents' score and
 * rating.
 */
package com.dorvolio.live.client;

/**
 * User Standing info.
 */
public interface TournamentUserStanding {

    Long getTournamentId();

    User getUser();

    Integer getStartPlace();

    Integer getPlace();

    Float getScore();

    Float getOpponentScore();

    Integer getRating();
}
