/*
 * Handles events on a tournament channel using four handlers, keyed by event name in the map that
 * initEventHandlers builds on top of the superclass map. Full snapshot events and state events
 * both build a TournamentImpl from the "tournament", "standings" and "games" entries. A snapshot
 * is handed to the user through notifyTournamentEntered. A state change is merged into the
 * tournament the user already holds with the same id, or passed on as parsed when none is found.
 * Game and bye events forward a single game, or a tournament id and round, to the tournament
 * listener. Each handler logs its data at debug level and skips the listener call when no listener
 * is set.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TournamentGameImpl;
import com.dorvolio.live.client.impl.TournamentImpl;
import com.dorvolio.live.client.impl.TournamentUserStandingImpl;
import com.dorvolio.live.tools.Assert;

import java.util.List;
import java.util.Map;

/**
 * The tournament channel handler.
 */
public class TournamentChannelHandler extends GenericMultiEventChannelHandler {

	protected static final String EVENT_FULL_TOURNAMENT = "FullTournament";
	protected static final String EVENT_TOURNAMENT_STATE = "TournamentState";
	protected static final String EVENT_TOURNAMENT_GAME = "TournamentGame";
	protected static final String EVENT_TOURNAMENT_BYE = "TournamentBye";

	/**
	 * Standings and games are set on the parsed tournament before it is handed on, so the user and
	 * the listener both receive the complete object.
	 */
	protected class FullTournamentEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
			if (Constants.LOG.isDebugEnabled()) {
				Constants.LOG.debug("FullTournament received: user=" + user.getUsername() + ", channel=" + channelId + ", data="
						+ data);
			}
			TournamentImpl tournament = ParseUtils.parseTournament(data.get("tournament"), user);
			List<TournamentUserStandingImpl> standings = ParseUtils.parseTournamentStandings(data.get("standings"));
			List<TournamentGameImpl> games = ParseUtils.parseTournamentGames(data.get("games"), user);
			tournament.setStandings(standings);
			tournament.setGames(games);

			// The user is told about the tournament whether or not a listener is set, and before
			// the listener call.
			user.notifyTournamentEntered(tournament);
			if (user.getTournamentListener() != null) {
				user.getTournamentListener().onFullTournamentReceived(tournament);
			}
		}
	}

	protected class TournamentStateEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
			if (Constants.LOG.isDebugEnabled()) {
				Constants.LOG.debug("TournamentStateState received: user=" + user.getUsername() + ", channel=" + channelId
						+ ", data=" + data);
			}
			TournamentImpl tournament = ParseUtils.parseTournament(data.get("tournament"), user);
			List<TournamentUserStandingImpl> standings = ParseUtils.parseTournamentStandings(data.get("standings"));
			List<TournamentGameImpl> games = ParseUtils.parseTournamentGames(data.get("games"), user);
			tournament.setStandings(standings);
			tournament.setGames(games);

			// When the user already holds this id, the stored instance is updated in place and
			// passed to the listener instead of the freshly parsed copy.
			TournamentImpl userTournament = user.getTournamentById(tournament.getId());
			if (userTournament != null) {
				// Update it with new data
				userTournament.update(tournament);
			} else {
				// No stored tournament exists: the parsed copy goes to the listener but is not
				// registered with the user here.
				userTournament = tournament;
			}
			if (user.getTournamentListener() != null) {
				user.getTournamentListener().onTournamentStateChanged(userTournament);
			}
		}
	}

	protected class TournamentGameEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
			if (Constants.LOG.isDebugEnabled()) {
				Constants.LOG.debug("TournamentGame received: user=" + user.getUsername() + ", channel=" + channelId + ", data="
						+ data);
			}
			// Only the "game" entry is read; no stored tournament is looked up or updated.
			TournamentGameImpl game = ParseUtils.parseTournamentGame(data.get("game"));
			if (user.getTournamentListener() != null) {
				user.getTournamentListener().onTournamentGameReceived(game);
			}
		}
	}

	protected class TournamentByeEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
			if (Constants.LOG.isDebugEnabled()) {
				Constants.LOG.debug("TournamentBye received: user=" + user.getUsername() + ", channel=" + channelId + ", data="
						+ data);
			}
			// The raw map is read directly instead of through parseTournament, because only the id
			// and current round are needed.
			Map tournament = (Map) data.get("tournament");
			Long id = (Long) tournament.get("id");
			Long currentround = (Long) tournament.get("currentround");
			// Both fields are required; the asserts run after the casts, before any listener call.
			Assert.assertNotNull(id);
			Assert.assertNotNull(currentround);
			if (user.getTournamentListener() != null) {
				// The round is narrowed with intValue, so a Long 3 reaches the listener as the int
				// 3.
				user.getTournamentListener().onTournamentBye(id, currentround.intValue());
			}
		}
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		// Entries are added to the superclass map, so a key already used there is replaced by the
		// handler given here.
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_FULL_TOURNAMENT, new FullTournamentEventHandler());
		rv.put(EVENT_TOURNAMENT_STATE, new TournamentStateEventHandler());
		rv.put(EVENT_TOURNAMENT_GAME, new TournamentGameEventHandler());
		rv.put(EVENT_TOURNAMENT_BYE, new TournamentByeEventHandler());
		return rv;
	}
}
