package com.dorvolio.live.client;

/**
 * Subscription ID.
 */
public interface SubscriptionId {
    /**
     * Returns page number.
     * @return page number
     */
    Integer getPage();

    /**
     * Returns ID.
     * @return ID
     */
    String getId();
}
