/*
 * Maps each message channel path to the handler instance that processes messages on it. Each
 * constant creates its handler once, when the enum is initialised, and every getChannelHandler
 * call returns that same instance, so any state a handler holds is shared by all its callers.
 * Seeks and FastSeeks each get their own PublicSeekChannelHandler instance. Paths under /service/
 * are listed as separate constants from their counterparts, for example UserServices alongside
 * Users. The path /game is a plain string prefix of /game/seek and /game/fastseek.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.impl.handlers.AnnounceChannelHandler;
import com.dorvolio.live.client.impl.handlers.ChannelHandler;
import com.dorvolio.live.client.impl.handlers.ChatChannelHandler;
import com.dorvolio.live.client.impl.handlers.ExamineChannelHandler;
import com.dorvolio.live.client.impl.handlers.GameChannelHandler;
import com.dorvolio.live.client.impl.handlers.PingChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicAdminChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicEventChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicSeekChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicUserChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceAdminChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceChatChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceExamineChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceGameChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceTournamentChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceUserChannelHandler;
import com.dorvolio.live.client.impl.handlers.TournamentChannelHandler;

/**
 * <p>The message channels definitions
 *
 */
public enum ChannelDefinition {
    Users("/user", new PublicUserChannelHandler()),
    Chats("/chat", new ChatChannelHandler()),
    Seeks("/game/seek", new PublicSeekChannelHandler()),
    FastSeeks("/game/fastseek", new PublicSeekChannelHandler()),
    Games("/game", new GameChannelHandler()),
    Admins("/admin", new PublicAdminChannelHandler()),
    Announces("/announce", new AnnounceChannelHandler()),
    ExamineBoards("/examine", new ExamineChannelHandler()),
    Tournaments("/tournament", new TournamentChannelHandler()),
    Events("/event", new PublicEventChannelHandler()),
    UserServices("/service/user", new ServiceUserChannelHandler()),
    GameServices("/service/game", new ServiceGameChannelHandler()),
    ChatServices("/service/chat", new ServiceChatChannelHandler()),
    AdminServices("/service/admin", new ServiceAdminChannelHandler()),
    ExamineServices("/service/examine", new ServiceExamineChannelHandler()),
    TournamentServices("/service/tournament", new ServiceTournamentChannelHandler()),
    Pings("/cometd-ping", new PingChannelHandler());

    /**
     * Both fields are set only by the constructor and no setters exist, so each constant's path
     * and handler stay fixed after initialisation.
     */
    private String channelId;
    private ChannelHandler channelHandler;

    ChannelDefinition(String channelId, ChannelHandler channelHandler) {
        this.channelId = channelId;
        this.channelHandler = channelHandler;
    }

    public String getChannelId() {
        return channelId;
    }

    public ChannelHandler getChannelHandler() {
        return channelHandler;
    }
}
