/*
 * Builds the rows of a table that compares one metric between the start and end commits of a time
 * range, for every entry under one path. It reads the metric directory entries at both commits and
 * keeps only the leaf entries. It then passes them to the shared delta computation, which yields
 * one DeltaEntry per uniform path. Each end entry with a delta becomes a row. When deleted entries
 * are shown, each start-only entry that has a value for the metric also becomes a row. A row holds
 * the delta, the current value, a trend color, the change type and a relative change. The
 * partition update type can make the table empty or drop the baseline entries.
 */
package com.melnevo.service.merge_request.metrics;

import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.determineTrendColor;
import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.getAsDouble;
import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.getDefaultValue;
import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.getLeafPaths;
import static com.melnevo.service.merge_request.metrics.MergeRequestSingleMetricDetailsUtils.isZero;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.base.TimeRange;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds the table section for a selected metric in the metric change details view.
 */
public class SingleMetricDeltaTableBuilder {

	/**
	 * The color that is used when no specific trend color applies.
	 */
	private static final EMetricTrendColor BASE_COLOR = EMetricTrendColor.NEUTRAL_TEXT;

	/**
	 * The path from which all elements for view building should be part of.
	 */
	private final UniformPath uniformPath;

	/**
	 * The time range between which the delta should be calculated.
	 */
	private final TimeRange range;

	/**
	 * Supplies both the entries at a commit and the schema; metricIndex picks which metric value
	 * of each entry is compared.
	 */
	private final IMetricRetrievalStrategy metricRetrievalStrategy;
	private final int metricIndex;
	/**
	 * The two content indexes are only used to look up non-code link content for the start and the
	 * end entries respectively.
	 */
	private final BasicTokenElementIndex startBasicContentIndex;
	private final BasicTokenElementIndex endBasicContentIndex;

	private final boolean colorBlindModeEnabled;
	private final boolean hideRefactoredEntries;
	private final boolean filterUnchangedEntries;
	private final boolean showDeletedEntries;
	/**
	 * When true, a row's relative change is its delta divided by its own start value. Otherwise it
	 * is divided by the largest absolute delta of all entries.
	 */
	private final boolean calculateEntryBasedDeltaPercentage;
	/**
	 * Decides in build whether the table is empty or the baseline is dropped.
	 */
	private final PartitionUpdateType partitionUpdateType;

	public SingleMetricDeltaTableBuilder(
			UniformPath uniformPath,
			TimeRange range,
			IMetricRetrievalStrategy metricRetrievalStrategy,
			int metricIndex,
			BasicTokenElementIndex startBasicContentIndex,
			BasicTokenElementIndex endBasicContentIndex,
			boolean colorBlindModeEnabled,
			boolean hideRefactoredEntries,
			boolean filterUnchangedEntries,
			boolean showDeletedEntries,
			boolean calculateEntryBasedDeltaPercentage,
			PartitionUpdateType partitionUpdateType
	) {
		this.uniformPath = uniformPath;
		this.range = range;
		this.metricRetrievalStrategy = metricRetrievalStrategy;
		this.metricIndex = metricIndex;
		this.startBasicContentIndex = startBasicContentIndex;
		this.endBasicContentIndex = endBasicContentIndex;
		this.colorBlindModeEnabled = colorBlindModeEnabled;
		this.hideRefactoredEntries = hideRefactoredEntries;
		this.filterUnchangedEntries = filterUnchangedEntries;
		this.showDeletedEntries = showDeletedEntries;
		this.calculateEntryBasedDeltaPercentage = calculateEntryBasedDeltaPercentage;
		this.partitionUpdateType = partitionUpdateType;
	}

	/**
	 * Builds the "TableSection" for the detail view of the selected metric
	 * in the MR - ChangedMetrics view, the returned data will be the content of the table.
	 *
	 * @return The rows data of the table.
	 */
	public List<SingleMetricDeltaTableRowData> build() throws StorageException {
		// Both snapshots are read before the partition check, so a StorageException can surface
		// even when the table ends up empty.
		List<MetricDirectoryEntry> startEntries = getEntriesAt(range.start());
		List<MetricDirectoryEntry> endEntries = getEntriesAt(range.end());

		// An outdated branch head or a partition without updates yields an empty table without
		// computing any deltas.
		if (partitionUpdateType == PartitionUpdateType.BRANCH_HEAD_OUTDATED || partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			return List.of();
		}

		// With an incomplete baseline, the delta computation receives no start entries at all,
		// only the end snapshot.
		if (partitionUpdateType == PartitionUpdateType.BASELINE_INCOMPLETE) {
			startEntries = new ArrayList<>();
		}

		// The link contents are computed from the lists before non-leaf entries are removed.
		Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startPathToContent =
				MergeRequestSingleMetricDetailsBinarySizeUtils.getNonCodeLinkContent(startEntries, startBasicContentIndex);
		Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endPathToContent =
				MergeRequestSingleMetricDetailsBinarySizeUtils.getNonCodeLinkContent(endEntries, endBasicContentIndex);

		// Trims both lists in place, so the delta computation and both row passes only see leaf
		// entries.
		filterNonLeafEntries(startEntries, endEntries);
		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();

		UnmodifiableMap<String, DeltaEntry> deltasByUniformPath = MergeRequestSingleMetricDetailsUtils.computeDeltasByUniformPath(
				startEntries,
				endEntries,
				startPathToContent,
				endPathToContent,
				metricIndex,
				schema,
				hideRefactoredEntries,
				filterUnchangedEntries,
				showDeletedEntries,
				partitionUpdateType
		);

		// Largest absolute delta, e.g. deltas -8, 3 and 5 give 8; with no deltas it is 0.
		double maxDelta = deltasByUniformPath.values().stream().mapToDouble(DeltaEntry::delta).map(Math::abs).max().orElse(0d);
		// Rows of a quality-neutral metric get the base color whatever the direction of the
		// change.
		boolean isQualityNeutral = schema.getEntry(metricIndex).getProperties().contains(EMetricProperty.QUALITY_NEUTRAL);

		Map<String, SingleMetricDeltaTableRowData> rows = new HashMap<>();
		// End entries go first, so they claim their paths in the map. The deleted pass then only
		// adds paths missing from the end snapshot that still carry a value for the metric.
		createRows(endEntries.stream(), deltasByUniformPath, schema, isQualityNeutral, rows, maxDelta);
		if (showDeletedEntries) {
			createRows(startEntries.stream()
							.filter(entry -> !rows.containsKey(entry.getUniformPath()))
							.filter(entry -> entry.getValueWithoutNullAssert(metricIndex) != null),
					deltasByUniformPath, schema, isQualityNeutral, rows, maxDelta);
		}

		// Rows come out of a HashMap, so their order is unspecified.
		return new ArrayList<>(rows.values());
	}

