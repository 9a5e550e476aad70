/*
 * Holds four memory figures (init, used, committed and max) that are fixed at construction and
 * returned unchanged by the getters. toString prints each raw value beside that value shifted
 * right by 10 and labelled K.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.MemoryUsage;

public class MemoryUsageImpl implements MemoryUsage {

    private final long init;

    private final long used;

    private final long committed;

    private final long max;

    public MemoryUsageImpl(long init, long used, long committed, long max) {
        this.init = init;
        this.used = used;
        this.committed = committed;
        this.max = max;
    }

    @Override
    public long getInit() {
        return init;
    }

    @Override
    public long getUsed() {
        return used;
    }

    @Override
    public long getCommitted() {
        return committed;
    }

    @Override
    public long getMax() {
        return max;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        // Shifting right by 10 divides by 1024 and rounds down, so 1536 prints as 1K and -1 prints
        // as -1K.
        sb.append("{init=").append(init).append("(").append((init >> 10)).append("K) ");
        sb.append(", used=").append(used).append("(").append((used >> 10)).append("K) ");
        sb.append(", committed=").append(committed).append("(").append((committed >> 10)).append("K) ");
        sb.append(", max=").append(max).append("(").append((max >> 10)).append("K)");
        sb.append("}");

        return sb.toString();

    }
}
