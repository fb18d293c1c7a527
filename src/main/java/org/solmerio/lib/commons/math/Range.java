package org.solmerio.lib.commons.math;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An interval of doubles whose bounds may each be inclusive or exclusive, e.g. the left-open, right-closed range
 * (0, 5].
 */
public final class Range {

	/** The lower bound. */
	@JsonProperty("lower")
	private final double lower;

	/** Whether the lower bound belongs to the range. */
	@JsonProperty("lowerIncluded")
	private final boolean lowerIncluded;

	/** The upper bound. */
	@JsonProperty("upper")
	private final double upper;

	/** Whether the upper bound belongs to the range. */
	@JsonProperty("upperIncluded")
	private final boolean upperIncluded;

	/** Constructor. */
	@JsonCreator
	public Range(@JsonProperty("lower") double lower, @JsonProperty("lowerIncluded") boolean lowerIncluded,
			@JsonProperty("upper") double upper, @JsonProperty("upperIncluded") boolean upperIncluded) {
		this.lower = lower;
		this.lowerIncluded = lowerIncluded;
		this.upper = upper;
		this.upperIncluded = upperIncluded;
	}

	/** Returns the lower bound. */
	public double getLower() {
		return lower;
	}

	/** Returns the upper bound. */
	public double getUpper() {
		return upper;
	}

	/** Returns whether the other range lies within this range, respecting whether the bounds are included. */
	public boolean contains(Range other) {
		boolean lowerContained = other.lower > lower || other.lower == lower && (lowerIncluded || !other.lowerIncluded);
		boolean upperContained = other.upper < upper || other.upper == upper && (upperIncluded || !other.upperIncluded);
		return lowerContained && upperContained;
	}

	/**
	 * Returns the smallest range that contains this and the other range, e.g. (0, 5] and (0, 10] give (0, 10]. A bound
	 * shared by both ranges is included if either range includes it.
	 */
	public Range union(Range other) {
		double newLower = Math.min(lower, other.lower);
		boolean newLowerIncluded = lower == other.lower ? lowerIncluded || other.lowerIncluded
				: lower < other.lower ? lowerIncluded : other.lowerIncluded;
		double newUpper = Math.max(upper, other.upper);
		boolean newUpperIncluded = upper == other.upper ? upperIncluded || other.upperIncluded
				: upper > other.upper ? upperIncluded : other.upperIncluded;
		return new Range(newLower, newLowerIncluded, newUpper, newUpperIncluded);
	}

	@Override
	public String toString() {
		return (lowerIncluded ? "[" : "(") + lower + ", " + upper + (upperIncluded ? "]" : ")");
	}
}
