/*
 * Callbacks for a friend's status and for friend requests, deletions, acceptances and declines,
 * most passing two User objects.
 */
package com.dorvolio.live.client;

public interface FriendStatusListener {
    void onFriendStatusReceived(User friendship);

    void onFriendRequested(User user, User friendship);

    void onFriendDeleted(User user, User friendship);

    void onFriendRequestAccepted(User user, User friendship);

    void onFriendRequestDeclined(User user, User friendship);
}
