package com.yahoo.storm.metrics.yamas;

/**
 * A marker class to signify a Number that is a delta from some previous value.
 * This is to differentiate it from a number that represents some absolute 
 * amount in Yamas.
 */
public class DeltaNumber extends Number {
	private double d;

	public DeltaNumber(double val) {
		this.d = val;
	}
    
    public DeltaNumber(Number val) {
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

	@Override
	public String toString() {
		return "[Delta: " + d + "]";
	}

	/**
	 * Equality follows Double.equals, so NaN equals NaN and 0.0 differs from -0.0. A DeltaNumber
	 * never equals an AbsoluteNumber of the same value.
	 */
	public boolean equals(Object other) {
		if (other instanceof DeltaNumber)
			return new Double(this.d).equals(((DeltaNumber) other).d);
		return false;
	}

	public int hashCode() {
		return new Double(this.d).hashCode();
	}
}
