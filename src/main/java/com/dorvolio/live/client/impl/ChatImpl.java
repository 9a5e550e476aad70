/*
 * Chat room value object whose kind is encoded in the first character of its id: G is a player
 * game chat, O an observer game chat, R public, C private, E an examine board and T a tournament.
 * The static helpers build ids by prefixing a numeric id and parse them back, and the factory
 * methods combine those ids with a display name and the linked game, board or tournament. The
 * is...Room methods classify a chat only by that first character, so the id must be non-empty, and
 * equality and hashing use the id alone.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserRoleEnum;

/**
 * <p>The default implementation of the Chat interface.</p>
 *
 */
public class ChatImpl implements Chat {
    /**
     * Players of a game share one chat whose id is this prefix plus the game id, for example
     * "G42".
     */
    public static final String ID_PREFIX_FOR_PLAYER_CHAT = "G";

    /**
     * Observers of the same game get a separate chat, for example "O42", so one game can have two
     * chat ids.
     */
    public static final String ID_PREFIX_FOR_OBSERVER_CHAT = "O";
    public static final String ID_PREFIX_FOR_PUBLIC_CHAT = "R";
    public static final String ID_PREFIX_FOR_PRIVATE_CHAT = "C";
    public static final String ID_PREFIX_FOR_EXAMINE_CHAT = "E";
    public static final String ID_PREFIX_FOR_TOURNAMENT_CHAT = "T";

    private String id;
    private String name;
    private String welcomeMessage;
    private Boolean moderatorsOnly;
    private Integer requiredMembershipLevel;
    private Boolean moderated;
    private Boolean monitored;
    private User user;
    private Game game;
    private ExamineBoard examineBoard;
    private Tournament tournament;

    public ChatImpl(String id) {
        this(id, null);
    }

    public ChatImpl(String id, String name) {
        this(id, name, null);
    }

    public ChatImpl(String id, String name, User user) {
        this(id, name, user, (Game) null);
    }

    public ChatImpl(String id, String name, User user, Game game) {
        this(id, name, null, null, null, null, null, user, game, null, null);
    }

    public ChatImpl(String id, String name, User user, ExamineBoard examineBoard) {
        this(id, name, null, null, null, null, null, user, null, examineBoard, null);
    }

    public ChatImpl(String id, String name, User user, Tournament tournament) {
        this(id, name, null, null, null, null, null, user, null, null, tournament);
    }

