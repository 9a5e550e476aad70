package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Public events list listener.
 */
public interface PublicEventListListener extends PaginationInfoListener {
    /**
     * Notifies that the list of public events is received.
     * @param id Subscription ID
     * @param publicEvents public events collection
     * @param page number of page of collection
     */
    void onPublicEventListReceived(SubscriptionId id, Collection<PublicEvent> publicEvents, Integer page);

    /**
     * Notifies that public event item is added.
     * @param id Subscription ID
     * @param publicEvent public event item
     */
    void onPublicEventItemAdded(SubscriptionId id, PublicEvent publicEvent);

    /**
     * Notifies public event item is removed.
     * @param id Subscription ID
     * @param publicEvent public event item
     */
    void onPublicEventItemRemoved(SubscriptionId id, PublicEvent publicEvent);
}
