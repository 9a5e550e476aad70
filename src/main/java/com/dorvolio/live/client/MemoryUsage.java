/*
 * Read-only set of four long memory figures: init, used, committed and max.
 */
package com.dorvolio.live.client;

/**
 * Memory usage information.
 */
public interface MemoryUsage {
    long getInit();
    long getUsed();
    long getCommitted();
    long getMax();
}
