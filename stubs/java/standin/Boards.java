/*
 * Stand-in for the live chess server (see StandInServer): examine boards, their members, roles,
 * mutes and invitations. It stores the fields the members send and tells them all.
 */
package standin;

import org.cometd.bayeux.server.ServerSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static standin.StandInServer.map;

class Boards {
    static final Pattern BOARD_LISTS = Pattern.compile("/examine/~\\d+");
    static final Pattern BOARD = Pattern.compile("/examine/\\d+");
    /** Fields an owner may set, as the wire names them. */
    static final List<String> FIELDS = Arrays.asList("title", "private", "presented", "minml", "initpos", "moves", "ply",
            "pgn", "rules", "resetallowed", "flip", "results");

    /** A board: its fields, its members' roles and who is muted. */
    class Board {
        final long id;
        final String owner;
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();
        final Set<String> squares = new LinkedHashSet<String>();
        final Set<String> arrows = new LinkedHashSet<String>();
        final Map<String, String> roles = new LinkedHashMap<String, String>();
        final Set<String> muted = new LinkedHashSet<String>();

        Board(long id, String owner) {
            this.id = id;
            this.owner = owner;
            roles.put(owner, "owner");
        }

        Map<String, Object> toMap() {
            Map<String, Object> board = map("id", id, "owner", server.accounts.get(owner).toMap());
            board.putAll(fields);
            board.put("squares", join(squares));
            board.put("arrows", join(arrows));
            board.put("totalmemberscount", (long) roles.size());
            return board;
        }

        Map<String, Object> member(String name) {
            Map<String, Object> member = map("id", id, "user", server.accounts.get(name).toMap(), "muted", muted.contains(name));
            if (roles.containsKey(name))
                member.put("role", roles.get(name));
            return member;
        }

        void memberChanged(String name) {
            server.publish("/examine/" + id, map("tid", "ExamineMemberStatus", "member", member(name)));
        }
    }

    private final StandInServer server;
    final Map<Long, Board> boards = new LinkedHashMap<Long, Board>();

