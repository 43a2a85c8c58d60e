package com.yahoo.storm.metrics.yamas;

import backtype.storm.metric.api.IMetric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A count metric that is incremented by a delta and returns the delta since the last time it
 * was asked for.
 */
public class CountMetric implements IMetric {
    private AtomicLong _value = new AtomicLong(0);

    public void incr() {
        this._value.incrementAndGet();
    }

    public void incrBy(long incrementBy) {
        this._value.addAndGet(incrementBy);
    }

    /**
     * Returns the count since the previous call and zeroes it in one atomic step. An increment
     * racing with this read lands in the next interval.
     */
    public Object getValueAndReset() {
        return new DeltaNumber(_value.getAndSet(0));
    }
}
