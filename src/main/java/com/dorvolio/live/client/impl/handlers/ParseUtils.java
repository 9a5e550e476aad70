/*
 * Turns maps and arrays decoded from server messages into the client's model objects: users,
 * settings, server statistics, challenges, games and their state, examine boards, tournaments,
 * standings, chats, admin messages and public events. Nearly every parser casts fields directly to
 * Long, Double, Boolean, String, Map or Object[]. It wraps any failure in an unchecked
 * HandlerException. The exceptions are parseUserSettings and parseServerStats, which log the
 * failure and return whatever they had filled in. parseUser is the shared building block for user
 * entries. parseGame, parseGameState and parsePublicEvent handle the player or user whose username
 * matches the supplied SystemUserImpl the same way: they merge it into that object with update and
 * store the session object in its place. parseGame builds the game shell and then delegates to
 * parseGameState. extractGame reads the id from a game map such as the one extractGameMap returns.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.client.PublicEventType;
import com.dorvolio.live.client.TournamentStatus;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.GameState;
import com.dorvolio.live.client.impl.MemoryUsageImpl;
import com.dorvolio.live.client.impl.PublicEventImpl;
import com.dorvolio.live.client.impl.ServerStatsImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TournamentGameImpl;
import com.dorvolio.live.client.impl.TournamentImpl;
import com.dorvolio.live.client.impl.TournamentUserStandingImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.client.impl.UserSettingsImpl;
import com.dorvolio.live.client.impl.util.DateTimeUtils;
import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.GameTimeConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Parsing-related util methods.
 *
 */
public abstract class ParseUtils implements Constants {

    /**
     * Builds a UserImpl from one user map, with every key optional at this level: a missing key
     * yields null. A value of the wrong type fails its cast, and so does a non-Map argument;
     * either ends as a HandlerException carrying the cause. The method declares no checked
     * exception, so HandlerException is unchecked, and callers below invoke it inside loops
     * without their own handling.
     */
    public static UserImpl parseUser(Object expectedUserParamsMap) {
        try {
            Map pm = (Map) expectedUserParamsMap;

            String uid = (String) pm.get("uid");
            String title = (String) pm.get("title");
            String country = (String) pm.get("country");

            // Whole numbers come out of the JSON decoder as Long, so they are read as Long here
            // and narrowed afterwards; reading them directly as Integer would throw
            // ClassCastException.
            Long blitz = (Long) pm.get("blitz");
            Long lightning = (Long) pm.get("lightning");
            Long standard = (Long) pm.get("standard");
            Boolean newcomer = (Boolean) pm.get("new");
            Boolean mod = (Boolean) pm.get("mod");
            Boolean monitor = (Boolean) pm.get("monitor");
            Boolean computer = (Boolean) pm.get("computer");
            Boolean av = (Boolean) pm.get("av");
            Long ml = (Long) pm.get("ml");
            Long lag = (Long) pm.get("lag");
            Long gid = (Long) pm.get("gid");
            Object status = pm.get("status");

            // Null stays null and a value such as 1500L becomes 1500; intValue keeps the low 32
            // bits, so a number beyond the int range would wrap.
            Integer iBlitz = (blitz != null) ? blitz.intValue() : null;
            Integer iQuick = (lightning != null) ? lightning.intValue() : null;
            Integer iStd = (standard != null) ? standard.intValue() : null;
            // status is cast to String at this point, so a status of any other type fails here,
            // and a missing status passes null through to User.Status.fromString.
            User.Status userStatus = User.Status.fromString((String) status);

            return new UserImpl(uid, title, country, iBlitz, iQuick, iStd, newcomer, mod, monitor,
                    computer, av, ml, lag, gid, userStatus);
        } catch (Exception x) {
            // The original exception is kept as the cause, so the failing cast or null access
            // stays visible wherever the HandlerException is logged.
            throw new HandlerException("Unable to parse a User", x);
        }
    }

