/*
 * Routes events on the logged-in user's service channel to handlers, keyed by event name in the
 * map that initEventHandlers builds on top of the superclass map. Each handler reads entries from
 * the event's data map, turns user records into UserImpl objects through ParseUtils, and passes
 * the result to the SystemUserImpl or to a listener it holds. Handlers that go to a listener do
 * nothing when that listener is null. The User event merges the server's copy into the current
 * user and then reports the connection as established. Kick and Ban admin messages log the user
 * out; other admin messages, friend events and follow events are passed to their listeners.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ServerStatsImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.client.impl.UserSettingsImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceUserChannelHandler extends GenericMultiEventChannelHandler {

	/**
	 * Names used as keys in the handler map built by initEventHandlers.
	 */
	protected static final String EVENT_USER = "User";
	protected static final String EVENT_REENTER = "Reenter";
	protected static final String EVENT_VERSION_INFO = "VersionInfo";

	// Buddies related events.
	protected static final String EVENT_FRIEND_STATUS = "FriendStatus";
	protected static final String EVENT_REQUEST_FRIEND = "RequestFriend";
	protected static final String EVENT_DELETE_FRIEND = "DeleteFriend";
	protected static final String EVENT_ACCEPT_FRIEND_REQUEST = "AcceptFriendRequest";
	protected static final String EVENT_DECLINE_FRIEND_REQUEST = "DeclineFriendRequest";

	// Follow-related events
	protected static final String EVENT_FOLLOW = "Follow";
	protected static final String EVENT_UNFOLLOW = "Unfollow";
	protected static final String EVENT_FOLLOWED_USER_LIST = "FollowedUserList";

	protected static class UserEventHandler implements EventHandler {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// Holding the user's monitor across update, parsing and notification keeps other code
			// that locks the same object from running between the merge and the connection notice.
			synchronized (user) {
				if (Constants.LOG.isDebugEnabled()) {
					Constants.LOG.debug("ServiceUserChannelHandler.UserEventHandler: data = " + data);
				}

				/* Update 'this' user */
				Object userData = data.get("user");
				// The "user" entry is merged into the existing SystemUserImpl rather than
				// replacing it, so references to the user object stay valid.
				user.update(ParseUtils.parseUser(userData));

				/* Retrieve UserSettings and ServerStats for 'this' user */
				UserSettingsImpl userSettings = ParseUtils.parseUserSettings(data, user);
				ServerStatsImpl serverStats = ParseUtils.parseServerStats(data, user);

				/* Notify registered listener that the current user has been now fully instantiated / updated */
				user.notifyOnConnectionEstablished(userSettings, serverStats);
			}
		}
	}

	protected static class VersionInfoEventHandler implements EventHandler {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			// Both values are kept as plain objects; they are only logged and compared.
			Object jsClientVersion = data.get("js");
			Object protocolVersion = data.get("protocol");
			if (Constants.LOG.isInfoEnabled()) {
				Constants.LOG.info("VersionInfo received: jsClientVersion=" + jsClientVersion + ", serverProtocolVersion="
						+ protocolVersion + ", clientProtocolVersion=" + Constants.VERSION_INFO_PROTOCOL_VERSION);
			}

			// equals is called on the client constant, so a missing "protocol" entry (null) counts
			// as a mismatch and is reported instead of throwing.
			if (!Constants.VERSION_INFO_PROTOCOL_VERSION.equals(protocolVersion)) {
				user.notifyOnObsoleteProtocolVersion((String) protocolVersion);
			}
		}
	}

	protected static class UserAdminMessageHandler extends PublicAdminChannelHandler.AdminMessageHandler {
		/**
		 * The message type is passed to the superclass and read back as messageType in
		 * doHandleEvent; initEventHandlers creates one instance per type.
		 */
		public UserAdminMessageHandler(LiveChessClient.AdminMessageType messageType) {
			super(messageType);

		}

		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			// Parsed once before branching, so the kick path and the listener path see the same
			// sender, target, reason and text.
			ParseUtils.AdminMessage m = ParseUtils.parseAdminMessage(data, messageType);

			// Kick and Ban both end the session; any other type, such as Warn or Mute, goes to the
			// admin event listener.
			if ((messageType == LiveChessClient.AdminMessageType.Kick)
					|| (messageType == LiveChessClient.AdminMessageType.Ban)) {
				if (messageType == LiveChessClient.AdminMessageType.Ban) {
					Constants.LOG.warn("User " + user.getUsername() + " has been banned, forcing him/her log-out...");
				} else {
					Constants.LOG.warn("User " + user.getUsername() + " has been kicked...");
				}
				// logout runs before the connection listener is told, and it runs even when no
				// connection listener is set.
				user.logout();
				if (user.getConnectionListener() != null) {
					user.getConnectionListener().onKicked(m.getTarget(), m.getReason(), m.getTxt());
				}
			} else if (user.getAdminEventListener() != null) {
				user.getAdminEventListener().onAdminMessageReceived(m.getSender(), m.getTarget(), messageType,
						m.getReason(), m.getTxt());
			}
		}
	}

	protected static class ReenterEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			// No data is read; the event itself is the signal.
			user.notifyOnOtherClientEntered();
		}
	}

	protected static class FriendStatusEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			// The friend is parsed even when no listener is set.
			UserImpl friend = ParseUtils.parseUser(data.get("friend"));
			if (user.getFriendStatusListener() != null) {
				user.getFriendStatusListener().onFriendStatusReceived(friend);
			}
		}
	}

	protected static class RequestFriendEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			// Both parties must parse to non-null; otherwise the event is dropped. The delete,
			// accept and decline handlers below follow the same rule.
			if ((from != null) && (to != null) && (user.getFriendStatusListener() != null)) {
				user.getFriendStatusListener().onFriendRequested(from, to);
			}
		}
	}

	protected static class DeleteFriendEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			if ((from != null) && (to != null) && (user.getFriendStatusListener() != null)) {
				user.getFriendStatusListener().onFriendDeleted(from, to);
			}
		}
	}

	protected static class AcceptFriendRequestEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			if ((from != null) && (to != null) && (user.getFriendStatusListener() != null)) {
				user.getFriendStatusListener().onFriendRequestAccepted(from, to);
			}
		}
	}

	protected static class DeclineFriendRequestEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			if ((from != null) && (to != null) && (user.getFriendStatusListener() != null)) {
				user.getFriendStatusListener().onFriendRequestDeclined(from, to);
			}
		}
	}

	protected static class FollowEventHandler implements EventHandler {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// The listener is checked first, so the data map is not read when no one listens.
			if (user.getFollowListener() != null) {
				String to = (String) data.get("to");
				// The boxed value is passed as read; it is null when the entry is absent.
				Boolean success = (Boolean) data.get("success");
				user.getFollowListener().onFollowConfirmed(to, success);
			}
		}
	}

	protected static class UnfollowEventHandler implements EventHandler {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			if (user.getFollowListener() != null) {
				String to = (String) data.get("to");
				Boolean success = (Boolean) data.get("success");
				user.getFollowListener().onUnfollowConfirmed(to, success);
			}
		}
	}

	protected static class FollowedUserListHandler implements EventHandler {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			if (user.getFollowListener() != null) {
				// Each element is parsed in array order, so the list keeps the order the server
				// sent.
				Object[] users = (Object[]) data.get("users");
				List<User> userList = new LinkedList<User>();
				for (Object o : users) {
					userList.add(ParseUtils.parseUser(o));
				}
				user.getFollowListener().onFollowedUserListReceived(userList);
			}
		}
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		// Entries are added to the superclass map, so a key already used there is replaced by the
		// handler given here.
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_USER, new UserEventHandler());
		rv.put(EVENT_REENTER, new ReenterEventHandler());
		rv.put(EVENT_VERSION_INFO, new VersionInfoEventHandler());

		// Admin message types are keyed by the enum's toString, with one handler per type: Warn,
		// Mute, Kick and Ban.
		rv.put(LiveChessClient.AdminMessageType.Warn.toString(),
				new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Warn));
		rv.put(LiveChessClient.AdminMessageType.Mute.toString(),
				new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Mute));
		rv.put(LiveChessClient.AdminMessageType.Kick.toString(),
				new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Kick));
		rv.put(LiveChessClient.AdminMessageType.Ban.toString(),
				new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Ban));

		// Buddies handling
		rv.put(EVENT_FRIEND_STATUS, new FriendStatusEventHandler());
		rv.put(EVENT_REQUEST_FRIEND, new RequestFriendEventHandler());
		rv.put(EVENT_DELETE_FRIEND, new DeleteFriendEventHandler());
		rv.put(EVENT_ACCEPT_FRIEND_REQUEST, new AcceptFriendRequestEventHandler());
		rv.put(EVENT_DECLINE_FRIEND_REQUEST, new DeclineFriendRequestEventHandler());

		// Follow handling
		rv.put(EVENT_FOLLOW, new FollowEventHandler());
		rv.put(EVENT_UNFOLLOW, new UnfollowEventHandler());
		rv.put(EVENT_FOLLOWED_USER_LIST, new FollowedUserListHandler());
		return rv;
	}
}
