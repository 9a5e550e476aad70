package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Lists arrive in chunks; totalCount is the full size, not the chunk size.
 */
public interface GameListListener extends PaginationInfoListener {
    /**
     * Returns partial game items list (by chunks) to the client
     *
     * @param subscriptionId subscription ID to identify different simultaneous full games list subscriptions
     * @param items          chunk (part) of full items list
     * @param totalCount     number of full list items
     */
    void onGameListReceived(final SubscriptionId subscriptionId, Collection<Game> items, final Integer totalCount);

    /**
     * Adds player games list item to the client
     *
     * @param subscriptionId subscription ID to identify different simultaneous full games list subscriptions
     * @param item           player games list item to add
     */
    void onGameItemAdded(final SubscriptionId subscriptionId, Game item);

    /**
     * Removes player games list item from the client
     *
     * @param subscriptionId subscription ID to identify different simultaneous full games list subscriptions
     * @param itemId         unique identifier of player games list item
     */
    void onGameItemRemoved(final SubscriptionId subscriptionId, Long itemId);
}
