/*
 * Stand-in for the live chess server (see StandInServer): challenges, seeks and games. It keeps
 * what the players send and tells both sides; move legality is the client's own rules engine.
 */
package standin;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static standin.StandInServer.map;

class Games {
    static final Pattern SEEK_LISTS = Pattern.compile("/game/(fast)?seek(-[tr])?/~\\d+");
    static final Pattern GAME_LISTS = Pattern.compile("/game(-t)?/~\\d+");
    static final Pattern GAME = Pattern.compile("/game/\\d+");

    /** A game and its state as the wire carries it. */
    class Game {
        final long id;
        final String[] players;
        final long baseTime;
        final long timeIncrement;
        final boolean rated;
        String status = "starting";
        long seq;
        String moves = "";
        final long[] clocks;
        final Set<String> draws = new LinkedHashSet<String>();
        String[] results;

        Game(long id, String white, String black, long baseTime, long timeIncrement, boolean rated) {
            this.id = id;
            players = new String[] {white, black};
            this.baseTime = baseTime;
            this.timeIncrement = timeIncrement;
            this.rated = rated;
            clocks = new long[] {baseTime, baseTime};
        }

        Map<String, Object> toMap() {
            List<Map<String, Object>> drawMakers = new ArrayList<Map<String, Object>>();
            for (String draw : draws)
                drawMakers.add(map("uid", draw));
            Map<String, Object> game = map("id", id, "players", new Object[] {server.accounts.get(players[0]).toMap(),
                            server.accounts.get(players[1]).toMap()}, "time", map("basetime", baseTime, "timeinc", timeIncrement),
                    "rated", rated, "status", status, "seq", seq, "moves", moves, "clocks", new Object[] {clocks[0], clocks[1]},
                    "draws", drawMakers, "abortable", new Object[] {seq < 2, seq < 2});
            if (results != null)
                game.put("results", results);
            return game;
        }

        int sideToMove() {
            return (int) (seq % 2);
        }

        int sideOf(String name) {
            return players[0].equals(name) ? 0 : players[1].equals(name) ? 1 : -1;
        }
    }

    private final StandInServer server;
    final Map<Long, Map<String, Object>> challenges = new LinkedHashMap<Long, Map<String, Object>>();
    final Map<Long, Game> games = new LinkedHashMap<Long, Game>();
    final Map<Long, Game> archive = new LinkedHashMap<Long, Game>();

