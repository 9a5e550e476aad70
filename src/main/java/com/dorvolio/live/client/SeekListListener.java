package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Seeks list listener.
 */
public interface SeekListListener extends PaginationInfoListener {
    /**
     * Notifies that seeks list is received.
     * @param id Subscription ID
     * @param seeks seeks collection
     * @param page number of page of collection
     */
    void onSeekListReceived(SubscriptionId id, Collection<Challenge> seeks, Integer page);

    /**
     * Notifies that seek is added to this list.
     * @param id Subscription ID
     * @param seek seek instance
     */
    void onSeekItemAdded(SubscriptionId id, Challenge seek);

    /**
     * Notifies that seek is removed from this list.
     * @param id Subscription ID
     * @param seekId ID of seek that is removed
     */
    void onSeekItemRemoved(SubscriptionId id, Long seekId);
}
