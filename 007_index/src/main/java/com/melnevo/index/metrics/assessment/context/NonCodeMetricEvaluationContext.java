/*
 * Adds a partition-update check for non-code metric thresholds on top of the base context, but
 * only when a baseline is set. Each check asks PartitionUpdateType to classify the metric's
 * partition at the baseline and the current option, and caches the result by partition id and
 * threshold sub path. Depending on that classification, a current or baseline value is withheld as
 * empty. Other schema sources, and the case with no baseline, fall through unchanged to the base
 * class. The cache key does not include the history options, so both must be set before the first
 * lookup; later changes to them do not affect entries already computed.
 */
package com.melnevo.index.metrics.assessment.context;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.resource.retrieval_strategy.NonCodeMetricRetrievalStrategy;

import java.util.Optional;
import java.util.concurrent.CompletionException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Evaluation context for non-code metrics. If a baseline is set, thresholds on non-code metric partitions
 * whose uploaded data is outdated or missing at the current or baseline commit yield no metric value.
 */
public class NonCodeMetricEvaluationContext extends MetricEvaluationContext {

	/**
	 * The cache has no size bound or expiry. Its loader is computePartitionUpdateType, whose
	 * checked StorageException reaches callers wrapped in a CompletionException.
	 */
	private final LoadingCache<MetricIdAndThresholdSubPath, PartitionUpdateType> partitionUpdateTypeCache =
			Caffeine.newBuilder().build(this::computePartitionUpdateType);

	public NonCodeMetricEvaluationContext(
			String uniformPath, MetricDataRetrieverFactory metricDataRetrieverFactory
	) {
		super(uniformPath, metricDataRetrieverFactory);
	}

	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// Without a baseline no classification can be computed, because the loader requires a
		// baseline option to be present.
		if (baselineHistoryAccessOption.isEmpty()) {
			return super.getMetricValueAtCurrentHistoryAccessOption(threshold);
		}

		if (threshold.getMetricSchemaSource() != EMetricSchemaSource.NON_CODE_METRICS) {
			return super.getMetricValueAtCurrentHistoryAccessOption(threshold);
		}

		// Only BRANCH_HEAD_OUTDATED and NO_UPDATES withhold the current value; BASELINE_INCOMPLETE
		// and BOTH_COMPLETE read it normally.
		PartitionUpdateType partitionUpdateType = getPartitionUpdateType(getMetricId(threshold),
				threshold.getSubPathUniformPath()
		);

		if (partitionUpdateType == PartitionUpdateType.BRANCH_HEAD_OUTDATED) {
			// The current data is outdated, so no value is returned.
			return Optional.empty();
		} else if (partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			// NO_UPDATES means neither commit directly updated any matching partition, so there is
			// no value to compare.
			return Optional.empty();
		}

		return super.getMetricValueAtCurrentHistoryAccessOption(threshold);
	}

	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		if (baselineHistoryAccessOption.isEmpty()) {
			return super.getMetricValueAtBaselineHistoryAccessOption(threshold);
		}

		if (threshold.getMetricSchemaSource() != EMetricSchemaSource.NON_CODE_METRICS) {
			return super.getMetricValueAtBaselineHistoryAccessOption(threshold);
		}

		// Only BASELINE_INCOMPLETE and NO_UPDATES withhold the baseline value.
		// BRANCH_HEAD_OUTDATED still returns one here, although its current counterpart is
		// withheld.
		PartitionUpdateType partitionUpdateType = getPartitionUpdateType(getMetricId(threshold),
				threshold.getSubPathUniformPath()
		);

		if (partitionUpdateType == PartitionUpdateType.BASELINE_INCOMPLETE) {
			// The baseline data is incomplete, so no value is returned.
			return Optional.empty();
		} else if (partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			return Optional.empty();
		}
		return super.getMetricValueAtBaselineHistoryAccessOption(threshold);
	}

	/**
	 * Returns the (cached) partition update type for the given metric id and threshold sub path.
	 */
	private PartitionUpdateType getPartitionUpdateType(String metricId, UniformPath thresholdSubPath)
			throws StorageException {
		try {
			// Keys compare by record equality, so thresholds that share a partition id and sub
			// path reuse one computation.
			return partitionUpdateTypeCache.get(new MetricIdAndThresholdSubPath(metricId, thresholdSubPath));
		} catch (CompletionException completionException) {
			// Since the caffeine cache doesn't allow to throw checked exceptions, we have to unwrap StorageException
			// from CompletionException.
			throw unwrapStorageException(completionException);
		}
	}

	private static StorageException unwrapStorageException(CompletionException completionException) {
		// A StorageException thrown by the loader is rethrown unchanged; any other cause is
		// wrapped in a new StorageException.
		if (completionException.getCause() instanceof StorageException) {
			return (StorageException) completionException.getCause();
		}
		return new StorageException("Unexpected exception while computing partition update type",
				completionException
		);
	}

	private PartitionUpdateType computePartitionUpdateType(
			MetricIdAndThresholdSubPath metricIdAndThresholdSubPath
	) throws StorageException {
		// orElseThrow is only reached after both public callers have checked that a baseline is
		// present.
		return PartitionUpdateType.computePartitionUpdateType(metricDataRetrieverFactory.getProjectStorageSystem(),
				baselineHistoryAccessOption.orElseThrow(),
				currentHistoryAccessOption,
				metricIdAndThresholdSubPath.metricId,
				metricIdAndThresholdSubPath.thresholdSubPath
		);
	}

	/**
	 * Determines the metric partition the threshold's metric belongs to.
	 */
	private String getMetricId(EvaluatedMetricThreshold threshold) throws StorageException {
		// Both casts require the NON_CODE_METRICS retriever to be a MetricDataRetriever whose
		// strategy is a NonCodeMetricRetrievalStrategy; anything else throws ClassCastException.
		@SuppressWarnings("PMD.LinguisticNaming") NonCodeMetricRetrievalStrategy nonCodeMetricRetrievalStrategy =
				(NonCodeMetricRetrievalStrategy) ((MetricDataRetriever) metricDataRetrieverFactory
						.get(EMetricSchemaSource.NON_CODE_METRICS)).getMetricRetrievalStrategy();

		MetricDirectorySchema metricDirectorySchema = nonCodeMetricRetrievalStrategy.getMetricDirectorySchema();
		// This position within the directory schema is used as the index into the metric sources
		// of the schema index read at unbranched head, so the two lists must line up entry for
		// entry.
		int metricValuePosition = metricDirectorySchema.getValuePosition(threshold.getMetricName());

		@SuppressWarnings("PMD.LinguisticNaming") MetricSchemaIndex metricSchemaIndex =
				metricDataRetrieverFactory.getProjectStorageSystem()
						.openProjectIndex(MetricSchemaIndex.class,
								"process-metric-schema",
								HistoryAccessOption.readHeadUnbranched()
						);

		// The partition name returned here is the metric id that becomes part of the cache key and
		// is passed to the classification.
		IndexMetricSource metricSource = (IndexMetricSource) metricSchemaIndex.getMetricSources().get(metricValuePosition);
		return metricSource.getMetricPartition();
	}

	/**
	 * Cache key for {@link #partitionUpdateTypeCache}. Must implement hashCode and equals.
	 */
	private record MetricIdAndThresholdSubPath(String metricId, UniformPath thresholdSubPath) {
		
	}
}
