/*
 * Holds one user's client settings, keyed by a username fixed at construction and never
 * reassigned. Every other setting is a boxed field that stays null until its setter is called, so
 * null means unset. Setters store their arguments as given and check nothing, and getters return
 * the stored references. Identity rests on the username alone: equals and hashCode ignore every
 * setting, so two instances for the same user match in hash sets and maps whatever their other
 * values. toString lists every field for logging.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.UserSettings;

import java.util.Collection;

/**
 * <code>UserSettingsImpl</code> manages user settings.
 */
public class UserSettingsImpl implements UserSettings {

    /**
     * Has no setter and is checked for null in the constructor, which lets equals and hashCode
     * call methods on it directly.
     */
    private String username;

    /**
     * These four user collections are kept by reference. A caller that changes a collection after
     * passing it in, or after getting it back, changes what this object holds. Each one stays null
     * until its setter runs.
     */
    private Collection<UserImpl> blockedUsers;
    private Collection<UserImpl> blockingUsers;
    private Collection<UserImpl> friends;
    private Collection<UserImpl> pendingFriends;

    /**
     * Boxed types let null stand for a setting that was never loaded. No defaults are applied
     * here, so the caller must choose a fallback for null.
     */
    private Long idleTimeout;
    private String pieceStyle;
    private String boardColor;
    private Integer boardSize;
    private Boolean showCoords;
    private Boolean outsideCoords;
    private Boolean autoQueen;
    private Boolean soundsEnabled;
    private String windowConfig;
    private Boolean playMultipleGames;
    private Boolean highlightLastMoves;
    /**
     * These two are integer codes whose meanings are not defined in this class. Any integer is
     * accepted, including null.
     */
    private Integer allowChallengesFrom;
    private Integer allowChatRequestFrom;
    private Boolean premoveEnabled;
    private Boolean neverChat;
    private Boolean flipBoard;

    /**
     * The seek fields are stored independently. Nothing here enforces that a minimum is at most
     * its matching maximum, so a min rating of 1800 with a max of 1200 is kept as given.
     */
    private Integer seekPresetIndex;
    private Integer seekBaseTime;
    private Integer seekIncrement;
    private Integer seekMinRating;
    private Integer seekMaxRating;
    private Integer seekColor;
    private Integer seekRated;
    private Integer seekFilterMinTime;
    private Integer seekFilterMaxTime;
    private Integer seekFilterMinRating;
    private Integer seekFilterMaxRating;
    private Boolean seekFilterPremiumOnly;
    private Boolean seekFilterRatedOnly;
    private Boolean seekFilterHideComputers;
    private Boolean seekGraph;

    /**
     * The layout and alert settings are integer codes, and the two config strings are stored
     * verbatim without parsing.
     */
    private Integer layout;
    private Integer challengeAlert;
    private Integer friendAlert;
    private Integer eventAnnouncement;
    private String layoutConfig;
    private String tabsConfig;

