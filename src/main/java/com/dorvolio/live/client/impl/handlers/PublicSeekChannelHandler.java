/*
 * Tracks public challenges ("seeks") for a user and splits them into ones the user may see and
 * ones hidden from them. List, add and remove messages are parsed through
 * ParseUtils.parseChallenge. Each seek is tested with isSeekHidden: visible seeks go to the seek
 * list listener, and hidden ones are reported to the user object through its notifyHidden*
 * methods. Removals first ask the user whether the id was hidden, and only notify the listener
 * otherwise. Dispatch requires a seek list listener.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.util.GameTimeClass;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublicSeekChannelHandler extends GenericListChannelHandler {

    // =======================================================================
    // Constants
    // =======================================================================

    protected static final String EVENT_SEEK_LIST = "ChallengeList";
    protected static final String EVENT_SEEK_ADDED = "Challenge";
    protected static final String EVENT_SEEK_REMOVED = "ChallengeRemove";

    // =======================================================================
    // Nested Classes
    // =======================================================================

    protected class SeekListEventHandler extends GenericListEventHandler<Challenge> {
        /**
         * Reads the "challenges" array into an insertion-ordered map keyed by the string form of
         * each challenge id.
         */
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map<String, Challenge> seekMap = doHandleEvent(channelId, user, data, EVENT_SEEK_LIST, "challenges");
            Long total = (Long)data.get("total");

            if (seekMap != null) {
                Collection<Challenge> seeks = new LinkedList<Challenge>();
                Map<Long, Challenge> monitorSeeks = new HashMap<Long, Challenge>();
                // Each seek lands in exactly one of two groups: the visible list for the listener,
                // or the hidden map keyed by numeric id.
                for (Challenge seek : seekMap.values()) {
                    if (!isSeekHidden(user, seek)) {
                        seeks.add(seek);
                    } else {
                        monitorSeeks.put(seek.getId(), seek);
                    }
                }

                // The hidden list is reported only when it is non-empty. The visible list is
                // always sent, even when it is empty.
                if (!monitorSeeks.isEmpty()) {
                    user.notifyHiddenSeekListReceived(monitorSeeks);
                }

                if (user.getSeekListListener() != null) {
                    user.getSeekListListener().onSeekListReceived(user.getSubscriptionIdFor(channelId), seeks, (total != null) ? total.intValue() : null);
                }
            }
        }

        /**
         * Forwards to the static helper shared with the single-seek add path.
         */
        public Challenge createEntityFromObjectAndPutToMap(Map<String, Challenge> challengeMap, Object entity, SystemUserImpl user, String errMsg) {
            return doCreateEntityFromObjectAndPutToMap(challengeMap, entity, user, errMsg);
        }
    }

    protected class SeekAddedEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Map challengeValue = (Map)data.get("challenge");

            if (challengeValue != null) {
                // The seek is parsed without collecting it, then routed by the same visibility
                // test the list handler uses.
                Challenge seek = doCreateEntityFromObjectAndPutToMap(null, challengeValue, user, formatErrorMessage(channelId, EVENT_SEEK_ADDED));
                if (!isSeekHidden(user, seek)) {
                    if (user.getSeekListListener() != null) {
                        user.getSeekListListener().onSeekItemAdded(user.getSubscriptionIdFor(channelId), seek);
                    }
                } else {
                    // A hidden seek is reported to the user object instead of the listener.
                    user.notifyHiddenSeekAdded(seek);
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_SEEK_ADDED));
            }
        }
    }

    protected class SeekRemovedEventHandler extends GenericEventHandler {
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object challengeValue = data.get("challenge");

            if (challengeValue != null && challengeValue instanceof Map) {
                // The id must be a Long; the rest of the challenge map is ignored for removals.
                Long idValue = (Long)((Map)challengeValue).get("id");

                if (idValue != null) {
                    // A null return is treated as "not a hidden seek", so only then is the
                    // listener told. A removed hidden seek stays invisible to the listener.
                    if (user.notifyHiddenSeekRemoved(idValue) == null) {
                        if (user.getSeekListListener() != null) {
                            user.getSeekListListener().onSeekItemRemoved(user.getSubscriptionIdFor(channelId), idValue);
                        }
                    }
                } else {
                    throw new HandlerException(formatErrorMessage(channelId, EVENT_SEEK_REMOVED));
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_SEEK_REMOVED));
            }
        }
    }

    // =======================================================================
    // Properties
    // =======================================================================

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // A user without a seek list listener gets no seek events or pagination dispatched from
        // this channel.
        return super.isHandlingPossible(channelId, user, data) && user.getSeekListListener() != null;
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_SEEK_LIST, new SeekListEventHandler());
        rv.put(EVENT_SEEK_ADDED, new SeekAddedEventHandler());
        rv.put(EVENT_SEEK_REMOVED, new SeekRemovedEventHandler());

        return rv;
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return user.getSeekListListener();
    }

    protected static Challenge doCreateEntityFromObjectAndPutToMap(Map<String, Challenge> challengeMap, Object theObject, SystemUserImpl currentUser, String errMsg) throws HandlerException {
        ChallengeImpl rv = ParseUtils.parseChallenge(theObject, currentUser);

        if (challengeMap != null) {
            // The map key is the id's string form, while the hidden-seek map in the list handler
            // uses the Long id itself.
            challengeMap.put(rv.getId().toString(), rv);
        }

        return rv;
    }

    /**
     * Seeks from monitors are hidden from non-monitors. Seeks are also filtered using the user's rating for the seek time class
     *
     * @param user user
     * @param seek seek
     */
    protected static boolean isSeekHidden(SystemUserImpl user, Challenge seek) {
        // The user's rating is taken for the seek's time class, so each time class is checked
        // against its own rating.
        GameTimeClass gtc = seek.getGameTimeConfig().getGameTimeClass();
        Integer userRating = user.getRatingFor(gtc);
        Integer minRating = seek.getMinRating();
        Integer maxRating = seek.getMaxRating();

        // Any one of three conditions hides a seek: it comes from a monitor and the user is not a
        // monitor, or it sets a bound the user's rating falls outside. For example, with minRating
        // 1500 a rating of 1400 is hidden. An unknown rating (null) is hidden whenever either
        // bound is set. A seek with no bounds from a non-monitor is always visible.
        boolean rv = (!user.isMonitor() && seek.getFrom().isMonitor())
                || (minRating != null && (userRating == null || userRating < minRating))
                || ((maxRating != null) && (userRating == null || userRating > maxRating));

        return rv;
    }

}
