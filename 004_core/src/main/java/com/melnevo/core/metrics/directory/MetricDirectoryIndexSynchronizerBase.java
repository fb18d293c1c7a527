package com.melnevo.core.metrics.directory;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.StringLengthComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Writes the metric values of changed and removed paths into the {@link MetricDirectoryIndex}, the
 * {@link HiddenMetricDirectoryIndex} and the {@link MetricTrendIndex}.
 * <p>
 * The steps are: cache the affected entries and their parents, update the leaf values, delete removed leaves whose
 * remaining values are all default or derived (together with parents that become empty), aggregate and generate
 * values bottom-up, and write the results to the indices.
 */
public abstract class MetricDirectoryIndexSynchronizerBase extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Key of the {@link StepParameter} that controls the use of the hidden metrics directory index */
	public static final String USE_HIDDEN_METRICS_INDEX_PARAMETER = "use-hidden-metrics-index";

	public static final String ARCHITECTURE_FILES = "-architecture-files-";

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** Indicates whether the hidden metrics directory index should be updated (default) or not. */
	@StepParameter(value = USE_HIDDEN_METRICS_INDEX_PARAMETER, optional = true)
	private boolean useHiddenMetricsDirectoryIndex = true;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MetricTrendIndex.INDEX_NAME)
	private MetricTrendIndex metricTrendIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics-dir")
	private MetricDirectoryIndex metricDirectoryIndex;

	/** The schema for all available metric partitions */
	private MetricDirectorySchema mergedSchema;

	/** Number of visible metrics in the schema  */
	private int visibleSchemaEntries = 0;

	/** Number of hidden metrics in the schema  */
	private int hiddenSchemaEntries = 0;

	/** All sources to calculate metrics */
	private List<IMetricSource> metricSources;

	/** Map of paths to their cached {@link MetricDirectoryEntry} */
	private final Map<String, MetricDirectoryEntry> metricEntries = new HashMap<>();

	/** The deleted paths */
	private final Set<String> deletedPaths = new HashSet<>();

	/** The metrics index */
	private MetricsIndex metricsIndex;

	/** The changed/added entries */
	private ListMap<String, String> changedEntries;

	/** The removed entries */
	private ListMap<String, String> removedEntries;

	/** Maps partition names to offsets for the {@link IndexMetricSource}s */
	private final Map<String, Integer> partitionNameToIndex = new HashMap<>();

	/** Inserts given list of paths and its parents into the set including all parents */
	private static void insertWithParentPaths(List<String> paths, Set<String> containerPaths) {
		for (String path : paths) {
			// add returns false once a path is already present, so the climb stops at the first
			// ancestor another path has already inserted, and each ancestor is added only once.
			while (containerPaths.add(path)) {
				// For an architecture file the parent is the shared ARCHITECTURE_FILES entry, not
				// its directory.
				path = MetricDirectoryIndexSynchronizerBase.getParentPath(path);
			}
		}
	}

	@Override
	final public void execute() throws StorageException {
		metricsIndex = getMetricsIndex();
		KeyDelta metricsDelta = getMetricsDelta();
		changedEntries = metricsIndex
				.rawIndexKeysToPartitionToUniformMap(CollectionUtils.map(metricsDelta.getAddedOrChangedKeys(), StorageKey::getKey));
		removedEntries = metricsIndex
				.rawIndexKeysToPartitionToUniformMap(CollectionUtils.map(metricsDelta.getDeletedKeys(), StorageKey::getKey));
		mergedSchema = Objects.requireNonNull(metricSchemaIndex.getFullSchema());
		hiddenSchemaEntries = mergedSchema.extractHiddenSchema().size();
		visibleSchemaEntries = mergedSchema.extractPublicSchema().size();

		// Schema related caching
		metricSources = metricSchemaIndex.getMetricSources();
		// The offset of a metric source in this list is the value position used by setValue and
		// the offset passed to deleteLeafMetric.
		for (int i = 0; i < metricSources.size(); i++) {
			if (metricSources.get(i) instanceof IndexMetricSource) {
				partitionNameToIndex.put(((IndexMetricSource) metricSources.get(i)).getMetricPartition(), i);
			}
		}

		// Only store partitions we have computed values for
		filterEntries(changedEntries);
		// Paths of partitions without an IndexMetricSource are dropped here, so that the
		// partitionNameToIndex lookups in updateValues and deletePaths always find an offset.
		filterEntries(removedEntries);

		// The order of these steps is relevant
		cacheEntries();
		updateValues();
		deletePaths();
		aggregateAndGenerate();
		writeToIndex();
	}

	/** Returns the metrics index used to calculate the metrics */
	protected abstract MetricsIndex getMetricsIndex();

	/** Returns the key delta containing the values which have to be analyzed */
	protected abstract KeyDelta getMetricsDelta();

	/**
	 * Filters all entries whose metric partition is not contained in {@link #partitionNameToIndex}.
	 */
	private void filterEntries(ListMap<String, String> entries) {
		for (String partition : new ArrayList<>(entries.getKeys())) {
			if (!partitionNameToIndex.containsKey(partition)) {
				entries.removeCollection(partition);
			}
		}
	}

	/**
	 * Caches all {@link MetricDirectoryEntry} we might need to update, aggregate or delete.
	 */
	private void cacheEntries() throws StorageException {
		Set<String> cachedPaths = new HashSet<>();
		insertWithParentPaths(changedEntries.getValues(), cachedPaths);
		insertWithParentPaths(removedEntries.getValues(), cachedPaths);

		LOGGER.info("Loading " + cachedPaths.size() + " paths from directory.");

		// Both lookups get the same path list, and the loop below pairs their results by position.
		// The two copies are built from the same set and are read in the same order.
		List<MetricDirectoryEntry> visibleMetricEntries = metricDirectoryIndex
				.getMetricDirectoryEntries(new ArrayList<>(cachedPaths));
		List<MetricDirectoryEntry> hiddenEntries;
		if (useHiddenMetricsDirectoryIndex) {
			hiddenEntries = hiddenMetricDirectoryIndex
					.getMetricDirectoryEntries(new ArrayList<>(cachedPaths));
		} else {
			// Placeholder list so that visible and hidden entries can be processed alike.
			hiddenEntries = Collections.nCopies(cachedPaths.size(), null);
		}

		for (int i = 0; i < visibleMetricEntries.size(); i++) {
			MetricDirectoryEntry visibleEntry = visibleMetricEntries.get(i);
			MetricDirectoryEntry hiddenEntry = hiddenEntries.get(i);
			MetricDirectoryEntry metricEntry = mergeEntries(visibleEntry, hiddenEntry);
			// Paths that are in neither index are not cached. They are created on demand by
			// getOrCreateEntry.
			if (metricEntry != null) {
				metricEntries.put(metricEntry.getUniformPath(), metricEntry);
			}
		}
	}

	/**
	 * Creates a {@link MetricDirectoryEntry} with given uniformPath and default metric data based on the data types
	 * defined in given metricDirectorySchema.
	 */
	public static MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(
			String uniformPath,
			MetricDirectorySchema metricDirectorySchema
	) {
		List<MetricDirectorySchemaEntry> entries = metricDirectorySchema.getAllEntries();
		// Each position follows the order of the full schema, hidden entries included.
		Object[] defaultMetricData = CollectionUtils.map(entries, entry -> entry.getValueType().getDefaultValue()).toArray();
		return new MetricDirectoryEntry(uniformPath, defaultMetricData);
	}

	/**
	 * Merges the visible and hidden parts of the given {@link MetricDirectoryEntry} pair and their children.
	 * If only one part exists, an empty counterpart is created; if neither exists, null is returned.
	 *
	 * @param visibleEntry The visible part of the merged entries.
	 * @param hiddenEntry  The hidden part of the merged entries.
	 * @return The merged entries.
	 */
	private MetricDirectoryEntry mergeEntries(MetricDirectoryEntry visibleEntry, MetricDirectoryEntry hiddenEntry) {
		if (!useHiddenMetricsDirectoryIndex) {
			// Nothing to be done in case the hidden metrics should not be included.
			return visibleEntry;
		}
		if (visibleEntry == null && hiddenEntry == null) {
			return null;
		}

		// Create empty entries if an entry does not exist yet.
		if (visibleEntry == null) {
			// The empty counterpart is sized to its own part of the schema. mergeValues then takes
			// values from the visible and hidden arrays according to each schema entry's hidden
			// flag.
			visibleEntry = new MetricDirectoryEntry(hiddenEntry.getUniformPath(), visibleSchemaEntries);
		} else if (hiddenEntry == null) {
			hiddenEntry = new MetricDirectoryEntry(visibleEntry.getUniformPath(), hiddenSchemaEntries);
		}

		// Merge values.
		Object[] values = mergeValues(visibleEntry.getValues(), hiddenEntry.getValues());

		// Merge children.
		MetricDirectoryEntry result = new MetricDirectoryEntry(visibleEntry.getUniformPath(), values);
		Map<String, Object[]> visibleChildMetrics = visibleEntry.getChildMetricsMap();
		Map<String, Object[]> hiddenChildMetrics = hiddenEntry.getChildMetricsMap();
		// Only children of the visible entry are merged. A child that exists only in the hidden
		// entry is left out of the result.
		for (String uniformPath : visibleChildMetrics.keySet()) {
			Object[] visibleChildValues = visibleChildMetrics.get(uniformPath);
			Object[] hiddenChildValues = hiddenChildMetrics.get(uniformPath);
			if (hiddenChildValues == null) {
				// Should never happen, but if it ever does, use default values.
				hiddenChildValues = getDefaultValuesForHiddenSchemaEntries();
				logMissingHiddenChildValuesError(visibleEntry, hiddenEntry, visibleChildMetrics, hiddenChildMetrics, uniformPath);
			}
			result.setChildMetrics(uniformPath, mergeValues(visibleChildValues, hiddenChildValues));
		}

		return result;
	}

	/** Returns the default values for the hidden schema entries. Requires the merged schema to be set. */
	private Object[] getDefaultValuesForHiddenSchemaEntries() {
		return CollectionUtils.filterAndMap(
				mergedSchema.getAllEntries(),
				MetricDirectorySchemaEntry::isHidden,
				entry -> entry.getValueType().getDefaultValue()
		).toArray();
	}

	/**
	 * Logs diagnostic information for a visible child entry that has no hidden counterpart.
	 */
	private void logMissingHiddenChildValuesError(
			MetricDirectoryEntry visibleEntry,
			MetricDirectoryEntry hiddenEntry,
			Map<String, Object[]> visibleChildMetrics,
			Map<String, Object[]> hiddenChildMetrics,
			String uniformPath
	) {
		LOGGER.error("No hidden child values for " + uniformPath);
		LOGGER.error("Merged schema: " + mergedSchema);
		LOGGER.error("Visible schema entries: " + visibleSchemaEntries);
		LOGGER.error("Hidden schema entries: " + hiddenSchemaEntries);
		LOGGER.error("Visible entry: " + visibleEntry);
		LOGGER.error("Hidden entry: " + hiddenEntry);
		LOGGER.error("Visible child metrics: " + visibleChildMetrics);
		LOGGER.error("Hidden child metrics: " + hiddenChildMetrics);
	}

	/** Merges the visible and hidden parts of the given {@link MetricDirectoryEntry} pair into a full object. */
	private Object[] mergeValues(Object[] visibleValues, Object[] hiddenValues) {
		Object[] result = new Object[mergedSchema.size()];
		int visibleIndex = 0;
		int hiddenIndex = 0;
		// Stored arrays can be shorter than the merged schema, for example after the schema has
		// grown. Only the positions that exist are interleaved here, and the rest are filled with
		// defaults below. Example: with 3 visible and 2 hidden values and a 7-entry schema,
		// positions 5 and 6 get default values.
		int numberOfExistingValues = visibleValues.length + hiddenValues.length;
		for (int i = 0; i < numberOfExistingValues; i++) {
			if (mergedSchema.getEntry(i).isHidden()) {
				result[i] = hiddenValues[hiddenIndex++];
			} else {
				result[i] = visibleValues[visibleIndex++];
			}
		}
		// We might need to extend the schema if the merged values are shorter than the merged schema.
		// For example if only visible values are currently stored in the merged values array.
		if (numberOfExistingValues < mergedSchema.size()) {
			for (int i = numberOfExistingValues; i < mergedSchema.size(); i++) {
				result[i] = mergedSchema.getEntry(i).getValueType().getDefaultValue();
			}
		}

		return result;
	}

	/** Updates all values */
	private void updateValues() throws StorageException {
		PairList<String, String> partitionsAndPaths = new PairList<>();
		for (String partition : changedEntries.getKeys()) {
			for (String path : Objects.requireNonNull(changedEntries.getCollection(partition))) {
				partitionsAndPaths.add(partition, path);
			}
		}
		List<Object> values = metricsIndex.getMetricValues(partitionsAndPaths);

		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			// The offset is the position of the partition's source in metricSources. Each changed
			// value overwrites only that one slot of the entry.
			int offset = partitionNameToIndex.get(partitionsAndPaths.getFirst(i));
			String path = partitionsAndPaths.getSecond(i);
			Object value = values.get(i);
			if (value == null) {
				LOGGER.debug("Null value set. Path = '{}' Offset = {} Partition = {}", path, offset, partitionsAndPaths.getFirst(i));
			}
			// If the entry is new, it is created together with any missing ancestors, and it is
			// linked into its parent.
			getOrCreateEntry(path).setValue(offset, value);
		}
	}

	/** Deletes all removed paths */
	private void deletePaths() throws StorageException {
		for (String partition : removedEntries.getKeys()) {
			for (String path : Objects.requireNonNull(removedEntries.getCollection(partition))) {
				// Every removed path clears only its own partition's slot. A file stays in place
				// while another partition still holds a non-derived value for it.
				int offset = partitionNameToIndex.get(partition);
				deleteLeafMetric(path, offset);
			}
		}
	}

	/** Deletes the given leaf metric and its parent directories if they all have non changed values */
	private void deleteLeafMetric(String uniformPath, int offset) throws StorageException {
		// Several partitions can remove the same path. Once the path has been deleted, later calls
		// for it do nothing.
		if (deletedPaths.contains(uniformPath)) {
			// No point in deleting this again
			return;
		}

		// Nothing cached for this path
		MetricDirectoryEntry entry = metricEntries.get(uniformPath);
		if (entry == null) {
			return;
		}

		// Entries with children are only deleted once their last child is gone
		if (entry.hasChildren()) {
			return;
		}

		// Reset the value in the metric
		entry.setValue(offset, null);
		if (!allDefaultOrDerived(entry)) {
			return;
		}

		// This is not a valid leaf anymore recurse to remove all parents
		// which are also no longer valid
		deleteEntry(uniformPath);
	}

	/**
	 * Marks the given entry as deleted and removes it from the parent element. If the parent
	 * element is not a root and contains no other children it is also deleted.
	 */
	private void deleteEntry(String uniformPath) throws StorageException {
		deletedPaths.add(uniformPath);
		metricEntries.remove(uniformPath);
		updateParentDirectory(uniformPath);
	}

	/** Updates the parent directory of the given entry */
	private void updateParentDirectory(String uniformPath) throws StorageException {
		String parentDirectoryPath = getParentPath(uniformPath);
		MetricDirectoryEntry parentDirectoryEntry = metricEntries.get(parentDirectoryPath);
		if (parentDirectoryEntry != null) {
			parentDirectoryEntry.removeChild(uniformPath);

			// Deletion climbs upward through parents that have become empty. The root, the empty
			// path, is never deleted.
			if (!parentDirectoryEntry.hasChildren() && !deletedPaths
					.contains(parentDirectoryPath) && !StringUtils.isEmpty(parentDirectoryPath)) {
				deleteEntry(parentDirectoryPath);
			}

			// A root left without children is reset to default values. The reset is written to the
			// visible index straight away, and it also replaces the cached root.
			if (!parentDirectoryEntry.hasChildren() && StringUtils.isEmpty(parentDirectoryPath)) {
				MetricDirectoryEntry directoryEntryWithDefaultValue = createMetricDirectoryEntryWithDefaultValue(
						parentDirectoryPath, mergedSchema
				);
				metricDirectoryIndex.setMetricDirectoryEntry(parentDirectoryPath, directoryEntryWithDefaultValue);
				metricEntries.put(parentDirectoryPath, directoryEntryWithDefaultValue);
			}
		}
	}

	/** Returns whether all non-derived values of the given entry are unset. */
	private boolean allDefaultOrDerived(MetricDirectoryEntry entry) {
		Object[] metricValues = entry.getValues();
		for (int i = 0; i < metricValues.length; i++) {
			// This assumes that entry values and metricSources share positions. Derived values are
			// ignored, because generate recomputes them.
			if (!metricSources.get(i).isDerived() && metricValues[i] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Aggregates all values to their parents. And generates derived values for non leaf entries.
	 * <p>
	 * This always uses the merged schema!
	 */
	private void aggregateAndGenerate() {
		// Entries are sorted longest path first, so that children are finished and pushed into
		// their parents before the parents aggregate.
		List<String> keys = CollectionUtils.sort(
				metricEntries.keySet(),
				Collections.reverseOrder(new StringLengthComparator())
		);

		// The architecture summary entry is processed right before the last (shortest) entry.
		boolean containedArchitectureFiles = keys.remove(ARCHITECTURE_FILES);
		if (containedArchitectureFiles) {
			// The architecture summary is moved to just before the shortest key, normally the
			// root. This way it aggregates after all architecture files and before the root, which
			// picks it up as a child.
			keys.add(keys.size() - 1, ARCHITECTURE_FILES);
		}

		for (String key : keys) {
			aggregateAndGenerate(metricEntries.get(key));
		}
	}

	/** Aggregates or generates all values for the given entry */
	private void aggregateAndGenerate(MetricDirectoryEntry entry) {
		boolean hasChildren = entry.hasChildren();
		boolean isArchitectureSummary = entry.getUniformPath().equals(ARCHITECTURE_FILES);
		if (hasChildren) {
			aggregate(entry, isArchitectureSummary);
		}
		generate(entry, hasChildren);

		String uniformPath = entry.getUniformPath();
		// The root has no parent to update.
		if (!StringUtils.isEmpty(uniformPath)) {
			MetricDirectoryEntry parent = metricEntries.get(getParentPath(uniformPath));
			if (parent == null) {
				// All ancestors should be cached by cacheEntries or getOrCreateEntry, so a missing
				// parent here is only logged.
				LOGGER.error("Parent for path '{}' is unexpectedly null. Internal reference: TS-36559.", uniformPath);
			} else {
				parent.insertOrUpdateChild(entry);
			}
		}
	}

	/** Aggregates all values in the given entry */
	private void aggregate(MetricDirectoryEntry entry, boolean isArchitectureSummary) {
		List<Object> values = new ArrayList<>();
		for (int offset = 0; offset < metricSources.size(); offset++) {
			values.clear();

			// The architecture prefix entry keeps no aggregated values. Every slot is set to null.
			if (UniformPath.EType.ARCHITECTURE.getPrefix().equals(entry.getUniformPath())) {
				// We don't store a summary of all architecture level metrics.
				entry.setValue(offset, null);
				continue;
			}

			entry.appendChildValues(offset, values);
			MetricDirectorySchemaEntry mergedSchemaEntry = mergedSchema.getEntry(offset);
			// The && binds tighter than ||. The slot is set to null if it has no child values, or
			// if this is the architecture summary and the metric is not ARCHITECTURE_RELEVANT.
			if (isArchitectureSummary && !mergedSchemaEntry.hasProperty(EMetricProperty.ARCHITECTURE_RELEVANT) ||
					values.isEmpty()) {
				entry.setValue(offset, null);
			} else {
				entry.setValue(offset, metricSources.get(offset).aggregate(values, mergedSchemaEntry));
			}
		}
	}

	/** Generates values for the entry, based on the already aggregated values */
	private void generate(MetricDirectoryEntry entry, boolean hasChildren) {
		CounterSet<String> codeScopes = entry.getValueWithoutNullAssert(mergedSchema, "Code Scope", CounterSet.class);
		if (codeScopes == null || codeScopes.isEmpty()) {
			LOGGER.debug("No value found for the code scope metric for MetricDirectoryEntry '%s'"
					.formatted(entry.getUniformPath()));
			// Without a code scope, generation falls back to the default scope with a count of
			// one.
			codeScopes = new CounterSet<>(List.of(CodeScopeAware.DEFAULT_CODE_SCOPE.name()));
		}
		for (int offset = 0; offset < metricSources.size(); offset++) {
			// generateValue works on the entry's live array, so generated values are written
			// straight into the entry.
			metricSources.get(offset)
					.generateValue(entry.getValues(), hasChildren, mergedSchema.getEntry(offset), codeScopes);
		}
	}

	/** Returns the potential parent path of a entry. Takes architecture files into account. */
	private static String getParentPath(String uniformPath) {
		if (UniformPathUtils.isArchitectureFile(uniformPath)) {
			return ARCHITECTURE_FILES;
		}
		return UniformPathUtils.getParentPath(uniformPath);
	}

	/**
	 * Writes all required values to the indices.
	 */
	private void writeToIndex() throws StorageException {
		// Deletions are applied before writes. If a path is in both sets, the write from
		// metricEntries wins, as deleteEntry removes deleted paths from that map.
		ArrayList<String> deletedPathsList = new ArrayList<>(deletedPaths);
		metricDirectoryIndex.removeMetricDirectoryEntries(deletedPathsList);
		metricTrendIndex.removeValues(deletedPathsList, getSchedulingCommit());
		if (useHiddenMetricsDirectoryIndex) {
			hiddenMetricDirectoryIndex.removeMetricDirectoryEntries(deletedPathsList);
		}

		PairList<String, MetricDirectoryEntry> newVisibleValues = new PairList<>();
		PairList<String, MetricDirectoryEntry> newHiddenValues = new PairList<>();
		for (MetricDirectoryEntry entry : metricEntries.values()) {
			splitAndInsertEntry(entry, newVisibleValues, newHiddenValues);
		}

		// Update stores
		metricDirectoryIndex.setMetricDirectoryEntries(newVisibleValues);
		if (useHiddenMetricsDirectoryIndex) {
			hiddenMetricDirectoryIndex.setMetricDirectoryEntries(newHiddenValues);
		}

		PairList<String, Object[]> trendValues = new PairList<>();
		for (int i = 0; i < newVisibleValues.size(); i++) {
			// The trend index stores only the visible values of each entry, without child metrics.
			trendValues.add(newVisibleValues.getFirst(i), newVisibleValues.getSecond(i).getValues());
		}
		metricTrendIndex.setValues(trendValues, getSchedulingCommit());
		LOGGER.info("Deleted " + deletedPaths.size() + " entries and updated " + newVisibleValues.size() + " entries");
	}

	/** Splits the given entry into the visible and hidden parts. */
	private void splitAndInsertEntry(
			MetricDirectoryEntry entry,
			PairList<String, MetricDirectoryEntry> newVisibleValues,
			PairList<String, MetricDirectoryEntry> newHiddenValues
	) {
		Object[] visibleValues = new Object[visibleSchemaEntries];
		Object[] hiddenValues = new Object[hiddenSchemaEntries];
		splitValues(entry.getValues(), visibleValues, hiddenValues);

		String uniformPath = entry.getUniformPath();
		MetricDirectoryEntry visibleEntry = new MetricDirectoryEntry(uniformPath, visibleValues);
		MetricDirectoryEntry hiddenEntry = new MetricDirectoryEntry(uniformPath, hiddenValues);

		// Update all the children for both metric index directory files
		Map<String, Object[]> childMetrics = entry.getChildMetricsMap();
		for (Map.Entry<String, Object[]> childEntry : childMetrics.entrySet()) {
			// Every child array is split with the same schema flags as its parent, so the visible
			// and hidden halves keep matching positions.
			Object[] visibleChildValues = new Object[visibleSchemaEntries];
			Object[] hiddenChildValues = new Object[hiddenSchemaEntries];
			splitValues(childEntry.getValue(), visibleChildValues, hiddenChildValues);
			visibleEntry.setChildMetrics(childEntry.getKey(), visibleChildValues);
			hiddenEntry.setChildMetrics(childEntry.getKey(), hiddenChildValues);
		}

		newVisibleValues.add(uniformPath, visibleEntry);
		newHiddenValues.add(uniformPath, hiddenEntry);
	}

	/** Splits the given values into the visible and hidden parts. Uses the merged schema to determine the boundaries. */
	private void splitValues(Object[] values, Object[] visibleValues, Object[] hiddenValues) {
		int visibleIndex = 0;
		int hiddenIndex = 0;
		for (int i = 0; i < values.length; i++) {
			// This assumes values has at most mergedSchema.size() positions. Each half is exactly
			// as long as its count of hidden or visible entries.
			if (mergedSchema.getEntry(i).isHidden()) {
				hiddenValues[hiddenIndex++] = values[i];
			} else {
				visibleValues[visibleIndex++] = values[i];
			}
		}
	}

	/** Returns the entry for the given path, creates it if not existent */
	private MetricDirectoryEntry getOrCreateEntry(String uniformPath) {
		MetricDirectoryEntry metricEntry = metricEntries.get(uniformPath);
		if (metricEntry == null) {
			// A new entry is linked into its parent only on creation. Later changes reach the
			// parent through insertOrUpdateChild during aggregation.
			metricEntry = new MetricDirectoryEntry(uniformPath, mergedSchema);
			metricEntries.put(uniformPath, metricEntry);

			if (!StringUtils.isEmpty(uniformPath)) {
				String parentPath = getParentPath(uniformPath);
				// The recursion ends at the root (empty path), or at the first ancestor that is
				// already cached.
				MetricDirectoryEntry parent = getOrCreateEntry(parentPath);
				// Update the parent directory
				parent.insertOrUpdateChild(metricEntry);
			}
		}
		return metricEntry;
	}
}
