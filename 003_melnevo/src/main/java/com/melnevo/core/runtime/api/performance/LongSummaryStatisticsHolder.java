package com.melnevo.core.runtime.api.performance;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LongSummaryStatistics;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wraps an {@link LongSummaryStatistics} to allow serialization to index.
 */
@IndexValueClass
public class LongSummaryStatisticsHolder implements Externalizable {

	private static final long serialVersionUID = 1L;

	/** The statistics. */
	private LongSummaryStatistics statistics;

	/** Creates an instance with empty statistics. */
	public LongSummaryStatisticsHolder() {
		this(new LongSummaryStatistics());
	}

	/** Creates an instance that reflects the given values. */
	public LongSummaryStatisticsHolder(LongSummaryStatistics statistics) {
		this.statistics = Objects.requireNonNull(statistics, "statistics");
	}

	/** Returns the statistics instance. */
	public LongSummaryStatistics getStatistics() {
		return statistics;
	}

	/** Updates these statistics with a given value. */
	public void update(int value) {
		statistics.accept(value);
	}

	/** Updates these statistics with a given value. */
	public void update(long value) {
		statistics.accept(value);
	}

	/** Merges these statistics with given other. */
	public void merge(LongSummaryStatisticsHolder other) {
		merge(other.statistics);
	}

	/** Merges these statistics with given other. */
	public void merge(LongSummaryStatistics other) {
		statistics.combine(other);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The layout mirrors IntSummaryStatisticsHolder except that min and max are written as
		// longs; readExternal must match it field for field.
		long count = statistics.getCount();
		out.writeLong(count);

		if (count > 0) {
			out.writeLong(statistics.getMin());
			out.writeLong(statistics.getMax());
			out.writeLong(statistics.getSum());
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		long count = in.readLong();

		if (count == 0) {
			statistics = new LongSummaryStatistics();
		} else {
			long min = in.readLong();
			long max = in.readLong();
			long sum = in.readLong();
			// Rebuilding from count, min, max and sum keeps getAverage correct, e.g. count 2, sum
			// 10 gives average 5.0.
			statistics = new LongSummaryStatistics(count, min, max, sum);
		}
	}

	@Override
	public String toString() {
		return statistics.toString();
	}
}
