/*
 * Computes the difference between two metric distribution entries, position by position.
 * createDeltaFor checks that both entries exist, hold equally many values and have nested ranges,
 * then pairs values by index and subtracts start from end; the result keeps the union of both
 * ranges. Fields are serialized as range and deltas, and getDeltas hands out an unmodifiable view.
 */
package com.melnevo.service.metrics.distribution;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.math.Range;

/**
 * Represents a metric distribution delta.
 * 
 * @see MetricDistributionEntry
 */
public class MetricDistributionDelta {

	@JsonProperty("range")
	private final Range range;

	@JsonProperty("deltas")
	private final ArrayList<Double> deltas;

	private MetricDistributionDelta(Range range, ArrayList<Double> deltas) {
		this.range = range;
		this.deltas = deltas;
	}

	public Range getRange() {
		return range;
	}

	public UnmodifiableList<Double> getDeltas() {
		return CollectionUtils.asUnmodifiable(deltas);
	}

	/**
	 * Creates the metric distribution delta between {@code startEntry} and
	 * {@code endEntry}.
	 * 
	 * @param startEntry
	 *            {@link MetricDistributionEntry} to compute the delta from.
	 * @param endEntry
	 *            {@link MetricDistributionEntry} to compute the delta to.
	 */
	public static MetricDistributionDelta createDeltaFor(MetricDistributionEntry startEntry,
			MetricDistributionEntry endEntry) {

		CCSMAssert.isNotNull(startEntry);
		CCSMAssert.isNotNull(endEntry);

		UnmodifiableList<Double> startValues = startEntry.getValues();
		UnmodifiableList<Double> endValues = endEntry.getValues();

		// Values are paired by position, so differing counts would leave some values without a
		// partner.
		CCSMAssert.isTrue(startValues.size() == endValues.size(), "Both entries must have the same number of values.");

		// Nested ranges are accepted in either direction, so the start range may be the wider or
		// the narrower one.
		boolean coversSimilarRange = startEntry.getRange().contains(endEntry.getRange())
				|| endEntry.getRange().contains(startEntry.getRange());
		CCSMAssert.isTrue(coversSimilarRange, "Both entries must cover the same range.");

		Range newRange = startEntry.getRange().union(endEntry.getRange());
		ArrayList<Double> deltas = new ArrayList<>();
		for (int i = 0; i < startValues.size(); i++) {
			// Example: start values [2.0, 5.0] and end values [3.0, 4.0] give deltas [1.0, -1.0].
			deltas.add(endValues.get(i) - startValues.get(i));
		}

		return new MetricDistributionDelta(newRange, deltas);
	}
}
