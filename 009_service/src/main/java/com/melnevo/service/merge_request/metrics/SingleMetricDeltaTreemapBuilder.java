/*
 * Builds a treemap for one metric under a path, coloring each leaf by how much and in which
 * direction the metric changed between two commits. The constructor reads both snapshots once,
 * computes the deltas per uniform path and the largest absolute leaf delta. The base class's tree
 * building then calls the overridden hooks with this state. The hooks merge deleted start entries
 * into the end entries and can drop unchanged leaves while keeping their ancestors. They also turn
 * each entry's delta into a node label, a change type and a color blended from the base color
 * toward a trend color. Outdated or update-free partitions produce no treemap.
 */
package com.melnevo.service.merge_request.metrics;

import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.determineTrendColor;
import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.getDefaultValue;
import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.isZero;
import static java.lang.Math.min;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link MetricTreemapBuilderBase} that generates treemaps with change colors and a change classification for each entry.
 * <p>
 * Color Nodes based on:
 * <ul>
 *     <li>the amount of change in the metric
 *     <li>the trend of the metric
 * </ul>
 */
public class SingleMetricDeltaTreemapBuilder extends MetricTreemapBuilderBase<SingleMetricDeltaTreemapNode> {

	/**
	 * Computed once in the constructor and only read afterwards by the hooks, keyed by uniform
	 * path.
	 */
	private final UnmodifiableMap<String, DeltaEntry> deltasByUniformPath;
	/**
	 * Largest absolute delta among leaf paths, or 0 when there is none; the reference for coloring
	 * in GLOBAL_MAX_DELTA mode.
	 */
	private final double maxDelta;
	private final boolean filterUnchangedEntries;
	private final boolean showDeletedEntries;

	/**
	 * Start commit access, used later to fetch deleted entries that no longer exist at the end
	 * commit.
	 */
	private final HistoryAccessOption rangeStart;

	private final PartitionUpdateType partitionUpdateType;

	/**
	 * Taken from calculateEntryBasedDeltaPercentage; chooses what a delta is measured against when
	 * its color intensity is computed.
	 */
	private final EColoringStrategy coloringStrategy;

	private enum EColoringStrategy {
		GLOBAL_MAX_DELTA,
		ENTRY_DELTA
	}

