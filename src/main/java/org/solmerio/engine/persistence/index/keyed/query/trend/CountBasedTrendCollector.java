package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;

/** Trend collector whose value is the number of matching objects. */
public class CountBasedTrendCollector implements ITrendCollector<Double> {

	@Override
	public Double collect(long timestamp, List<String> matchingIds, IValueLookup values) {
		return (double) matchingIds.size();
	}
}
