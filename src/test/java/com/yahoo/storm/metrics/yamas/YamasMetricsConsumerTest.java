/*
 * Tests YamasMetricsConsumer end to end: it prepares the consumer with a config and an argument,
 * feeds it DataPoints under a TaskInfo, and reads back the lines that MonMetrics.send prints to
 * standard output. Standard output goes to an in-memory buffer before each test and is restored
 * after, so sent() can pick out the lines that start with "yamas ". The cases cover how each kind
 * of value is merged into one batch, where the application name comes from, subclass overrides of
 * handleDataPoint, and debug logging through a log4j appender.
 */
package com.yahoo.storm.metrics.yamas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backtype.storm.metric.api.IMetricsConsumer.DataPoint;
import backtype.storm.metric.api.IMetricsConsumer.TaskInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ymonsb_java.yms.mon_metrics.MonMetrics;
import ymonsb_java.yms.mon_metrics.MonMetricsException;

public class YamasMetricsConsumerTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureStdout() {
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once; the real stream is kept in stdout
        // for the @After method.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values, so the expected strings
     * can rely on key order; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static YamasMetricsConsumer prepared(YamasMetricsConsumer consumer, Map<String, Object> conf, Object arg) {
        // In Storm's IMetricsConsumer.prepare, the last two parameters are the topology context
        // and the error reporter, and both are null here.
        consumer.prepare(conf, arg, null, null);
        return consumer;
    }

    private static void report(YamasMetricsConsumer consumer, String component, int task, DataPoint... points) {
        // Each call makes one batch from host1:6700 with timestamp 0 and a 60-second interval, and
        // these TaskInfo fields come back as the worker-host, worker-port, component-id and
        // task-id dimensions.
        consumer.handleDataPoints(new TaskInfo("host1", 6700, component, task, 0L, 60), Arrays.asList(points));
    }

    /**
     * The lines that the Yamas client stand-in printed, without any log lines.
     */
    private List<String> sent() {
        List<String> lines = new ArrayList<String>();
        // Log output written to the same buffer is dropped by the prefix check below.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("yamas ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void forwardsEachKindOfPointAsOneBatch() {
        YamasMetricsConsumer consumer = prepared(new YamasMetricsConsumer(), map(), "app");
        CountMetric words = new CountMetric();
        words.incrBy(7);
        report(consumer, "count", 3,
                new DataPoint("uptimeSecs", 12.5),
                new DataPoint("memory/heap", map("usedBytes", 100L, "maxBytes", 400L)),
                new DataPoint("memory/nonHeap", 5L),
                new DataPoint("GC/ParNew", map("count", 2L, "timeMs", 30L)),
                new DataPoint("GC/ParNew", map("count", 3L, "timeMs", 10L)),
                new DataPoint("__ack-count", map("default", 3L, "__ack_ack", 2L, "b:__tick", 1L)),
                new DataPoint("words", words.getValueAndReset()),
                new DataPoint("queue", new AbsoluteNumber(9)),
                new DataPoint("queue", new AbsoluteNumber(4)),
                new DataPoint("emitted", 1L),
                new DataPoint("emitted", 2L),
                new DataPoint("text", "hello"));
        report(consumer, "split", 4, new DataPoint("words", new DeltaNumber(1)));

        List<String> lines = sent();
        // One line per report call, since each handleDataPoints call ends in a single send.
        assertEquals(2, lines.size());
        // Same-named points merge: GC/ParNew count 2+3=5 and timeMs 30+10=40, emitted 1+2=3. The
        // AbsoluteNumber queue keeps its last value 4. Map entries become name_key. In
        // __ack-count, __ack_ack and b:__tick add to 3 under _system and default gives 3.
        // memory/nonHeap and text produce no key.
        assertEquals("yamas app {worker-host=host1, worker-port=6700, component-id=count, task-id=3} {uptimeSecs=12.5, "
                + "memory/heap_usedBytes=100.0, memory/heap_maxBytes=400.0, GC/ParNew_count=5.0, GC/ParNew_timeMs=40.0, "
                + "__ack-count_system=3.0, __ack-count=3.0, words=7.0, queue=4.0, emitted=3.0}", lines.get(0));
        assertEquals("yamas app {worker-host=host1, worker-port=6700, component-id=split, task-id=4} {words=1.0}", lines.get(1));
    }

