package com.selsavio.cordage.util;

/**
 * A range of whole numbers: length numbers starting at location.
 */
public class SRange {
	public long location;
	public long length;

	public SRange(long location, long length) {
		this.location = location;
		this.length = length;
	}

	/** The first number past the range: location + length. */
	public long max() {
		return location + length;
	}

	/** True when value is at least location and below location + length. */
	public boolean contains(long value) {
		// Half-open range. For example, location 5 and length 3 hold 5, 6 and 7 but not 8. A
		// length of zero or less holds nothing.
		return value >= location && value < location + length;
	}

	@Override
	public String toString() {
		return "[" + location + ", " + max() + ")";
	}
}
