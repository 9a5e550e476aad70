/*
 * Pairs a tournament id with a game id, optionally carrying standings and result strings. Identity
 * rests on the two ids alone: equals and hashCode ignore standings and results. The ids must be
 * non-null because both methods dereference them.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.TournamentGame;
import com.dorvolio.live.client.TournamentUserStanding;
import com.dorvolio.live.tools.Assert;

import java.util.ArrayList;
import java.util.List;

public class TournamentGameImpl implements TournamentGame {
	private final Long tournamentId;
	private final Long gameId;
	private final List<? extends TournamentUserStanding> standings;
	private final List<String> results;

	public TournamentGameImpl(Long tournamentId, Long gameId) {
		this(tournamentId, gameId, null, null);
	}

	public TournamentGameImpl(Long tournamentId, Long gameId, List<? extends TournamentUserStanding> standings,
			List<String> results) {
		Assert.assertNotNull(tournamentId);
		Assert.assertNotNull(gameId);
		this.tournamentId = tournamentId;
		this.gameId = gameId;
		// The lists are stored as given, without copying; either may be null, as the two-argument
		// constructor passes.
		this.standings = standings;
		this.results = results;
	}

	public Long getTournamentId() {
		return tournamentId;
	}

	public Long getGameId() {
		return gameId;
	}

	public List<TournamentUserStanding> getStandings() {
		// Returns a fresh ArrayList copy, so callers can modify it without touching the stored
		// standings; null stays null.
		return standings != null ? new ArrayList<TournamentUserStanding>(standings) : null;
	}

	public List<String> getResults() {
		// Unlike getStandings, the stored list itself is returned, so changes by the caller reach
		// this object.
		return results;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TournamentGameImpl that = (TournamentGameImpl) o;

		// Two instances with equal ids but different standings or results compare equal.
		if (!gameId.equals(that.gameId)) return false;
		if (!tournamentId.equals(that.tournamentId)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = tournamentId.hashCode();
		result = 31 * result + gameId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName())
				.append("{")
				.append("tournamentId=").append(tournamentId)
				.append(", gameId=").append(gameId)
				.append(", standings=").append(standings)
				.append(", results=").append(results)
				.append('}')
				.toString();
	}
}
