package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Shared logic for finding-count metrics. Delegates data loading and per-method counting
 * to {@link FindingMetricDataProvider}. Subclasses only specify which count to extract.
 */
abstract class FindingBasedMetric extends MinMaxNormalizedMetric {

	private final FindingMetricDataProvider provider;

	FindingBasedMetric(EPrioritizationMetric metricIdentifier, FindingMetricDataProvider provider) {
		super(metricIdentifier);
		this.provider = provider;
	}

	@Override
	public void prepare(List<AssessedTgaData.AssessedMethodData> methods, MetricComputationContext context) throws StorageException {
		// Several metrics can share one provider; only the first prepare per batch loads data.
		provider.prepare(methods, context);
	}

	@Override
	public void releaseBatchData() {
		// Resetting the provider is a shared effect: any metric releasing it resets the batch
		// state for all metrics that use it.
		provider.endBatch();
	}

	@Override
	public double computeRawValue(MethodPrioritizationInputData sharedInput, AssessedTgaData.AssessedMethodData method) {
		// Counts are cached per method location, so sibling metrics reuse one computation.
		return extractCount(provider.getCounts(method, sharedInput));
	}

	/**
	 * Extracts the specific finding count this metric uses from the computed counts.
	 */
	protected abstract int extractCount(FindingMetricDataProvider.MethodFindingCounts counts);
}