	private void createRows(
			Stream<MetricDirectoryEntry> endEntriesStream,
			UnmodifiableMap<String, DeltaEntry> deltasByUniformPath,
			MetricDirectorySchema schema,
			boolean isQualityNeutral, Map<String, SingleMetricDeltaTableRowData> rows,
			double maxDelta
	) {
		 // Rows for paths without a delta come back as null and are dropped; a later row for the
		 // same path overwrites an earlier one.
		 Stream<@Nullable SingleMetricDeltaTableRowData> entries = endEntriesStream.map(
				endEntry -> createRow(endEntry, deltasByUniformPath, schema, isQualityNeutral, maxDelta));
		 entries.filter(Objects::nonNull).forEach(row -> rows.put(row.path(), row));
	}

	private @Nullable SingleMetricDeltaTableRowData createRow(MetricDirectoryEntry entry, UnmodifiableMap<String, DeltaEntry> deltasByUniformPath, MetricDirectorySchema schema, boolean isQualityNeutral, double maxDelta) {
		String path = entry.getUniformPath();
		// A path absent from the delta map was left out by the delta computation, so it gets no
		// row.
		DeltaEntry changeValue = deltasByUniformPath.get(path);
		if (changeValue == null) {
			return null;
		}

		Color trendColor = getTrendColor(changeValue, schema, isQualityNeutral);
		// Deleted entries show the schema's default value for the metric instead of the entry's
		// own value.
		double absoluteValue = changeValue.change() != EChangeType.DELETE ? getAsDouble(entry, metricIndex, schema) :
				getDefaultValue(schema, metricIndex);

		double deltaChangePercentage;
		// A zero delta gives 0 directly, which also covers the case where every delta is zero and
		// maxDelta is 0. Otherwise, entry-based with start value 20 and delta 5 gives 0.25; global
		// with maxDelta 8 and delta -4 gives -0.5.
		if (isZero(changeValue.delta())) {
			deltaChangePercentage = 0D;
		} else {
			double factor = calculateEntryBasedDeltaPercentage ? changeValue.startValue() : maxDelta;
			deltaChangePercentage = changeValue.delta() / factor;
		}
		return new SingleMetricDeltaTableRowData(path,
				changeValue.delta(),
				absoluteValue,
				trendColor,
				changeValue.change(), deltaChangePercentage);
	}

	/**
	 * For metrics that are not quality-neutral, a missing trend color from determineTrendColor
	 * falls back to the base color. The chosen color is then resolved for color-blind mode.
	 */
	private Color getTrendColor(DeltaEntry changeValue, MetricDirectorySchema schema, boolean isQualityNeutral) {
		Color trendColor;
		if (isQualityNeutral) {
			trendColor = BASE_COLOR.getColor(colorBlindModeEnabled);
		} else {
			trendColor =
					Objects.requireNonNullElse(determineTrendColor(changeValue, schema, metricIndex),
							BASE_COLOR).getColor(colorBlindModeEnabled);
		}
		return trendColor;
	}

	/**
	 * Reads the entries for the builder's single uniform path as of the given commit.
	 */
	private List<MetricDirectoryEntry> getEntriesAt(CommitDescriptor range) throws StorageException {
		return metricRetrievalStrategy.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()),
				HistoryAccessOption.readCommit(range));
	}

	/**
	 * The leaf set is computed from both lists together, and both lists are trimmed against that
	 * same set.
	 */
	private static void filterNonLeafEntries(List<MetricDirectoryEntry> startEntries,
											 List<MetricDirectoryEntry> endEntries) {
		Set<String> leafPaths = getLeafPaths(startEntries, endEntries);
		startEntries.removeIf(entry -> !leafPaths.contains(entry.getUniformPath()));
		endEntries.removeIf(entry -> !leafPaths.contains(entry.getUniformPath()));
	}

	/**
	 * One row inside the "TableSection" for the detail view of the selected metric
	 * in the MR - ChangedMetrics view.
	 * <br>
	 * The row contains the data for a single entry.
	 */
	public record SingleMetricDeltaTableRowData(
			@JsonProperty("path") String path,
			@JsonProperty("changeValue") double changeValue,
			@JsonProperty("absoluteValue") double absoluteValue,
			@JsonProperty("trendColor") java.awt.Color trendColor,
			@JsonProperty("changeType") EChangeType changeType,
			@JsonProperty("deltaChangePercentage") double deltaChangePercentage
	) {
	}
}
