/*
 * Routes each incoming channel message to a per-event handler chosen by the message's "tid" value.
 * handle checks whether the message can be processed, lazily builds the handler map through
 * initEventHandlers, and passes the map form of the data to the matching handler. Anything that
 * cannot be dispatched goes to handleUnsupported, which logs the message contents. Subclasses
 * customise behaviour by overriding isHandlingPossible, which adds listener checks, and
 * initEventHandlers, which adds keyed handlers.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.tools.Assert;

import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GenericMultiEventChannelHandler implements ChannelHandler, Constants {

    // =======================================================================
    // Fields
    // =======================================================================

    private Map<String, EventHandler> eventHandlers;

    // =======================================================================
    // Methods
    // =======================================================================

    public void handle(String channelId, SystemUserImpl user, Object data) {
        try {
            boolean eventHandlerExecuted = false;
            if (LOG.isDebugEnabled()) {
                LOG.debug(new Formatter().format("%s: channelId=%s, user=%s, data.class=%s", getClass().getSimpleName(), channelId, user, (data != null) ? data.getClass().getSimpleName() : null));
            }
            // When this check fails, no handler runs and the message is reported as unsupported.
            // Subclasses use it to require a listener before they dispatch.
            if (isHandlingPossible(channelId, user, data)) {
                Map<String, EventHandler> eventHandlers = getEventHandlers();
                if (eventHandlers != null) {
                    Assert.assertNotNull(data);
                    Map map = (Map) data;

                    String tidValue = (String) map.get("tid");
                    // The raw "tid" value is the lookup key, so an unknown or missing tid finds no
                    // handler unless a handler was registered under that exact key, null included.
                    // A tid that is not a String throws ClassCastException here, and that
                    // exception is logged by the catch below.
                    EventHandler eventHandler = eventHandlers.get(tidValue);
                    if (eventHandler != null) {
                        eventHandler.handleEvent(channelId, user, map, tidValue);
                        eventHandlerExecuted = true;
                    }
                }
            }
            // Three paths reach this branch: the pre-check failed, there is no handler map, or no
            // handler matched the tid. Exceptions thrown by a handler skip this branch and go
            // straight to the catch.
            if (!eventHandlerExecuted) {
                handleUnsupported(channelId, user, data);
            }
        } catch (Exception x) {
            // Every failure is logged and swallowed, so one bad message does not stop later ones.
            LOG.error(this.getClass().getSimpleName() + ": user=" + (user != null ? user.getUsername() : null) + ", message=" + x.getMessage(), x);
        }
    }

    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // This requires non-null arguments and map-shaped data. Event handlers may therefore cast
        // data to Map and dereference user without further checks.
        return (channelId != null) && user != null && (data != null) && (data instanceof Map);
    }

    protected Map<String, EventHandler> getEventHandlers() {
        // The map is built on the first dispatch and reused afterwards, so initEventHandlers runs
        // once per handler instance.
        if (eventHandlers == null) {
            eventHandlers = initEventHandlers();
        }
        return eventHandlers;
    }

    protected Map<String, EventHandler> initEventHandlers() {
        return new LinkedHashMap<String, EventHandler>();
    }

    protected void handleUnsupported(String channelId, SystemUserImpl user, Object data) {
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            // The output is one header line followed by one indented "key -> value" line for each
            // map entry.
            String msg = new Formatter().format("%s.handleUnsupported: channelId=%s, username=%s, data map entries:\n", getClass().getSimpleName(), channelId, user != null ? user.getUsername() : null).toString();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                msg += new Formatter().format("  %s -> %s\n", entry.getKey(), entry.getValue()).toString();
            }
            LOG.warn(msg);
        } else {
            // This branch is reached when data is not a Map, null included.
            LOG.warn(new Formatter().format("%s.handleUnsupported: channelId=%s, username=%s, data: %s -> %s", getClass().getSimpleName(), channelId, user != null ? user.getUsername() : null, data != null ? data.getClass().getName() : null, data));
        }
    }
}
