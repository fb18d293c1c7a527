/*
 * Builds index-backed metric sources from a schema and merges the metric value arrays of several
 * directory entries into one. aggregateEntries handles no entries by building an empty entry
 * adjusted against the schema, and one entry by reusing it under the target path. With more
 * entries it aggregates the top-level arrays, then the child arrays grouped by child key.
 * aggregateMetrics works column by column: position i in every value array belongs to schema entry
 * i, and the source at index i combines all items' values for that position.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.resource.ResourceServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

class MetricRetrievalStrategyUtils {

	/**
	 * Returns a list of {@link IMetricSource}s for the given schema's entries.
	 */
	public static List<IMetricSource> getMetricSources(MetricDirectorySchema schema) {
		List<IMetricSource> metricSources = new ArrayList<>(schema.getAllEntries().size());
		var iter = schema.getAllEntries().listIterator();
		while (iter.hasNext()) {
			MetricDirectorySchemaEntry entry = iter.next();
			IndexMetricSource metricSource = new IndexMetricSource(entry.getName());
			// previousIndex() is the index of the entry just returned by next(), so each source is
			// bound to the column of its own schema entry; the third entry, for example, gets
			// index 2.
			metricSource.init(iter.previousIndex(), schema);
			metricSources.add(metricSource);
		}
		return metricSources;
	}

	/**
	 * Concatenates the two arrays. No null-checks are performed!
	 */
	public static Object[] concatArrays(Object[] a1, Object[] a2) {
		// The result length is the sum of both lengths and a2 starts right after a1, so {x} and
		// {y, z} give {x, y, z}.
		Object[] target = new Object[a1.length + a2.length];
		System.arraycopy(a1, 0, target, 0, a1.length);
		System.arraycopy(a2, 0, target, a1.length, a2.length);
		return target;
	}

	/**
	 * Aggregates the given entries into a single {@link MetricDirectoryEntry} with the given uniform path (which
	 * generally will not be the same as the entries' uniform path!).
	 */
	public static MetricDirectoryEntry aggregateEntries(String uniformPath, Collection<MetricDirectoryEntry> entries,
			MetricDirectorySchema schema) {
		// With nothing to aggregate, a zero-valued entry with the target path is built and
		// adjusted against the schema, so callers still get an entry, never null.
		if (entries.isEmpty()) {
			MetricDirectoryEntry dummyEntry = new MetricDirectoryEntry(uniformPath, 0);
			ResourceServiceUtils.adjustSchemaEntries(schema, dummyEntry);
			return dummyEntry;
		}
		if (entries.size() == 1) {
			MetricDirectoryEntry entry = entries.iterator().next();
			return copyWithUniformPath(uniformPath, entry);
		}
		List<Object[]> itemsMetrics = entries.stream().map(MetricDirectoryEntry::getValues).toList();
		MetricDirectoryEntry result = new MetricDirectoryEntry(uniformPath, aggregateMetrics(itemsMetrics, schema));
		// Child arrays are grouped by child key across all entries; a key present in only two of
		// three entries gets a list of two arrays, which aggregateMetrics then combines.
		Map<String, List<Object[]>> childMetrics = entries.stream()
				.map(MetricDirectoryEntry::getChildMetricsMap).map(Map::entrySet).flatMap(Collection::stream)
				.collect(Collectors.groupingBy(Map.Entry::getKey,
						Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
		for (Map.Entry<String, List<Object[]>> entry : childMetrics.entrySet()) {
			result.setChildMetrics(entry.getKey(), aggregateMetrics(entry.getValue(), schema));
		}
		return result;
	}

	private static MetricDirectoryEntry copyWithUniformPath(String uniformPath, MetricDirectoryEntry entry) {
		// The same instance is returned when the path already matches, so callers must not assume
		// they get a fresh copy.
		if (Objects.equals(uniformPath, entry.getUniformPath())) {
			return entry;
		}
		MetricDirectoryEntry result = new MetricDirectoryEntry(uniformPath, entry.getValues());
		entry.getChildMetricsMap().forEach(result::setChildMetrics);
		return result;
	}

	/**
	 * Aggregates all given metric values (passed as a list of the metric values for each item).
	 */
	public static Object[] aggregateMetrics(List<Object[]> metrics, MetricDirectorySchema schema) {
		if (metrics.isEmpty()) {
			MetricDirectoryEntry dummyEntry = new MetricDirectoryEntry("dummy", 0);
			ResourceServiceUtils.adjustSchemaEntries(schema, dummyEntry);
			return dummyEntry.getValues();
		}
		if (metrics.size() == 1) {
			// A single item's array is returned as is, not copied.
			return metrics.get(0);
		}
		List<Object> result = new ArrayList<>();
		List<IMetricSource> metricSources = getMetricSources(schema);
		var iter = metricSources.listIterator();
		while (iter.hasNext()) {
			IMetricSource metricSource = iter.next();
			int index = iter.previousIndex();
			MetricDirectorySchemaEntry metric = schema.getEntry(index);
			// Each item array needs at least as many positions as the schema has sources; for
			// items {3, 5} and {4, 1}, index 1 yields [5, 1].
			List<Object> values = metrics.stream().map(itemMetrics -> itemMetrics[index]).toList();
			result.add(metricSource.aggregate(values, metric));
		}
		return result.toArray(Object[]::new);
	}
}
