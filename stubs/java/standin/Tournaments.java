/*
 * Stand-in for the live chess server (see StandInServer): tournaments are scheduled, joined,
 * left and cancelled; it runs no rounds, so it sends no tournament games or byes.
 */
package standin;

import org.cometd.bayeux.server.ServerSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static standin.StandInServer.map;

class Tournaments {
    static final Pattern TOURNAMENT = Pattern.compile("/tournament/\\d+");

    /** A tournament: the fields its owner scheduled, its status and its players. */
    class Tournament {
        final long id;
        final String owner;
        final Map<String, Object> request;
        String status = "scheduled";
        final Set<String> players = new LinkedHashSet<String>();

        Tournament(long id, String owner, Map<String, Object> request) {
            this.id = id;
            this.owner = owner;
            this.request = request;
        }

        Map<String, Object> toMap() {
            return map("id", id, "status", status, "name", request.get("name"), "owner", server.accounts.get(owner).toMap(),
                    "time", map("basetime", request.get("basetime"), "timeinc", request.get("timeinc")),
                    "rounds", request.get("rounds"), "rated", request.get("rated"), "minml", request.get("minml"),
                    "maxplayers", request.get("maxplayers"), "minplayers", request.get("minplayers"),
                    "minrating", request.get("minrating"), "maxrating", request.get("maxrating"),
                    "titled", request.get("titled"), "starttime", request.get("starttime"),
                    "servertime", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date()),
                    "players", players.toArray());
        }

        /** The tournament, its standings and its games, as FullTournament and TournamentState carry them. */
        Map<String, Object> state(String tid) {
            List<Map<String, Object>> standings = new ArrayList<Map<String, Object>>();
            long place = 1;
            for (String player : players)
                standings.add(map("tournamentid", id, "place", place++, "rating", server.accounts.get(player).ratings[0],
                        "score", 0.0, "opponentscore", 0.0, "user", server.accounts.get(player).toMap()));
            return map("tid", tid, "tournament", toMap(), "standings", standings, "games", new ArrayList<Object>());
        }
    }

    private final StandInServer server;
    final Map<Long, Tournament> tournaments = new LinkedHashMap<Long, Tournament>();

    Tournaments(final StandInServer server) {
        this.server = server;
        server.requests.put("ScheduleTournament", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Tournament tournament = new Tournament(server.nextId(), from.name, data);
                tournaments.put(tournament.id, tournament);
                server.reply(session, "/service/tournament", map("tid", "Tournament", "tournament", tournament.toMap()));
                server.events.added("tournament", tournament.id, (String) data.get("name"), tournament.status, from.name);
            }
        });
        for (final String tid : new String[] {"JoinTournament", "WithdrawFromTournament", "CancelTournament"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    answer(tid, from, session, tournaments.get(data.get("id")), (Long) data.get("id"));
                }
            });
        server.requests.put("QueryTournamentState", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Tournament tournament = tournaments.get(data.get("id"));
                if (tournament != null)
                    server.reply(session, "/tournament/" + tournament.id, tournament.state("TournamentState"));
            }
        });
        server.subscriptions.put(TOURNAMENT, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                Tournament tournament = tournaments.get(Long.valueOf(channel.substring(12)));
                if (tournament != null)
                    server.reply(session, channel, tournament.state("FullTournament"));
            }
        });
    }

    /** Joins, withdraws or cancels; an unknown id or a cancel by another than the owner is refused. */
    private void answer(String tid, StandInServer.Account from, ServerSession session, Tournament tournament, Long id) {
        String refused = tournament == null ? "No such tournament: " + id
                : tid.equals("CancelTournament") && !tournament.owner.equals(from.name) ? "Only its owner may cancel the tournament" : null;
        Map<String, Object> answer = map("id", id, "rsvp", refused == null);
        if (refused != null)
            answer.put("txt", refused);
        String reply = tid.equals("JoinTournament") ? "TournamentJoined" : tid.equals("CancelTournament") ? "TournamentCancelled" : "TournamentWithdrawn";
        server.reply(session, "/service/tournament", map("tid", reply, "tournament", answer));
        if (refused != null)
            return;
        if (tid.equals("JoinTournament"))
            tournament.players.add(from.name);
        else if (tid.equals("WithdrawFromTournament"))
            tournament.players.remove(from.name);
        else {
            tournament.status = "cancelled";
            tournaments.remove(tournament.id);
            server.events.removed(tournament.id);
        }
        server.publish("/tournament/" + tournament.id, tournament.state("TournamentState"));
    }
}
