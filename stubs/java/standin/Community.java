/*
 * Stand-in for the live chess server (see StandInServer): friends and blocks, admin messages,
 * announces, the shutdown alert, and the client's error and idle notices, which it logs.
 */
package standin;

import org.cometd.bayeux.server.ServerSession;

import java.util.Map;

import static standin.StandInServer.map;

class Community {
    private final StandInServer server;

    Community(final StandInServer server) {
        this.server = server;
        for (final String tid : new String[] {"RequestFriend", "AcceptFriendRequest", "DeclineFriendRequest", "DeleteFriend"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    StandInServer.Account to = server.accounts.get(data.get("to"));
                    if (to != null)
                        friends(tid, from, to);
                }
            });
        for (final String tid : new String[] {"Block", "Unblock"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    StandInServer.Account to = server.accounts.get(data.get("to"));
                    if (to == null)
                        return;
                    if (tid.equals("Block")) {
                        from.blocked.add(to.name);
                        to.blocking.add(from.name);
                    } else {
                        from.blocked.remove(to.name);
                        to.blocking.remove(from.name);
                    }
                }
            });
        for (final String tid : new String[] {"Warn", "Mute", "Kick", "Ban"})
            server.requests.put(tid, new StandInServer.Request() {
                public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                    StandInServer.Account to = server.accounts.get(data.get("to"));
                    if (!from.mod || to == null)
                        return;
                    Map<String, Object> message = map("tid", tid, "from", from.toMap(), "to", to.toMap(), "txt", data.get("txt"));
                    server.send(to.name, "/service/user", message);
                    server.publish("/admin", message);
                }
            });
        server.requests.put("Announce", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                server.publish("/announce", map("tid", "Announce", "txt", data.get("txt"), "from", from.toMap()));
            }
        });
        server.requests.put("Shutdown", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                server.publish("/admin", map("tid", "Shutdown", "from", from.toMap(),
                        "txt", "The server stops in " + data.get("minutes") + " minutes"));
            }
        });
        server.requests.put("ClientError", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                StandInServer.LOG.warn("Client error from " + from.name + ": " + data.get("error"));
            }
        });
        server.requests.put("Idle", new StandInServer.Request() {
            public void handle(StandInServer.Account from, ServerSession session, Map<String, Object> data) {
                from.status = "idle";
                StandInServer.LOG.info(from.name + " is idle: " + data.get("idletimeout"));
            }
        });
    }

    /** Both users hear of a friend request and its answer; accepted requests make them friends. */
    private void friends(String tid, StandInServer.Account from, StandInServer.Account to) {
        if (tid.equals("RequestFriend")) {
            to.pendingFriends.add(from.name);
        } else if (tid.equals("AcceptFriendRequest")) {
            from.pendingFriends.remove(to.name);
            from.friends.add(to.name);
            to.friends.add(from.name);
        } else if (tid.equals("DeclineFriendRequest")) {
            from.pendingFriends.remove(to.name);
        } else {
            from.friends.remove(to.name);
            to.friends.remove(from.name);
        }
        Map<String, Object> event = map("tid", tid, "from", from.toMap(), "to", to.toMap());
        server.send(from.name, "/service/user", event);
        server.send(to.name, "/service/user", event);
    }
}