    /**
     * @param expectedParamsMap        parsed 'user-settings' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link UserSettingsImpl UserSettingsImpl} object
     */
    public static UserSettingsImpl parseUserSettings(Object expectedParamsMap,
                                                     SystemUserImpl currentUser) {            
        // rv is created before the try so it can still be returned when parsing stops halfway.
        // Setters that already ran keep their values, and everything after the failure point stays
        // at the UserSettingsImpl defaults. The username comes from currentUser, not from the
        // message.
        final UserSettingsImpl rv = new UserSettingsImpl(currentUser.getUsername());

        try {
            Map pm = (Map) expectedParamsMap;

            // blocked and blocking hold bare identifiers, while friends and pendingfriends hold
            // full user maps, as the loops below show.
            Object[] blocked = (Object[]) pm.get("blocked");
            Object[] blocking = (Object[]) pm.get("blocking");
            Object[] friends = (Object[]) pm.get("friends");
            Object[] pendingfriends = (Object[]) pm.get("pendingfriends");
            Long idletimeout = (Long) pm.get("idletimeout");

            // The display and seek preferences sit in a nested settings map. If it is absent, the
            // first settings.get throws and the failure is logged, leaving the result with only
            // its username set.
            Map settings = (Map) pm.get("settings");

            String pieces = (String) settings.get("pieces");
            String board = (String) settings.get("board");
            Long size = (Long) settings.get("size");
            Boolean coord = (Boolean) settings.get("coord");
            Boolean outsidecoord = (Boolean) settings.get("outsidecoord");
            Boolean autoqueen = (Boolean) settings.get("autoqueen");
            Boolean sounds = (Boolean) settings.get("sounds");
            String config = (String) settings.get("config");
            Boolean multi = (Boolean) settings.get("multi");
            Boolean hl = (Boolean) settings.get("hl");
            Long challenge = (Long) settings.get("challenge");
            Long chatrequest = (Long) settings.get("chatrequest");
            Boolean pre = (Boolean) settings.get("pre");
            Boolean neverchat = (Boolean) settings.get("neverchat");
            Boolean flip = (Boolean) settings.get("flip");
            Long seekpresetindex = (Long) settings.get("seekpresetindex");
            Long seekbasetime = (Long) settings.get("seekbasetime");
            Long seekincrement = (Long) settings.get("seekincrement");
            Long seekminrating = (Long) settings.get("seekminrating");
            Long seekmaxrating = (Long) settings.get("seekmaxrating");
            Long seekcolor = (Long) settings.get("seekcolor");
            Long seekrated = (Long) settings.get("seekrated");
            Long seekfiltermintime = (Long) settings.get("seekfiltermintime");
            Long seekfiltermaxtime = (Long) settings.get("seekfiltermaxtime");
            Long seekfilterminrating = (Long) settings.get("seekfilterminrating");
            Long seekfiltermaxrating = (Long) settings.get("seekfiltermaxrating");
            Boolean seekfilterpremiumonly = (Boolean) settings.get("seekfilterpremiumonly");
            Boolean seekfilterratedonly = (Boolean) settings.get("seekfilterratedonly");
            Boolean seekfilterhidecomputers = (Boolean) settings.get("seekfilterhidecomputers");
            Boolean seekgraph = (Boolean) settings.get("seekgraph");
            Long layout = (Long) settings.get("layout");
            Long challengealert = (Long) settings.get("challengealert");
            Long friendalert = (Long) settings.get("friendalert");
            Long eventannouncement = (Long) settings.get("eventannouncement");
            String layoutconfig = (String) settings.get("layoutconfig");
            String tabsconfig = (String) settings.get("tabsconfig");

            // Same narrowing as in parseUser: each Long becomes an Integer and a missing key stays
            // null, so the setters below receive null for unset preferences.
            final Integer iSize = (size != null) ? size.intValue() : null;
            final Integer iChallenge = (challenge != null) ? challenge.intValue() : null;
            final Integer iChatRequest = (chatrequest != null) ? chatrequest.intValue() : null;
            final Integer iSeekPresetIndex = (seekpresetindex != null) ? seekpresetindex.intValue() : null;
            final Integer iSeekBaseTime = (seekbasetime != null) ? seekbasetime.intValue() : null;
            final Integer iSeekIncrement = (seekincrement != null) ? seekincrement.intValue() : null;
            final Integer iSeekMinRating = (seekminrating != null) ? seekminrating.intValue() : null;
            final Integer iSeekMaxRating = (seekmaxrating != null) ? seekmaxrating.intValue() : null;
            final Integer iSeekColor = (seekcolor != null) ? seekcolor.intValue() : null;
            final Integer iSeekRated = (seekrated != null) ? seekrated.intValue() : null;
            final Integer iSeekFilterMinTime = (seekfiltermintime != null) ? seekfiltermintime.intValue() : null;
            final Integer iSeekFilterMaxTime = (seekfiltermaxtime != null) ? seekfiltermaxtime.intValue() : null;
            final Integer iSeekFilterMinRating = (seekfilterminrating != null) ? seekfilterminrating.intValue() : null;
            final Integer iSeekFilterMaxRating = (seekfiltermaxrating != null) ? seekfiltermaxrating.intValue() : null;
            final Integer iLayout = (layout != null) ? layout.intValue() : null;
            final Integer iChallengeAlert = (challengealert != null) ? challengealert.intValue() : null;
            final Integer iFriendAlert = (friendalert != null) ? friendalert.intValue() : null;
            final Integer iEventAnnouncement = (eventannouncement != null) ? eventannouncement.intValue() : null;

            // idletimeout is scaled by 100 before being stored, e.g. 50 becomes 5000. It is
            // unboxed for the multiplication, so a missing idletimeout throws here and none of the
            // settings below are applied.
            rv.setIdleTimeout(idletimeout * 100L);
            rv.setPieceStyle(pieces);
            rv.setBoardColor(board);
            rv.setBoardSize(iSize);
            rv.setShowCoords(coord);
            rv.setOutsideCoords(outsidecoord);
            rv.setAutoQueen(autoqueen);
            rv.setSoundsEnabled(sounds);
            rv.setWindowConfig(config);
            rv.setPlayMultipleGames(multi);
            rv.setHighlightLastMoves(hl);
            rv.setAllowChallengesFrom(iChallenge);
            rv.setAllowChatRequestFrom(iChatRequest);
            rv.setPremoveEnabled(pre);
            rv.setNeverChat(neverchat);
            rv.setFlipBoard(flip);
            rv.setSeekPresetIndex(iSeekPresetIndex);
            rv.setSeekBaseTime(iSeekBaseTime);
            rv.setSeekIncrement(iSeekIncrement);
            rv.setSeekMinRating(iSeekMinRating);
            rv.setSeekMaxRating(iSeekMaxRating);
            rv.setSeekColor(iSeekColor);
            rv.setSeekRated(iSeekRated);
            rv.setSeekFilterMinTime(iSeekFilterMinTime);
            rv.setSeekFilterMaxTime(iSeekFilterMaxTime);
            rv.setSeekFilterMinRating(iSeekFilterMinRating);
            rv.setSeekFilterMaxRating(iSeekFilterMaxRating);
            rv.setSeekFilterPremiumOnly(seekfilterpremiumonly);
            rv.setSeekFilterRatedOnly(seekfilterratedonly);
            rv.setSeekFilterHideComputers(seekfilterhidecomputers);
            rv.setSeekGraph(seekgraph);
            rv.setLayout(iLayout);
            rv.setChallengeAlert(iChallengeAlert);
            rv.setFriendAlert(iFriendAlert);
            rv.setEventAnnouncement(iEventAnnouncement);
            rv.setLayoutConfig(layoutconfig);
            rv.setTabsConfig(tabsconfig);

            // An empty or missing array leaves the list unset on rv rather than setting an empty
            // one; the same holds for the three lists below.
            if (blocked != null && blocked.length > 0) {
                final List<UserImpl> blockedUsers = new ArrayList<UserImpl>(blocked.length);
                for (Object blu : blocked) {
                    // Entries are turned into text with toString, so identifiers decoded as
                    // numbers are accepted as well; a null entry throws and ends the rest of the
                    // parse.
                    blockedUsers.add(new UserImpl(blu.toString()));
                }
                rv.setBlockedUsers(blockedUsers);
            }

            if (blocking != null && blocking.length > 0) {
                final List<UserImpl> blockingUsers = new ArrayList<UserImpl>(blocking.length);
                for (Object blu : blocking) {
                    blockingUsers.add(new UserImpl(blu.toString()));
                }
                rv.setBlockingUsers(blockingUsers);
            }

            if (friends != null && friends.length > 0) {
                final List<UserImpl> friendUsers = new ArrayList<UserImpl>(friends.length);
                for (Object fru : friends) {
                    // Friends go through parseUser. A malformed entry raises HandlerException,
                    // which the catch below logs, so neither the friends list nor the pending
                    // friends list is set.
                    friendUsers.add(parseUser(fru));
                }
                rv.setFriends(friendUsers);
            }

            if (pendingfriends != null && pendingfriends.length > 0) {
                final List<UserImpl> pendingFriendUsers = new ArrayList<UserImpl>(pendingfriends.length);
                for (Object pfru : pendingfriends) {
                    pendingFriendUsers.add(parseUser(pfru));
                }
                rv.setPendingFriends(pendingFriendUsers);
            }
        } catch (Exception x) {
            // Failures are logged instead of rethrown, so a parse error never reaches the caller
            // of this method; currentUser here only names the session in the message.
            LOG.warn("Unable to parse UserSettings: username=" + currentUser.getUsername(), x);
        }

        return rv;
    }

