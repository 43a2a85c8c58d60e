package com.yahoo.storm.metrics.yamas;

/**
 * A marker class to signify a Number that is not a delta, but an absolute amount.
 * Yamas metrics with such a value are set to it instead of being incremented.
 */
public class AbsoluteNumber extends Number {
	private double d;

	public AbsoluteNumber(double val) {
		this.d = val;
	}
    
    public AbsoluteNumber(Number val) {
        this.d = val.doubleValue();
    }

	public double doubleValue() {
		return this.d;
	}

	public float floatValue() {
		return (float) this.d;
	}

	/**
	 * The casts truncate toward zero, so 2.9 gives 2.
	 */
	public int intValue() {
		return (int) this.d;
	}

	public long longValue() {
		return (long) this.d;
	}

	public String toString() {
		return "[Absolute: " + d + "]";
	}

	/**
	 * Equality follows Double.equals, so NaN equals NaN and 0.0 differs from -0.0. An
	 * AbsoluteNumber never equals a DeltaNumber of the same value.
	 */
	public boolean equals(Object other) {
		if (other instanceof AbsoluteNumber)
			return new Double(this.d).equals(((AbsoluteNumber) other).d);
		return false;
	}

	public int hashCode() {
		return new Double(this.d).hashCode();
	}
}
