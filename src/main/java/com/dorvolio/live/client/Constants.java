/*
 * Shared static values that are resolved when the interface is first initialized.
 */
package com.dorvolio.live.client;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Constants
 */
public interface Constants {
    static final Logger LOG = Logger.getLogger(Constants.class.getPackage().getName() + ".GlobalLogger");

    /**
     * getBundle throws MissingResourceException for an absent bundle, and getString does so for a
     * missing key, failing class initialization.
     */
    static final ResourceBundle LCC_BUNDLE = ResourceBundle.getBundle("com.dorvolio.live.client.lcc");
    static final String VERSION_INFO_PROTOCOL_VERSION = LCC_BUNDLE.getString("live.chess.client.versionInfo.protocolVersion");
}
