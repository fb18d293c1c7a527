/*
 * Wraps another retrieval strategy and drops every metric whose name no included-metrics predicate
 * accepts, both from schemas and from value rows. The two overrides give the schema-changing base
 * the filtered schema and an operator that trims rows laid out by the unfiltered schema.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Hides metrics that are not requested in the {@link MetricDirectorySchema} and
 * {@link MetricDirectoryEntry}s.
 */
public class MetricHidingRetrievalStrategy extends SchemaChangingRetrievalStrategyBase {

	private final Predicate<String> includedMetricsPredicate;

	private MetricHidingRetrievalStrategy(Collection<Predicate<String>> includedMetricsPredicates,
										  IMetricRetrievalStrategy delegate) {
		super(delegate);
		// Predicates are combined with OR, so a name is included if any one accepts it; an empty
		// collection yields a predicate that includes all names.
		this.includedMetricsPredicate = includedMetricsPredicates.stream().reduce(Predicate::or)
				.orElse(ignored -> true);
	}

	public static MetricHidingRetrievalStrategy ofMetrics(Collection<Predicate<String>> includedMetricsPredicates,
														   IMetricRetrievalStrategy delegate) {
		return new MetricHidingRetrievalStrategy(includedMetricsPredicates, delegate);
	}

	@Override
	protected MetricDirectorySchema updateSchema(MetricDirectorySchema schema) {
		return hideMetricsFromSchema(schema);
	}

	private MetricDirectorySchema hideMetricsFromSchema(MetricDirectorySchema schema) {
		// Filtering keeps the surviving entries in their original order, which is the same order
		// the row operator copies values in.
		return new MetricDirectorySchema(schema.getAllEntries().stream()
				.filter(Predicate.not(this::isHidden)).toList());
	}

	@Override
	protected UnaryOperator<Object[]> getMetricsUpdaterForSchema(MetricDirectorySchema schema) {
		return getMetricsHider(schema);
	}

	private UnaryOperator<Object[]> getMetricsHider(MetricDirectorySchema schema) {
		List<Integer> includedMetricsIndices = new ArrayList<>();
		for(int metricIndex = 0; metricIndex < schema.size(); metricIndex++) {
			if(!isHidden(schema.getEntry(metricIndex))) {
				includedMetricsIndices.add(metricIndex);
			}
		}

		// Example: schema [A, B, C] with B hidden gives indices [0, 2], so row [1, 2, 3] becomes
		// [1, 3]; each row must hold a value at every included index.
		return metrics -> {
			Object[] resultMetrics = new Object[includedMetricsIndices.size()];
			int resultMetricsIndex = 0;
			for(int includedMetricIndex : includedMetricsIndices) {
				resultMetrics[resultMetricsIndex++] = metrics[includedMetricIndex];
			}
			return resultMetrics;
		};
	}

	private boolean isHidden(MetricDirectorySchemaEntry entry) {
		return isHidden(entry.getName());
	}

	private boolean isHidden(String name) {
		return !includedMetricsPredicate.test(name);
	}

}
