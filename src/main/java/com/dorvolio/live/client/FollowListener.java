/*
 * Callbacks for the followed-user list and for confirmed follow or unfollow of a username, with
 * its online flag.
 */
package com.dorvolio.live.client;

import java.util.Collection;

public interface FollowListener {
    void onFollowedUserListReceived(Collection<? extends User> subscribedUsers);

    void onFollowConfirmed(String username, boolean online);

    void onUnfollowConfirmed(String username, boolean online);
}
