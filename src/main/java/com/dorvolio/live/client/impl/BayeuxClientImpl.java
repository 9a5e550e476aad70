/*
 * Extends the CometD BayeuxClient for one user's session so the session can be marked as having
 * lost its network. While it is marked, subscribe, unsubscribe and publish are skipped with a log
 * line, connect replies are forced to fail, outgoing messages are failed instead of queued, and
 * the next connect is scheduled using the stored value as its backoff. The mark is the volatile
 * networkDown field: zero means up, setNetworkDown records only the first value while up, and
 * sendConnect clears it back to zero. handshake adds a ClockMsExtension once before delegating.
 */
package com.dorvolio.live.client.impl;

import org.apache.log4j.Logger;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.util.log.Log;

/**
 * <p>The implementation of the Bayeux client.</p>
 *
 */
public class BayeuxClientImpl extends BayeuxClient {

    public static final Logger LOG = SystemUserImpl.LOG;

    private SystemUserImpl user;
    private ClockMsExtension ext;
    private ClientSessionChannel.MessageListener messageListener;
    /**
     * Zero means up and a positive value means marked down; scheduleConnect reuses that value as
     * the reconnection backoff. It is volatile so a value written on one thread is visible to the
     * threads that run the transport callbacks.
     */
    private volatile long networkDown = 0;

    /**
     * super must run first, so the null check on user happens after the BayeuxClient is built. A
     * newBackoffInterval of zero or less keeps the library's maxBackoff, and a positive value
     * overrides the "maxBackoff" option, stored as a long.
     */
    public BayeuxClientImpl(LongPollingTransport transport, String url, SystemUserImpl user, int newBackoffInterval) throws NullPointerException {
        super(url, transport);

        if (user == null) {
            throw new NullPointerException("User must not be null");
        }
        this.user = user;
        if (newBackoffInterval > 0) {
            LOG.warn("Default MaxBackoffInterval: " + getMaxBackoff() + ", newBackoffInterval=" + newBackoffInterval);
            setOption("maxBackoff", (long) newBackoffInterval);
        }
    }

    public SystemUserImpl getUser() {
        return user;
    }

    /**
     * Every subscribe call registers this one listener, so it has to be set before any subscribe.
     */
    public void setMessageListener(ClientSessionChannel.MessageListener messageListener) throws NullPointerException {
        if (messageListener == null) {
            throw new NullPointerException("Listener must not be null");
        }
        this.messageListener = messageListener;
    }

    public boolean isNetworkDown() {
        return networkDown > 0;
    }

    /**
     * Only the first call while the network is up records a value, and later calls are ignored
     * until sendConnect clears it. For example, setNetworkDown(5000) followed by
     * setNetworkDown(8000) keeps 5000, and scheduleConnect then uses 5000 as the backoff.
     */
    public void setNetworkDown(long time) {
        if (networkDown == 0) {
            if (LOG.isInfoEnabled()) {
                LOG.warn("Abnormal disconnection: user=" + user.getUsername() + ", time=" + time);
            }

            networkDown = time;

        }
    }

    public void subscribe(String toChannel) {
        if (networkDown == 0) {
            ClientSessionChannel channel = getChannel(toChannel);
            // Registration is skipped when this listener is already on the channel, so repeated
            // subscribes to one channel leave a single registration.
            if (!channel.getSubscribers().contains(messageListener)) {
                channel.subscribe(messageListener);
            }
        } else {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot subscribe: user=" + user.getUsername() + ", toChannel=" + toChannel);
            }
        }
    }

    public void unsubscribe(String toChannel) {
        if (networkDown == 0) {
            ClientSessionChannel channel = getChannel(toChannel);
            // Removes this channel's subscriptions and then releases the channel object from the
            // session.
            channel.unsubscribe();
            channel.release();
        } else {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot unsubscribe: user=" + user.getUsername() + ", toChannel=" + toChannel);
            }
        }
    }

    public void publish(String toChannel, Object data) {
        if (networkDown == 0) {
            ClientSessionChannel channel = getChannel(toChannel);
            channel.publish(data);
        } else {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot publish: user=" + user.getUsername() + ", toChannel=" + toChannel);
            }
        }
    }

    @Override
    public void handshake() {
        // The extension is added only on the first handshake, so re-handshaking does not stack
        // duplicate extensions.
        if (ext == null) {
            addExtension(ext = new ClockMsExtension());
        }
        super.handshake();
    }

    @Override
    protected void processConnect(Message.Mutable message) {
        if (networkDown > 0) {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot ping server: user=" + user.getUsername());
            }

            // Marking the reply unsuccessful before the superclass handles it makes the library
            // process this connect as a failed one.
            message.setSuccessful(false);
        }

        super.processConnect(message);
    }

    @Override
    protected boolean scheduleConnect(long interval, long backoff) {
        // Only the backoff is replaced; the interval is passed on unchanged.
        if (networkDown > 0) {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, scheduling a reconnection: user=" + user.getUsername() + ", initialBackoff=" + backoff + ", newBackoff=" + networkDown);
            }

            // while the network is marked down, the stored value is used as the reconnection backoff
            backoff = networkDown;

        }
        return super.scheduleConnect(interval, backoff);
    }

    @Override
    protected boolean sendConnect() {
        // Clearing the mark here lets the connect go out, and after that subscribe, publish and
        // enqueueSend work normally again.
        if (networkDown > 0) {
            if (LOG.isInfoEnabled()) {
                Log.info("Abnormal disconnection reset: user=" + user.getUsername());
            }
            networkDown = 0;

        }
        return super.sendConnect();
    }

    @Override
    protected void enqueueSend(Message.Mutable message) {
        if (networkDown > 0) {
            // While the network is marked down, the message is failed at once through failMessages
            // instead of being queued for sending.
            failMessages(null, message);
        } else {
            super.enqueueSend(message);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + user + ")";
    }
}
