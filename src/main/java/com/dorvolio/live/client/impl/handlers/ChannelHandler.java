/*
 * Contract for processing the data that arrives on a named channel for a user.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

public interface ChannelHandler {
    public void handle(String channelId, SystemUserImpl user, Object data);
}
