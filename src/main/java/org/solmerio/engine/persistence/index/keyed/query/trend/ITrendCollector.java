package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;

/** Computes the trend value of one point in time from the ids of the objects matching a query at that time. */
public interface ITrendCollector<T> {

	/** Returns the trend value for the given matching ids at the given timestamp. */
	T collect(long timestamp, List<String> matchingIds);
}
