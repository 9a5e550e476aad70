/*
 * Starts, from its constructor, a background thread that every 60 seconds writes a report of
 * CPU-heavy or blocked threads through the LOG inherited from Constants. When the JVM supports it,
 * per-thread CPU timing is switched on first. Each report reads the cumulative CPU time of every
 * live thread in whole milliseconds. It lists any thread holding more than a sixteenth of the
 * total, or currently BLOCKED, with its stack trace.
 */
package com.dorvolio.live.util;

import com.dorvolio.live.client.Constants;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

public final class CpuUsageLogger implements Constants {
    private final ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
    private volatile boolean terminated;

    public CpuUsageLogger() {
        if (tmbean.isThreadCpuTimeSupported()) {
            tmbean.setThreadCpuTimeEnabled(true);
        }
        // The polling thread starts before the constructor returns, and nothing else needs to be
        // called.
        run();
    }

    public void terminate() {
        this.terminated = true;
    }

    private void run() {
        new Thread() {
            @Override
            public void run() {
                while (!terminated) {
                    try {
                        // Interrupts are ignored, so a terminate() call takes effect only after
                        // the current sleep, and one more report may be logged.
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    String log = getBusyThreadsLog();
                    if (log != null) {
                        LOG.warn(CpuUsageLogger.class.getSimpleName() + ": " + log);
                    }
                }
            }
        }.start();
    }

    public String getBusyThreadsLog() {

        if (!tmbean.isThreadCpuTimeSupported()) {
            return null;
        }
        if (!tmbean.isThreadCpuTimeEnabled()) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        Map<Thread, Long> cpuTimes = new HashMap<Thread, Long>();
        long totalCpuTime = 0;
        long threadCount = 0;

        for (Thread thread : stackTraces.keySet()) {
            long cpuTime = tmbean.getThreadCpuTime(thread.getId());
            // A value of -1 means the thread has died or no time is available, so that thread is
            // left out of both the total and the count.
            if (cpuTime != -1) {
                // convert nanos to ms
                cpuTime /= 1000000;
                totalCpuTime += cpuTime;
                cpuTimes.put(thread, cpuTime);
                threadCount++;
            }
        }

        // This return prevents division by zero in the average below.
        if (threadCount == 0) {
            return null;
        }

        long avgCpuTime = totalCpuTime / threadCount;

        // The average is logged on every call, even when no thread is flagged.
        LOG.warn(CpuUsageLogger.class.getSimpleName() + ": avgCpuTime=" + avgCpuTime + " threadCount=" + threadCount);

        for (Map.Entry<Thread, Long> entry : cpuTimes.entrySet()) {
            Thread thread = entry.getKey();
            Long cpuTime = entry.getValue();

            // The rule is a strict one-sixteenth threshold on cumulative time. Example: with a
            // total of 1600 ms, a thread at 101 ms is listed (1616 > 1600), but one at 100 ms is
            // not.
            if (cpuTime * 16 > totalCpuTime || thread.getState() == Thread.State.BLOCKED) {
                // The CPU figure is a fraction of the total between 0 and 1, not a percentage.
                result.append("THREAD: id=" + thread.getId() + ", name=" + thread.getName() + ", CPU=" + (double) cpuTime / totalCpuTime + " " + thread.getState() + "\n");
                StackTraceElement[] stackTrace = stackTraces.get(thread);
                for (StackTraceElement element : stackTrace) {
                    result.append(element.toString() + "\n");
                }
                result.append("---\n");
            }
        }

        if (result.length() > 0) {
            return result.toString();
        }
        return null;
    }
}
