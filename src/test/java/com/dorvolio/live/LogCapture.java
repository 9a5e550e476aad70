/*
 * Attaches itself as a log4j appender to each given logger and records the text of every event
 * those loggers pass on. Tests can then check or wait for log output and detach again with close.
 */
package com.dorvolio.live;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the messages the given loggers write at INFO and above, until {@link #close}.
 */
public class LogCapture extends AppenderSkeleton {

    /**
     * A copy-on-write list, because logging threads append while the test thread reads.
     */
    public final List<String> messages = new CopyOnWriteArrayList<String>();
    private final Logger[] loggers;

    public LogCapture(Logger... loggers) {
        this.loggers = loggers;
        for (Logger logger : loggers) {
            logger.setLevel(Level.INFO);
            // Turning additivity off keeps captured messages away from the parent loggers'
            // appenders while capturing.
            logger.setAdditivity(false);
            logger.addAppender(this);
        }
    }

    public boolean contains(String part) {
        for (String message : messages)
            if (message.contains(part))
                return true;
        return false;
    }

    /** Waits up to five seconds for a message that contains the given part. */
    public void await(String part) throws InterruptedException {
        // 100 polls at 50 ms give the five seconds. On timeout it simply returns and leaves the
        // check to the caller.
        for (int i = 0; i < 100 && !contains(part); i++)
            Thread.sleep(50);
    }

    @Override
    protected void append(LoggingEvent event) {
        messages.add(String.valueOf(event.getMessage()));
    }

    public void close() {
        for (Logger logger : loggers) {
            logger.removeAppender(this);
            logger.setAdditivity(true);
            // A null level makes the logger inherit its parent's level again.
            logger.setLevel(null);
        }
    }

    public boolean requiresLayout() {
        // append reads the raw message, so no layout is needed.
        return false;
    }
}
