/*
 * Holds the state of one tournament as a mutable bean: identity, owner, status, player usernames,
 * times, entry limits, and the standings and games lists. Values arrive one by one through the
 * setters or in bulk through update, which merges another Tournament over this one field by field
 * and skips nulls. Identity for equals and hashCode is the id alone. Standings and games are
 * handed out as fresh lists, so adding to or removing from a returned list leaves the stored one
 * untouched.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentGame;
import com.dorvolio.live.client.TournamentStatus;
import com.dorvolio.live.client.TournamentUserStanding;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.util.DateTimeUtils;
import com.dorvolio.live.util.GameTimeConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base tournament implementation.
 */
public class TournamentImpl implements Tournament {

	private Long id;
	private String title;
	private User owner;
	private TournamentStatus status;
	/**
	 * Player usernames. setPlayers stores the caller's list by reference, so the caller's later
	 * changes show through here, while update stores a copy.
	 */
	private List<String> players;
	private Integer currentRound;
	private Date serverTime;
	private Date startTime;
	private GameTimeConfig timeConfig;
	private Boolean titled;
	private Boolean rated;
	private Integer requiredMembershipLevel;
	private Integer minPlayers;
	private Integer maxPlayers;
	private Integer minRating;
	private Integer maxRating;
	private Integer totalRounds;
	private List<String> trophyUrls;

	/**
	 * Both lists are held with a wildcard so the setters accept lists of any subtype, such as
	 * TournamentUserStandingImpl; the getters widen them to the interface type by copying.
	 */
	private List<? extends TournamentUserStanding> standings;
	private List<? extends TournamentGame> games;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public TournamentStatus getStatus() {
		return status;
	}

	public void setStatus(TournamentStatus status) {
		this.status = status;
	}

	public List<String> getPlayers() {
		return players;
	}

	public void setPlayers(List<String> playerUsernames) {
		this.players = playerUsernames;
	}

	/**
	 * Reads the field once into a local so the null check and the contains call see the same list.
	 * A null list means nobody is a player, and matching uses String.equals, so case must match
	 * exactly.
	 */
	public boolean isPlayer(String username) {
		List<String> players = this.players;
		return players != null && players.contains(username);
	}

	public Integer getCurrentRound() {
		return currentRound;
	}

