/*
 * Receives CometD channel messages for one SystemUserImpl and routes each to a channel handler.
 * onMessage drops null messages, null data and bare join acknowledgements. It then walks
 * ChannelDefinition.values() in declaration order and gives the message to the first definition
 * whose channel id is a prefix of the message's channel. Handlers run while holding the user's
 * monitor, and any exception is logged rather than thrown back to the CometD client.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;

public class MessageListenerImpl implements ClientSessionChannel.MessageListener, Constants {

    private SystemUserImpl user;

    /**
     * A null user is rejected up front because every message is logged with the user and locked on
     * it.
     */
    public MessageListenerImpl(SystemUserImpl  user) throws NullPointerException {
        if (user == null) {
            throw new NullPointerException("User must not be null");
        }
        this.user = user;
    }

    @Override
    public void onMessage(ClientSessionChannel clientSessionChannel, Message msg) {
        try {
            if (LOG.isDebugEnabled()) {
                ClientSession clientSession = clientSessionChannel.getSession();
                String client = clientSession != null ? "clientSession.id=" + clientSession.getId() : "clientSession=null";
                String message = msg != null ? "msg.data=" + msg.getData() : "msg=null";
                LOG.debug(new StringBuilder()
                        .append("MessageListenerImpl.onMessage: ")
                        .append("user=").append(user.getUsername()).append(", ")
                        .append(client).append(", ")
                        .append(message)
                        .toString());
            }

            if (msg != null) {
                String channel = msg.getChannel();

                Object data = msg.getData();
                if (data != null && !channelJoinConfirmed(channel, data)) {
                    ChannelDefinition[] channelDefinitions = ChannelDefinition.values();

                    // First channel definition whose id prefixes the channel handles the message
                    for (ChannelDefinition channelDefinition : channelDefinitions) {
                        if (channel.startsWith(channelDefinition.getChannelId())) {
                            // Locking on the user keeps a handler from running at the same time as
                            // any other code that synchronizes on the same user object.
                            synchronized (user) {
                                channelDefinition.getChannelHandler().handle(
                                        channel,
                                        user,
                                        data);
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception x) {
            LOG.error("Channel handling error: " + x.getMessage(), x);
        }
    }

    /**
     * Returns true only for a map with exactly one entry, under "join", holding a Boolean;
     * onMessage then drops the message. {join=true} and {join=false} are consumed, while
     * {join=true, x=1} is dispatched. Data that is not a Map, or a join value that is not a
     * Boolean, throws a ClassCastException; it is logged here and yields false, so the message is
     * still dispatched.
     */
    private static boolean channelJoinConfirmed(String channel, Object data) {
        boolean rv = false;
        try {

            Map map = (Map) data;
            if (map.size() == 1) {
                Boolean join = (Boolean) map.get("join");
                if (join != null) {
                    rv = true;
                    if (join) {
                        LOG.debug("Channel joined: " + channel);
                    }
                    else {
                        LOG.warn("Channel NOT joined: " + channel);
                    }
                }
            }
        }
        catch (Exception x) {
            LOG.warn("Join message not parsed", x);
        }
        return rv;
    }

}
