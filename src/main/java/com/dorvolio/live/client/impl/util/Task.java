/*
 * Unit of work that executors prepare, run after a delay or periodically, and report failures to.
 */
package com.dorvolio.live.client.impl.util;

public interface Task {

	String getName();

	long getDelay(); // in milliseconds

	long getPeriod(); // in milliseconds

	void prepare();

	void execute();

	void handleException(Exception x);

	void cancel();
}
