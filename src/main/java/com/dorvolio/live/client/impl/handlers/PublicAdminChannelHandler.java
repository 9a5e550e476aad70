/*
 * Delivers admin actions and server shutdown alerts to the user's admin event listener. Warn,
 * Mute, Kick and Ban messages are keyed by the enum constant's toString. They share one handler
 * class that is given its type at construction. "Shutdown" has its own handler. Nothing is
 * dispatched unless the user has an admin event listener.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.Map;

public class PublicAdminChannelHandler extends GenericMultiEventChannelHandler {
    
    // =======================================================================
    // Constants
    // =======================================================================

    protected static final String EVENT_SHUTDOWN = "Shutdown";


    // =======================================================================
    // Classes
    // =======================================================================

    protected static class AdminMessageHandler extends GenericEventHandler {

        /**
         * Set once per instance, so each registered handler always reports the same admin message
         * type.
         */
        protected LiveChessClient.AdminMessageType messageType;

        public AdminMessageHandler(LiveChessClient.AdminMessageType messageType) {
            this.messageType = messageType;
        }

        @SuppressWarnings({"unchecked"})
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // ParseUtils pulls the sender, target, reason and text out of the map for the given
            // type.
            ParseUtils.AdminMessage m = ParseUtils.parseAdminMessage(data, messageType);
            // No null check is made here because isHandlingPossible already required a listener
            // before dispatch.
            user.getAdminEventListener().onAdminMessageReceived(m.getSender(), m.getTarget(), messageType, m.getReason(), m.getTxt());
        }
    }

    protected static class ShutdownEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // The sender is parsed from the nested "from" value, and the alert text is read as a
            // String.
            UserImpl from = ParseUtils.parseUser(data.get("from"));
            String txt = (String)data.get("txt");

            if (user.getAdminEventListener() != null) {
                user.getAdminEventListener().onServerShutdownAlertReceived(from, txt);
            }
        }
    }

    // =======================================================================
    // Methods
    // =======================================================================

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // When the user has no admin listener, every message on this channel is treated as
        // unsupported and only logged.
        return super.isHandlingPossible(channelId, user, data) && user.getAdminEventListener() != null;
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        // The key is the enum's toString, so an incoming "tid" must match the constant's text
        // exactly, for example "Warn".
        rv.put(LiveChessClient.AdminMessageType.Warn.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Warn));
        rv.put(LiveChessClient.AdminMessageType.Mute.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Mute));
        rv.put(LiveChessClient.AdminMessageType.Kick.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Kick));
        rv.put(LiveChessClient.AdminMessageType.Ban.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Ban));
        rv.put(EVENT_SHUTDOWN, new ShutdownEventHandler());

        return rv;
    }
}