    /**
     * @param expectedParamsMap        parsed server 'stats' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link ServerStatsImpl ServerStatsImpl} object
     */
    public static ServerStatsImpl parseServerStats(Object expectedParamsMap, SystemUserImpl currentUser) {
        // As in parseUserSettings, the result exists before the try, so a failure yields a partly
        // filled object instead of an exception.
        final ServerStatsImpl rv = new ServerStatsImpl();

        try {
            Map pm = (Map) expectedParamsMap;

            // The counters sit under a nested stats key; without it, stats.get throws and an empty
            // ServerStatsImpl is returned after logging.
            Map stats = (Map) pm.get("stats");

            Long users = (Long) stats.get("users");
            Long games = (Long) stats.get("games");
            Long seeks = (Long) stats.get("seeks");
            Long tournaments = (Long) stats.get("tournaments");

            Long dcusers = (Long) stats.get("dcusers");
            Long dcusersprop = (Long) stats.get("dcusersprop");
            Long dcgames = (Long) stats.get("dcgames");
            Long dcgamesprop = (Long) stats.get("dcgamesprop");
            Long muinit = (Long) stats.get("muinit");
            Long muused = (Long) stats.get("muused");
            Long mucommitted = (Long) stats.get("mucommitted");
            Long mumax = (Long) stats.get("mumax");
            // Generic type arguments are erased, so this cast checks only that the value is a Map;
            // neither its keys nor its values are verified to be String and Long.
            Map<String, Long> dcspeccountries = (Map) stats.get("dcspeccountries");

            Long mindispatchedactive = (Long) stats.get("mindispatchedactive");
            Long avgdispatchedactive = (Long) stats.get("avgdispatchedactive");
            Long maxdispatchedactive = (Long) stats.get("maxdispatchedactive");
            Long dispatchedactivemax = (Long) stats.get("dispatchedactivemax");
            // This is the only value read as Double, so a number decoded as Long fails the cast
            // here and ends the parse, leaving every setter below unapplied.
            Double dispatchedtimeavg = (Double) stats.get("dispatchedtimeavg");

            // Each counter is applied only when present, so the ServerStatsImpl default stays in
            // place otherwise.
            if (users != null) rv.setUsersCount(users.intValue());
            if (games != null) rv.setGamesCount(games.intValue());
            if (seeks != null) rv.setSeeksCount(seeks.intValue());
            if (tournaments != null) rv.setTournamentsCount(tournaments.intValue());

            if (dcusers != null) rv.setDcUsersCount(dcusers.intValue());
            if (dcusersprop != null) rv.setDcUsersProp(dcusersprop.intValue());
            if (dcgames != null) rv.setDcGamesCount(dcgames.intValue());
            if (dcgamesprop != null) rv.setDcGamesProp(dcgamesprop.intValue());

            if (dcspeccountries != null) rv.setDcSpecCountries(dcspeccountries);

            // Memory usage is recorded only when all four figures are present; a partial set
            // leaves it unset rather than building a MemoryUsageImpl with gaps.
            if (muinit != null && muused != null && mucommitted != null && mumax != null) {
                rv.setMemoryUsage(new MemoryUsageImpl(muinit, muused, mucommitted, mumax));
            }

            if (mindispatchedactive != null) rv.setMinDispatchedActive(mindispatchedactive.intValue());
            if (avgdispatchedactive != null) rv.setAvgDispatchedActive(avgdispatchedactive.intValue());
            if (maxdispatchedactive != null) rv.setMaxDispatchedActive(maxdispatchedactive.intValue());
            if (dispatchedactivemax != null) rv.setDispatchedActiveMax(dispatchedactivemax.intValue());
            if (dispatchedtimeavg != null) rv.setDispatchedTimeAverage(dispatchedtimeavg);
        } catch (Exception x) {
            // currentUser serves only to name the session in this log line.
            LOG.warn("Unable to parse ServerStats: username=" + currentUser.getUsername(), x);
        }

        return rv;
    }

