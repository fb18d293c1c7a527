package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Build a TreeMap where the size and color of files are based on the latest revision files.
 * The color can be the metric given with the color metric parameters or, if that is absent or
 * no value for that metric is present, the default color {@link #EDITED_COLOR} is used.
 * Files that are added to the latest revision are marked green
 * Files that are edited between the revisions are marked with {@link #EDITED_COLOR}
 * Files that are deleted between the revisions are marked with {@link #DELETED_COLOR}.
 */
public class ChangeTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer, TreeMapNode> {
	/**
	 * Returned as the value map for every path prefix, so it must already cover all files of
	 * interest.
	 */
	private final Map<String, Integer> changeValues;
	private final HistoryAccessOption historyAccessOptionAtStartCommit;
	private final HistoryAccessOption historyAccessOptionAtEndCommit;

	/**
	 * Filled by getEntriesFor and read by determineColor, so getEntriesFor must run before any
	 * node is colored.
	 */
	private Set<String> deletedPaths;
	private Set<String> addedPaths;

	static final Color ADDED_COLOR = Color.decode(ETrafficLightColor.GREEN.getHexValue());

	static final Color EDITED_COLOR = Color.BLUE;

	/**
	 * The color of a deleted file.
	 */
	public static final Color DELETED_COLOR = Color.decode(ETrafficLightColor.RED.getHexValue());

	/**
	 * @param metricRetrievalStrategyForEndCommit Metric retrieval strategy for the end commit
	 * @param areaMetricIndex                     index of area metric
	 * @param changeValues                        change values per file id
	 */
	public ChangeTreeMapBuilder(HistoryAccessOption historyAccessOptionAtStartCommit,
			IMetricRetrievalStrategy metricRetrievalStrategyForEndCommit, HistoryAccessOption historyAccessOptionAtEndCommit, int areaMetricIndex,
			Map<String, Integer> changeValues) {
		// The edited color serves as both base and default color, so files without a usable color
		// metric value appear edited.
		super(null, null, metricRetrievalStrategyForEndCommit, historyAccessOptionAtEndCommit, areaMetricIndex,
				EDITED_COLOR, EDITED_COLOR, false);
		this.changeValues = changeValues;
		this.historyAccessOptionAtStartCommit = historyAccessOptionAtStartCommit;
		this.historyAccessOptionAtEndCommit = historyAccessOptionAtEndCommit;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) {
		return changeValues;
	}

	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath) throws StorageException {
		Map<String, MetricDirectoryEntry> startEntries = getEntryMap(uniformPath, historyAccessOptionAtStartCommit);
		Map<String, MetricDirectoryEntry> endEntries = getEntryMap(uniformPath, historyAccessOptionAtEndCommit);
		// Start entries are added only for paths missing at the end commit, so a file present in
		// both revisions keeps its end-commit entry and size.
		Map<String, MetricDirectoryEntry> mergedEntries = new HashMap<>(endEntries);
		startEntries.forEach((path, entry) -> mergedEntries.merge(path, entry, (endEntry, startEntry) -> endEntry));
		// Paths only at the start commit are deleted, paths only at the end commit are added; for
		// start {A,B} and end {B,C}, A is deleted and C is added.
		deletedPaths = CollectionUtils.differenceSet(startEntries.keySet(), new Collection[]{endEntries.keySet()});
		addedPaths = CollectionUtils.differenceSet(endEntries.keySet(), new Collection[]{startEntries.keySet()});
		return createArtificialEntries(new ArrayList<>(mergedEntries.values()));
	}

	private Map<String, MetricDirectoryEntry> getEntryMap(UniformPath pathPrefix,
														  HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> entries = getEntriesFor(pathPrefix, historyAccessOption);
		Map<String, MetricDirectoryEntry> result = new HashMap<>();
		for (MetricDirectoryEntry entry : entries) {
			result.put(entry.getUniformPath(), entry);
		}
		return result;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(entry.getValueOrDefault(builderParameters.colorMetricIndex,
						builderParameters.colorMetricDefault)),
				determineColor(entry));
	}

	@Override
	protected @Nullable Color determineColor(MetricDirectoryEntry entry) throws StorageException {
		// Deleted is checked before added; a path cannot be in both sets because they are computed
		// as opposite differences.
		if (deletedPaths.contains(entry.getUniformPath())) {
			return DELETED_COLOR;
		} else if (addedPaths.contains(entry.getUniformPath())) {
			return ADDED_COLOR;
		}
		return super.determineColor(entry);
	}
}
