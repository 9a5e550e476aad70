package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.FailureDetails;

import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Callbacks for handshake and connect results. Each failure callback gets the throwable and the
 * failure details.
 */
@Deprecated
public interface LifeCycleListener {

	void onHandshakeOk(LifeCycle lifeCycle);

	void onHandshakeFailure(LifeCycle lifeCycle, Throwable x, FailureDetails hfDetails);

	void onConnectOk(LifeCycle lifeCycle);

	void onConnectFailure(LifeCycle lifeCycle, Throwable x, FailureDetails hfDetails);
}