	public SingleMetricDeltaTreemapBuilder(
			TimeRange range,
			IMetricRetrievalStrategy metricRetrievalStrategy,
			int metricIndex,
			UniformPath uniformPath,
			boolean colorBlindModeEnabled,
			boolean hideRefactoredEntries,
			boolean filterUnchangedEntries,
			boolean showDeletedEntries,
			boolean calculateEntryBasedDeltaPercentage,
			BasicTokenElementIndex startBasicContentIndex,
			BasicTokenElementIndex endBasicContentIndex,
			PartitionUpdateType partitionUpdateType
	) throws StorageException {
		// The base class reads at the end commit; the unchanged-treemap color and the color-blind
		// flag go into the builder parameters.
		super(metricRetrievalStrategy, HistoryAccessOption.readCommit(range.end()), metricIndex,
				new MetricTreemapBuilderParameters(null, null, metricIndex, 0d,
						EMetricTrendColor.UNCHANGED_TREEMAP.getColor(colorBlindModeEnabled),
						colorBlindModeEnabled));

		this.partitionUpdateType = partitionUpdateType;
		this.filterUnchangedEntries = filterUnchangedEntries;
		this.showDeletedEntries = showDeletedEntries;
		this.coloringStrategy = calculateEntryBasedDeltaPercentage ? EColoringStrategy.ENTRY_DELTA :
				EColoringStrategy.GLOBAL_MAX_DELTA;

		rangeStart = HistoryAccessOption.readCommit(range.start());

		// The schema supplier comes from the base class and is usable once super has run.
		MetricDirectorySchema schema = metricDirectorySchemaSupplier.get();

		HistoryAccessOption startHistoryAccessOption = HistoryAccessOption.readCommit(range.start());
		HistoryAccessOption endHistoryAccessOption = HistoryAccessOption.readCommit(range.end());

		List<MetricDirectoryEntry> startEntries = getEntriesFor(uniformPath, startHistoryAccessOption);
		List<MetricDirectoryEntry> endEntries = getEntriesFor(uniformPath, endHistoryAccessOption);

		// Unlike the table builder, the constructor does not return early here. It continues with
		// empty lists, and buildTreeMap returns null for these partitions.
		if (partitionUpdateType == PartitionUpdateType.BRANCH_HEAD_OUTDATED || partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			startEntries = new ArrayList<>();
			endEntries = new ArrayList<>();
		}

		if (partitionUpdateType == PartitionUpdateType.BASELINE_INCOMPLETE) {
			startEntries = new ArrayList<>();
		}

		Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startNonCodeContents =
				MergeRequestSingleMetricDetailsBinarySizeUtils.getNonCodeLinkContent(startEntries, startBasicContentIndex);
		Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endNonCodeContents =
				MergeRequestSingleMetricDetailsBinarySizeUtils.getNonCodeLinkContent(endEntries, endBasicContentIndex);

		// Passes true in the filter-unchanged position regardless of the field; the field is
		// applied separately in filterEntries.
		this.deltasByUniformPath = MergeRequestSingleMetricDetailsUtils
				.computeDeltasByUniformPath(startEntries, endEntries, startNonCodeContents,
						endNonCodeContents, metricIndex,
						schema, hideRefactoredEntries, true, showDeletedEntries, partitionUpdateType
				);

		Set<String> leafPaths =
				MergeRequestSingleMetricDetailsUtils.getLeafPaths(startEntries, endEntries);
		// Uses the unfiltered snapshots' leaf paths, so only leaf deltas set the global reference.
		maxDelta = computeMaxDelta(deltasByUniformPath, leafPaths).orElse(0.d);

	}

	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath) throws StorageException,
			TreeMapBuilderException {
		// Collectors.toMap throws an IllegalStateException if two entries share a uniform path.
		Map<String, MetricDirectoryEntry> uniformPathToMetricDirectoryEntry =
				super.getEntriesFor(uniformPath).stream()
						.collect(Collectors.toMap(MetricDirectoryEntry::getUniformPath, Function.identity()));

		// Adds start entries whose delta is DELETE; such an entry replaces any end entry stored
		// under the same path.
		if (showDeletedEntries) {
			super.getEntriesFor(uniformPath, rangeStart).stream()
					.filter(entry -> deltasByUniformPath.containsKey(entry.getUniformPath()))
					.filter(entry -> deltasByUniformPath.get(entry.getUniformPath()).change() == EChangeType.DELETE)
					.forEach(entry -> uniformPathToMetricDirectoryEntry.put(entry.getUniformPath(), entry));
		}

		return new ArrayList<>(uniformPathToMetricDirectoryEntry.values());
	}

	@Override
	public @Nullable SingleMetricDeltaTreemapNode buildTreeMap(UniformPath uniformPath) throws StorageException,
			TreeMapBuilderException {
		// Skips the base tree building entirely for partitions without usable deltas.
		if (partitionUpdateType == PartitionUpdateType.BRANCH_HEAD_OUTDATED || partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			return null;
		}

		return super.buildTreeMap(uniformPath);
	}

	private Color blendTrendColor(Color trendColor, Color baseColor, DeltaEntry delta) {
		if (isZero(delta.delta())) {
			return baseColor;
		}

		// Example for GLOBAL_MAX_DELTA: with maxDelta 8 and delta 4, the contribution is 0.025 +
		// 0.5 × 0.975 = 0.5125. The ratio is capped at 1, so even a delta above the reference
		// gives at most full trend color, and any nonzero change gets at least 0.025.
		double referenceDelta = switch (coloringStrategy) {
            case GLOBAL_MAX_DELTA -> maxDelta;
            case ENTRY_DELTA -> delta.startValue();
        };

		double minimumColorContribution = 0.025;
		double colorContribution = minimumColorContribution +
				min(Math.abs(delta.delta() / referenceDelta), 1) * (1 - minimumColorContribution);
		if (colorContribution > 1) {
			colorContribution = 1;
		}

		// Mixes trend and base color using the computed contribution, so larger changes come out
		// closer to the trend color.
		return ColorUtils.blend(colorContribution, trendColor, baseColor);
	}

	/**
	 * Returns an empty Optional when no leaf has a delta; the constructor turns that into 0.
	 */
	private static Optional<Double> computeMaxDelta(UnmodifiableMap<String, DeltaEntry> deltasByUniformPath,
													Set<String> leafPaths) {
		return deltasByUniformPath.entrySet().stream()
				.filter(entry -> leafPaths.contains(entry.getKey()))
				.map(Map.Entry::getValue)
				.map(DeltaEntry::delta)
				.map(Math::abs)
				.reduce(Double::max);
	}

	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		// With filtering on, the base class filter is bypassed entirely and rootPath is not used.
		if (filterUnchangedEntries) {
			return removeUnchangedEntries(entries);
		}

		return super.filterEntries(entries, rootPath);
	}

	/**
	 * Removes all leaf elements that have not been changed regarding the metric.
	 * Parents are only kept if they contain a remaining leaf element.
	 */
	private @NonNull List<MetricDirectoryEntry> removeUnchangedEntries(List<MetricDirectoryEntry> entries) {
		// Lookup used to find each changed leaf's ancestors; duplicate paths make toMap throw.
		Map<String, MetricDirectoryEntry> entriesByPath =
				entries.stream().collect(Collectors.toMap(MetricDirectoryEntry::getUniformPath, Function.identity()));

		Set<MetricDirectoryEntry> result = new HashSet<>();
		for (MetricDirectoryEntry entry : entries) {
			if (entry.hasChildren()) {
				// Parents are only included via their changed leaf elements
				continue;
			}

			if (!deltasByUniformPath.containsKey(entry.getUniformPath())) {
				// Filter all unchanged elements
				continue;
			}

			result.add(entry);
			String parentPath = entry.getUniformPath();

			// Walks upward one parent at a time until the path is empty. It stops early when a
			// parent is already in the result, because an earlier leaf has added that parent's
			// ancestors.
			while (!parentPath.isEmpty()) {
				parentPath = UniformPathUtils.getParentPath(parentPath);

				if (!result.add(entriesByPath.get(parentPath))) {
					// Already included all parent elements
					break;
				}
			}
		}

		// Filters the input list rather than returning the set, so the original entry order is
		// kept.
		return CollectionUtils.filter(entries, result::contains);
	}

	@Override
	protected SingleMetricDeltaTreemapNode buildTreeMapNodes(
			List<MetricDirectoryEntry> entries) throws StorageException,
			TreeMapBuilderException {

		SingleMetricDeltaTreemapNode root = super.buildTreeMapNodes(entries);
		// Aggregated areas are recalculated on the root once the base class has assembled the full
		// tree.
		root.recalculateAreaAggregates();

		return root;
	}

	@Override
	protected SingleMetricDeltaTreemapNode createNode(MetricDirectoryEntry entry) throws StorageException,
			TreeMapBuilderException {

		MetricDirectorySchema schema = metricDirectorySchemaSupplier.get();

		// Entries without a delta show the schema default as their value text and are marked
		// UNCHANGED.
		Optional<DeltaEntry> deltaEntry = Optional.ofNullable(deltasByUniformPath.get(entry.getUniformPath()));

		return new SingleMetricDeltaTreemapNode(entry.getUniformPath(),
				MergeRequestSingleMetricDetailsUtils.getAsDouble(entry, areaMetricIndex, schema),
				deltaEntry.map(DeltaEntry::delta)
						.orElseGet(() -> getDefaultValue(schema, areaMetricIndex))
						.toString(),
				determineColor(entry),
				deltaEntry.map(DeltaEntry::change).orElse(EChangeType.UNCHANGED)
		);

	}

	@Override
	protected @Nullable Color determineColor(MetricDirectoryEntry entry) throws StorageException {
		// Only leaves are colored; parent nodes always take the base color.
		if (entry.hasChildren()) {
			return builderParameters.baseColor;
		}

		if (!deltasByUniformPath.containsKey(entry.getUniformPath())) {
			// No change value available, use default.
			return builderParameters.baseColor;
		}

		// Also covers a path that is present in the map but mapped to null.
		DeltaEntry delta = deltasByUniformPath.get(entry.getUniformPath());
		if (delta == null) {
			return builderParameters.baseColor;
		}

		MetricDirectorySchema schema = metricDirectorySchemaSupplier.get();
		Set<EMetricProperty> properties = schema.getEntry(areaMetricIndex).getProperties();

		// Quality-neutral metrics use the neutral color, shaded only by the size of the change,
		// not its direction.
		if (properties.contains(EMetricProperty.QUALITY_NEUTRAL)) {
			return blendTrendColor(
					EMetricTrendColor.NEUTRAL_TREEMAP.getColor(builderParameters.isColorBlindModeEnabled()),
					builderParameters.baseColor, delta
			);
		}

		EMetricTrendColor trendColor = determineTrendColor(delta, schema, areaMetricIndex);

		// When no trend color applies, the leaf keeps the base color instead of being blended.
		if (trendColor == null) {
			return builderParameters.baseColor;
		}
		return blendTrendColor(trendColor.getColor(builderParameters.isColorBlindModeEnabled()),
				builderParameters.baseColor,
				delta);
	}
}
