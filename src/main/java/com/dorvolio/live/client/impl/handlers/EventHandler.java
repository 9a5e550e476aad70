/*
 * Contract for processing one named event from a channel's data map for a user, reporting failures
 * as HandlerException.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Map;

public interface EventHandler {
    public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException;
}
