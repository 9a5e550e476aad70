/*
 * Stand-in for the live chess server (see StandInServer): challenges, seeks and games.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

class Games {
    private final StandInServer server;
    final Map<Long, Map<String, Object>> seeks = new LinkedHashMap<Long, Map<String, Object>>();
    final Map<Long, Map<String, Object>> games = new LinkedHashMap<Long, Map<String, Object>>();

    Games(StandInServer server) {
        this.server = server;
    }

    int countSeeks() {
        return seeks.size();
    }

    int countPlaying() {
        return games.size();
    }
}
