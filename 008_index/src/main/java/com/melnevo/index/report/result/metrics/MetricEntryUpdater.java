/*
 * Adds new metrics to a project that is already indexed by giving every known file the default
 * value of the metric's value type, so no source code is needed. The static entry point copies the
 * current metric sources and schema entries into mutable lists. It then runs update for each
 * change entry, which writes the default values to the metrics index at once and appends to both
 * lists. Only close, run by try-with-resources, writes the grown schema and source list back. If
 * an update throws, close still runs and stores the lists as they stand at that point.
 */
package com.melnevo.index.report.result.metrics;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.ITimestampedMetricSchemaIndex;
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

/**
 * Utility for updating a project we have already uploaded and no longer have the source code for, with new metric
 * entries. We do this by setting the value to all files to the default value.
 */
public class MetricEntryUpdater implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MetricsIndex metricsIndex;
	private final ITimestampedMetricSchemaIndex metricSchemaIndex;

	/**
	 * Starts as the project's stored sources; update appends to it, and close writes it back to
	 * the schema index.
	 */
	private final List<IMetricSource> metricSources;

	/**
	 * Kept in step with metricSources: each update that adds a source appends its schema entry in
	 * the same call.
	 */
	private final List<MetricDirectorySchemaEntry> schemaEntries;
	/**
	 * Uniform paths of all files in the token element index, read once; each new metric gets one
	 * value per path.
	 */
	private final UnmodifiableList<String> allFiles;

	private MetricEntryUpdater(MetricsIndex metricsIndex, ITimestampedMetricSchemaIndex metricSchemaIndex,
			List<IMetricSource> oldMetricSources, List<MetricDirectorySchemaEntry> oldSchemaEntries,
			UnmodifiableList<String> allFiles) {
		this.metricsIndex = metricsIndex;
		this.metricSchemaIndex = metricSchemaIndex;
		this.allFiles = allFiles;
		// list must be mutable retained within MetricEntryUpdater class.
		this.metricSources = asMutableList(oldMetricSources);
		this.schemaEntries = asMutableList(oldSchemaEntries);
	}

	/**
	 * An empty collection returns before any index is read or written.
	 */
	public static void updateMetricEntries(Collection<MetricSchemaChangeEntry> metricSchemaChangeEntries,
			MetricsIndex metricsIndex, ITimestampedMetricSchemaIndex metricSchemaIndex,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		if (metricSchemaChangeEntries.isEmpty()) {
			return;
		}
		// The try-with-resources block is what persists the schema, because close writes the
		// accumulated entries after the loop or after an exception.
		try (MetricEntryUpdater metricEntryUpdater = new MetricEntryUpdater(metricsIndex, metricSchemaIndex,
				getMetricSources(metricSchemaIndex), getMetricDirectorySchemaEntries(metricSchemaIndex),
				UnmodifiableList.of(basicTokenElementIndex.getAllUniformPaths()))) {

			for (MetricSchemaChangeEntry entry : metricSchemaChangeEntries) {
				metricEntryUpdater.update(entry);
			}
		}
	}

	/**
	 * A metric counts as present when an IndexMetricSource has its id as partition. This also
	 * catches duplicates within one batch: for two entries with id "x", the first adds a source
	 * with partition "x", and the second finds it and only logs a warning.
	 */
	private void update(MetricSchemaChangeEntry entry) throws StorageException {
		if (metricSources.stream()
				.anyMatch(source -> source instanceof IndexMetricSource
						&& ((IndexMetricSource) source).getMetricPartition().equals(entry.getMetricId()))) {
			LOGGER.warn("The metric {} is already present in the project. Skipping.", entry.getMetricId());
			return;
		}

		// The partition of the new source is the metric id, which is what the duplicate check
		// above compares against.
		IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
		metricSources.add(newMetricSource);
		schemaEntries.add(entry.getMetricDirectoryEntry());

		PairList<String, Serializable> newValues = new PairList<>();
		// The default value must be Serializable to go into the PairList; any other type makes
		// this cast throw ClassCastException.
		Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType()
				.getDefaultValue();
		// With no files, an empty PairList is still written, and the schema entry was already
		// added above.
		for (String file : allFiles) {
			newValues.add(file, defaultValue);
		}
		metricsIndex.setMetricValues(newValues, newMetricSource.getMetricPartition());
	}

	@Override
	public void close() throws StorageException {
		// Replaces the stored schema as a whole with the old entries plus the added ones.
		metricSchemaIndex.setSchema(new MetricDirectorySchema(schemaEntries));
		metricSchemaIndex.setMetricSources(metricSources);
	}

	private static List<IMetricSource> getMetricSources(ITimestampedMetricSchemaIndex metricSchemaIndex)
			throws StorageException {
		// A project without stored sources yields null here, which is treated as an empty list.
		return Objects.requireNonNullElseGet(metricSchemaIndex.getMetricSources(), Collections::emptyList);
	}

	private static List<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntries(
			ITimestampedMetricSchemaIndex metricSchemaIndex) throws StorageException {
		// A missing schema is treated as having no entries, so the new entries alone form the
		// schema that close writes.
		return Optional.ofNullable(metricSchemaIndex.getSchema(false))
				.map(MetricDirectorySchema::getAllEntries)
				.orElseGet(CollectionUtils::emptyList);
	}

	private static <T> ArrayList<T> asMutableList(List<T> list) {
		return new ArrayList<>(list);
	}
}
