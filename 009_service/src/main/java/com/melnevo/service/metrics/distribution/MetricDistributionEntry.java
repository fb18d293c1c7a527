package com.melnevo.service.metrics.distribution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.math.Range;

/**
 * Represents a single entry of a metric distribution. An entry always consists
 * of a left-open, right-closed {@link Range} and a set of values.
 */
public class MetricDistributionEntry {
	private static final String RANGE_PROPERTY = "range";

	@JsonProperty(RANGE_PROPERTY)
	private final Range range;

	@JsonProperty("values")
	private final ArrayList<Double> values;

	/**
	 * Values are not constructor arguments, so deserialization yields an entry with an empty value
	 * list.
	 */
	@JsonCreator
	public MetricDistributionEntry(@JsonProperty(RANGE_PROPERTY) Range range) {
		this.range = range;
		this.values = new ArrayList<>();
	}

	public Range getRange() {
		return range;
	}

	/**
	 * Returns a(n immutable) list of the values in the order they were added.
	 */
	public UnmodifiableList<Double> getValues() {
		return CollectionUtils.asUnmodifiable(values);
	}

	/**
	 * Adds the given {@code value} to the distribution.
	 */
	public void addValue(Double value) {
		// Null values are accepted and kept in insertion order.
		this.values.add(value);
	}

	@Override
	public String toString() {
		return range.toString() + " -> " + values.toString();
	}
}
