/*
 * Runs a subclass's doHandleEvent and turns any exception it throws into a HandlerException that
 * names the channel and event and keeps the original as its cause.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Map;

public abstract class GenericEventHandler implements EventHandler {

  @Override
  public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
    try {
      doHandleEvent(channelId, user, data, eventId);
    } catch (Exception x) {
      throw new HandlerException(formatErrorMessage(channelId, eventId), x);
    }
  }

  protected abstract void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception;

  /**
   * Also used by subclasses that raise their own HandlerException for a payload they cannot read.
   */
  public static String formatErrorMessage(String channelId, String eventID) {
    return "Unable to handle message: channelId=" + channelId + ", eventId=" + eventID + ", possibleReason=Probably server-side API is changed";
  }

}
