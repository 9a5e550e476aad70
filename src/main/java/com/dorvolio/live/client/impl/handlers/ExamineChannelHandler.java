/*
 * Turns examine-board events arriving on a channel into updates of the user's boards and calls to
 * the user's listeners. initEventHandlers maps each event name to an inner handler, so dispatch by
 * event id reaches the matching handler. List, add and remove events only parse the payload and
 * pass it to the board-list listener. Full-board, state and member events also change boards the
 * user holds, through notifyExamineBoardEntered, update and updateExamineBoardMember. Member
 * events look up the board first and do nothing when the user holds no board with that id.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardMember;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.ExamineBoardMemberImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExamineChannelHandler extends GenericListChannelHandler {

  /**
   * Keys under which initEventHandlers registers each handler; they are compared with the event id
   * of incoming messages.
   */
  protected static final String EVENT_EXAMINE_BOARD_LIST = "ExamineBoardList";
  protected static final String EVENT_EXAMINE_BOARD = "ExamineBoard";
  protected static final String EVENT_EXAMINE_BOARD_REMOVE = "ExamineBoardRemove";
  protected static final String EVENT_FULL_EXAMINE_BOARD = "FullExamineBoard";
  protected static final String EVENT_EXAMINE_BOARD_STATE = "ExamineBoardState";
  protected static final String EVENT_EXAMINE_MEMBER_STATUS = "ExamineMemberStatus";
  protected static final String EVENT_EXAMINE_MEMBERS = "ExamineMembers";

  protected class ExamineBoardListEventHandler extends GenericListEventHandler<ExamineBoard> {
    @Override
    public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("Public ExamineBoardList received: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
      }
      // The "examineboards" key is passed to the base class, and the returned map's values are
      // what the listener gets; a null map or no listener sends the event to handleUnsupported
      // instead.
      Map<String, ExamineBoard> boardMap = doHandleEvent(channelId, user, data, EVENT_EXAMINE_BOARD_LIST, "examineboards");
      // The total is optional: when it is absent the listener gets null rather than zero, and a
      // present value is narrowed to int.
      Long total = (Long) data.get("total");
      if (boardMap != null && user.getExamineBoardListListener() != null) {
        user.getExamineBoardListListener().onExamineBoardListReceived(user.getSubscriptionIdFor(channelId), boardMap.values(), total != null ? total.intValue() : null);
      } else {
        handleUnsupported(channelId, user, data);
      }
    }

    @Override
    public ExamineBoard createEntityFromObjectAndPutToMap(Map<String, ExamineBoard> examineBoardMap, Object entity, SystemUserImpl user, String errMsg) {
      ExamineBoardImpl board = ParseUtils.parseExamineBoard(entity, user);
      if (examineBoardMap != null) {
        // Boards are keyed by the string form of their id, so a second board with the same id
        // replaces the first; a null map means parse only.
        examineBoardMap.put(board.getId().toString(), board);
      }
      return board;
    }
  }

  protected class ExamineBoardAddedEventHandler extends GenericEventHandler {
    @Override
    protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("Public ExamineBoard added: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
      }

      // The board arrives wrapped under "examine"; only the parsed board is passed on, and the
      // user's own boards are not touched.
      Map examine = (Map) data.get("examine");
      ExamineBoardImpl board = ParseUtils.parseExamineBoard(examine, user);

      if (user.getExamineBoardListListener() != null) {
        user.getExamineBoardListListener().onExamineBoardItemAdded(user.getSubscriptionIdFor(channelId), board);
      }
    }
  }

  protected class ExamineBoardRemovedEventHandler extends GenericEventHandler {
    @Override
    protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("Public ExamineBoard removed: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
      }

      Map examine = (Map) data.get("examine");
      // Only the id of the removed board is read and passed on; no other field of the payload is
      // used.
      Long id = (Long) examine.get("id");

      if (user.getExamineBoardListListener() != null) {
        user.getExamineBoardListListener().onExamineBoardItemRemoved(user.getSubscriptionIdFor(channelId), id);
      }
    }
  }

  protected class FullExamineBoardEventHandler extends GenericEventHandler {
    @Override
    protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("FullExamineBoard received: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
      }

      // notifyExamineBoardEntered runs before the listener call and even when there is no
      // listener, so the user already holds the board when onFullExamineBoardReceived fires.
      ExamineBoardImpl board = ParseUtils.parseExamineBoard(data.get("examine"), user);
      user.notifyExamineBoardEntered(board);

      if (user.getExamineBoardListener() != null) {
        user.getExamineBoardListener().onFullExamineBoardReceived(board);
      }
    }
  }

  protected class ExamineBoardStateEventHandler extends GenericEventHandler {
    @Override
    protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("ExamineBoardState received: user=" + user.getUsername() + ", channel=" + channelId + ", data=" + data);
      }
      ExamineBoardImpl board = ParseUtils.parseExamineBoard(data.get("examine"), user);
      // A known board is updated in place and that same object goes to the listener, so other
      // references to it see the new state; an unknown board is passed on as freshly parsed and is
      // not added to the user.
      ExamineBoardImpl userBoard = user.getExamineBoardById(board.getId());
      if (userBoard != null) {
        userBoard.update(board);
      } else {
        userBoard = board;
      }
      if (user.getExamineBoardListener() != null) {
        user.getExamineBoardListener().onExamineBoardStateUpdated(userBoard);
      }
    }
  }

  protected class ExamineMemberStatusEventHandler extends GenericEventHandler {
    @Override
    protected void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId) throws Exception {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("ExamineMemberStatus received: user=" + currentUser.getUsername() + ", channel=" + channelId + ", data=" + data);
      }

      // The board is looked up with the "id" value of the member map; an id with no matching board
      // drops the event without any callback.
      Map member = (Map) data.get("member");
      Long id = (Long) member.get("id");
      ExamineBoardImpl board = currentUser.getExamineBoardById(id);
      if (board != null) {
        ExamineBoardMemberImpl boardMember = updateExamineBoardMember(board, member, currentUser);
        if (currentUser.getExamineBoardListener() != null) {
          currentUser.getExamineBoardListener().onExamineMemberStatusUpdated(board, boardMember);
        }
      }
    }
  }

  protected class ExamineMembersEventHandler extends GenericEventHandler {
    @Override
    @SuppressWarnings({"unchecked"})
    protected void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId) throws Exception {
      if (Constants.LOG.isDebugEnabled()) {
        Constants.LOG.debug("ExamineMembers received: user=" + currentUser.getUsername() + ", channel=" + channelId + ", data=" + data);
      }
      // Counters and the limited flag are written before the member list, so they change even when
      // "livemembers" is absent; in that case no listener call is made.
      Map examine = (Map) data.get("examine");
      Long id = (Long) examine.get("id");
      Object[] livemembers = (Object[]) examine.get("livemembers");
      Long totalmemberscount = (Long) examine.get("totalmemberscount");
      Boolean limited = (Boolean) examine.get("limited");

      ExamineBoardImpl board = currentUser.getExamineBoardById(id);
      if (board != null) {
        //first - update all counters also for not active members
        if(totalmemberscount != null){
          board.setTotalMembersCount(totalmemberscount);
        }
        // A missing "limited" value counts as false, so the flag is reset rather than kept.
        board.setLimited(limited != null && limited);

        //then update only active members
        if (livemembers != null) {
          List<ExamineBoardMember> members = new ArrayList<ExamineBoardMember>(livemembers.length);
          // Each entry updates the board's role sets in order, so a username that appears twice
          // gets the role of its later entry; the listener gets one member per entry, including
          // members that left and carry a null role.
          for (Object livemember : livemembers) {
            Map memberMap = (Map) livemember;
            ExamineBoardMemberImpl member = updateExamineBoardMember(board, memberMap, currentUser);
            members.add(member);
          }
          if (currentUser.getExamineBoardListener() != null) {
            currentUser.getExamineBoardListener().onExamineMemberListReceived(board, members);
          }
        }
      }
    }
  }

  /**
   * Applies one member entry to the board and builds the member object for callbacks. The role
   * string is compared case-insensitively with the enum names, so "student" selects Student, and
   * each known role first removes the user from the other sets, so this method never leaves a
   * username in both the student and observer sets. A null or unknown role is treated as leaving:
   * the user is dropped from both sets, cleared as owner only if the current owner has the same
   * username, and when it is the current user the board is reported as exited.
   */
  protected ExamineBoardMemberImpl updateExamineBoardMember(ExamineBoardImpl board, Map memberMap, SystemUserImpl currentUser) {
    Object user = memberMap.get("user");
    String role = (String) memberMap.get("role");
    Boolean muted = (Boolean) memberMap.get("muted");

    UserImpl memberUser = ParseUtils.parseUser(user);
    ExamineRole theRole;
    if (ExamineRole.Owner.toString().equalsIgnoreCase(role)) {
      theRole = ExamineRole.Owner;
      board.setOwner(memberUser);
      board.removeStudent(memberUser.getUsername());
      board.removeObserver(memberUser.getUsername());
    } else if (ExamineRole.Student.toString().equalsIgnoreCase(role)) {
      theRole = ExamineRole.Student;
      board.removeObserver(memberUser.getUsername());
      board.addStudent(memberUser.getUsername());
    } else if (ExamineRole.Observer.toString().equalsIgnoreCase(role)) {
      theRole = ExamineRole.Observer;
      board.removeStudent(memberUser.getUsername());
      board.addObserver(memberUser.getUsername());
    } else {
      // no known role => member left the board
      theRole = null;
      board.removeStudent(memberUser.getUsername());
      board.removeObserver(memberUser.getUsername());
      User oldOwner = board.getOwner();
      if (oldOwner != null && oldOwner.getUsername().equals(memberUser.getUsername())) {
        board.setOwner(null);
      }
      if (currentUser.getUsername().equals(memberUser.getUsername())) {
        currentUser.notifyExamineBoardExited(board);
      }
    }
    // muted is passed on as read and may be null; theRole is null for a member that left.
    return new ExamineBoardMemberImpl(memberUser, theRole, muted);
  }

  @Override
  protected Map<String, EventHandler> initEventHandlers() {
    // Starts from the base class's handlers and adds the board events; a name equal to a base key
    // would replace that entry.
    Map<String, EventHandler> rv = super.initEventHandlers();
    rv.put(EVENT_EXAMINE_BOARD_LIST, new ExamineBoardListEventHandler());
    rv.put(EVENT_EXAMINE_BOARD, new ExamineBoardAddedEventHandler());
    rv.put(EVENT_EXAMINE_BOARD_REMOVE, new ExamineBoardRemovedEventHandler());
    rv.put(EVENT_FULL_EXAMINE_BOARD, new FullExamineBoardEventHandler());
    rv.put(EVENT_EXAMINE_BOARD_STATE, new ExamineBoardStateEventHandler());
    rv.put(EVENT_EXAMINE_MEMBER_STATUS, new ExamineMemberStatusEventHandler());
    rv.put(EVENT_EXAMINE_MEMBERS, new ExamineMembersEventHandler());
    return rv;
  }

  @Override
  protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
    // Paging information for board lists goes to the same listener that receives the board list.
    return user.getExamineBoardListListener();
  }
}