    Games(final StandInServer server) {
        this.server = server;
        server.requests.put("Challenge", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                challenge(from, data);
            }
        });
        server.requests.put("ChallengeRSVP", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                answer(from, (Long) data.get("id"), Boolean.TRUE.equals(data.get("rsvp")));
            }
        });
        server.requests.put("Move", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                move(from, (Map<String, Object>) data.get("move"));
            }
        });
        server.requests.put("Draw", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Game game = games.get(data.get("gid"));
                if (game == null)
                    return;
                if (Boolean.TRUE.equals(data.get("decline")))
                    game.draws.clear();
                else
                    game.draws.add(from.name);
                server.publish("/game/" + game.id, map("tid", "GameState", "game", game.toMap()));
                if (game.draws.size() == 2)
                    end(game, "agreed", "agreed");
            }
        });
        server.requests.put("Resign", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Game game = games.get(data.get("gid"));
                if (game != null)
                    end(game, game.sideOf(from.name) == 0 ? "resigned" : "win", game.sideOf(from.name) == 0 ? "win" : "resigned");
            }
        });
        server.requests.put("Abort", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Game game = games.get(data.get("gid"));
                if (game != null)
                    end(game, "aborted", "aborted");
            }
        });
        server.requests.put("Timeout", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Game game = games.get(data.get("gid"));
                if (game != null)
                    end(game, game.sideToMove() == 0 ? "timeout" : "win", game.sideToMove() == 0 ? "win" : "timeout");
            }
        });
        server.requests.put("QueryGameState", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Game game = find((Long) data.get("gid"));
                if (game != null)
                    server.reply(session, "/game/" + game.id, map("tid", "FullGame", "game", game.toMap()));
            }
        });
        server.requests.put("QueryGameArchive", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                StandInServer.Account user = server.accounts.get(data.get("uid"));
                if (user == null)
                    return;
                List<Map<String, Object>> ended = new ArrayList<Map<String, Object>>();
                for (Game game : archive.values())
                    if (game.sideOf(user.name) >= 0)
                        ended.add(game.toMap());
                server.reply(session, "/service/game", map("tid", "GameArchive", "user", user.toMap(), "games", ended));
            }
        });
        server.requests.put("Observe", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                server.observe(session, server.accounts.get(data.get("to")));
            }
        });
        for (final String tid : new String[] {"Follow", "Unfollow"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    StandInServer.Account to = server.accounts.get(data.get("to"));
                    if (to != null && tid.equals("Follow"))
                        from.follows.add(to.name);
                    else if (to != null)
                        from.follows.remove(to.name);
                    server.reply(session, "/service/user", map("tid", tid, "to", data.get("to"), "success", to != null));
                    if (to != null && tid.equals("Follow"))
                        server.observe(session, to);
                }
            });

        server.subscriptions.put(SEEK_LISTS, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                List<Map<String, Object>> seeks = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> challenge : challenges.values())
                    if (challenge.get("to") == null)
                        seeks.add(challenge);
                server.reply(session, channel, map("tid", "ChallengeList", "challenges", seeks, "total", 1L));
            }
        });
        server.subscriptions.put(GAME_LISTS, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Game game : games.values())
                    list.add(game.toMap());
                server.reply(session, channel, map("tid", "GameList", "games", list, "total", 1L));
            }
        });
        server.subscriptions.put(GAME, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                Game game = find(Long.valueOf(channel.substring(6)));
                if (game != null)
                    server.reply(session, channel, map("tid", "FullGame", "game", game.toMap()));
            }
        });
    }

    Game find(Long id) {
        return games.containsKey(id) ? games.get(id) : archive.get(id);
    }

    int countSeeks() {
        int rv = 0;
        for (Map<String, Object> challenge : challenges.values())
            if (challenge.get("to") == null)
                rv++;
        return rv;
    }

    private void challenge(StandInServer.Account from, Map<String, Object> data) {
        long id = server.nextId();
        String to = (String) data.get("to");
        Map<String, Object> challenge = map("id", id, "from", from.toMap(), "to", to != null ? map("uid", to) : null,
                "color", data.get("color") != null ? data.get("color") : 0L, "rated", Boolean.TRUE.equals(data.get("rated")),
                "time", map("basetime", data.get("basetime"), "timeinc", data.get("timeinc")),
                "minrating", data.get("minrating"), "maxrating", data.get("maxrating"));
        challenges.put(id, challenge);
        Map<String, Object> event = map("tid", "Challenge", "challenge", challenge);
        server.send(from.name, "/service/game", event);
        if (to != null)
            server.send(to, "/service/game", event);
        else
            server.publishTo(SEEK_LISTS, event);
    }

    private void answer(StandInServer.Account by, Long id, boolean accepted) {
        Map<String, Object> challenge = challenges.remove(id);
        if (challenge == null)
            return;
        String challenger = (String) ((Map<String, Object>) challenge.get("from")).get("uid");
        String other = challenge.get("to") != null ? (String) ((Map<String, Object>) challenge.get("to")).get("uid") : by.name;
        Map<String, Object> event = map("tid", "ChallengeRSVP", "challenge", map("id", id, "by", by.name, "rsvp", Boolean.toString(accepted)));
        server.send(challenger, "/service/game", event);
        // The challenger's own cancel reaches the addressee with no "by", which the client reports as cancelled.
        if (!other.equals(challenger))
            server.send(other, "/service/game", accepted || !by.name.equals(challenger) ? event
                    : map("tid", "ChallengeRSVP", "challenge", map("id", id, "rsvp", "false")));
        if (challenge.get("to") == null)
            server.publishTo(SEEK_LISTS, map("tid", "ChallengeRemove", "challenge", map("id", id)));
        if (accepted && !other.equals(challenger)) {
            boolean challengerBlack = Long.valueOf(2).equals(challenge.get("color"));
            Map<String, Object> time = (Map<String, Object>) challenge.get("time");
            Game game = new Game(server.nextId(), challengerBlack ? other : challenger, challengerBlack ? challenger : other,
                    (Long) time.get("basetime"), (Long) time.get("timeinc"), (Boolean) challenge.get("rated"));
            games.put(game.id, game);
            for (String player : game.players) {
                server.accounts.get(player).gameId = game.id;
                server.accounts.get(player).status = "playing";
            }
            Map<String, Object> started = map("tid", "Game", "game", game.toMap());
            for (String player : game.players)
                server.send(player, "/service/game", started);
            for (StandInServer.Account follower : server.accounts.values())
                if (server.online.containsKey(follower.name) && game.sideOf(follower.name) < 0
                        && (follower.follows.contains(game.players[0]) || follower.follows.contains(game.players[1])))
                    server.send(follower.name, "/service/game", started);
            server.publishTo(GAME_LISTS, started);
            server.events.added("game", game.id, game.players[0] + " - " + game.players[1], game.status, game.players);
        }
    }

    private void move(StandInServer.Account from, Map<String, Object> move) {
        Game game = games.get(move.get("gid"));
        if (game == null || game.sideOf(from.name) != game.sideToMove())
            return;
        Long seq = (Long) move.get("seq");
        if (seq != null && seq == game.seq) {
            game.moves += move.get("move");
            game.clocks[game.sideToMove()] = (Long) move.get("clock");
            game.seq++;
            game.status = "in_progress";
        }
        server.publish("/game/" + game.id, map("tid", "GameState", "game", game.toMap()));
    }

    /** Ends the game: EndGame to the players and the observers; it leaves the lists for the archive. */
    void end(Game game, String white, String black) {
        game.status = "finished";
        game.results = new String[] {white, black};
        games.remove(game.id);
        archive.put(game.id, game);
        Map<String, Object> ended = map("tid", "EndGame", "game", game.toMap());
        Set<ServerSession> told = new LinkedHashSet<ServerSession>();
        for (String player : game.players) {
            server.accounts.get(player).gameId = null;
            server.accounts.get(player).status = "online";
            if (server.online.containsKey(player))
                told.add(server.online.get(player));
        }
        ServerChannel channel = server.channel("/game/" + game.id);
        if (channel != null)
            told.addAll(channel.getSubscribers());
        for (ServerSession session : told)
            server.reply(session, "/service/game", ended);
        server.publishTo(GAME_LISTS, map("tid", "GameRemove", "game", map("id", game.id)));
        server.events.removed(game.id);
    }
}
