/*
 * Starts, from its constructor, a daemon Monitor thread that repeatedly asks the JVM to collect
 * garbage, logs free, total and max heap in megabytes, and then sleeps for iterationDelay. The
 * megabyte text is formatted with three decimals and a '.' separator, then left-padded to a fixed
 * width. terminate() stops the loop and interrupts the thread to cut its sleep short.
 */
package com.dorvolio.live.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.log4j.Logger;

public class MemoryUsageMonitor {
    private static final Logger LOG = Logger.getLogger(MemoryUsageMonitor.class);

    private static final long MB = 1024L * 1024;

    private static final String MB_FORMAT_PATTERN = "#####0.000";

    /**
     * The delay is handed to Utils.sleep unchanged, and its default is 60.
     */
    public static final float DEFAULT_ITERATION_DELAY = 60;

    private final float iterationDelay;

    /**
     * The field is created before the constructor body runs, but the thread is started only at the
     * end of the constructor, after the format is ready for log().
     */
    private final Monitor monitor = new Monitor();
    private final DecimalFormat format;

    public MemoryUsageMonitor() {
        this(DEFAULT_ITERATION_DELAY);
    }

    public MemoryUsageMonitor(float iterationDelay) {
        this.format = new DecimalFormat(MB_FORMAT_PATTERN);
        this.iterationDelay = iterationDelay;

        DecimalFormatSymbols fs = format.getDecimalFormatSymbols();
        // The separator is forced to '.' so that the output does not depend on the default locale.
        fs.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(fs);

        monitor.start();
        LOG.info(getClass().getSimpleName() + " started");
    }

    public void terminate() {
        monitor.terminate();
        LOG.info(getClass().getSimpleName() + " terminated");
    }

    public void gc() {
        System.gc();
    }

    public void log() {
        try {
            Runtime runtime = Runtime.getRuntime();
            String freeMemory = formatMB(runtime.freeMemory());
            String totalMemory = formatMB(runtime.totalMemory());
            String maxMemory = formatMB(runtime.maxMemory());
            StringBuilder sb = new StringBuilder("Memory Info");
            sb.append(": free=").append(freeMemory);
            sb.append(", total=").append(totalMemory);
            sb.append(", max=").append(maxMemory);
            LOG.info(sb);
        } catch (Exception x) {
            LOG.error("Memory Dumping Error", x);
        }
    }

    public class Monitor extends AbstractThread {
        public Monitor() { super(MemoryUsageMonitor.class.getSimpleName()); }

        @Override
        protected void doThreadIteration() {
            MemoryUsageMonitor.this.gc();
            MemoryUsageMonitor.this.log();
            Utils.sleep(MemoryUsageMonitor.this.iterationDelay);
        }

        @Override
        public void terminate() {
            super.terminate();
            // The interrupt wakes the thread from its sleep so that it sees the flag promptly; the
            // thread reference is set once start() has run.
            getThreadInternal().interrupt();
        }
    }

    private String formatMB(long number) {
        StringBuilder sb = new StringBuilder(format.format((double) number / MB));
        // Padding brings the text to the pattern's length of 10 characters. Example: 12.5 MB
        // formats as "12.500", which gets four leading spaces.
        while (sb.length() < MB_FORMAT_PATTERN.length()) {
            sb.insert(0, ' ');
        }
        sb.append("MB");
        return sb.toString();
    }

}
