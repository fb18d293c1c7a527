/*
 * Wraps another retrieval strategy and reorders metrics by a name-to-rank map, either the fixed
 * code-metrics order or one built from a caller's list. The schema is re-sorted by rank, with
 * unranked metrics placed after ranked ones in their schema order. The row operator moves each
 * value to its metric's new position, so rows still line up with the re-sorted schema.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.metrics.MetricNames;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Changes the order of metrics in the {@link MetricDirectorySchema} and {@link MetricDirectoryEntry}s.
 */
public class MetricReorderingRetrievalStrategy extends SchemaChangingRetrievalStrategyBase {

	private static final UnmodifiableMap<String, Integer> CODE_METRICS_DEFAULT_ORDER = buildMetricOrdering(List.of("Files",
			"Lines of Code", "Source Lines of Code",
			"File Size Assessment", "Longest Method Length",
			"Method Length Assessment", "Maximum Nesting Depth",
			"Nesting Depth Assessment", "Maximum Cyclomatic Complexity",
			"Cyclomatic Complexity Assessment", "Language",
			"Last Change Date", "Change Count", "Number of Findings",
			MetricNames.FINDINGS_COUNT_RED.getName(), MetricNames.FINDINGS_COUNT_YELLOW.getName(),
			MetricNames.FINDINGS_DENSITY.getName(),
			MetricNames.FINDINGS_DENSITY_RED.getName(),
			MetricNames.FINDINGS_DENSITY_YELLOW.getName(),
			"Clone Coverage", "Comment Completeness Assessment",
			"Line Coverage"));

	private final UnmodifiableMap<String, Integer> metricOrdering;

	private MetricReorderingRetrievalStrategy(UnmodifiableMap<String, Integer> metricOrdering,
			   								  IMetricRetrievalStrategy delegate) {
		super(delegate);
		this.metricOrdering = metricOrdering;
	}

	public static MetricReorderingRetrievalStrategy codeMetricsDefaultOrder(IMetricRetrievalStrategy delegate) {
		return new MetricReorderingRetrievalStrategy(CODE_METRICS_DEFAULT_ORDER, delegate);
	}

	public static MetricReorderingRetrievalStrategy withOrder(List<String> metrics, IMetricRetrievalStrategy delegate) {
		return new MetricReorderingRetrievalStrategy(buildMetricOrdering(metrics), delegate);
	}

	/**
	 * Ranks follow first occurrence and duplicates do not consume a rank, e.g. [A, B, A, C] gives
	 * A=0, B=1, C=2, so ranks stay dense from zero.
	 */
	private static @NonNull UnmodifiableMap<String, Integer> buildMetricOrdering(List<String> metricOrdering) {
		var result = new HashMap<String, Integer>();
		int index = 0;
		for (var metric : metricOrdering) {
			if (!result.containsKey(metric)) {
				result.put(metric, index++);
			}
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	@Override
	protected MetricDirectorySchema updateSchema(MetricDirectorySchema schema) {
		return new MetricDirectorySchema(schema.getAllEntries().stream()
				.sorted(getEntryComparator(schema)).toList());
	}

	private Comparator<MetricDirectorySchemaEntry> getEntryComparator(MetricDirectorySchema schema) {
		return Comparator.comparing(MetricDirectorySchemaEntry::getName, getMetricComparator(schema));
	}

	private Comparator<String> getMetricComparator(MetricDirectorySchema schema) {
		// Listed metrics sort by rank; any other metric gets its schema position plus the map
		// size, which is never below a rank, so unlisted metrics follow all listed ones in their
		// original relative order.
		return Comparator.comparingInt(metricName -> Objects.requireNonNullElseGet(metricOrdering.get(metricName),
				() -> schema.getValuePosition(metricName) + metricOrdering.size()));
	}

	@Override
	protected UnaryOperator<Object[]> getMetricsUpdaterForSchema(MetricDirectorySchema schema) {
		MetricDirectorySchema orderedSchema = updateSchema(schema);

		// Maps each original position to the position of the same name in the re-sorted schema.
		// Example with order [B] and schema [A, B]: B ranks 0 and A gets 0 + 1 = 1, so the new
		// schema is [B, A], targetIndex is [1, 0] and row [a, b] becomes [b, a].
		int[] targetIndex = new int[schema.size()];

		int index = 0;
		for (MetricDirectorySchemaEntry entry : schema.getAllEntries()) {
			targetIndex[index++] = orderedSchema.getValuePosition(entry.getName());
		}

		return metrics -> {
			// Values are scattered rather than gathered, so each row must have one value per
			// schema entry; a longer row would index past targetIndex.
			Object[] resultMetrics = new Object[metrics.length];
			for (int i = 0; i < metrics.length; i++) {
				resultMetrics[targetIndex[i]] = metrics[i];
			}
			return resultMetrics;
		};
	}
}
