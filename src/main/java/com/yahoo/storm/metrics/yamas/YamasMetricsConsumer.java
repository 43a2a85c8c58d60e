/*
 * Forwards each batch of Storm metric data points to a MonMetrics client, either setting or
 * incrementing named values. prepare must run first: it takes the application name from the
 * registration argument or from the config key topology.yamas.application, then builds the client
 * that every later call shares. For each batch, handleDataPoints tags the client with the source
 * task's host, port, component and task id. It then lets the subclass hook claim each point, sends
 * unclaimed points to set or inc by name and value type, and finishes with a single send.
 */
package com.yahoo.storm.metrics.yamas;

import backtype.storm.metric.api.IMetricsConsumer;
import backtype.storm.task.IErrorReporter;
import backtype.storm.task.TopologyContext;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ymonsb_java.yms.mon_metrics.MonMetrics;
import ymonsb_java.yms.mon_metrics.MonMetricsException;

public class YamasMetricsConsumer implements IMetricsConsumer {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(YamasMetricsConsumer.class);
    private static final String DEBUG_CONF = "topology.yamas.metrics.debug";
    // Keys starting with "__", or with "__" right after a colon, belong to system streams
    private static final Pattern systemKeyPattern = Pattern.compile("^(__.*)|(.*:__.*)$");
    /**
     * Application name used to build the client; prepare fails if it cannot find one.
     */
    private String application;
    /**
     * Null until prepare succeeds, so the other methods depend on prepare having run.
     */
    private MonMetrics yamas;
    private boolean debug = false;

    @Override
    public void prepare(@SuppressWarnings("rawtypes") Map stormConf,
            Object registrationArgument, TopologyContext context,
            IErrorReporter errorReporter) {
        // Debug is on only when the key's value is true.
        debug = Boolean.TRUE.equals(stormConf.get(DEBUG_CONF));
        // The registration argument takes precedence over the config value, and whichever is used
        // is cast to String.
        if (registrationArgument != null) {
            application = (String) registrationArgument;
        } else {
            application = (String) stormConf.get("topology.yamas.application");
        }
        // Reached when neither source supplies a name, and stops the consumer before any client is
        // built.
        if (application == null) {
            throw new RuntimeException(
                    "The Yamas Metrics Collector needs an application name to use, either as an argument when you register or by setting topology.yamas.application");
        }
        try {
            yamas = new MonMetrics(application);
        } catch (MonMetricsException e) {
            throw new RuntimeException("error initializing metrics", e);
        }
    }

    @SuppressWarnings("unchecked")
    public void setIfFound(String name, String key, Object val)
            throws MonMetricsException {
        // Sets the metric from one entry of a map value; if the key is absent or maps to null,
        // nothing is sent and only a debug line is logged.
        if (val instanceof Map) {
            Map<Object, Object> m = (Map<Object, Object>) val;
            Object found = m.get(key);
            if (found != null) {
                set(name, found);
            } else {
                LOG.debug("Could not put {} into yamas, {} is not in", new Object[]{name, key, val});
            }
        } else {
            LOG.warn("Could not put {} into yamas, {} is not a map {}", new Object[]{name, val, val.getClass()});
        }
    }

    @SuppressWarnings("unchecked")
    public void incIfFound(String name, String key, Object val)
            throws MonMetricsException {
        // Works like setIfFound but increments instead of setting, which the GC counters need.
        if (val instanceof Map) {
            Map<Object, Object> m = (Map<Object, Object>) val;
            Object found = m.get(key);
            if (found != null) {
                inc(name, found);
            } else {
                LOG.debug("Could not put {} into yamas, {} is not in", new Object[]{name, key, val});
            }
        } else {
            LOG.warn("Could not put {} into yamas, {} is not a map {}", new Object[]{name, val, val.getClass()});
        }
    }

    public void inc(String name, Object val)
            throws MonMetricsException {
        // Any Number is sent as its double value; other types are logged as warnings and dropped.
        if (val instanceof Number) {
            inc(name, ((Number) val).doubleValue());
        } else {
            LOG.warn("Could not put {} into yamas, did not know how to inc for {} {}", new Object[]{name, val, val.getClass()});
        }
    }

    public void inc(String name, double val)
            throws MonMetricsException {
        // Debug output is logged at info level, so it shows up without changing logger settings.
        if (debug) {
            LOG.info("INC: {} {}", name, val);
        }
        yamas.increment(name, val, 0);
    }

    public void set(String name, Object val) throws MonMetricsException {
        // Like inc(String, Object), any Number is accepted here, including a DeltaNumber, and its
        // value is used as an absolute setting.
        if (val instanceof Number) {
            set(name, ((Number) val).doubleValue());
        } else {
            LOG.warn("Could not put {} into yamas, did not know how to set for {} {}", new Object[]{name, val, val.getClass()});
        }
    }

    public void set(String name, double val) throws MonMetricsException {
        if (debug) {
            LOG.info("SET: {} {}", name, val);
        }
        yamas.set(name, val, 0);
    }

