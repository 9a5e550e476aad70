/*
 * Runs a background thread in which each iteration calls log() and then sleeps for the configured
 * delay, writing a dump of JVM threads to the log. Options limit output to blocked threads or to
 * threads found blocked on consecutive passes, and can order entries by name. The monitor thread
 * is built as an instance field and started at the end of every constructor, and terminate() stops
 * it. blockedThreads is the only state carried from one pass to the next.
 */
package com.dorvolio.live.util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/** 
 * Thread Monitor
 * <p/> 
 * Periodically logs a thread dump, optionally restricted to blocked threads.
 */
public class ThreadMonitor {

    /**
     * Delay handed to Utils.sleep between passes when the caller gives no other value.
     */
    public static final float DEFAULT_ITERATION_DELAY = 60;

    public static final boolean DEFAULT_LOG_BLOCKED_ONLY = false;
    public static final boolean DEFAULT_LOG_REPEATEDLY_BLOCKED_ONLY = false;
    public static final boolean DEFAULT_SORT_BY_NAME = false;
    
    public ThreadMonitor() {
        this(DEFAULT_ITERATION_DELAY);
    }

    public ThreadMonitor(float iterationDelay) {
        this(iterationDelay, DEFAULT_LOG_BLOCKED_ONLY, DEFAULT_LOG_REPEATEDLY_BLOCKED_ONLY, DEFAULT_SORT_BY_NAME);
    }

    public ThreadMonitor(boolean logBlockedOnly) {
        this(logBlockedOnly, DEFAULT_LOG_REPEATEDLY_BLOCKED_ONLY);
    }

    public ThreadMonitor(boolean logBlockedOnly, boolean logRepeatedlyBlockedOnly) {
        this(logBlockedOnly, logRepeatedlyBlockedOnly, DEFAULT_SORT_BY_NAME);
    }

    public ThreadMonitor(boolean logBlockedOnly, boolean logRepeatedlyBlockedOnly, boolean sortByName) {
        this(DEFAULT_ITERATION_DELAY, logBlockedOnly, logRepeatedlyBlockedOnly, sortByName);
    }

    /**
     * Every shorter constructor ends here. The monitor field has already been built by its
     * initializer when this body runs, so starting it last lets the first pass see the options
     * already set.
     */
    public ThreadMonitor(float iterationDelay, boolean logBlockedOnly, boolean logRepeatedlyBlockedOnly, boolean sortByName) {
        this.iterationDelay = iterationDelay;
        this.logBlockedOnly = logBlockedOnly;
        this.logRepeatedlyBlockedOnly = logRepeatedlyBlockedOnly;
        this.sortByName = sortByName;
        monitor.start();
        LOG.info(getClass().getSimpleName() + " started");
    }

    /**
     * Asks the monitor to stop and then also interrupts its underlying thread; this class calls
     * start only from the constructor, so a terminated instance is not started again.
     */
    public void terminate() {
        monitor.terminate();
        monitor.getThreadInternal().interrupt();
        LOG.info(getClass().getSimpleName() + " terminated");
    }

