/*
 * Keeps a client's view of public events in step with the server over three message types: a full
 * list ("EventList"), single additions ("Event") and removals ("EventRemove"). Each entity is
 * parsed by ParseUtils.parsePublicEvent through the shared static helper, and the result is passed
 * to the user's public event list listener together with the channel's subscription id. Pagination
 * messages from the parent also go to that same listener. No event is dispatched unless the
 * listener exists.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.PublicEvent;
import com.dorvolio.live.client.impl.PublicEventImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public class PublicEventChannelHandler extends GenericListChannelHandler {

    // =======================================================================
    // Constants
    // =======================================================================

    protected static final String EVENT_EVENT_LIST = "EventList";
    protected static final String EVENT_EVENT_ADDED = "Event";
    protected static final String EVENT_EVENT_REMOVED = "EventRemove";

    // =======================================================================
    // Nested Classes
    // =======================================================================

    protected class PublicEventListEventHandler extends GenericListEventHandler<PublicEvent> {
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // Reads the "events" array into an id-keyed, insertion-ordered map. A missing or
            // non-array value throws before any listener is called.
            Map<String, PublicEvent> eventMap = doHandleEvent(channelId, user, data, EVENT_EVENT_LIST, "events");
            // "total" is optional but must be a Long when present. It is passed on as an int, or
            // as null when absent.
            Long total = (Long)data.get("total");

            if (eventMap != null) {
                // The values are copied into a LinkedList, so the listener receives events in
                // array order, minus any with duplicate ids.
                Collection<PublicEvent> events = new LinkedList<PublicEvent>(eventMap.values());
                if (user.getPublicEventListListener() != null) {
                    user.getPublicEventListListener().onPublicEventListReceived(user.getSubscriptionIdFor(channelId), events, (total != null) ? total.intValue() : null);
                }
            }
        }

        /**
         * Forwards to the static helper, which both the list path and the single-event handlers
         * use.
         */
        public PublicEvent createEntityFromObjectAndPutToMap(Map<String, PublicEvent> eventMap, Object entity, SystemUserImpl user, String errMsg) {
            return doCreateEntityFromObjectAndPutToMap(eventMap, entity, user, errMsg);
        }
    }

    protected class PublicEventAddedEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // A non-Map "event" value fails with ClassCastException here instead of a
            // HandlerException. That exception is still caught and logged by the base handle
            // method.
            Map eventValue = (Map)data.get("event");

            if (eventValue != null) {
                // A null map means the event is only parsed, with no collection to fill.
                PublicEvent event = doCreateEntityFromObjectAndPutToMap(null, eventValue, user, formatErrorMessage(channelId, EVENT_EVENT_ADDED));
                if (user.getPublicEventListListener() != null) {
                    user.getPublicEventListListener().onPublicEventItemAdded(user.getSubscriptionIdFor(channelId), event);
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_EVENT_ADDED));
            }
        }
    }

    protected class PublicEventRemovedEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object eventValue = data.get("event");

            // A removal needs the full event map, not just an id, because a whole parsed event is
            // delivered to onPublicEventItemRemoved.
            if (eventValue != null && eventValue instanceof Map) {
                PublicEvent event = doCreateEntityFromObjectAndPutToMap(null, eventValue, user, formatErrorMessage(channelId, EVENT_EVENT_ADDED));
                if (user.getPublicEventListListener() != null) {
                    user.getPublicEventListListener().onPublicEventItemRemoved(user.getSubscriptionIdFor(channelId), event);
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_EVENT_REMOVED));
            }
        }
    }

    // =======================================================================
    // Properties
    // =======================================================================

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // A user without a public event list listener gets none of these events dispatched,
        // including pagination.
        return super.isHandlingPossible(channelId, user, data) && user.getPublicEventListListener() != null;
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_EVENT_LIST, new PublicEventListEventHandler());
        rv.put(EVENT_EVENT_ADDED, new PublicEventAddedEventHandler());
        rv.put(EVENT_EVENT_REMOVED, new PublicEventRemovedEventHandler());

        return rv;
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return user.getPublicEventListListener();
    }

    /**
     * Parses the raw object and, when a map is supplied, stores the result under its id, replacing
     * any earlier event with the same id.
     */
    protected static PublicEvent doCreateEntityFromObjectAndPutToMap(Map<String, PublicEvent> eventMap, Object theObject, SystemUserImpl currentUser, String errMsg) throws HandlerException {
        PublicEventImpl rv = ParseUtils.parsePublicEvent(theObject, currentUser);

        if (eventMap != null) {
            eventMap.put(rv.getId(), rv);
        }

        return rv;
    }

}