    /**
     * @param expectedChallengeParamsMap       parsed 'challenge' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link ChallengeImpl ChallengeImpl} object
     */
    public static ChallengeImpl parseChallenge(Object expectedChallengeParamsMap, SystemUserImpl currentUser) {
        // from and time must both be present, because from.get and time.get run unconditionally
        // and a null map there ends in HandlerException. to is optional and yields a null
        // recipient.
        try {
            Map challenge = (Map) expectedChallengeParamsMap;

            Long id = (Long) challenge.get("id");
            Map from = (Map) challenge.get("from");
            final String fromUsername = (String) from.get("uid");
            Map to = (Map) challenge.get("to");
            Long color = (Long) challenge.get("color");
            Boolean rated = (Boolean) challenge.get("rated");
            Map time = (Map) challenge.get("time");
            Long baseTime = (Long) time.get("basetime");
            Long timeIncrement = (Long) time.get("timeinc");
            Long minRating = (Long) challenge.get("minrating");
            Long maxRating = (Long) challenge.get("maxrating");
            Long rematchGid = (Long) challenge.get("rematchgid");

            final String toUsername = (to != null) ? (String) to.get("uid") : null;

            // When the sender is the current user, the session's own SystemUserImpl is attached
            // instead of a freshly parsed copy. The challenge then shares that object. The
            // comparison uses String.equals, so it is exact and case-sensitive.
            UserImpl user = currentUser;

            if (!user.getUsername().equals(fromUsername)) {
                user = parseUser(from);
            }

            ChallengeImpl rv = new ChallengeImpl(id, user);
            rv.setTo(toUsername);
            // A missing color stays null; any number is resolved through PieceColor.fromInteger.
            rv.setColor((color != null) ? PieceColor.fromInteger(color.intValue()) : null);
            // A missing rated flag counts as unrated, so the challenge never carries a null rated
            // value.
            rv.setRated(rated != null && rated.booleanValue());

            // A GameTimeConfig is attached only when at least one part is present, and the absent
            // part is stored as null. For example, basetime 3 with no timeinc gives base 3 and
            // increment null; with neither key, no config is set at all.
            if (baseTime != null || timeIncrement != null) {
                final GameTimeConfig gtc = new GameTimeConfig();
                gtc.setBaseTime((baseTime != null) ? baseTime.intValue() : null);
                gtc.setTimeIncrement((timeIncrement != null) ? timeIncrement.intValue() : null);
                rv.setGameTimeConfig(gtc);
            }

            rv.setMinRating((minRating != null) ? minRating.intValue() : null);
            rv.setMaxRating((maxRating != null) ? maxRating.intValue() : null);
            // rematchgid is stored as the decoded Long and may be null.
            rv.setRematchGameId(rematchGid);

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Challenge", x);
        }
    }

    /**
     * Any value other than a String or Map, including a missing game key, raises HandlerException
     * without a cause. A string that decodes to something other than a JSON object fails the Map
     * cast with a ClassCastException, which this method does not wrap.
     */
    public static Map extractGameMap(Map data) throws HandlerException {
        final Map rv;
        Object gameData = data.get("game");

        // The 'game' field may come either as a JSON string or as an already parsed Map
        if (gameData instanceof String) {
            rv = (Map) JSON.parse((String) data.get("game"));
        }
        // if we get a Map, just use it
        else if (gameData instanceof Map) {
            rv = (Map) gameData;
        } else {
            throw new HandlerException("Unable to parse game data");
        }

        return rv;
    }

    /**
     * Looks the game up among the current user's games by the map's id without parsing or creating
     * anything. Played games are checked before observed ones, so an id present in both resolves
     * to the played game. When neither lookup finds it, null is returned, so callers must handle
     * null.
     */
    public static GameImpl extractGame(SystemUserImpl user, Map gameMap) throws HandlerException {
        final Long id = (Long) gameMap.get("id");

        GameImpl rv = user.getPlayedGameById(id);
        if (rv == null) {
            rv = user.getObservedGameById(id);
        }

        return rv;
    }

    /**
     * @param gameMap      parsed game data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link GameImpl GameImpl} object
     */
    public static GameImpl parseGame(Object gameMap, SystemUserImpl currentUser) {
        // Builds a fresh GameImpl. The time config and players are read here; the same map is then
        // parsed again by parseGameState and applied with update to fill in the changing state.
        try {
            Map game = (Map) gameMap;

            final Long id = (Long) game.get("id");
            Map time = (Map) game.get("time");
            Boolean rated = (Boolean) game.get("rated");
            Object[] players = (Object[]) game.get("players");

            // tc stays null when the map has no time section; inside it, either part may be null
            // on its own.
            GameTimeConfig tc = null;

            if (time != null) {
                Long basetime = (Long) time.get("basetime");
                Long timeinc = (Long) time.get("timeinc");

                tc = new GameTimeConfig(
                        (basetime != null) ? basetime.intValue() : null,
                        (timeinc != null) ? timeinc.intValue() : null);
            }

            // Sized for two players; more entries still fit because ArrayList grows.
            List<UserImpl> pUsers = new ArrayList<UserImpl>(2);

            if (players != null) {
                for (Object player : players) {
                    UserImpl pUser = parseUser(player);

                    // The entry for the logged-in user refreshes the session's SystemUserImpl and
                    // is replaced by it, so the game holds the same object the rest of the client
                    // sees.
                    if (pUser.getUsername().equals(currentUser.getUsername())) {
                        currentUser.update(pUser);
                        pUser = currentUser;
                    }

                    pUsers.add(pUser);
                }
            }

            // The current username is passed in alongside the players; rated is applied after
            // construction and may be null.
            final GameImpl rv = new GameImpl(id, currentUser.getUsername(), pUsers, tc);
            rv.setRated(rated);

            // With gameStateMessage false, the seq and moves consistency check is skipped. Inside,
            // the players are parsed a second time and the current user is updated again from the
            // same data.
            final GameState gs = parseGameState(gameMap, currentUser, false);
            rv.update(gs);                       

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Game", x);
        }
    }

