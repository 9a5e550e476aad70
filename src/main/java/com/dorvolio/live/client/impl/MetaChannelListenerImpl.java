/*
 * Turns the results of the handshake and connect meta channels into notifications on one
 * SystemUserImpl. onMessage sends connect messages to metaConnect and handshake messages to
 * metaHandshake, and only logs unsuccessful messages on other channels. Two volatile flags record
 * whether a handshake has ever succeeded and whether a failure has happened since, so that a later
 * successful handshake can be reported as a rehandshake.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.FailureDetails;

import java.util.Formatter;

import org.apache.log4j.Logger;
import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 *  Meta channel listener (handshake, connect).
 */
public class MetaChannelListenerImpl implements ClientSessionChannel.MessageListener {

    public MetaChannelListenerImpl(SystemUserImpl currentUser) {
        this.currentUser = currentUser;
    }

    public static final Logger LOG = SystemUserImpl.LOG;

    private final SystemUserImpl currentUser;

    @Override
    public void onMessage(ClientSessionChannel clientSessionChannel, Message message) {
        boolean successful = message.isSuccessful();
        if (Channel.META_CONNECT.equals(clientSessionChannel.getId())) {
            metaConnect(successful, message);
        }
        else if (Channel.META_HANDSHAKE.equals(clientSessionChannel.getId())) {
            metaHandshake(successful, message);
        }
        else {
            if (!successful) {
                LOG.warn("MetaChannelListenerImpl: Unsuccessful message: clientSessionChannelId=" + clientSessionChannel.getId()
                        + ", message=" + message);
            }
        }
    }

    public void metaHandshake(boolean success, Message message) {
        // Computed before the flags change, so it reflects the previous state. After a successful
        // handshake, a connect failure and another successful handshake it is true, and
        // notifyOnRehandshake fires; on the first successful handshake it is false.
        boolean reestablish = wasHandshaken && wasDisconnected;
        if (! success) {
            LOG.warn(new Formatter().format(getClass().getSimpleName()+".metaHandshake: success=%b, reestablish=%b, message=\"%s\"",
                    success, reestablish, message.toString()));
        }

        if (!success) {
            if (wasHandshaken) {
                wasDisconnected = true;
            }

            // Failure details come from the "hfdetails" extension field through
            // FailureDetails.fromFailureId; when that field is absent, details stays null.
            Object hfdetails = null;
            if (message.getExt() != null) {
                hfdetails = message.getExt().get("hfdetails");
            } else {
                LOG.warn("message.getExt() returns null");
            }

            FailureDetails details = null;
            if (hfdetails != null) {
                details = FailureDetails.fromFailureId(hfdetails.toString());
            }

            Throwable th = (Throwable) message.get("exception");
            currentUser.notifyOnHandshakeFailed(details, th);
        }
        else {
            wasDisconnected = false;
            wasHandshaken = true;

            if (reestablish) {
                currentUser.notifyOnRehandshake();
            }
        }
    }

    public void metaConnect(boolean success, Message message) {
        if (! success) {
            LOG.warn(new Formatter().format("metaConnect: success=%b, message=\"%s\"", success, message.toString()));
        }

        if (!success) {
            if (wasHandshaken) {
                wasDisconnected = true;
            }
            // Connect failures pass no FailureDetails, only the exception taken from the message.
            currentUser.notifyOnConnectFailed(null, (Throwable) message.get("exception"));
        } else {
            // A successful connect clears the disconnected flag, so a connect failure followed by
            // a successful connect does not make the next handshake count as reestablished.
            wasDisconnected = false;
            currentUser.notifyOnConnect();
        }

    }

    /**
     * Set by the first successful handshake and never cleared.
     */
    private volatile boolean wasHandshaken = false;
    private volatile boolean wasDisconnected = false;
}
