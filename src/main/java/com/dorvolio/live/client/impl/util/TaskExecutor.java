/*
 * Contract for running a Task; ConcurrentTaskExecutor chooses how and when.
 */
package com.dorvolio.live.client.impl.util;

public interface TaskExecutor {

	void execute(Task task);
}