    /**
     * @param gameMap      parsed 'game-state' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link GameState GameState} object
     * @throws HandlerException if error occurs
     */
    public static GameState parseGameState(Object gameMap, SystemUserImpl currentUser, boolean gameStateMessage)
            throws HandlerException {
        // Decodes the changing part of a game into a GameState: status, players, abort flags,
        // moves, clocks, draw offers, results, scores and squares. When gameStateMessage is true,
        // it also cross-checks seq against the move string.
        try {
            Map game = (Map) gameMap;
            final Long gameId = (Long) game.get("id");
            final String status = (String) game.get("status");
            Object[] players = (Object[]) game.get("players");
            Object[] abortable = (Object[]) game.get("abortable");

            final Long seq = (Long) game.get("seq");
            final String moves = (String) game.get("moves");
            final Object[] draws = (Object[]) game.get("draws");
            final Object[] clocks = (Object[]) game.get("clocks");
            final Boolean repeated = (Boolean) game.get("repeated");
            final Object[] results = (Object[]) game.get("results");
            final Object[] grudgematchscores = (Object[]) game.get("grudgematchscores");
            final Long tournamentid = (Long) game.get("tournamentid");
            final Object[] tournamentscores = (Object[]) game.get("tournamentscores");
            final Object[] squares = (Object[]) game.get("squares");

            // A mismatch is only logged; the state is still built and returned. The check treats
            // every move as two characters of moves. For example, a length of 10 expects seq 5,
            // and an odd length of 11 also expects 5 because of integer division. The Long seq is
            // unboxed for the comparison with that int.
            if (gameStateMessage) {
                if (seq == null) {
                    LOG.error(ParseUtils.class.getSimpleName() + ": Sequence error: seq=null, gameId=" + gameId + ", user=" + currentUser.getUsername());
                } else if (moves != null && seq != moves.length() / 2) {
                    LOG.error(ParseUtils.class.getSimpleName() + ": Sequence error: seq=" + seq + ", encodedMovesLength=" + moves.length() + ", gameId=" + gameId + ", user=" + currentUser.getUsername());
                }
            }

            // Players are keyed by username in insertion order, so they keep the server's order
            // and draw offers below can be matched by uid. A repeated username keeps its first
            // position but holds the later entry's object.
            Map<String, UserImpl> playersMap = new LinkedHashMap<String, UserImpl>();
            if (players != null && players.length > 0) {
                for (Object player : players) {
                    UserImpl user = parseUser(player);
                    // As in parseGame, the logged-in user's entry updates the session object and
                    // that instance is stored instead.
                    if (user.getUsername().equals(currentUser.getUsername())) {
                        currentUser.update(user);
                        user = currentUser;
                    }

                    playersMap.put(user.getUsername(), user);
                }
            }

            final List<Boolean> abortableList = new LinkedList<Boolean>();
            // Abort flags are used only when there is exactly one per player; any other count
            // yields an empty list rather than a misaligned one.
            if (abortable != null && abortable.length == players.length) {
                for (Object o : abortable) {
                    abortableList.add((Boolean) o);
                }
            }

            final List<Long> clocksList = new LinkedList<Long>();
            if (clocks != null && clocks.length > 0) {
                for (Object clock : clocks) {
                    // Entries not decoded as Long, such as null or fractional values, are dropped,
                    // which moves later clocks to earlier positions in the list.
                    if (clock instanceof Long) {
                        clocksList.add((Long) clock);
                    }
                }
            }

            final List<UserImpl> drawsList = new LinkedList<UserImpl>();
            // Each draw entry is a map whose uid is resolved against this message's players. An
            // offer from a user not in the player list is ignored. A matched offer adds the same
            // instance stored in playersMap.
            if (draws != null && draws.length > 0) {
                for (Object draw : draws) {
                    final String drawUid = (String) ((Map) draw).get("uid");

                    UserImpl drawUser = playersMap.get(drawUid);
                    if (drawUser != null) {
                        drawsList.add(drawUser);
                    }
                }
            }

            // For results and for the score and squares arrays below, a missing key stays null
            // while an empty array gives an empty list, so the two cases stay distinguishable.
            // Result ids pass through toString before GameImpl.getGameResultById, so ids decoded
            // as numbers or as strings are both accepted.
            final List<Game.Result> resultsList = (results != null) ? new ArrayList<Game.Result>() : null;
            if (results != null) {
                for (Object result : results) {
                    resultsList.add(GameImpl.getGameResultById(result.toString()));
                }
            }

            final List<Double> grudgeMatchScoresList = (grudgematchscores != null) ? new ArrayList<Double>() : null;
            if (grudgematchscores != null) {
                for (Object grudgeMatchScore : grudgematchscores) {
                    // Each score must decode as Double, here and for the tournament scores below;
                    // a whole number decoded as Long fails the cast, and the whole GameState parse
                    // ends in HandlerException.
                    grudgeMatchScoresList.add((Double) grudgeMatchScore);
                }
            }

            final List<Double> tournamentScoresList = (tournamentscores != null) ? new ArrayList<Double>() : null;
            if (tournamentscores != null) {
                for (Object tournamentScore : tournamentscores) {
                    tournamentScoresList.add((Double) tournamentScore);
                }
            }

            // Each squares entry must decode as Long; the resulting list is the last GameState
            // argument.
            final List<Long> toggleRateList = (squares != null) ? new ArrayList<Long>() : null;
            if (squares != null) {
                for (Object square : squares) {
                    toggleRateList.add((Long) square);
                }
            }

            // A missing seq becomes 0, the status string is resolved with
            // Game.ServerStatus.getServerStatusFor, and the players are copied out of the map in
            // insertion order into a new list.
            final GameState gs = new GameState(gameId, Game.ServerStatus.getServerStatusFor(status),
                    new LinkedList<UserImpl>(playersMap.values()),
                    abortableList,
                    seq != null ? seq.intValue() : 0,
                    moves,
                    clocksList,
                    drawsList,
                    repeated,
                    resultsList,
                    grudgeMatchScoresList,
                    tournamentid,
                    tournamentScoresList,
                    toggleRateList);

            return gs;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a GameState", x);
        }
    }