	public void setCurrentRound(Integer currentRound) {
		this.currentRound = currentRound;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public GameTimeConfig getTimeConfig() {
		return timeConfig;
	}

	public void setTimeConfig(GameTimeConfig timeConfig) {
		this.timeConfig = timeConfig;
	}

	public Boolean getTitled() {
		return titled;
	}

	public void setTitled(Boolean titled) {
		this.titled = titled;
	}

	public Boolean getRated() {
		return rated;
	}

	public void setRated(Boolean rated) {
		this.rated = rated;
	}

	public Integer getRequiredMembershipLevel() {
		return requiredMembershipLevel;
	}

	public void setRequiredMembershipLevel(Integer requiredMembershipLevel) {
		this.requiredMembershipLevel = requiredMembershipLevel;
	}

	public Integer getMinPlayers() {
		return minPlayers;
	}

	public void setMinPlayers(Integer minPlayers) {
		this.minPlayers = minPlayers;
	}

	public Integer getMaxPlayers() {
		return maxPlayers;
	}

	public void setMaxPlayers(Integer maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public Integer getMinRating() {
		return minRating;
	}

	public void setMinRating(Integer minRating) {
		this.minRating = minRating;
	}

	public Integer getMaxRating() {
		return maxRating;
	}

	public void setMaxRating(Integer maxRating) {
		this.maxRating = maxRating;
	}

	public Integer getTotalRounds() {
		return totalRounds;
	}

	public void setTotalRounds(Integer totalRounds) {
		this.totalRounds = totalRounds;
	}

	public List<String> getTrophyUrls() {
		return trophyUrls;
	}

	public void setTrophyUrls(List<String> trophyUrls) {
		this.trophyUrls = trophyUrls;
	}

	/**
	 * Copying widens List<? extends TournamentUserStanding> to List<TournamentUserStanding>
	 * without an unchecked cast and detaches the result, though the elements themselves are
	 * shared. Null stays null rather than becoming an empty list.
	 */
	public List<TournamentUserStanding> getStandings() {
		return standings != null ? new ArrayList<TournamentUserStanding>(standings) : null;
	}

	/**
	 * Stores the given list itself, with no copy.
	 */
	public void setStandings(List<? extends TournamentUserStanding> standings) {
		this.standings = standings;
	}

	public List<TournamentGame> getGames() {
		return games != null ? new ArrayList<TournamentGame>(games) : null;
	}

	public void setGames(List<? extends TournamentGame> games) {
		this.games = games;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TournamentImpl that = (TournamentImpl) o;

		// Equality rests on id alone, so two tournaments with different titles but the same id are
		// equal, and two tournaments with null ids are equal to each other.
		return id != null ? id.equals(that.id) : that.id == null;

	}

	@Override
	public int hashCode() {
		// Matches equals, with a null id hashing to 0. Because setId and update can change the id,
		// the hash changes with it: an instance added to a hash set before its id was set is not
		// found there afterwards.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Builds text such as TournamentImpl{id=7, title="Spring", owner=name(key), ...}. The
		// title is quoted only when present, so a missing title prints bare as null.
		StringBuilder rv = new StringBuilder(getClass().getSimpleName());
		rv.append("{");
		rv.append("id=").append(id);
		rv.append(", title=");
		if (title != null) {
			rv.append('"').append(title).append('"');
		} else {
			rv.append(title);
		}
		rv.append(", owner=");
		if (owner != null) {
			// Shows the owner as username with the auth key in parentheses rather than through the
			// owner's own toString. For a UserImpl owner the key part prints as null.
			rv.append(owner.getUsername()).append('(').append(owner.getAuthKey()).append(')');
		} else {
			rv.append(owner);
		}
		rv.append(", status=").append(status);
		rv.append(", players=").append(players);
		rv.append(", currentRound=").append(currentRound);
		// The dates go through DateTimeUtils.fromDateTime only when set, because the null case is
		// appended directly.
		rv.append(", serverTime=").append(serverTime != null ? DateTimeUtils.fromDateTime(serverTime) : null);
		rv.append(", startTime=").append(startTime != null ? DateTimeUtils.fromDateTime(startTime) : null);
		rv.append(", timeConfig=").append(timeConfig);
		rv.append(", titled=").append(titled);
		rv.append(", rated=").append(rated);
		rv.append(", requiredMembershipLevel=").append(requiredMembershipLevel);
		rv.append(", minPlayers=").append(minPlayers);
		rv.append(", maxPlayers=").append(maxPlayers);
		rv.append(", minRating=").append(minRating);
		rv.append(", maxRating=").append(maxRating);
		rv.append(", totalRounds=").append(totalRounds);
		rv.append(", standings=").append(standings);
		rv.append(", games=").append(games);
		rv.append('}');
		return rv.toString();
	}

	// Helper methods

	public void update(Tournament tournament) {
		// Merges another tournament into this one. Each value that is non-null there replaces the
		// value here, and each null leaves the current value alone, so update can add or change
		// fields but never clear them. A null argument throws NullPointerException at this first
		// getter.
		if (tournament.getId() != null) {
			setId(tournament.getId());
		}
		if (tournament.getTitle() != null) {
			setTitle(tournament.getTitle());
		}
		if (tournament.getOwner() != null) {
			setOwner(tournament.getOwner());
		}
		if (tournament.getStatus() != null) {
			setStatus(tournament.getStatus());
		}
		if (tournament.getPlayers() != null) {
			// Copies the players into a new ArrayList so later changes to the source's list do not
			// reach this one.
			setPlayers(new ArrayList<String>(tournament.getPlayers()));
		}
		if (tournament.getServerTime() != null) {
			setServerTime(tournament.getServerTime());
		}
		if (tournament.getStartTime() != null) {
			setStartTime(tournament.getStartTime());
		}
		if (tournament.getTimeConfig() != null) {
			// Builds a new GameTimeConfig from the source's base time and increment instead of
			// sharing the source's instance.
			setTimeConfig(new GameTimeConfig(tournament.getTimeConfig().getBaseTime(), tournament.getTimeConfig().getTimeIncrement()));
		}
		if (tournament.getCurrentRound() != null) {
			setCurrentRound(tournament.getCurrentRound());
		}
		if (tournament.getRequiredMembershipLevel() != null) {
			setRequiredMembershipLevel(tournament.getRequiredMembershipLevel());
		}
		if (tournament.getMinPlayers() != null) {
			setMinPlayers(tournament.getMinPlayers());
		}
		if (tournament.getMaxPlayers() != null) {
			setMaxPlayers(tournament.getMaxPlayers());
		}
		if (tournament.getMinRating() != null) {
			setMinRating(tournament.getMinRating());
		}
		if (tournament.getMaxRating() != null) {
			setMaxRating(tournament.getMaxRating());
		}
		if (tournament.getTitled() != null) {
			setTitled(tournament.getTitled());
		}
		if (tournament.getRated() != null) {
			setRated(tournament.getRated());
		}
		if (tournament.getTotalRounds() != null) {
			setTotalRounds(tournament.getTotalRounds());
		}
		// getStandings is called twice here. On a TournamentImpl source each call returns a fresh
		// copy, so the list stored is the second copy and not the source's own list; games work
		// the same way.
		if (tournament.getStandings() != null) {
			setStandings(tournament.getStandings());
		}
		if (tournament.getGames() != null) {
			setGames(tournament.getGames());
		}
	}
}
