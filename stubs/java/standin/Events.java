/*
 * Stand-in for the live chess server (see StandInServer): the public event list, one event for
 * each live game, public examine board and tournament.
 */
package standin;

import org.cometd.bayeux.server.ServerSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static standin.StandInServer.map;

class Events {
    static final Pattern EVENT_LISTS = Pattern.compile("/event/~\\d+");

    private final StandInServer server;
    final Map<String, Map<String, Object>> events = new LinkedHashMap<String, Map<String, Object>>();

    Events(final StandInServer server) {
        this.server = server;
        server.subscriptions.put(EVENT_LISTS, new StandInServer.Subscription() {
            public void subscribed(StandInServer.Account who, ServerSession session, String channel) {
                server.reply(session, channel, map("tid", "EventList",
                        "events", new ArrayList<Object>(events.values()), "total", 1L));
            }
        });
    }

    /** A game, examine board or tournament has started: its event joins the list. */
    void added(String type, long id, String title, String status, String... users) {
        List<Map<String, Object>> userMaps = new ArrayList<Map<String, Object>>();
        for (String user : users)
            userMaps.add(server.accounts.get(user).toMap());
        Map<String, Object> event = map("type", type, "id", String.valueOf(id), "title", title, "users", userMaps,
                "status", status);
        events.put(String.valueOf(id), event);
        server.publishTo(EVENT_LISTS, map("tid", "Event", "event", event));
    }

    void removed(long id) {
        Map<String, Object> event = events.remove(String.valueOf(id));
        if (event != null)
            server.publishTo(EVENT_LISTS, map("tid", "EventRemove", "event", event));
    }
}