    /**
     * @param boardMap      parsed 'examine-board' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link ExamineBoardImpl ExamineBoardImpl} object
     */
    public static ExamineBoardImpl parseExamineBoard(Object boardMap, SystemUserImpl currentUser) {
        // Reads each board field without requiring it, passing missing values on as null. Only a
        // non-Map argument or a field of the wrong type fails, and that failure surfaces as
        // HandlerException.
        try {
            Map board = (Map) boardMap;

            final Long id = (Long) board.get("id");
            final String title = (String) board.get("title");
            final Boolean isPrivate = (Boolean) board.get("private");
            final Boolean presented = (Boolean) board.get("presented");
            final Boolean invited = (Boolean) board.get("invited");
            final Long minml = (Long) board.get("minml");
            final String initpos = (String) board.get("initpos");
            final String moves = (String) board.get("moves");
            final Long ply = (Long) board.get("ply");
            final String squares = (String) board.get("squares");
            final String arrows = (String) board.get("arrows");
            final String pgn = (String) board.get("pgn");
            final Boolean rules = (Boolean) board.get("rules");
            final Boolean resetallowed = (Boolean) board.get("resetallowed");
            final Boolean flip = (Boolean) board.get("flip");
            final Object[] results = (Object[]) board.get("results");
            final Long totalmemberscount = (Long) board.get("totalmemberscount");
            final Boolean limited = (Boolean) board.get("limited");

            final Object owner = board.get("owner");

            // The owner stays null when the owner key is absent; otherwise it is a full user map
            // parsed by parseUser.
            UserImpl ownerUser = null;
            if (owner != null) {
                ownerUser = parseUser(owner);
            }

            // minml and ply are narrowed from Long to Integer with null kept, while
            // totalmemberscount stays a Long.
            final ExamineBoardImpl rv = new ExamineBoardImpl(id, title, ownerUser, isPrivate, presented, (minml != null) ? minml.intValue() : null);
            rv.setInvited(invited);
            rv.setInitPos(initpos);
            rv.setMoves(moves);
            rv.setCurrentPly((ply != null) ? ply.intValue() : null);
            rv.setSquares(squares);
            rv.setArrows(arrows);
            rv.setPgn(pgn);
            rv.setRulesEnabled(rules);
            rv.setResetAllowedForStudents(resetallowed);
            rv.setFlipped(flip);
            rv.setTotalMembersCount(totalmemberscount);
            rv.setLimited(limited);
            // results entries are stored as text, and null entries are kept as null so positions
            // stay aligned; a missing results key leaves the results unset.
            if (results != null) {
                final ArrayList<String> resultList = new ArrayList<String>(results.length);
                for (Object o : results) {
                    resultList.add(o != null ? o.toString() : null);
                }
                rv.setResults(resultList);
            }

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse an ExamineBoard", x);
        }
    }

    /**
     * @param tournamentMap      parsed 'tournament' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link TournamentImpl TournamentImpl} object
     */
    public static TournamentImpl parseTournament(Object tournamentMap, SystemUserImpl currentUser) {
        // Only the id and a non-null status are insisted on. Every other field is set only when
        // present, so TournamentImpl's own values survive otherwise.
        try {
            Map tournament = (Map) tournamentMap;
            final Long id = (Long) tournament.get("id");
            final String name = (String) tournament.get("name");
            final Long currentround = (Long) tournament.get("currentround");
            final Long minml = (Long) tournament.get("minml");
            final Long minplayers = (Long) tournament.get("minplayers");
            final Long maxplayers = (Long) tournament.get("maxplayers");
            final Long minrating = (Long) tournament.get("minrating");
            final Long maxrating = (Long) tournament.get("maxrating");
            final Long rounds = (Long) tournament.get("rounds");
            final Boolean rated = (Boolean) tournament.get("rated");
            final Boolean titled = (Boolean) tournament.get("titled");
            final String status = (String) tournament.get("status");
            // The status string goes through TournamentStatus.getInstance; the non-null check
            // further down applies to whatever it returns.
            final TournamentStatus tournamentStatus = TournamentStatus.getInstance(status);
            // The server time and the start time are both read with this pattern, dotted year,
            // month and day followed by a 24-hour time, and each is converted only when its key is
            // present.
            final String dtPattern = "yyyy.MM.dd HH:mm:ss";
            final String servertime = (String) tournament.get("servertime");
            final Date serverTime = (servertime != null) ? DateTimeUtils.toDateTime(servertime, dtPattern) : null;
            final String starttime = (String) tournament.get("starttime");
            final Date startTime = (starttime != null) ? DateTimeUtils.toDateTime(starttime, dtPattern) : null;
            final Object owner = tournament.get("owner");
            UserImpl ownerUser = null;
            if (owner != null) {
                ownerUser = parseUser(owner);
            }
            // Tournament players are plain usernames cast to String, unlike the full user maps
            // used for game players; the trophy urls below are likewise plain strings.
            final Object[] players = (Object[]) tournament.get("players");
            final List<String> playersList = new ArrayList<String>();
            if (players != null && players.length > 0) {
                for (Object player : players) {
                    playersList.add((String) player);
                }
            }
            final Map time = (Map) tournament.get("time");
            final Long basetime = (time != null) ? (Long) time.get("basetime") : null;
            final Long timeincrement = (time != null) ? (Long) time.get("timeinc") : null;
            final Object[] trophyurls = (Object[]) tournament.get("trophyurls");
            final List<String> trophyUrlList = new ArrayList<String>();
            if (trophyurls != null && trophyurls.length > 0) {
                for (Object trophyUrl : trophyurls) {
                    trophyUrlList.add((String) trophyUrl);
                }
            }

            final TournamentImpl rv = new TournamentImpl();
            // The id and status checks run after every field has been read but before anything is
            // set on rv.
            Assert.assertNotNull(id);
            Assert.assertNotNull(tournamentStatus);
            rv.setId(id);
            if(name != null) {
                rv.setTitle(name);
            }
            if(ownerUser != null) {
                rv.setOwner(ownerUser);
            }
            rv.setStatus(tournamentStatus);
            rv.setPlayers(playersList);
            if(serverTime != null) {
                rv.setServerTime(serverTime);
            }
            if(startTime != null) {
                rv.setStartTime(startTime);
            }
            if(time != null) {
                // The time config needs both parts. A time map with only one of them sets the
                // config to null explicitly, while a missing time map leaves it untouched.
                rv.setTimeConfig((basetime != null && timeincrement != null) ?
                        new GameTimeConfig(basetime.intValue(), timeincrement.intValue()) : null);
            }
            if(currentround != null) {
                rv.setCurrentRound(currentround.intValue());
            }
            if(minml != null) {
                rv.setRequiredMembershipLevel(minml.intValue());
            }
            if(minplayers != null) {
                rv.setMinPlayers(minplayers.intValue());
            }
            if(maxplayers != null) {
                rv.setMaxPlayers(maxplayers.intValue());
            }
            if(minrating != null) {
                rv.setMinRating(minrating.intValue());
            }

            if(maxrating != null) {
                rv.setMaxRating(maxrating.intValue());
            }

            if(rounds != null) {
                rv.setTotalRounds(rounds.intValue());
            }

            if(titled != null) {
                rv.setTitled(titled);
            }

            if(rated != null) {
                rv.setRated(rated);
            }

            // An empty trophy list leaves the field unset; the players list above, in contrast, is
            // set on every successful parse, possibly empty.
            if(!trophyUrlList.isEmpty()) {
                rv.setTrophyUrls(trophyUrlList);
            }

            return rv;
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Tournament/FullTournament", x);
        }
    }

