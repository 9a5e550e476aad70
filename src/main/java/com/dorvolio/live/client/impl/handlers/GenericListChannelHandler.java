/*
 * Turns channel messages that carry lists of entities into typed maps, and adds a shared handler
 * for pagination data. Subclasses name the listener that should receive pagination results. They
 * also reuse GenericListEventHandler, which reads an array from the message and builds an
 * insertion-ordered map, one entry per element, through the subclass's EntityCreator. The
 * pagination handler is registered under "PaginationInfo" alongside whatever handlers the base
 * class and subclasses add in initEventHandlers.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.impl.PaginationInfoImpl;
import com.dorvolio.live.client.impl.SubscriptionIdImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GenericListChannelHandler extends GenericMultiEventChannelHandler {

    // =======================================================================
    // Constants
    // =======================================================================

    protected static final String EVENT_PAGINATION_INFO = "PaginationInfo";

    // =======================================================================
    // Methods
    // =======================================================================

    protected abstract PaginationInfoListener getPaginationInfoListener(SystemUserImpl user);

    // =======================================================================
    // Nested Classes
    // =======================================================================

    protected class PaginationInfoEventHandler extends GenericEventHandler {
        public PaginationInfoEventHandler() {
        }

        /**
         * Reads "total", "items" and "advisedpage" from the message and sends a PaginationInfoImpl
         * to the subclass's listener. The message is dropped without error when the user has no
         * subscription for the channel or the subclass returns no listener.
         */
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object totalValue = data.get("total");
            Object itemsValue = data.get("items");
            Object advisedPageValue = data.get("advisedpage");

            // Each field may be absent, but when present it must be a Long. Any other type, such
            // as an Integer or a String, fails the whole event before anything is delivered.
            if (totalValue != null && !(totalValue instanceof Long)) {
                throw new HandlerException(formatErrorMessage(channelId, eventId + ": total is not long"));
            }
            if (itemsValue != null && !(itemsValue instanceof Long)) {
                throw new HandlerException(formatErrorMessage(channelId, eventId + ": items is not long"));
            }
            if (advisedPageValue != null && !(advisedPageValue instanceof Long)) {
                throw new HandlerException(formatErrorMessage(channelId, eventId + ": advisedpage is not long"));
            }

            // Missing values default as follows: total becomes 1, items becomes 0 and advisedpage
            // stays null. Note that "total" fills the page-count slot. intValue keeps only the low
            // 32 bits, so a Long above Integer.MAX_VALUE wraps to a different number.
            Integer pageCount = (totalValue != null) ? ((Long)totalValue).intValue() : 1;
            Integer itemsCount = (itemsValue != null) ? ((Long)itemsValue).intValue() : 0;
            Integer advisedPage = (advisedPageValue != null) ? ((Long)advisedPageValue).intValue() : null;
            // The subscription id is looked up first so that the listener is fetched only for
            // channels this user is subscribed to.
            SubscriptionIdImpl sid = user.getSubscriptionIdFor(channelId);
            if (sid != null) {
                PaginationInfoListener listener = getPaginationInfoListener(user);
                if (listener != null) {
                    listener.onPaginationInfoReceived(sid, new PaginationInfoImpl(pageCount, itemsCount, advisedPage));
                }
            }
        }
    }

    /**
     * The implementer parses one raw element, puts it into the map under its own key and returns
     * it. Callers may also pass a null map when they want a single entity with no collection.
     */
    protected static interface EntityCreator<Entity> {
        /**
         *
         * @param eventMap event Map where entity should be put to
         * @param entity Object to make entity from
         * @param user current user
         * @param errMsg error message tail to format HandlerException
         */
        Entity createEntityFromObjectAndPutToMap(Map<String, Entity> eventMap, Object entity, SystemUserImpl user, String errMsg);
    }

    /**
     * Subclasses implement handleEvent themselves and call the protected doHandleEvent with their
     * array key. The returned map is never null; a missing array makes doHandleEvent throw
     * instead.
     */
    protected abstract static class GenericListEventHandler<Entity> implements EventHandler, EntityCreator<Entity> {
        /**
         *
         * @param entityArrayId "users" or "events" or ...
         */
        protected Map<String, Entity> doHandleEvent(String channelId, SystemUserImpl user, Map map, String eventId, String entityArrayId) throws HandlerException {
            Object entitiesArrayValue = map.get(entityArrayId);

            // A missing key or a non-array value, such as a List, falls through to the
            // HandlerException below.
            if (entitiesArrayValue != null && entitiesArrayValue.getClass().isArray()) {
                Object[] entities = (Object[]) entitiesArrayValue;

                // The capacity is sized so the default 0.75 load factor never triggers a rehash.
                // For example, 6 entities give 6 / 0.75 + 1 = 9.
                Map<String, Entity> rv = new LinkedHashMap<String, Entity>((int) (entities.length / 0.75f + 1));
                for (Object entity : entities) {
                    // Keys are chosen by the creator. Two elements with the same key leave one
                    // entry, holding the later value at the earlier position, so the map can be
                    // shorter than the array.
                    createEntityFromObjectAndPutToMap(rv, entity, user, GenericEventHandler.formatErrorMessage(channelId, eventId));
                }
                return rv;
            }

            throw new HandlerException(GenericEventHandler.formatErrorMessage(channelId, eventId));
        }
    }

    // =======================================================================
    // Properties
    // =======================================================================

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // Calls super first so that handlers registered by the parent stay in place. Subclasses
        // follow the same pattern and add their own handlers on top of this one.
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_PAGINATION_INFO, new PaginationInfoEventHandler());
        return rv;
    }
}
