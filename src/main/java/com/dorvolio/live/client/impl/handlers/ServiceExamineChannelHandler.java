/*
 * Handles examine-board events: the list of previously subscribed boards, a single board that has
 * started or carries an invitation, a cancelled invitation, and a reply to one. Each handler
 * parses the event's data map and forwards the result to the user's ExamineBoardListener, checking
 * for a missing listener itself. Started boards, and every board in the list, are first passed to
 * the user's notifyExamineBoardReceived before the listener hears of them. The handlers are
 * registered by event name in initEventHandlers.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardListener;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Map;

@SuppressWarnings({"unchecked"})
public class ServiceExamineChannelHandler extends GenericListChannelHandler {

    protected static final String     EVENT_EXAMINE_BOARD_LIST    = "ExamineBoardList";
    protected static final String     EVENT_EXAMINE_BOARD         = "ExamineBoard";
    protected static final String     EVENT_CANCEL_EXAMINE_INVITE = "CancelExamineInvite";
    protected static final String     EVENT_EXAMINE_RSVP          = "ExamineRsvp";

    protected class ExamineBoardListEventHandler extends GenericListChannelHandler.GenericListEventHandler<ExamineBoardImpl> {

        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("Previously-subscribed ExamineBoardList received: user=" + user.getUsername()
                        + ", channel=" + channelId + ", data=" + data);
            }

            // The inherited list parser reads the "examineboards" entry and builds boards through
            // createEntityFromObjectAndPutToMap below.
            Map<String, ExamineBoardImpl> boardMap = doHandleEvent(channelId, user, data, EVENT_EXAMINE_BOARD_LIST, "examineboards");

            // Each board is handed to the user before the listener is told about the whole list.
            if(boardMap != null && !boardMap.isEmpty()) {
                for (ExamineBoard board : boardMap.values()) {
                    // notify about each previously subscribed board
                    user.notifyExamineBoardReceived(board);
                }
            }

            // A null map or a missing listener goes to handleUnsupported, even after the boards
            // above were already passed to the user.
            if (boardMap != null && user.getExamineBoardListener() != null) {
                user.getExamineBoardListener().onExamineBoardListReceived(boardMap.values());
            } else {
                handleUnsupported(channelId, user, data);
            }
        }

        @Override
        public ExamineBoardImpl createEntityFromObjectAndPutToMap(Map<String, ExamineBoardImpl> examineBoardMap, Object entity, SystemUserImpl user, String errMsg) {
            ExamineBoardImpl board = ParseUtils.parseExamineBoard(entity, user);
            if(examineBoardMap != null) {
                // Keyed by the string form of the board id, so an id of 42 is stored under "42"; a
                // repeated id replaces the earlier board.
                examineBoardMap.put(board.getId().toString(), board);
            }
            return board;
        }
    }

    protected class ExamineBoardEventHandler extends GenericEventHandler {

        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("ExamineBoard received: user=" + user.getUsername()
                        + ", channel=" + channelId + ", data=" + data );
            }

            // The board is read from the "examine" entry; any parse failure propagates out of this
            // handler.
            Map map = (Map) data.get("examine");
            ExamineBoardImpl board = ParseUtils.parseExamineBoard(map, user);
            ExamineBoardListener listener = user.getExamineBoardListener();

            // Invitations reach only the listener and are not passed to
            // notifyExamineBoardReceived; only boards that are not invitations are handed to the
            // user.
            if (board.isInvited()) {
                if (listener != null) {
                    listener.onInvitedToExamineBoard(board);
                }
            } else {
                user.notifyExamineBoardReceived(board);

                if (listener != null) {
                    listener.onExamineBoardStarted(board);
                }
            }
        }
    }

    protected class CancelExamineInviteEventHandler extends GenericEventHandler {

        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
        	if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("CancelExamineInvite received: user=" + user.getUsername()
                        + ", channel=" + channelId + ", data=" + data );
            }

            // A missing id is passed to the listener as null.
            Long id = (Long) data.get("id");

            if(user.getExamineBoardListener() != null) {
                user.getExamineBoardListener().onInvitationToExamineBoardCancelled(id);
            }
        }
    }

    protected class ExamineRsvpEventHandler extends GenericEventHandler {

        @Override
        public void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId) throws HandlerException {
            if (Constants.LOG.isDebugEnabled()) {
                Constants.LOG.debug("ExamineRsvp received: user=" + currentUser.getUsername()
                        + ", channel=" + channelId + ", data=" + data );
            }

            Long id = (Long) data.get("id");
            Boolean rsvp = (Boolean) data.get("rsvp");
            User user = ParseUtils.parseUser(data.get("user"));

            if (currentUser.getExamineBoardListener() != null) {
                // A missing rsvp counts as a rejection, not an error, unlike the chat channel's
                // rsvp handling.
                if (rsvp != null && rsvp) {
                    currentUser.getExamineBoardListener().onInvitationToExamineBoardAccepted(id, user);
                } else {
                    currentUser.getExamineBoardListener().onInvitationToExamineBoardRejected(id, user);
                }
            }
        }
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // Adds the four examine event names to the inherited handler map.
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_EXAMINE_BOARD_LIST, new ExamineBoardListEventHandler());
        rv.put(EVENT_EXAMINE_BOARD, new ExamineBoardEventHandler());
        rv.put(EVENT_CANCEL_EXAMINE_INVITE, new CancelExamineInviteEventHandler());
        rv.put(EVENT_EXAMINE_RSVP, new ExamineRsvpEventHandler());

        return rv;
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        // This channel supplies no pagination listener.
        return null;
    }
}
