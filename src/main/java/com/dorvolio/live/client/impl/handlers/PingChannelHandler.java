/*
 * Recognises a ping message and reports it to the user object by calling notifyCometdPinged. The
 * single handler is registered under a null key, so a message without a "tid" value dispatches to
 * it.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Map;

public class PingChannelHandler extends GenericMultiEventChannelHandler {

    // =======================================================================
    // Constants
    // =======================================================================

    protected static final String EVENT_PING = null;

    // =======================================================================
    // Nested Classes
    // =======================================================================

    protected class PingEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // The message content is ignored; only the fact that a ping arrived is passed on.
            user.notifyCometdPinged();
        }
    }

    // =======================================================================
    // Properties
    // =======================================================================

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        // EVENT_PING is null and LinkedHashMap accepts a null key. In the base dispatch,
        // map.get("tid") returns null for a message with no tid, and that null lookup finds this
        // handler.
        rv.put(EVENT_PING, new PingEventHandler());

        return rv;
    }
}
