package com.dorvolio.live.client;

/**
 * Pagination info listener.
 */
public interface PaginationInfoListener {
    /**
     * Notifies that pagination info is received.
     * @param id Subscription ID
     * @param info pagination info
     */
    void onPaginationInfoReceived(SubscriptionId id, PaginationInfo info);
}