    /**
     * Builds one player's tournament standing. tournamentid is required; the user and every number
     * are optional and pass through as null.
     */
    public static TournamentUserStandingImpl parseTournamentStanding(Object standing) {
        try {
            final Map standingMap = (Map) standing;
            final Long tournamentid = (Long) standingMap.get("tournamentid");
            final Long startplace = (Long) standingMap.get("startplace");
            final Long place = (Long) standingMap.get("place");
            // Scores are read as Double and narrowed to float, e.g. 2.5 becomes 2.5f; a score
            // decoded as Long fails the cast and ends the parse.
            final Double score = (Double) standingMap.get("score");
            final Double opponentscore = (Double) standingMap.get("opponentscore");
            final Long rating = (Long) standingMap.get("rating");
            final Object user = standingMap.get("user");
            UserImpl userObject = null;
            if (user != null) {
                userObject = parseUser(user);
            }

            // The tournamentid check runs only after parseUser, so a malformed user entry is
            // reported before a missing tournament id.
            Assert.assertNotNull(tournamentid);
            return new TournamentUserStandingImpl(tournamentid,
                    userObject,
                    startplace != null ? startplace.intValue() : null,
                    place != null ? place.intValue() : null,
                    score != null ? score.floatValue() : null,
                    opponentscore != null ? opponentscore.floatValue() : null,
                    rating != null ? rating.intValue() : null);
        } catch (Exception e) {
            throw new HandlerException("Unable to parse TournamentUserStanding", e);
        }
    }

    /**
     * Parses an array of standing maps in order; a null or empty array gives an empty list, and
     * any bad entry aborts the whole list with a HandlerException wrapping the inner one.
     */
    public static List<TournamentUserStandingImpl> parseTournamentStandings(Object standings) {
        try {
            final Object[] standingsArray = (Object[]) standings;
            final List<TournamentUserStandingImpl> rv = new ArrayList<TournamentUserStandingImpl>();
            if (standingsArray != null && standingsArray.length > 0) {
                for (Object standing : standingsArray) {
                    rv.add(parseTournamentStanding(standing));
                }
            }

            return rv;
        } catch (Exception e) {
            throw new HandlerException("Unable to parse TournamentUserStandings", e);
        }
    }

    /**
     * Each players entry is a full standing map parsed by parseTournamentStanding, so each must
     * carry its own tournamentid; results are kept as raw strings.
     */
    public static TournamentGameImpl parseTournamentGame(Object game) {
        try {
            final Map gameMap = (Map) game;
            final Long tournamentid = (Long) gameMap.get("tournamentid");
            final Long gameid = (Long) gameMap.get("gameid");
            final Object[] players = (Object[]) gameMap.get("players");
            final List<TournamentUserStandingImpl> standingList = new ArrayList<TournamentUserStandingImpl>(2);
            if (players != null && players.length > 0) {
                for (Object player : players) {
                    standingList.add(parseTournamentStanding(player));
                }
            }
            final Object[] results = (Object[]) gameMap.get("results");
            final List<String> resultsList = new ArrayList<String>();
            if (results != null && results.length > 0) {
                for (Object result : results) {
                    resultsList.add((String) result);
                }
            }

            // Both ids are checked only after players and results are parsed, so a bad player
            // entry is reported before a missing id.
            Assert.assertNotNull(tournamentid);
            Assert.assertNotNull(gameid);

            return new TournamentGameImpl(tournamentid, gameid, standingList, resultsList);
        } catch (Exception e) {
            throw new HandlerException("Unable to parse TournamentGame", e);
        }
    }