    public void incBySystemAndOther(String baseName, Object val)
            throws MonMetricsException {
        // Splits a map of per-stream counts into system and other totals. For example, {"__ack":3,
        // "spout:__tick":2, "default":5} gives 5 for baseName_system and 5 for baseName.
        if (val instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> m = (Map<Object, Object>) val;
            double systemTotal = 0.0;
            double otherTotal = 0.0;
            for (Map.Entry<Object, Object> entry : m.entrySet()) {
                // Entries whose key is not a String or whose value is not a Number are left out of
                // both totals and logged.
                if (entry.getKey() instanceof String && entry.getValue() instanceof Number) {
                    String key = (String) entry.getKey();
                    double v = ((Number) entry.getValue()).doubleValue();
                    if (systemKeyPattern.matcher(key).matches()) {
                        systemTotal = systemTotal + v;
                    } else {
                        otherTotal = otherTotal + v;
                    }
                } else {
                    LOG.warn("Could not aggregate values for {} {}", baseName, entry);
                }
            }
            // Both totals are incremented even when they are zero, and an empty map sends 0 to
            // each.
            inc(baseName + "_system", systemTotal);
            inc(baseName, otherTotal);
        } else {
            LOG.warn("Could not put {} into yamas, {} is not a map {}", new Object[]{baseName, val, val.getClass()});
        }
    }

    @Override
    public void handleDataPoints(TaskInfo taskInfo,
            Collection<DataPoint> dataPoints) {
        try {
            // Clears the dimensions left by the previous batch, which may have come from a
            // different task, before this batch's tags are added.
            yamas.resetDimensions();
            yamas.addDimension("worker-host", taskInfo.srcWorkerHost);
            yamas.addDimension("worker-port", String.valueOf(taskInfo.srcWorkerPort));
            yamas.addDimension("component-id", taskInfo.srcComponentId);
            yamas.addDimension("task-id", String.valueOf(taskInfo.srcTaskId));

            if (debug) {
                LOG.info("DIMENSIONS: worker-host: " + taskInfo.srcWorkerHost + " worker-port: " + taskInfo.srcWorkerPort
                        + " component-id: " + taskInfo.srcComponentId + " task-id: " + taskInfo.srcTaskId);
            }
            for (DataPoint dp : dataPoints) {
                // The subclass hook sees each point first; a true result skips every default rule
                // below.
                if (!handleDataPoint(dp, yamas)) {
                    Object val = dp.value;
                    String name = dp.name;
                    // Uptime and start time are absolute readings, so they overwrite the stored
                    // value instead of adding to it.
                    if ("uptimeSecs".equals(name)) {
                        set(name, val);
                    } else if ("startTimeSecs".equals(name)) {
                        set(name, val);
                    } else if ("GC/ParNew".equals(name) || "GC/ConcurrentMarkSweep".equals(name)) {
                        // GC metrics arrive as maps; their count and timeMs entries are added to
                        // the stored totals.
                        incIfFound(name + "_count", "count", val);
                        incIfFound(name + "_timeMs", "timeMs", val);
                    } else if ("memory/heap".equals(name) || "memory/nonHeap".equals(name)) {
                        // Memory metrics arrive as maps of byte amounts, and each present entry
                        // overwrites its own stored value.
                        setIfFound(name + "_unusedBytes", "unusedBytes", val);
                        setIfFound(name + "_usedBytes", "usedBytes", val);
                        setIfFound(name + "_maxBytes", "maxBytes", val);
                        setIfFound(name + "_initBytes", "initBytes", val);
                        setIfFound(name + "_virtualFreeBytes", "virtualFreeBytes", val);
                        setIfFound(name + "_committedBytes", "committedBytes", val);        
                    } else if ("__ack-count".equals(name) || "__fail-count".equals(name) || "__emit-count".equals(name)
                            || "__execute-count".equals(name)) {
                        // Built-in count metrics are split into system-stream and other totals.
                        incBySystemAndOther(name, val);
                    } else if (val instanceof AbsoluteNumber) {
                        set(name, val);
		    } else if (val instanceof Number) {
			// Plain numbers, including DeltaNumber, are treated as deltas and added.
			inc(name, val);
                    } else {
                        LOG.warn("Could not put {} into yamas, did not know how to hande a {} {}", new Object[]{name, val, val.getClass()});
		    }
                }
            }
            // Sent once per batch, after all points have been recorded under this task's
            // dimensions.
            yamas.send();
        } catch (MonMetricsException e) {
            // A client failure while recording or sending is rethrown unchecked, so the rest of
            // the batch is not sent.
            throw new RuntimeException("error initializing metrics", e);
        }
    }

    /**
     * Hook for subclasses; returns true if the data point was fully handled
     * and should not be processed by the default rules.
     */
    public boolean handleDataPoint(DataPoint dp, MonMetrics yamas)
            throws MonMetricsException {
        // By default no point is claimed, so every point goes through the built-in rules.
        return false;
    }

    @Override
    public void cleanup() {
    }
}
