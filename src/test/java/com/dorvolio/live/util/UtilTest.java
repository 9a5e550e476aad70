/*
 * Covers several utilities: Notation's two-character move code, time control classes from
 * GameTimeConfig and GameTimeClass, and Config with its typed getters and the ChallengeConfig
 * entries read from it. It also checks the log output of the thread, memory and CPU monitors and
 * that they stop. Last, it checks that the TickTimer application clock advances and restarts.
 */
package com.dorvolio.live.util;

import com.dorvolio.live.LogCapture;
import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.LiveChessClientFacade;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.util.config.ChallengeConfig;
import com.dorvolio.live.util.config.Config;
import org.apache.log4j.Logger;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {

    @Test
    public void notationConvertsBetweenCoordinatesAndTheTwoCharacterCode() {
        assertEquals("mC", Notation.coord2live("e2e4"));
        // Coordinates are accepted in upper case; decoding gives lower case with the promotion
        // piece last.
        assertEquals("0~", Notation.coord2live("E7E8Q"));
        assertEquals("e7e8q", Notation.live2coord("0~"));
        assertEquals("b2a1n", Notation.live2coord("j("));
        // movesToList decodes the code pair by pair, so four characters give two moves.
        assertEquals(Arrays.asList("e2e4", "e7e5"), Notation.movesToList("mC0K"));
        // The rejected inputs are a promotion two files to the side, a rank past 8 and a bare
        // square; each must throw IllegalArgumentException.
        for (String bad : new String[] {"a7c8q", "e2e9", "e2"}) {
            try {
                Notation.coord2live(bad);
                fail(bad + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A pair that does not decode must also throw IllegalArgumentException rather than
            // return a value.
            Notation.live2coord("m*");
            fail("m* accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void timeControlsGiveExpectedDurationAndClass() {
        GameTimeConfig lightning = new GameTimeConfig(180, 2);
        assertEquals(260, lightning.getExpectedDuration());
        assertEquals(GameTimeClass.LIGHTNING, lightning.getGameTimeClass());
        assertTrue(lightning.isLightning());
        // A null increment is accepted; 1800 with no increment and 1000 with 20 both count as
        // BLITZ.
        assertEquals(GameTimeClass.BLITZ, new GameTimeConfig(1800, null).getGameTimeClass());
        assertEquals(GameTimeClass.BLITZ, new GameTimeConfig(1000, 20).getGameTimeClass());
        assertEquals(GameTimeClass.STANDARD, new GameTimeConfig(9000, 0).getGameTimeClass());

        // Lookup goes by the lower-case id: null gives null and the constant name "BLITZ" throws
        // IllegalArgumentException.
        assertEquals(GameTimeClass.BLITZ, GameTimeClass.getInstance("blitz"));
        assertNull(GameTimeClass.getInstance(null));
        try {
            GameTimeClass.getInstance("BLITZ");
            fail("constant name accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void configReadsExternalFileFirstThenClasspathWithTypedGetters() throws Exception {
        // deleteOnExit removes the temp file when the JVM ends, even if an assertion fails.
        File file = File.createTempFile("config", ".properties");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("i=42\nf=1.5\nd=x\nb=TRUE\n"
                + "seek1.color=2\nseek1.gameTimeConfig.baseTime=300\nseek2.to=bob\nseek4.rated=false\n");
        writer.close();

        Config config = new Config(file.getPath(), "com/dorvolio/live/client/lcc.properties", true);
        assertEquals(Integer.valueOf(42), config.getInteger("i"));
        assertEquals(Float.valueOf(1.5f), config.getFloat("f"));
        assertEquals(Boolean.TRUE, config.getBoolean("b"));
        // A value that does not parse gives null rather than an exception, just as a missing key
        // does.
        assertNull(config.getDouble("d"));
        assertNull(config.getInteger("missing"));
        assertNull(config.getFloat("missing"));
        assertNull(config.getDouble("missing"));
        // When the external file exists, keys found only in the classpath resource are not
        // visible.
        assertNull(config.getString("live.chess.client.versionInfo.protocolVersion"));

        List<ChallengeConfig> challenges = ChallengeConfig.readChallengeConfigs(config, "seek", true);
        // Only two entries come back, for seek1 and seek2; seek4, which follows the missing seek3,
        // is not among them.
        assertEquals(2, challenges.size());
        // color=2 reads as BLACK.
        assertEquals(PieceColor.BLACK, challenges.get(0).getColor());
        assertEquals(Integer.valueOf(300), challenges.get(0).getBaseTime());
        assertTrue(challenges.get(0).isSeek());
        assertEquals("bob", challenges.get(1).getTo());
        // A base time not set in the file stays null here.
        assertNull(challenges.get(1).getBaseTime());

        // With no file at the path, the classpath resource is read instead.
        Config internal = new Config(file.getPath() + ".absent", "com/dorvolio/live/client/lcc.properties", true);
        assertNotNull(internal.getString("live.chess.client.versionInfo.protocolVersion"));
        List<ChallengeConfig> defaults = ChallengeConfig.readChallengeConfigs(internal, "seek", true);
        assertEquals(1, defaults.size());
        // The classpath resource gives one default seek with DEFAULT_BASE_TIME, while false as the
        // last argument gives no entries.
        assertEquals(ChallengeConfig.DEFAULT_BASE_TIME, defaults.get(0).getBaseTime());
        assertTrue(ChallengeConfig.readChallengeConfigs(internal, "seek", false).isEmpty());

        // With neither source found, the config reports itself uninitialized rather than throwing.
        assertTrue(!new Config("absent", "absent", true).isInitialized());
    }

    @Test
    public void monitorsLogWhatTheyMeasureAndStop() throws Exception {
        // Captures output from both monitors' loggers and Constants.LOG; the capture is closed in
        // finally so it ends with the test.
        LogCapture log = new LogCapture(Logger.getLogger(ThreadMonitor.class), Logger.getLogger(MemoryUsageMonitor.class),
                Constants.LOG);
        try {
            ThreadMonitor threads = new ThreadMonitor(0.05f);
            MemoryUsageMonitor memory = new MemoryUsageMonitor(0.05f);
            String busy = new CpuUsageLogger().getBusyThreadsLog();
            // The 300 ms sleep gives each monitor time to log at least once before terminate.
            Thread.sleep(300);
            threads.terminate();
            memory.terminate();

            assertTrue(log.contains("Threads Dump: inTotal="));
            assertTrue(log.contains("Memory Info: free="));
            assertTrue(log.contains("CpuUsageLogger: avgCpuTime="));
            assertTrue(busy == null || busy.startsWith("THREAD: id="));

            // The first wait lets any output already under way finish; after clearing, the second
            // wait must add no monitor lines, which shows terminate stopped them.
            Thread.sleep(200);
            log.messages.clear();
            Thread.sleep(200);
            assertTrue(log.messages.toString(), !log.contains("Memory Info") && !log.contains("Threads Dump"));
        } finally {
            log.close();
        }

        TickTimer.start();
        long appTime = TickTimer.getAppTimeMillis();
        Thread.sleep(300);
        long advanced = TickTimer.getAppTimeMillis() - appTime;
        // The window of 150 to 600 ms around the 300 ms sleep allows for scheduling slack.
        assertTrue("advanced " + advanced, advanced >= 150 && advanced <= 600);

        // A fresh TickTimer is terminated and the shared timer thread is given up to a second to
        // end; after a client is created, app time must again advance by at least 50 ms over a 100
        // ms sleep.
        new TickTimer().terminate();
        TickTimer.timer.join(1000);
        assertNotNull(LiveChessClientFacade.createClient("localhost"));
        appTime = TickTimer.getAppTimeMillis();
        Thread.sleep(100);
        assertTrue(TickTimer.getAppTimeMillis() - appTime >= 50);
    }
}
