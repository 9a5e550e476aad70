package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Users list listener.
 */
public interface UserListListener extends PaginationInfoListener {
    /**
     * Notifies that the list of users is received.
     * @param id Subscription ID
     * @param users users collection
     * @param page number of page of collection
     */
    void onUserListReceived(SubscriptionId id, Collection<User> users, Integer page);

    /**
     * Notifies that user item is added.
     * @param id Subscription ID
     * @param user user instance
     */
    void onUserItemAdded(SubscriptionId id, User user);

    /**
     * Notifies user item is removed.
     * @param id Subscription ID
     * @param username username of removed user
     */
    void onUserItemRemoved(SubscriptionId id, String username);
}
