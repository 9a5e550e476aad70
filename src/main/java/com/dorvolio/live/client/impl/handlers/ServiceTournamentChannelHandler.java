/*
 * Handles service-channel tournament events: a list, a single scheduled tournament, and cancelled,
 * joined and withdrawn replies, each registered by event name in initEventHandlers. List and
 * single events parse tournaments and pass each one to the user with notifyTournamentReceived
 * before the TournamentListener is told. The three reply events share one abstract handler. It
 * reads id, rsvp, codemessage and txt from the "tournament" entry, and subclasses choose which
 * listener method receives them.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentListener;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TournamentImpl;

import java.util.Map;

public class ServiceTournamentChannelHandler extends GenericListChannelHandler {
    protected static final String EVENT_TOURNAMENT_LIST = "TournamentList";
    protected static final String EVENT_TOURNAMENT = "Tournament";
    protected static final String EVENT_TOURNAMENT_CANCELLED = "TournamentCancelled";
    protected static final String EVENT_TOURNAMENT_JOINED = "TournamentJoined";
    protected static final String EVENT_TOURNAMENT_WITHDRAWN = "TournamentWithdrawn";

    protected class TournamentListEventHandler extends GenericListEventHandler<TournamentImpl> {
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // The debug check skips building a message that embeds the whole data map when debug
            // logging is off.
            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("Previously-subscribed TournamentList received: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
            }

            final Map<String, TournamentImpl> tournamentMap = doHandleEvent(channelId, user, data, EVENT_TOURNAMENT_LIST, "tournaments");
            // Each tournament is given to the user before the listener gets the collection. A null
            // map or a missing listener falls back to handleUnsupported.
            if (tournamentMap != null && !tournamentMap.isEmpty()) {
                for (Tournament tournament : tournamentMap.values()) {
                    user.notifyTournamentReceived(tournament);
                }
            }

            if (tournamentMap != null && user.getTournamentListener() != null) {
                user.getTournamentListener().onTournamentListReceived(tournamentMap.values());
            } else handleUnsupported(channelId, user, data);
        }

        public TournamentImpl createEntityFromObjectAndPutToMap(Map<String, TournamentImpl> tournamentMap, Object entity, SystemUserImpl user, String errMsg) {
            final TournamentImpl tournament = ParseUtils.parseTournament(entity, user);
            if (tournamentMap != null) {
                // Tournaments are keyed by the string form of their id, so a duplicate id replaces
                // the earlier entry.
                tournamentMap.put(tournament.getId().toString(), tournament);
            }
            return tournament;
        }
    }

    protected class TournamentEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("Tournament received: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
            }

            Map map = (Map) data.get("tournament");
            final TournamentImpl tournament = ParseUtils.parseTournament(map, user);
            final TournamentListener listener = user.getTournamentListener();

            // The user is updated even when no listener is set, and only then is the listener told
            // the tournament is scheduled.
            user.notifyTournamentReceived(tournament);

            if (listener != null) {
                listener.onTournamentScheduled(tournament);
            }
        }
    }

    protected abstract class TournamentRsvpEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId) throws HandlerException {
            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("TournamentRsvp received: user=" + currentUser.getUsername() + ", channel=" + channelId + ", data=" + data);
            }

            Map tournament = (Map) data.get("tournament");
            Long id = (Long) tournament.get("id");
            // Here rsvp is read as a Boolean, not parsed from text. It may be null and is passed
            // on unchanged.
            Boolean rsvp = (Boolean) tournament.get("rsvp");
            String codemessage = (String) tournament.get("codemessage");
            String txt = (String) tournament.get("txt");

            // The listener is checked once here, so the invokeListener implementations call
            // getTournamentListener without testing it again.
            if (currentUser.getTournamentListener() != null) {
                invokeListener(currentUser, id, rsvp, codemessage, txt);
            }
        }

        /**
         * Called only when a tournament listener is set. Each subclass forwards the four values to
         * one listener callback.
         */
        protected abstract void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt);
    }

    protected class TournamentCancelledEventHandler extends TournamentRsvpEventHandler {
        @Override
        protected void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt) {
            currentUser.getTournamentListener().onTournamentCancelled(id, rsvp, codeMessage, txt);
        }
    }

    protected class TournamentJoinedEventHandler extends TournamentRsvpEventHandler {
        @Override
        protected void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt) {
            currentUser.getTournamentListener().onTournamentJoined(id, rsvp, codeMessage, txt);
        }
    }

    protected class TournamentWithdrawnEventHandler extends TournamentRsvpEventHandler {
        @Override
        protected void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt) {
            currentUser.getTournamentListener().onTournamentWithdrawn(id, rsvp, codeMessage, txt);
        }
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // Every event name gets its own handler instance on top of the base handlers. The three
        // reply events differ only in the listener method they call.
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_TOURNAMENT_LIST, new TournamentListEventHandler());
        rv.put(EVENT_TOURNAMENT, new TournamentEventHandler());
        rv.put(EVENT_TOURNAMENT_CANCELLED, new TournamentCancelledEventHandler());
        rv.put(EVENT_TOURNAMENT_JOINED, new TournamentJoinedEventHandler());
        rv.put(EVENT_TOURNAMENT_WITHDRAWN, new TournamentWithdrawnEventHandler());
        return rv;
    }

    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        // No pagination listener is supplied for this channel.
        return null;
    }
}