    Boards(final StandInServer server) {
        this.server = server;
        server.requests.put("Examine", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Board board = new Board(server.nextId(), from.name);
                update(board, data);
                start(board);
            }
        });
        for (String tid : new String[] {"ExamineGame", "ExamineArchiveGame"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    Games.Game game = server.games.find((Long) data.get("gid"));
                    if (game == null)
                        return;
                    Board board = new Board(server.nextId(), from.name);
                    board.fields.put("title", game.players[0] + " - " + game.players[1]);
                    board.fields.put("moves", game.moves);
                    board.fields.put("ply", game.seq);
                    start(board);
                }
            });
        server.requests.put("ExamineAction", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Board board = boards.get(data.get("id"));
                if (board != null)
                    server.publish("/examine/" + board.id, map("tid", "ExamineBoardState", "examine", update(board, data)));
            }
        });
        server.requests.put("ExamineRole", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Board board = boards.get(data.get("id"));
                String uid = (String) data.get("uid");
                if (board == null || !board.roles.containsKey(uid))
                    return;
                if (data.get("role") != null)
                    board.roles.put(uid, (String) data.get("role"));
                else
                    board.roles.remove(uid);
                board.memberChanged(uid);
            }
        });
        server.requests.put("ExamineMute", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Board board = boards.get(data.get("id"));
                if (board != null)
                    mute(board, data);
            }
        });
        server.requests.put("ExamineInvite", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Board board = boards.get(data.get("id"));
                if (board == null)
                    return;
                Map<String, Object> examine = board.toMap();
                examine.put("invited", true);
                server.send((String) data.get("uid"), "/service/examine", map("tid", "ExamineBoard", "examine", examine));
            }
        });
        server.requests.put("CancelExamineInvite", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                server.send((String) data.get("uid"), "/service/examine", map("tid", "CancelExamineInvite", "id", data.get("id")));
            }
        });
        server.requests.put("ExamineRsvp", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                Board board = boards.get(data.get("id"));
                if (board != null)
                    server.send(board.owner, "/service/examine", map("tid", "ExamineRsvp", "id", board.id,
                            "rsvp", Boolean.TRUE.equals(data.get("rsvp")), "user", from.toMap()));
            }
        });

        server.subscriptions.put(BOARD_LISTS, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Board board : boards.values())
                    if (!Boolean.TRUE.equals(board.fields.get("private")))
                        list.add(board.toMap());
                server.reply(session, channel, map("tid", "ExamineBoardList", "examineboards", list, "total", 1L));
            }
        });
        server.subscriptions.put(BOARD, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                Board board = boards.get(Long.valueOf(channel.substring(9)));
                if (board == null)
                    return;
                if (!board.roles.containsKey(who.name))
                    board.roles.put(who.name, "observer");
                server.reply(session, channel, map("tid", "FullExamineBoard", "examine", board.toMap()));
                List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
                for (String member : board.roles.keySet())
                    members.add(board.member(member));
                server.publish(channel, map("tid", "ExamineMembers", "examine", map("id", board.id, "livemembers", members,
                        "totalmemberscount", (long) members.size())));
            }
        });
        server.unsubscriptions.put(BOARD, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                Board board = boards.get(Long.valueOf(channel.substring(9)));
                if (board == null || board.roles.remove(who.name) == null)
                    return;
                board.memberChanged(who.name);
                if (who.name.equals(board.owner)) {
                    boards.remove(board.id);
                    server.publishTo(BOARD_LISTS, map("tid", "ExamineBoardRemove", "examine", map("id", board.id)));
                    server.events.removed(board.id);
                }
            }
        });
    }

    /** The board its owner examines, if any. */
    Board examinedBy(String owner) {
        for (Board board : boards.values())
            if (board.owner.equals(owner))
                return board;
        return null;
    }

    private void start(Board board) {
        boards.put(board.id, board);
        Map<String, Object> started = map("tid", "ExamineBoard", "examine", board.toMap());
        server.send(board.owner, "/service/examine", started);
        if (!Boolean.TRUE.equals(board.fields.get("private"))) {
            server.publishTo(BOARD_LISTS, started);
            server.events.added("examine_board", board.id, (String) board.fields.get("title"), "examining", board.owner);
        }
    }

    /** Stores the fields the request gives and returns them, with the board id. */
    private Map<String, Object> update(Board board, Map<String, Object> data) {
        Map<String, Object> changed = map("id", board.id);
        for (String field : FIELDS)
            if (data.containsKey(field)) {
                board.fields.put(field, data.get(field));
                changed.put(field, data.get(field));
            }
        if (edit(board.squares, data.get("squaresadd"), data.get("squaresremove")))
            changed.put("squares", join(board.squares));
        if (edit(board.arrows, data.get("arrowsadd"), data.get("arrowsremove")))
            changed.put("arrows", join(board.arrows));
        return changed;
    }

    private static boolean edit(Set<String> set, Object added, Object removed) {
        if (added != null)
            set.addAll(Arrays.asList(((String) added).split("[ ,]+")));
        if (removed != null)
            set.removeAll(Arrays.asList(((String) removed).split("[ ,]+")));
        return added != null || removed != null;
    }

    private static String join(Set<String> set) {
        StringBuilder rv = new StringBuilder();
        for (String element : set)
            rv.append(rv.length() > 0 ? "," : "").append(element);
        return rv.toString();
    }

    /** Mutes or unmutes one member, or every member the flags name; each change is published. */
    private void mute(Board board, Map<String, Object> data) {
        boolean mute = Boolean.TRUE.equals(data.get("mute"));
        for (Map.Entry<String, String> member : board.roles.entrySet()) {
            String name = member.getKey();
            String role = member.getValue();
            boolean named = name.equals(data.get("uid"))
                    || !role.equals("owner") && (Boolean.TRUE.equals(data.get("all"))
                    || role.equals("student") && Boolean.TRUE.equals(data.get("allstudents"))
                    || role.equals("observer") && Boolean.TRUE.equals(data.get("allobservers"))
                    || server.accounts.get(name).ml < 20 && Boolean.TRUE.equals(data.get("allbasics")));
            if (named && (mute ? board.muted.add(name) : board.muted.remove(name)))
                board.memberChanged(name);
        }
    }
}
