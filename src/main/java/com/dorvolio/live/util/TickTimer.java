package com.dorvolio.live.util;

import com.dorvolio.live.client.Constants;

import org.apache.log4j.Logger;

/** 
 * Application Time Ticker
 * <p/>
 * Advances application time according to the System Clock,
 * driven by a time ticking daemon.
 */
public class TickTimer implements Constants {

    static final Logger LOG = Logger.getLogger(TickTimer.class.getName());

    /** The default period of time ticks */
    public static final long TICK_PERIOD = 30; // [ms]

    /**
     * Largest System Clock step accepted as real elapsed time.
     * A negative or larger step is treated as a clock adjustment
     * and advances the application time by a single tick period only.
     */
    public static final long ACCEPTANCE_THRESHOLD = 4 * TICK_PERIOD; // [ms]

    /** @return Application Time in millis */
    public static long getAppTimeMillis() {
        // After the ticker stops, application time is extrapolated from the system clock since the
        // stop, so it keeps advancing, clock jumps included.
        return interruptedAt == 0 ? appTimeMillis : appTimeMillis + (getSystemTimeMillis() - interruptedAt);
    }

    /** @return System Time in millis */
    public static long getSystemTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Starts the system time ticker, if not started yet */
    public static void start() {
        // A thread can be started only once; the check keeps a running or stopped ticker from being
        // started again.
        if (!timer.isAlive() && !timer.isInterrupted() && interruptedAt == 0) {
            timer.start();
        }
    }

    /**
     * Interrupts the system time ticker, further ticking is impossible.
     */
    public void terminate() {
        timer.interrupt();
    }

    public static final Thread timer = createTimer();

    private static long lastSystemTimeMillis;
    private static volatile long appTimeMillis;
    private static volatile long interruptedAt;

    private static Thread createTimer() {
        Thread rv = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(TICK_PERIOD);
                        doCorrectAppTime();
                    }
                    catch (Exception x) {
                        // The correction must run before interruptedAt is set, because
                        // doCorrectAppTime does nothing once that is non-zero. This brings
                        // appTimeMillis up to the moment extrapolation takes over.
                        doCorrectAppTime();
                        interruptedAt = getSystemTimeMillis();
                        LOG.warn(Thread.currentThread().getName() + " interrupted, further time ticking is impossible");
                        break;
                    }
                }
            }
        }, TickTimer.class.getName());

        // As a daemon, the ticker never keeps the JVM alive; the maximum priority favours wakeups
        // close to TICK_PERIOD.
        rv.setDaemon(true);
        rv.setPriority(Thread.MAX_PRIORITY);
        return rv;
    }

    /**
     * Does nothing once interrupted. The first call seeds lastSystemTimeMillis and therefore adds
     * 0. After that, a 50 ms step adds 50, while a 5000 ms or -2000 ms step adds only 30.
     */
    private static void doCorrectAppTime() {
        if (interruptedAt == 0) {
            if (lastSystemTimeMillis == 0) {
                lastSystemTimeMillis = getSystemTimeMillis();
            }

            long currentSystemTime = getSystemTimeMillis();
            long realPeriod = currentSystemTime - lastSystemTimeMillis;

            if (realPeriod < 0 || realPeriod > ACCEPTANCE_THRESHOLD) { 
                // the system clock jumped; count a single tick instead of the jump
                appTimeMillis += TICK_PERIOD;
                LOG.warn("System clock adjusted: previousValue=" + lastSystemTimeMillis + ", currentValue=" + currentSystemTime +
                        ", realPeriod=" + realPeriod);
            }
            else {
                appTimeMillis += realPeriod;
            }

            lastSystemTimeMillis = currentSystemTime;
        }
    }
}
