/*
 * Runs doThreadIteration over and over on its own daemon thread until terminate() sets a volatile
 * flag or an iteration throws, in which case the error is logged and the loop ends. A single
 * instance can be started only once.
 */
package com.dorvolio.live.util;

import org.apache.log4j.Logger;

public abstract class AbstractThread implements Runnable {
    private static final Logger LOG = Logger.getLogger(AbstractThread.class);

    private String name;
    private Thread thread;
    /**
     * The flag is volatile so that a terminate() call from another thread is seen by the loop.
     */
    private volatile boolean terminate;

    protected AbstractThread(String name) {
        this.name = name;
    }

    public boolean isStarted() {
        return thread != null;
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    public boolean isTerminated() {
        return isStarted() && !isAlive();
    }

    public void start() {
        // The thread field stays set after the thread ends, so a finished instance still counts as
        // started and cannot be restarted.
        if (!isStarted()) {
            thread = name != null ? new Thread(this, name) : new Thread(this);
            // As a daemon thread, it does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        } else {
            LOG.error("Thread already started, cannot restart: " + thread.toString());
        }
    }

    public void terminate() {
        terminate = true;
    }

    @Override
    public void run() {
        // Records whichever thread actually runs this loop, so the field also makes sense when
        // run() is called directly.
        thread = Thread.currentThread();
        try {
            // The flag is checked only between iterations, so an iteration in progress runs to
            // completion before the loop stops.
            while (!terminate) {
                doThreadIteration();
            }
        }
        catch (Exception x) {
            LOG.error("Thread terminated abnormally", x);
        }
    }

    protected abstract void doThreadIteration();

    protected Thread getThreadInternal() {
        return thread;
    }
}