    /**
     * Rejecting null here is what protects equals and hashCode from a NullPointerException later.
     * An empty username is accepted, because only null is checked.
     */
    public UserSettingsImpl(String username) {
        if (username == null)
            throw new NullPointerException("Username is null");

        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the stored collection itself, or null if it was never set.
     */
    public Collection<UserImpl> getBlockedUsers() {
        return blockedUsers;
    }

    /**
     * Passing null clears the list, and toString then prints null for this field.
     */
    public void setBlockedUsers(Collection<UserImpl> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    public Collection<UserImpl> getBlockingUsers() {
        return blockingUsers;
    }

    public void setBlockingUsers(Collection<UserImpl> blockingUsers) {
        this.blockingUsers = blockingUsers;
    }

    public Collection<UserImpl> getFriends() {
        return friends;
    }

    public void setFriends(Collection<UserImpl> friends) {
        this.friends = friends;
    }

    public Collection<UserImpl> getPendingFriends() {
        return pendingFriends;
    }

    public void setPendingFriends(Collection<UserImpl> pendingFriends) {
        this.pendingFriends = pendingFriends;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public String getPieceStyle() {
        return pieceStyle;
    }

    public void setPieceStyle(String pieceStyle) {
        this.pieceStyle = pieceStyle;
    }

    public String getBoardColor() {
        return boardColor;
    }

    public void setBoardColor(String boardColor) {
        this.boardColor = boardColor;
    }

    public Integer getBoardSize() {
        return boardSize;
    }

    public void setBoardSize(Integer boardSize) {
        this.boardSize = boardSize;
    }

    /**
     * Returns a Boolean that is null when unset. Using it directly in a condition such as if
     * (settings.isShowCoords()) unboxes it and throws a NullPointerException in that case.
     */
    public Boolean isShowCoords() {
        return showCoords;
    }

    public void setShowCoords(Boolean showCoords) {
        this.showCoords = showCoords;
    }

    /**
     * Like the other is-prefixed getters, this may return null and needs a null check before it is
     * unboxed.
     */
    public Boolean isOutsideCoords() {
        return outsideCoords;
    }

    public void setOutsideCoords(Boolean outsideCoords) {
        this.outsideCoords = outsideCoords;
    }

    public Boolean isAutoQueen() {
        return autoQueen;
    }

    public void setAutoQueen(Boolean autoQueen) {
        this.autoQueen = autoQueen;
    }

    public Boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public void setSoundsEnabled(Boolean soundsEnabled) {
        this.soundsEnabled = soundsEnabled;
    }

    public String getWindowConfig() {
        return windowConfig;
    }

    public void setWindowConfig(String windowConfig) {
        this.windowConfig = windowConfig;
    }

    public Boolean isPlayMultipleGames() {
        return playMultipleGames;
    }

    public void setPlayMultipleGames(Boolean playMultipleGames) {
        this.playMultipleGames = playMultipleGames;
    }

    public Boolean isHighlightLastMoves() {
        return highlightLastMoves;
    }

    public void setHighlightLastMoves(Boolean highlightLastMoves) {
        this.highlightLastMoves = highlightLastMoves;
    }

    /**
     * Returns the raw code as set, with no range check, and null if it was never set.
     */
    public Integer getAllowChallengesFrom() {
        return allowChallengesFrom;
    }

    public void setAllowChallengesFrom(Integer allowChallengesFrom) {
        this.allowChallengesFrom = allowChallengesFrom;
    }

    public Integer getAllowChatRequestFrom() {
        return allowChatRequestFrom;
    }

    public void setAllowChatRequestFrom(Integer allowChatRequestFrom) {
        this.allowChatRequestFrom = allowChatRequestFrom;
    }

    public Boolean isPremoveEnabled() {
        return premoveEnabled;
    }

    public void setPremoveEnabled(Boolean premoveEnabled) {
        this.premoveEnabled = premoveEnabled;
    }

    public Boolean isNeverChat() {
        return neverChat;
    }

    public void setNeverChat(Boolean neverChat) {
        this.neverChat = neverChat;
    }

    public Boolean isFlipBoard() {
        return flipBoard;
    }

    public void setFlipBoard(Boolean flipBoard) {
        this.flipBoard = flipBoard;
    }

    /**
     * The seek getters return exactly what was set. Callers deciding whether a seek was configured
     * must test each value for null separately.
     */
    public Integer getSeekPresetIndex() {
        return seekPresetIndex;
    }

    public void setSeekPresetIndex(Integer seekPresetIndex) {
        this.seekPresetIndex = seekPresetIndex;
    }

    public Integer getSeekBaseTime() {
        return seekBaseTime;
    }

    public void setSeekBaseTime(Integer seekBaseTime) {
        this.seekBaseTime = seekBaseTime;
    }

    public Integer getSeekIncrement() {
        return seekIncrement;
    }

    public void setSeekIncrement(Integer seekIncrement) {
        this.seekIncrement = seekIncrement;
    }

    public Integer getSeekMinRating() {
        return seekMinRating;
    }

    public void setSeekMinRating(Integer seekMinRating) {
        this.seekMinRating = seekMinRating;
    }

    public Integer getSeekMaxRating() {
        return seekMaxRating;
    }

    public void setSeekMaxRating(Integer seekMaxRating) {
        this.seekMaxRating = seekMaxRating;
    }

    public Integer getSeekColor() {
        return seekColor;
    }

    public void setSeekColor(Integer seekColor) {
        this.seekColor = seekColor;
    }

    public Integer getSeekRated() {
        return seekRated;
    }

    public void setSeekRated(Integer seekRated) {
        this.seekRated = seekRated;
    }

    public Integer getSeekFilterMinTime() {
        return seekFilterMinTime;
    }

    public void setSeekFilterMinTime(Integer seekFilterMinTime) {
        this.seekFilterMinTime = seekFilterMinTime;
    }

    public Integer getSeekFilterMaxTime() {
        return seekFilterMaxTime;
    }

    public void setSeekFilterMaxTime(Integer seekFilterMaxTime) {
        this.seekFilterMaxTime = seekFilterMaxTime;
    }

    public Integer getSeekFilterMinRating() {
        return seekFilterMinRating;
    }

    public void setSeekFilterMinRating(Integer seekFilterMinRating) {
        this.seekFilterMinRating = seekFilterMinRating;
    }

    public Integer getSeekFilterMaxRating() {
        return seekFilterMaxRating;
    }

    public void setSeekFilterMaxRating(Integer seekFilterMaxRating) {
        this.seekFilterMaxRating = seekFilterMaxRating;
    }

    /**
     * The Boolean seek filters use get-prefixed accessors rather than is-prefixed ones, so callers
     * must use these exact names. The value may still be null.
     */
    public Boolean getSeekFilterPremiumOnly() {
        return seekFilterPremiumOnly;
    }

    public void setSeekFilterPremiumOnly(Boolean seekFilterPremiumOnly) {
        this.seekFilterPremiumOnly = seekFilterPremiumOnly;
    }

    public Boolean getSeekFilterRatedOnly() {
        return seekFilterRatedOnly;
    }

    public void setSeekFilterRatedOnly(Boolean seekFilterRatedOnly) {
        this.seekFilterRatedOnly = seekFilterRatedOnly;
    }

    public Boolean getSeekFilterHideComputers() {
        return seekFilterHideComputers;
    }

    public void setSeekFilterHideComputers(Boolean seekFilterHideComputers) {
        this.seekFilterHideComputers = seekFilterHideComputers;
    }

    public Boolean getSeekGraph() {
        return seekGraph;
    }

    public void setSeekGraph(Boolean seekGraph) {
        this.seekGraph = seekGraph;
    }

    /**
     * Returns the layout code as set, or null.
     */
    public Integer getLayout() {
        return layout;
    }

    public void setLayout(Integer layout) {
        this.layout = layout;
    }

    public Integer getChallengeAlert() {
        return challengeAlert;
    }

    public void setChallengeAlert(Integer challengeAlert) {
        this.challengeAlert = challengeAlert;
    }

    public Integer getFriendAlert() {
        return friendAlert;
    }

    public void setFriendAlert(Integer friendAlert) {
        this.friendAlert = friendAlert;
    }

    public Integer getEventAnnouncement() {
        return eventAnnouncement;
    }

    public void setEventAnnouncement(Integer eventAnnouncement) {
        this.eventAnnouncement = eventAnnouncement;
    }

    /**
     * Returns the stored string unchanged. Any format it follows is defined by whoever sets it.
     */
    public String getLayoutConfig() {
        return layoutConfig;
    }

    public void setLayoutConfig(String layoutConfig) {
        this.layoutConfig = layoutConfig;
    }

    public String getTabsConfig() {
        return tabsConfig;
    }

    public void setTabsConfig(String tabsConfig) {
        this.tabsConfig = tabsConfig;
    }

    @Override
    public String toString() {
        // Builds one line with the class's simple name and every field in declaration order.
        // Username, pieceStyle, boardColor and windowConfig are wrapped in double quotes when
        // non-null. A null value prints as null, because the conditional yields a null String,
        // which StringBuilder writes as the text null. For the user collections,
        // UserImpl.usersShortlyToString is called only when the collection is non-null, so that
        // helper never receives null from here. For example, a fresh instance for "ann" starts
        // with UserSettingsImpl{username="ann", blockedUsers=null and continues the same way.
        return new StringBuilder()
                .append(getClass().getSimpleName()).append("{")
                .append("username=").append(username != null ? "\"" + username + "\"" : null)
                .append(", blockedUsers=").append(blockedUsers != null ? UserImpl.usersShortlyToString(blockedUsers) : null)
                .append(", blockingUsers=").append(blockingUsers != null ? UserImpl.usersShortlyToString(blockingUsers) : null)
                .append(", friends=").append(friends != null ? UserImpl.usersShortlyToString(friends) : null)
                .append(", pendingFriends=").append(pendingFriends != null ? UserImpl.usersShortlyToString(pendingFriends) : null)

                .append(", idleTimeout=").append(idleTimeout)
                .append(", pieceStyle=").append(pieceStyle != null ? "\"" + pieceStyle + "\"" : null)
                .append(", boardColor=").append(boardColor != null ? "\"" + boardColor + "\"" : null)
                .append(", boardSize=").append(boardSize)
                .append(", showCoords=").append(showCoords)
                .append(", outsideCoords=").append(outsideCoords)
                .append(", autoQueen=").append(autoQueen)
                .append(", soundsEnabled=").append(soundsEnabled)
                .append(", windowConfig=").append(windowConfig != null ? "\"" + windowConfig + "\"" : null)
                .append(", playMultipleGames=").append(playMultipleGames)
                .append(", highlightLastMoves=").append(highlightLastMoves)
                .append(", allowChallengesFrom=").append(allowChallengesFrom)
                .append(", allowChatRequestFrom=").append(allowChatRequestFrom)
                .append(", premoveEnabled=").append(premoveEnabled)
                .append(", neverChat=").append(neverChat)
                .append(", flipBoard=").append(flipBoard)

                .append(", seekPresetIndex").append(seekPresetIndex)
                .append(", seekBaseTime").append(seekBaseTime)
                .append(", seekIncrement").append(seekIncrement)
                .append(", seekMinRating").append(seekMinRating)
                .append(", seekMaxRating").append(seekMaxRating)
                .append(", seekColor").append(seekColor)
                .append(", seekRated").append(seekRated)
                .append(", seekFilterMinTime").append(seekFilterMinTime)
                .append(", seekFilterMaxTime").append(seekFilterMaxTime)
                .append(", seekFilterMinRating").append(seekFilterMinRating)
                .append(", seekFilterMaxRating").append(seekFilterMaxRating)
                .append(", seekFilterPremiumOnly").append(seekFilterPremiumOnly)
                .append(", seekFilterRatedOnly").append(seekFilterRatedOnly)
                .append(", seekFilterHideComputers").append(seekFilterHideComputers)
                .append(", seekGraph").append(seekGraph)

                .append(", layout").append(layout)
                .append(", challengeAlert").append(challengeAlert)
                .append(", friendAlert").append(friendAlert)
                .append(", eventAnnouncement").append(eventAnnouncement)
                .append(", layoutConfig").append(layoutConfig)
                .append(", tabsConfig").append(tabsConfig)

                .append('}')
                .toString();
    }

    /**
     * Equality uses getClass rather than instanceof, so an instance of a subclass is never equal
     * to a plain UserSettingsImpl, even with the same username. Only the username is compared,
     * case-sensitively. For example, an instance for "ann" with boardSize 8 equals another for
     * "ann" with boardSize 10, but not one for "Ann".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        UserSettingsImpl that = (UserSettingsImpl) o;
        // Cannot throw a NullPointerException, because the constructor guarantees username is
        // non-null for every instance.
        return username.equals(that.username);

    }

    @Override
    public int hashCode() {
        // Hashes only the username, which keeps it consistent with equals: any two equal instances
        // share a username and so the same hash. Changing settings through the setters never
        // changes the hash, so an instance stays findable in a HashSet after it is modified.
        return username.hashCode();
    }

}