    /**
     * Builds one report from a single Thread.getAllStackTraces snapshot and logs it at info level
     * only if at least one thread passed the filters. Any exception is logged here rather than
     * propagating into the monitor loop.
     */
    public void log() {
        try {
            StringBuilder info = new StringBuilder("");
            Map<Thread, StackTraceElement[]> liveThreadDumps = createThreadMap();
            Set<String> newBlockedThreads = new HashSet<String>();

            int blockedCount = 0;
            for (Map.Entry<Thread, StackTraceElement[]> threadDump : liveThreadDumps.entrySet()) {
                Thread thread = threadDump.getKey();
                // With either blocked option set, threads in any other state are skipped entirely
                // and are not remembered.
                if ((logBlockedOnly || logRepeatedlyBlockedOnly) && thread.getState() != Thread.State.BLOCKED) {
                    continue;
                }
                
                // The key combines id and name, so a renamed thread counts as a different entry.
                String threadId = (thread.getId() + "-" + thread.getName());
                // A thread is reported only if it was also blocked on the previous pass. Example:
                // blocked on passes 1 and 2 gives a report on pass 2 only; unblocked on pass 3
                // drops it, so a block on pass 4 starts over.
                if (logRepeatedlyBlockedOnly && !blockedThreads.contains(threadId)) {
                    // remember the first block so that a repeated one is logged next time
                    newBlockedThreads.add(threadId);
                    continue;
                }

                if (thread.getState() == Thread.State.BLOCKED) {
                    blockedCount++;
                }

                info.append("\n  Thread: id=").append(thread.getId()).append(", name=").append(thread.getName())
                        .append(", isAlive=").append(thread.isAlive()).append(", isInterrupted=").append(thread.isInterrupted())
                        .append(", state=").append(thread.getState()).append(", priority=").append(thread.getPriority())
                        .append(", isDaemon=").append(thread.isDaemon());

                if (thread.getState() == Thread.State.BLOCKED) {
                    newBlockedThreads.add(threadId);
                    info.append("\n    BLOCKED at: ");
                    for (StackTraceElement ste : threadDump.getValue()) {
                        info.append("\n\tat ").append(ste);
                    }
                }
            }

            // The set is replaced rather than merged, so under the repeated option a thread must
            // be blocked on consecutive passes to be reported.
            blockedThreads = newBlockedThreads;

            
            if (info.length() != 0) {
                // inTotal counts every thread in the snapshot, while blocked counts only the
                // blocked threads that made it into this report.
                info.insert(0, "Threads Dump: inTotal=" + liveThreadDumps.size() + ", blocked=" + blockedCount);
                LOG.info(info);
            }
        }
        catch (Exception x) {
            LOG.error("Thread Dumping Error", x);
        }
    }

    /**
     * Background thread named after ThreadMonitor; each iteration runs one logging pass and then
     * sleeps for the outer instance's iterationDelay.
     */
    public class Monitor extends AbstractThread {

        public Monitor() {
            super(ThreadMonitor.class.getSimpleName());
        }

        @Override
        protected void doThreadIteration() {
            ThreadMonitor.this.log();
            Utils.sleep(ThreadMonitor.this.iterationDelay);
        }
    }

    /**
     * Returns the raw snapshot, or, when sortByName is set, a copy ordered by thread name ignoring
     * case.
     */
    private Map<Thread, StackTraceElement[]> createThreadMap() {
        Map<Thread, StackTraceElement[]> rv = Thread.getAllStackTraces();
        if (sortByName) {
            Map<Thread, StackTraceElement[]> sortedMap = new TreeMap<Thread, StackTraceElement[]>(
                    new Comparator<Thread>() {
                        @Override
                        public int compare(Thread o1, Thread o2) {
                            int rv = o1.getName().compareToIgnoreCase(o2.getName());
                            // never report equality, so threads sharing a name are all kept
                            if (rv == 0) {
                                rv = -1;
                            }
                            return rv;
                        }
                    });
            sortedMap.putAll(rv);
            // A size mismatch means the sorted copy lost threads; it is only logged, and the
            // sorted copy is still returned.
            if (rv.size() != sortedMap.size()) {
                LOG.error("ThreadMonitor.createThreadMap(): sortedMap.size (" + sortedMap.size() + ") != originalMap.size (" + rv.size() + ")");
            }
            rv = sortedMap;
        }

        return rv;
    }

    private static final Logger LOG = Logger.getLogger(ThreadMonitor.class);

    private float iterationDelay;
    private boolean logBlockedOnly;
    private boolean logRepeatedlyBlockedOnly;
    private boolean sortByName;
    /**
     * id-name keys of threads kept from the last pass, read and replaced only by log().
     */
    private Set<String> blockedThreads = new HashSet<String>();
    private Monitor monitor = new Monitor();
}
