/*
 * Records one user's standing in one tournament as an immutable value: start place, current place,
 * score, opponent score and rating. The tournament id and the user are checked with
 * Assert.assertNotNull at construction, and together they form the identity used by equals and
 * hashCode. The other five values may be null and take no part in equality.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.TournamentUserStanding;
import com.dorvolio.live.client.User;
import com.dorvolio.live.tools.Assert;

/**
 * Base tournament user standing implementation.
 */
public class TournamentUserStandingImpl implements TournamentUserStanding {

	private final Long tournamentId;
	private final User user;
	private final Integer startPlace;
	private final Integer place;
	private final Float score;
	private final Float opponentScore;
	private final Integer rating;

	public TournamentUserStandingImpl(Long tournamentId, User user, Integer startPlace, Integer place, Float score, Float opponentScore, Integer rating) {
		// Only the two key values are asserted. The rest are stored as given, null included.
		Assert.assertNotNull(tournamentId);
		Assert.assertNotNull(user);
		this.tournamentId = tournamentId;
		this.user = user;

		this.startPlace = startPlace;
		this.place = place;
		this.score = score;
		this.opponentScore = opponentScore;
		this.rating = rating;
	}

	public Long getTournamentId() {
		return tournamentId;
	}

	public User getUser() {
		return user;
	}

	public Integer getStartPlace() {
		return startPlace;
	}

	public Integer getPlace() {
		return place;
	}

	public Float getScore() {
		return score;
	}

	public Float getOpponentScore() {
		return opponentScore;
	}

	public Integer getRating() {
		return rating;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TournamentUserStandingImpl that = (TournamentUserStandingImpl) o;

		// A newer snapshot for the same user in the same tournament is equal to an older one, even
		// when its place or score differs.
		return tournamentId.equals(that.tournamentId) && user.equals(that.user);

	}

	@Override
	public int hashCode() {
		// Combines the two hashes as 31 * h(tournamentId) + h(user), using exactly the fields
		// compared in equals.
		int result = tournamentId.hashCode();
		result = 31 * result + user.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"tournamentId=" + tournamentId +
				", user=" + ((user != null) ? user.getUsername() + "(" + user.getAuthKey() + ")" : null) +
				", startPlace=" + startPlace +
				", place=" + place +
				", score=" + score +
				", opponentScore=" + opponentScore +
				", rating=" + rating +
				'}';
	}
}
