/*
 * Checks that ConcurrentTaskExecutor runs tasks on the caller's thread, on a new thread, or on a
 * timer thread, which is the mode chosen when null is passed. It also checks that a task's
 * exception goes to that task's handleException, that delay, cancel and period are honoured, and
 * that after terminate tasks no longer run. A second test checks that the client facade builds a
 * started Jetty HttpClient from the chosen configuration.
 */
package com.dorvolio.live.client.impl.util;

import com.dorvolio.live.client.HttpClientConfiguration;
import com.dorvolio.live.client.LiveChessClientFacade;
import com.dorvolio.live.client.impl.LiveChessClientImpl;
import org.eclipse.jetty.client.HttpClient;
import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ConcurrentTaskExecutorTest {

    /**
     * Each run adds "name@thread" and each handled failure adds "name:message", so one queue shows
     * both where and whether a task ran; add throws once ten entries are waiting.
     */
    private final BlockingQueue<String> ran = new ArrayBlockingQueue<String>(10);

    /**
     * Builds a task whose getDelay returns delay and whose execute throws
     * IllegalStateException("failed") when fail is set; handleException keeps the base behaviour
     * and then records the message.
     */
    private AbstractTask task(String name, final long delay, final boolean fail) {
        return new AbstractTask(name) {
            @Override
            public long getDelay() {
                return delay;
            }

            public void execute() {
                if (fail)
                    throw new IllegalStateException("failed");
                ran.add(getName() + "@" + Thread.currentThread().getName());
            }

            @Override
            public void handleException(Exception x) {
                super.handleException(x);
                ran.add(getName() + ":" + x.getMessage());
            }
        };
    }

    @Test
    public void runsTasksInEachModeAndHandsFailuresToTheTask() throws Exception {
        String caller = Thread.currentThread().getName();
        ConcurrentTaskExecutor synchronous = new ConcurrentTaskExecutor("Exec", ConcurrentTaskExecutor.ExecuteMethod.Synchronous);
        synchronous.execute(task("a", 0, false));
        // Synchronous mode finishes before execute returns, so an untimed poll already finds the
        // entry, which names the caller's thread.
        assertEquals("a@" + caller, ran.poll());
        synchronous.execute(task("b", 0, true));
        assertEquals("b:failed", ran.poll());

        ConcurrentTaskExecutor thread = new ConcurrentTaskExecutor("Exec", ConcurrentTaskExecutor.ExecuteMethod.Thread);
        thread.execute(task("c", 0, false));
        // Thread mode runs the task on a thread named from the executor and the task, here
        // "Exec-c".
        assertEquals("c@Exec-c", ran.poll(5, TimeUnit.SECONDS));

        ConcurrentTaskExecutor timer = new ConcurrentTaskExecutor("Exec", null);
        assertEquals(ConcurrentTaskExecutor.ExecuteMethod.Timer, timer.getExecuteMethod());
        timer.execute(task("d", 0, true));
        assertEquals("d:failed", ran.poll(5, TimeUnit.SECONDS));
        // e is due after 200 ms and f after 300 ms; since f's entry is the next one, the cancelled
        // e did not run before it.
        AbstractTask cancelled = task("e", 200, false);
        timer.execute(cancelled);
        cancelled.cancel();
        timer.execute(task("f", 300, false));
        assertEquals("f@Exec", ran.poll(5, TimeUnit.SECONDS));

        // With a 20 ms period the task must run three times within five seconds; it is then
        // cancelled so the timer stops repeating it.
        final CountDownLatch repeats = new CountDownLatch(3);
        AbstractTask periodic = new AbstractTask("p") {
            @Override
            public long getPeriod() {
                return 20;
            }

            public void execute() {
                repeats.countDown();
            }
        };
        timer.execute(periodic);
        assertTrue(repeats.await(5, TimeUnit.SECONDS));
        periodic.cancel();

        timer.terminate();
        // After terminate, g ends in handleException rather than running: the untimed poll finds
        // its "g:" entry at once, and the final null poll shows nothing else was recorded, not
        // even a late e.
        timer.execute(task("g", 0, false));
        assertTrue(ran.poll().startsWith("g:"));
        assertNull(ran.poll());
    }

    @Test
    public void clientTakesAStartedHttpClientWithTheChosenSettings() throws Exception {
        // With true the facade returns the default configuration instance itself, as assertSame
        // requires.
        assertSame(LiveChessClientFacade.getDefaultHttpClientConfiguration(),
                LiveChessClientFacade.createHttpClientConfiguration(true));

        HttpClientConfiguration configuration = LiveChessClientFacade.createHttpClientConfiguration(false);
        assertEquals(HttpClientConfiguration.ConnectorType.CONNECTOR_SOCKET, configuration.getConnectorType());
        LiveChessClientImpl client = (LiveChessClientImpl) LiveChessClientFacade.createClient("localhost", 8080, "/cometd");
        // The returned client is already started, so it is stopped in finally whatever the
        // assertions find.
        HttpClient httpClient = client.setHttpClientConfiguration(configuration);
        try {
            assertTrue(httpClient.isStarted());
            assertEquals(HttpClient.CONNECTOR_SOCKET, httpClient.getConnectorType());
            // These limits come from the configuration built by
            // createHttpClientConfiguration(false).
            assertEquals(5, httpClient.getMaxConnectionsPerAddress());
            assertEquals(5000, httpClient.getIdleTimeout());
            assertEquals(50, ((org.eclipse.jetty.util.thread.QueuedThreadPool) httpClient.getThreadPool()).getMaxThreads());
        } finally {
            httpClient.stop();
        }
    }
}
