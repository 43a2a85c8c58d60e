/*
 * Checks that CountMetric sums incr and incrBy into a DeltaNumber, and that getValueAndReset
 * starts the count again from zero.
 */
package com.yahoo.storm.metrics.yamas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountMetricTest {
    @Test
    public void reportsTheCountSinceTheLastReport() {
        CountMetric metric = new CountMetric();
        metric.incr();
        metric.incrBy(4);
        assertEquals(new DeltaNumber(5), metric.getValueAndReset());
        assertEquals(new DeltaNumber(0), metric.getValueAndReset());
    }
}
