/*
 * Adds index-backed metric sources and their schema entries for requested metric ids and fills
 * every file with the metric type's default value. The static entry point snapshots the current
 * sources, schema entries and all uniform paths, then runs update once per change entry. Each
 * update appends to the shared mutable source and entry lists, and close writes both lists back to
 * the schema index.
 */
package com.melnevo.index.report.result.metrics;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NullMarked;

/**
 * Adds new metrics to the metric schema and sets their default value for all files. The schema is written on close.
 */
@NullMarked
public class MetricEntryUpdater implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MetricsIndex metricsIndex;
	private final MetricSchemaIndex metricSchemaIndex;
	private final List<IMetricSource> metricSources;
	private final List<MetricDirectorySchemaEntry> schemaEntries;
	/**
	 * Snapshot of all uniform paths taken once before any update; files added to the token index
	 * later get no default value here.
	 */
	private final UnmodifiableList<String> allFiles;

	private MetricEntryUpdater(
			MetricsIndex metricsIndex,
			MetricSchemaIndex metricSchemaIndex,
			List<IMetricSource> oldMetricSources,
			List<MetricDirectorySchemaEntry> oldSchemaEntries,
			UnmodifiableList<String> allFiles) {
		this.metricsIndex = metricsIndex;
		this.metricSchemaIndex = metricSchemaIndex;
		this.allFiles = allFiles;
		// Copied because the given lists can be immutable empty lists, and update appends to both.
		this.metricSources = asMutableList(oldMetricSources);
		this.schemaEntries = asMutableList(oldSchemaEntries);
	}

	/**
	 * Update all the requested entries.
	 */
	public static void updateMetricEntries(
			Collection<MetricSchemaChangeEntry> metricSchemaChangeEntries,
			MetricsIndex metricsIndex,
			MetricSchemaIndex metricSchemaIndex,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		// Returning before construction means close never runs, so the schema index is not
		// rewritten when nothing changes.
		if (metricSchemaChangeEntries.isEmpty()) {
			return;
		}
		// try-with-resources calls close even if an update throws, so sources and entries added
		// before the failure are still written.
		try (MetricEntryUpdater metricEntryUpdater = new MetricEntryUpdater(
				metricsIndex,
				metricSchemaIndex,
				getMetricSources(metricSchemaIndex),
				getMetricDirectorySchemaEntries(metricSchemaIndex),
				UnmodifiableList.of(basicTokenElementIndex.getAllUniformPaths()))) {
			for (MetricSchemaChangeEntry entry : metricSchemaChangeEntries) {
				metricEntryUpdater.update(entry);
			}
		}
	}

	private void update(MetricSchemaChangeEntry entry) throws StorageException {
		// Because metricSources grows during this run, this also skips a metric id repeated later
		// in the same batch; only IndexMetricSource instances are compared, by partition.
		if (metricSources.stream().anyMatch(
				source -> source instanceof IndexMetricSource
						&& ((IndexMetricSource) source).getMetricPartition().equals(entry.getMetricId()))) {
			LOGGER.warn("The metric {} is already present in the project. Skipping.", entry.getMetricId());
			return;
		}


		IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
		metricSources.add(newMetricSource);
		schemaEntries.add(entry.getMetricDirectoryEntry());

		PairList<String, Serializable> newValues = new PairList<>();
		// Every file gets the same default instance: with three files, newValues holds three pairs
		// that share one value.
		Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
		for (String file : allFiles) {
			newValues.add(file, defaultValue);
		}

		// Values are stored under the new source's partition, which is the entry's metric id.
		metricsIndex.setMetricValues(newValues, newMetricSource.getMetricPartition());
	}

	@Override
	public void close() throws StorageException {
		// Both lists are written in full, old items first, then new ones in the order the updates
		// ran.
		metricSchemaIndex.setSchema(new MetricDirectorySchema(schemaEntries));
		metricSchemaIndex.setMetricSources(metricSources);
	}

	private static List<IMetricSource> getMetricSources(MetricSchemaIndex metricSchemaIndex)
			throws StorageException {
		// A null source list from the index counts as no sources.
		return Objects.requireNonNullElseGet(metricSchemaIndex.getMetricSources(), Collections::emptyList);
	}

	private static List<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntries(
			MetricSchemaIndex metricSchemaIndex) throws StorageException {
		// A missing schema yields no entries, so the written schema holds only the new entries.
		return Optional.ofNullable(metricSchemaIndex.getSchema(false))
				.map(MetricDirectorySchema::getAllEntries)
				.orElseGet(CollectionUtils::emptyList);
	}

	private static <T> ArrayList<T> asMutableList(List<T> list) {
		return new ArrayList<>(list);
	}
}
