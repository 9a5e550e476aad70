/*
 * Maintains a client's list of users on a public channel from two messages: a full "UserList" and
 * per-user "UserStatus" changes. Parsed users are keyed by username. When a parsed user has the
 * same username as the current user, the current user object is updated in place and passed on
 * instead of the parsed one. Results and pagination go to the user list listener, which must exist
 * for any dispatch.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.LinkedHashMap;
import java.util.Map;

public class PublicUserChannelHandler extends GenericListChannelHandler {

    // =======================================================================
    // Constants
    // =======================================================================

    protected static final String EVENT_USER_LIST = "UserList";
    protected static final String EVENT_USER_STATUS = "UserStatus";

    // =======================================================================
    // Nested Classes
    // =======================================================================

    protected class UserListEventHandler extends GenericListEventHandler<User> {
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            // Reads the "users" array into a username-keyed map. A missing array throws before the
            // listener is reached.
            Map<String, User> userMap = doHandleEvent(channelId, user, data, EVENT_USER_LIST, "users");
            Long total = (Long)data.get("total");

            if (userMap != null) {
                // The listener is called without a null check because isHandlingPossible already
                // required it. The map's values view is passed directly, in array order.
                user.getUserListListener().onUserListReceived(user.getSubscriptionIdFor(channelId), userMap.values(), (total != null) ? total.intValue() : null);
            }
        }

        /**
         * errMsg is dropped, since the user helper takes no error text.
         */
        public User createEntityFromObjectAndPutToMap(Map<String, User> userMap, Object entity, SystemUserImpl user, String errMsg) {
            return doCreateEntityFromObjectAndPutToMap(userMap, entity, user);
        }
    }

    protected class UserStatusEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object statusValue = data.get("status");

            // A status of true means a user joined and must come with a "user" map. A status of
            // false means a user left and must come with a String "uid". Any other shape throws
            // HandlerException.
            if (statusValue != null && statusValue instanceof Boolean) {
                Boolean status = (Boolean)statusValue;
                if (status) {
                    Object userValue = data.get("user");

                    if (userValue != null && userValue instanceof Map) {
                        // The map is filled but not read afterwards; only the returned user is
                        // delivered.
                        Map<String, User> userMap = new LinkedHashMap<String, User>();
                        User u = doCreateEntityFromObjectAndPutToMap(userMap, userValue, user);
                        if (user.getUserListListener() != null) {
                            user.getUserListListener().onUserItemAdded(user.getSubscriptionIdFor(channelId), u);
                        }
                    } else {
                        throw new HandlerException(formatErrorMessage(channelId, EVENT_USER_STATUS));
                    }
                } else {
                    // Removal passes only the uid string, and no user is parsed.
                    Object uidValue = data.get("uid");

                    if (uidValue != null && uidValue instanceof String) {
                        if (user.getUserListListener() != null) {
                            user.getUserListListener().onUserItemRemoved(user.getSubscriptionIdFor(channelId), uidValue.toString());
                        }
                    } else {
                        throw new HandlerException(formatErrorMessage(channelId, EVENT_USER_STATUS));
                    }
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_USER_STATUS));
            }
        }
    }

    // =======================================================================
    // Properties
    // =======================================================================

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // A user without a user list listener gets none of this channel's events dispatched.
        return super.isHandlingPossible(channelId, user, data) && user.getUserListListener() != null;
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_USER_LIST, new UserListEventHandler());
        rv.put(EVENT_USER_STATUS, new UserStatusEventHandler());

        return rv;
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return user.getUserListListener();
    }

    /**
     * Usernames are compared with equals, so the match is case-sensitive. On a match, the current
     * user absorbs the parsed fields, and listeners and maps hold that same SystemUserImpl
     * instance.
     */
    protected static User doCreateEntityFromObjectAndPutToMap(Map<String, User> userMap, Object theObject, SystemUserImpl currentUser) {
        UserImpl rv = ParseUtils.parseUser(theObject);

        if (currentUser.getUsername().equals(rv.getUsername())) {
            currentUser.update(rv);
            rv = currentUser;
        }

        if (userMap != null) {
            // A repeated username overwrites the earlier entry in the map.
            userMap.put(rv.getUsername(), rv);
        }

        return rv;
    }

}