    /**
     * Every setter only assigns its value, so any argument, including id, may be null here; a null
     * id only fails later in the is...Room methods, equals or hashCode.
     */
    public ChatImpl(String id, String name, String welcomeMessage, Boolean moderatorsOnly, Integer requiredMembershipLevel,
                    Boolean moderated, Boolean monitored, User user, Game game, ExamineBoard examineBoard, Tournament tournament) {
        setId(id);
        setName(name);
        setWelcomeMessage(welcomeMessage);
        setModeratorsOnly(moderatorsOnly);
        setRequiredMembershipLevel(requiredMembershipLevel);
        setModerated(moderated);
        setMonitored(monitored);
        setUser(user);
        setGame(game);
        setExamineBoard(examineBoard);
        setTournament(tournament);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public Boolean isModeratorsOnly() {
        return moderatorsOnly;
    }

    public void setModeratorsOnly(Boolean moderatorsOnly) {
        this.moderatorsOnly = moderatorsOnly;
    }

    public Integer getRequiredMembershipLevel() {
        return requiredMembershipLevel;
    }

    public void setRequiredMembershipLevel(Integer requiredMembershipLevel) {
        this.requiredMembershipLevel = requiredMembershipLevel;
    }

    public Boolean isModerated() {
        return moderated;
    }

    public void setModerated(Boolean moderated) {
        this.moderated = moderated;
    }

    public Boolean isMonitored() {
        // A null value counts as false, unlike isModerated and isModeratorsOnly, which return the
        // stored Boolean and can return null.
        return monitored != null && monitored;
    }

    public void setMonitored(Boolean monitored) {
        this.monitored = monitored;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public ExamineBoard getExamineBoard() {
        return examineBoard;
    }

    public void setExamineBoard(ExamineBoard examineBoard) {
        this.examineBoard = examineBoard;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
    }


    @Override
    public boolean isPublicRoom() {
        // substring(0, 1) throws on an empty id. Observer, examine and tournament chats count as
        // public rooms, so "O42" is both public and a game room.
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_PUBLIC_CHAT.equals(idPrefix) || ID_PREFIX_FOR_OBSERVER_CHAT.equals(idPrefix) || ID_PREFIX_FOR_EXAMINE_CHAT.equals(idPrefix) || ID_PREFIX_FOR_TOURNAMENT_CHAT.equals(idPrefix);
    }

    @Override
    public boolean isPrivateRoom() {
        String idPrefix = id.substring(0, 1);
        // Player game chats count as private, so "G42" is both private and a game room; only an R
        // chat is public without being linked to anything.
        return ID_PREFIX_FOR_PRIVATE_CHAT.equals(idPrefix) || ID_PREFIX_FOR_PLAYER_CHAT.equals(idPrefix);
    }

    @Override
    public boolean isGameRoom() {
        String idPrefix = id.substring(0, 1);
        return ID_PREFIX_FOR_PLAYER_CHAT.equals(idPrefix) || ID_PREFIX_FOR_OBSERVER_CHAT.equals(idPrefix);
    }

    @Override
    public boolean isPlayerRoom() {
        return ID_PREFIX_FOR_PLAYER_CHAT.equals(id.substring(0, 1));
    }

    @Override
    public boolean isObserverRoom() {
        return ID_PREFIX_FOR_OBSERVER_CHAT.equals(id.substring(0, 1));
    }

    @Override
    public boolean isExamineRoom() {
        return ID_PREFIX_FOR_EXAMINE_CHAT.equals(id.substring(0, 1));
    }

    @Override
    public boolean isTournamentRoom() {
        return ID_PREFIX_FOR_TOURNAMENT_CHAT.equals(id.substring(0, 1));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("{");
        sb.append("id=").append(id != null ? "\"" + id + "\"" : null);
        sb.append(", name=").append(name != null ? "\"" + name + "\"" : null);
        sb.append(", moderatorsOnly=").append(moderatorsOnly);
        sb.append(", requiredMembershipLevel=").append(requiredMembershipLevel);
        sb.append(", moderated=").append(moderated);
        sb.append(", monitored=").append(monitored);
        sb.append(", user=").append(user != null ? user.getUsername() : null);
        sb.append(", gameId=").append(game != null ? game.getId() : null);
        sb.append(", examineBoardId=").append(examineBoard != null ? examineBoard.getId() : null);
        sb.append(", tournamentId=").append(tournament != null ? tournament.getId() : null);
        sb.append("}");
        return sb.toString();
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatImpl chat = (ChatImpl) o;

        // Only the id matters; two chats with the same id and different names or links are equal.
        // A null id throws NullPointerException here and in hashCode.
        if (!id.equals(chat.id)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Observer gets the O prefix, and any other role, including null, gets G; for game 42,
     * Observer gives "O42" and any other role gives "G42". A null gameId throws
     * NullPointerException.
     */
    public static String gameIdToChatId(Long gameId, UserRoleEnum userRole) {
        return (userRole == UserRoleEnum.Observer ? ID_PREFIX_FOR_OBSERVER_CHAT : ID_PREFIX_FOR_PLAYER_CHAT) + gameId.toString();
    }

    /**
     * Reverses gameIdToChatId: "O42" and "G42" both give 42, "C5" gives null, and "Gx" throws
     * NumberFormatException. An empty id throws on substring.
     */
    public static Long chatIdToGameId(String chatId) {
        String prefix = chatId.substring(0, 1);
        if (ID_PREFIX_FOR_PLAYER_CHAT.equals(prefix) || ID_PREFIX_FOR_OBSERVER_CHAT.equals(prefix)) {
            return Long.parseLong(chatId.substring(1, chatId.length()));
        }

        return null;
    }

    public static ChatImpl createChatForGame(Game game, UserRoleEnum userRole, User user) {
        // The chat id depends on the role, so a player and an observer of the same game get
        // different chats. The name embeds the game id and the role's string form.
        return new ChatImpl(gameIdToChatId(game.getId(), userRole), "Game " + game.getId() + " Chat - " + userRole, user, game);
    }

    public static String examineBoardIdToChatId(Long examineBoardId) {
        return ID_PREFIX_FOR_EXAMINE_CHAT + examineBoardId.toString();
    }

    /**
     * "E7" gives 7 and any other prefix gives null; a non-numeric remainder throws
     * NumberFormatException.
     */
    public static Long chatIdToExamineBoardId(String chatId) {
        String prefix = chatId.substring(0, 1);
        if (ID_PREFIX_FOR_EXAMINE_CHAT.equals(prefix)) {
            return Long.parseLong(chatId.substring(1, chatId.length()));
        }

        return null;
    }

    public static ChatImpl createChatForExamineBoard(ExamineBoard examineBoard, User user) {
        return new ChatImpl(examineBoardIdToChatId(examineBoard.getId()), "Examine Board " + examineBoard.getId() + " Chat - ", user, examineBoard);
    }

    public static String tournamentIdToChatId(Long tournamentId) {
        return ID_PREFIX_FOR_TOURNAMENT_CHAT + tournamentId.toString();
    }

    /**
     * "T3" gives 3 and any other prefix gives null; a non-numeric remainder throws
     * NumberFormatException.
     */
    public static Long chatIdToTournamentId(String chatId) {
        String prefix = chatId.substring(0, 1);
        if (ID_PREFIX_FOR_TOURNAMENT_CHAT.equals(prefix)) {
            return Long.parseLong(chatId.substring(1, chatId.length()));
        }

        return null;
    }

    public static ChatImpl createChatForTournament(Tournament tournament, User user) {
        return new ChatImpl(tournamentIdToChatId(tournament.getId()), "Tournament " + tournament.getId() + " Chat - ", user, tournament);
    }
}
