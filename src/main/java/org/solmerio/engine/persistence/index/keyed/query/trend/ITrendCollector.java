package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Computes the trend value of one point in time from the objects matching a query at that time. */
public interface ITrendCollector<T> {

	/**
	 * Returns the columns whose values the collector reads through the {@link IValueLookup}; they are read along with
	 * the columns of the query.
	 */
	default List<String> getValueColumns() {
		return List.of();
	}

	/**
	 * Returns the trend value for the given matching ids at the given timestamp. The lookup gives the values of the
	 * {@link #getValueColumns() value columns} at that timestamp.
	 */
	T collect(long timestamp, List<String> matchingIds, IValueLookup values);

	/** Gives the values of objects at the timestamp of a trend point. */
	@FunctionalInterface
	interface IValueLookup {

		/** Returns the value of the given column of the object with the given id, or <code>null</code>. */
		@Nullable
		String getValue(String id, String column);
	}
}