    /**
     * Follows the same pattern as parseTournamentStandings for tournament games; a null or empty
     * array gives an empty list.
     */
    public static List<TournamentGameImpl> parseTournamentGames(Object games, SystemUserImpl currentUser) {
        try {
            final Object[] gamesArray = (Object[]) games;
            final List<TournamentGameImpl> rv = new ArrayList<TournamentGameImpl>();
            if (gamesArray != null && gamesArray.length > 0) {
                for (Object game : gamesArray) {
                    rv.add(parseTournamentGame(game));
                }
            }

            return rv;
        } catch (Exception e) {
            throw new HandlerException("Unable to parse TournamentGames", e);
        }
    }

    /**
     * @param expectedChatParamsMap       parsed 'chat' data
     * @param currentUser {@link SystemUserImpl SystemUserImpl} object
     * @return {@link ChatImpl ChatImpl} object
     */
    public static ChatImpl parseChat(Object expectedChatParamsMap, SystemUserImpl currentUser) {
        try {

            Map chat = (Map) expectedChatParamsMap;

            // The chat id is required here, since it is also used to find the associated game
            // below.
            final String id = (String) chat.get("id");
            final String name = (String) chat.get("name");
            final String welcomeMsg = (String) chat.get("message");
            final Boolean onlyMods = (Boolean) chat.get("modonly");
            final Long reqML = (Long) chat.get("minml");
            final Boolean moderated = (Boolean) chat.get("moderated");
            final Boolean monitored = (Boolean) chat.get("monitored");

            // The chat id is converted with ChatImpl.chatIdToGameId and looked up only among
            // played games; observed games are not searched.
            final GameImpl game = currentUser.getPlayedGameById(ChatImpl.chatIdToGameId(id));

            // minml is narrowed to Integer with null kept, and the last two constructor arguments
            // are passed as null.
            return new ChatImpl(id, name, welcomeMsg,
                    onlyMods, (reqML != null ? reqML.intValue() : null),
                    moderated, monitored, currentUser, game, null, null);
        } catch (Exception x) {
            throw new HandlerException("Unable to parse a Room", x);
        }
    }

    /**
     * Holds the parties and text of one admin message. The fields are set only by the constructor
     * and have no setters; the sender may be null.
     */
    public static class AdminMessage {

        private UserImpl sender;
        private UserImpl target;
        private String reason;
        private String txt;

        public AdminMessage(UserImpl sender, UserImpl target, String reason, String txt) {
            this.sender = sender;
            this.target = target;
            this.reason = reason;
            this.txt = txt;
        }

        public UserImpl getSender() {
            return sender;
        }

        public UserImpl getTarget() {
            return target;
        }

        public String getReason() {
            return reason;
        }

        public String getTxt() {
            return txt;
        }
    }

    /**
     * The from user is optional and yields a null sender. The to user is required: parseUser on a
     * missing map fails at its first get, and the whole message is rejected. messageType is used
     * only to label the error.
     */
    public static AdminMessage parseAdminMessage(Object expectedParamsMap, LiveChessClient.AdminMessageType messageType) {
        try {
            Map map = (Map) expectedParamsMap;

            final Map from = (Map) map.get("from");
            final Map to = (Map) map.get("to");
            final String reason = (String) map.get("reason");
            final String txt = (String) map.get("txt");

            final UserImpl uFrom = from != null ? parseUser(from) : null;
            final UserImpl uTo = parseUser(to);

            return new AdminMessage(uFrom, uTo, reason, txt);
        } catch (Exception x) {
            throw new HandlerException("Unable to parse Admin Message: " + messageType, x);
        }
    }

    /**
     * The fixed keys fill the named fields of the public event. The users array becomes a
     * username-keyed map, with the current user merged in as in parseGameState. All remaining keys
     * are passed through as extra parameters.
     */
    public static PublicEventImpl parsePublicEvent(Object expectedPublicEventParamsMap, SystemUserImpl currentUser) {
        try {

            final Map event = (Map) expectedPublicEventParamsMap;
            final String type = (String) event.get("type");
            final String id = (String) event.get("id");
            final String title = (String) event.get("title");
            final Object[] users = (Object[]) event.get("users");
            final String status = (String) event.get("status");
            final String date = (String) event.get("date");
            final String servertime = (String) event.get("servertime");
            final Map<String, User> userMap = new LinkedHashMap<String, User>();
            if (users != null && users.length > 0) {
                for (Object userObject : users) {
                    UserImpl user = parseUser(userObject);
                    if(user.getUsername().equals(currentUser.getUsername())) {
                        currentUser.update(user);
                        user = currentUser;
                    }
                    userMap.put(user.getUsername(), user);
                }
            }

            // The set is rebuilt on every call, and its seven names are exactly the keys read
            // above, so none of them is copied again into extraParams.
            final Set<String> basicParamNames = new HashSet<String>();
            basicParamNames.add("type");
            basicParamNames.add("id");
            basicParamNames.add("title");
            basicParamNames.add("users");
            basicParamNames.add("status");
            basicParamNames.add("servertime");
            basicParamNames.add("date");

            // Keys go through toString, and values are passed on as decoded, so nested maps or
            // Object[] arrays are not converted.
            final Map<String, Object> extraParams = new HashMap<String, Object>();
            for (final Object paramName : event.keySet()) {
                if (!basicParamNames.contains(paramName.toString())) {
                    extraParams.put(paramName.toString(), event.get(paramName));
                }
            }

            // The type is upper-cased and resolved with PublicEventType.valueOf. A lowercase name
            // therefore matches its constant, but an unknown name throws IllegalArgumentException
            // and a missing type throws NullPointerException; both are wrapped below. extraParams
            // is passed as null when empty, so an event with only the basic keys carries no extra
            // map.
            return new PublicEventImpl(id, PublicEventType.valueOf(type.toUpperCase()), title, userMap.values(), status, servertime, date, !extraParams.isEmpty() ? extraParams : null);

        } catch (Exception x) {
            throw new HandlerException("Unable to parse Public Event", x);
        }
    }
}
