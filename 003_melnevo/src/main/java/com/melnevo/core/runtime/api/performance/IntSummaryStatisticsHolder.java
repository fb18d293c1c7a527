package com.melnevo.core.runtime.api.performance;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.IntSummaryStatistics;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wraps an {@link IntSummaryStatistics} to allow serialization to index.
 */
@IndexValueClass
public class IntSummaryStatisticsHolder implements Externalizable {

	private static final long serialVersionUID = 1L;

	/** The statistics. */
	private IntSummaryStatistics statistics;

	/** Creates an instance with empty statistics. */
	public IntSummaryStatisticsHolder() {
		this(new IntSummaryStatistics());
	}

	/** Creates an instance that reflects the given values. */
	public IntSummaryStatisticsHolder(IntSummaryStatistics statistics) {
		this.statistics = Objects.requireNonNull(statistics, "statistics");
	}

	/** Returns the statistics instance. */
	public IntSummaryStatistics getStatistics() {
		return statistics;
	}

	/** Updates these statistics with a given value. */
	public void update(int value) {
		statistics.accept(value);
	}

	/** Merges these statistics with given other. */
	public void merge(IntSummaryStatisticsHolder other) {
		merge(other.statistics);
	}

	/** Merges these statistics with given other. */
	private void merge(IntSummaryStatistics other) {
		statistics.combine(other);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Min, max and sum are only written for a non-empty count, so readExternal must read
		// exactly the same fields in the same order.
		long count = statistics.getCount();
		out.writeLong(count);

		// An empty IntSummaryStatistics reports sentinel min/max values; skipping them keeps the
		// record at eight bytes and lets the reader rebuild a true empty instance.
		if (count > 0) {
			out.writeInt(statistics.getMin());
			out.writeInt(statistics.getMax());
			out.writeLong(statistics.getSum());
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		long count = in.readLong();

		// A count of zero must map to the no-arg constructor, since the four-argument constructor
		// would take the sentinel values as real data.
		if (count == 0) {
			statistics = new IntSummaryStatistics();
		} else {
			int min = in.readInt();
			int max = in.readInt();
			long sum = in.readLong();
			// The sum is stored as a long because summing many ints can exceed the int range.
			statistics = new IntSummaryStatistics(count, min, max, sum);
		}
	}

	@Override
	public String toString() {
		return statistics.toString();
	}
}
