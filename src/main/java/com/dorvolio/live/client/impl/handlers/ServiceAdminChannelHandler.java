/*
 * Channel handler that adds no events to the empty base registry.
 */
package com.dorvolio.live.client.impl.handlers;

public class ServiceAdminChannelHandler extends GenericMultiEventChannelHandler {

}
