/*
 * Turns "Announce" events into chat messages for the user's announce listener. initEventHandlers
 * adds the Announce handler to the map built by the superclass. The handler reads "txt" and an
 * optional "from" user, builds a message stamped with the current time, logs it at debug level and
 * passes it to the announce listener when one is set.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.impl.ChatMessageImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <code>ChannelHandler</code> for the announce channel.
 */
public class AnnounceChannelHandler extends GenericMultiEventChannelHandler {
    /**
     * The <code>Announce</code> event.
     */
    protected static final String EVENT_ANNOUNCE = "Announce";

    protected class AnnounceEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            String txt = (String) data.get("txt");
            Object from = data.get("from");
            UserImpl uFrom = from != null ? ParseUtils.parseUser(from) : null;
            // Ids come from decrementAndGet on a static counter that starts at 0, so announces get
            // -1, -2, and so on. The counter is shared by every handler instance and every user.
            ChatMessageImpl message = new ChatMessageImpl(
                    ANNOUNCE_MESSAGE_ID.decrementAndGet(),
                    new Date(),
                    uFrom,
                    txt,
                    false);
            if (Constants.LOG.isDebugEnabled()) Constants.LOG.debug("AnnounceEventHandler: user=" + user.getUsername() + ", from=" + (uFrom != null ? uFrom.getUsername() : null) + ", txt=" + txt);
            if (user.getAnnounceListener() != null) user.getAnnounceListener().onAnnounceMessageReceived(message);
        }
    }

    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_ANNOUNCE, new AnnounceEventHandler());
        return rv;
    }

    private final static AtomicLong ANNOUNCE_MESSAGE_ID = new AtomicLong(0);
}
