/*
 * Logs in users and checks that user-list subscriptions in every order list who is online, that a
 * later login arrives as an added item with pagination info, and that nothing arrives for a
 * subscription after it ends.
 */
package com.dorvolio.live.client;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UserListTest extends StandInTestSupport {

    @Test
    public void userListsInEachOrderFollowLogInAndOut() throws Exception {
        Recorder alice = login("alice");
        login("carol");
        UserListListener listener = alice.as(UserListListener.class);
        for (LiveChessClient.UserListOrderBy orderBy : LiveChessClient.UserListOrderBy.values()) {
            // Clearing before each subscribe keeps events recorded for earlier subscriptions from
            // being taken for this one.
            alice.clear();
            SubscriptionId id = alice.client.subscribeToUserList(orderBy, 0, listener);
            List<String> names = new ArrayList<String>();
            Object[] received;
            // Lists for other subscription ids may still be recorded, so events are skipped until
            // the first argument is this subscription's id.
            do {
                received = alice.await("onUserListReceived");
            } while (!id.equals(received[0]));
            for (User user : (Collection<User>) received[1])
                names.add(user.getUsername());
            // Only the Username order expects alphabetical order; every other order expects carol
            // first.
            assertEquals(orderBy.toString(), orderBy == LiveChessClient.UserListOrderBy.Username ? "[alice, carol]" : "[carol, alice]", names.toString());
            alice.client.unsubscribeFromUserList(id);
        }

        SubscriptionId id = alice.client.subscribeToUserList(LiveChessClient.UserListOrderBy.BlitzRating, 1, listener);
        alice.clear();
        Recorder bob = login("bob");
        assertEquals("bob", ((User) alice.await("onUserItemAdded")[1]).getUsername());
        alice.client.requestPaginationInfo("b");
        PaginationInfo info = (PaginationInfo) alice.await("onPaginationInfoReceived")[1];
        assertEquals(Integer.valueOf(5), info.getItemsCount());

        alice.client.unsubscribeFromUserList(id);
        alice.clear();
        bob.client.disconnect();
        // The && means await runs only when an onUserItemRemoved arrives within 500 ms, and the
        // test fails only if that event carries the ended subscription's id.
        assertFalse(alice.received("onUserItemRemoved", 500) && id.equals(alice.await("onUserItemRemoved")[0]));
    }
}