    @Test
    public void takesTheApplicationNameFromTheArgumentElseTheConfig() {
        Map<String, Object> conf = map("topology.yamas.application", "fromConf");
        // When the config also holds a name, a non-null argument still wins; a null argument falls
        // back to topology.yamas.application.
        report(prepared(new YamasMetricsConsumer(), conf, "fromArg"), "c", 1, new DataPoint("n", 1L));
        report(prepared(new YamasMetricsConsumer(), conf, null), "c", 1, new DataPoint("n", 1L));
        List<String> lines = sent();
        assertTrue(lines.get(0), lines.get(0).startsWith("yamas fromArg {"));
        assertTrue(lines.get(1), lines.get(1).startsWith("yamas fromConf {"));

        try {
            // With neither an argument nor the config key, prepare must fail with a
            // RuntimeException that names the key.
            prepared(new YamasMetricsConsumer(), map(), null);
            fail("prepare needs an application name");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("topology.yamas.application"));
        }
        try {
            // An empty name gets as far as the MonMetrics constructor, and its MonMetricsException
            // comes back as the cause of a RuntimeException.
            prepared(new YamasMetricsConsumer(), map(), "");
            fail("the client refuses an empty name");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof MonMetricsException);
        }
    }

    @Test
    public void aSubclassTakesOverThePointsItHandles() {
        // Returning true marks a point as consumed; returning false hands it to the consumer's own
        // handling, which is how uptimeSecs still appears.
        YamasMetricsConsumer consumer = prepared(new YamasMetricsConsumer() {
            @Override
            public boolean handleDataPoint(DataPoint dp, MonMetrics yamas) throws MonMetricsException {
                if (!"__emit-count".equals(dp.name)) {
                    return false;
                }
                // The inherited helper splits the map: __system's 1 goes to emits_system and
                // default's 2 to emits.
                incBySystemAndOther("emits", dp.value);
                return true;
            }
        }, map(), "app");
        report(consumer, "c", 1, new DataPoint("__emit-count", map("default", 2L, "__system", 1L)),
                new DataPoint("uptimeSecs", 3L));
        // The emits keys come before uptimeSecs because the batch keeps values in the order the
        // points were handled.
        assertEquals("yamas app {worker-host=host1, worker-port=6700, component-id=c, task-id=1} "
                + "{emits_system=1.0, emits=2.0, uptimeSecs=3.0}", sent().get(0));
    }

    /**
     * Keeps the messages that the consumer logs.
     */
    private static class LoggedMessages extends AbstractAppender {
        /**
         * Holds the formatted messages in arrival order, so the test can compare them with one
         * list equality.
         */
        private final List<String> messages = new ArrayList<String>();

        LoggedMessages() {
            // Only a name is given; the filter and layout are null, since append reads the
            // formatted message directly.
            super("logged-messages", null, null);
        }

        @Override
        public void append(LogEvent event) {
            messages.add(event.getMessage().getFormattedMessage());
        }
    }

    @Test
    public void logsDimensionsAndValuesOnlyWhenDebugIsTrue() {
        // Casting to the log4j core Logger exposes addAppender, so messages are captured without a
        // config file; the finally block removes the appender so later tests are not affected.
        Logger logger = (Logger) LogManager.getLogger(YamasMetricsConsumer.class);
        LoggedMessages logged = new LoggedMessages();
        // log4j does not deliver events to an appender that has not been started.
        logged.start();
        logger.addAppender(logged);
        try {
            report(prepared(new YamasMetricsConsumer(), map("topology.yamas.metrics.debug", false), "app"), "c", 1,
                    new DataPoint("uptimeSecs", 3L));
            // With debug false, nothing at all is logged.
            assertEquals(new ArrayList<String>(), logged.messages);
            report(prepared(new YamasMetricsConsumer(), map("topology.yamas.metrics.debug", true), "app"), "c", 1,
                    new DataPoint("uptimeSecs", 3L), new DataPoint("emitted", 1L));
            // The dimensions come first, then one line per value in point order: SET for
            // uptimeSecs and INC for emitted.
            assertEquals(Arrays.asList("DIMENSIONS: worker-host: host1 worker-port: 6700 component-id: c task-id: 1",
                    "SET: uptimeSecs 3.0", "INC: emitted 1.0"), logged.messages);
        } finally {
            logger.removeAppender(logged);
        }
    }
}
