package com.melnevo.service.testgap.prioritization;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.metrics.IPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.metrics.MetricComputationContext;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.TestOnly;

/**
 * Computes a weighted criticality score per method from all registered metrics.
 */
public class MethodCriticalityCalculator {

	/**
	 * Bounds how many methods have batch data prepared at once.
	 */
	private static final int DEFAULT_BATCH_SIZE = 200;

	private final List<IPrioritizationMetric> metrics;
	private final int batchSize;

	private MethodCriticalityCalculator(List<IPrioritizationMetric> metrics, int batchSize) {
		this.metrics = metrics;
		this.batchSize = batchSize;
	}

	/** Creates a calculator with all prioritization metrics registered. */
	public static MethodCriticalityCalculator create() {
		return new MethodCriticalityCalculator(EPrioritizationMetric.createAllMetrics(), DEFAULT_BATCH_SIZE);
	}

	/**
	 * Creates a calculator with the given metrics.
	 */
	@TestOnly
	static MethodCriticalityCalculator create(List<IPrioritizationMetric> metrics) {
		return new MethodCriticalityCalculator(metrics, DEFAULT_BATCH_SIZE);
	}

	/**
	 * Creates a calculator with the given metrics and batch size.
	 */
	@TestOnly
	static MethodCriticalityCalculator create(List<IPrioritizationMetric> metrics, int batchSize) {
		return new MethodCriticalityCalculator(metrics, batchSize);
	}

	/**
	 * Computes criticality scores for all methods. Methods are processed in batches.
	 * For each batch: collect shared inputs, prepare the metrics, compute raw values,
	 * then release batch data. After all batches, normalize and compute the weighted
	 * criticality score per method.
	 */
	public List<AssessedMethodDataWithCriticality> computeCriticality(List<AssessedTgaData.AssessedMethodData> methods,
																	  MetricComputationContext context) throws StorageException {
		// Normalization needs statistics from every method, so all raw values must be collected
		// before any score is computed.
		double[][] rawValues = collectRawValuesAndStatistics(methods, context);
		return normalizeAndScore(methods, rawValues);
	}

	/**
	 * Processes methods in batches: collects shared inputs, computes raw metric values,
	 * and accumulates statistics for normalization.
	 *
	 * @return the complete raw-value array indexed by [methodIdx][metricIdx]
	 */
	private double[][] collectRawValuesAndStatistics(List<AssessedTgaData.AssessedMethodData> methods,
													 MetricComputationContext context) throws StorageException {
		int metricCount = metrics.size();
		double[][] rawValues = new double[methods.size()][metricCount];

		int batchOffset = 0;
		// Lists.partition returns consecutive views, so batchOffset maps a batch index back to the
		// method index. With a batch size of 200 and 450 methods, the batches have 200, 200 and 50
		// methods starting at 0, 200 and 400. A non-positive batch size makes partition throw.
		for (List<AssessedTgaData.AssessedMethodData> batch : Lists.partition(methods, batchSize)) {
			// Shared inputs are indexed in the same order as the batch.
			List<MethodPrioritizationInputData> sharedInputs = SharedInputDataCollector.collect(batch, context);

			for (IPrioritizationMetric metric : metrics) {
				// Every metric must be prepared for the current batch before any raw value is
				// computed.
				metric.prepare(batch, context);
			}

			for (int i = 0; i < batch.size(); i++) {
				for (int k = 0; k < metricCount; k++) {
					double raw = metrics.get(k).computeRawValue(sharedInputs.get(i), batch.get(i));
					rawValues[batchOffset + i][k] = raw;
					// Statistics accumulate across all batches, not per batch.
					metrics.get(k).collectStatistics(raw);
				}
			}

			for (IPrioritizationMetric metric : metrics) {
				// Frees per-batch data before the next batch is prepared.
				metric.releaseBatchData();
			}
			batchOffset += batch.size();
		}

		return rawValues;
	}

	/** Normalizes raw values using the accumulated statistics and computes the weighted criticality score. */
	private List<AssessedMethodDataWithCriticality> normalizeAndScore(List<AssessedTgaData.AssessedMethodData> methods,
																	  double[][] rawValues) {
		int methodCount = methods.size();
		int metricCount = metrics.size();
		List<AssessedMethodDataWithCriticality> results = new ArrayList<>(methodCount);

		for (int m = 0; m < methodCount; m++) {
			EnumMap<EPrioritizationMetric, Double> metricValues = new EnumMap<>(EPrioritizationMetric.class);
			double score = 0;

			for (int k = 0; k < metricCount; k++) {
				IPrioritizationMetric metric = metrics.get(k);
				// Normalization uses the statistics gathered over all methods. For example, a
				// normalized value of 0.5 with weight 2 adds 1.0 to the score.
				double normalized = metric.normalize(rawValues[m][k]);
				// Keyed by identifier, so two metrics with the same identifier keep only the last
				// value while both still add to the score.
				metricValues.put(metric.getIdentifier(), normalized);

				score += normalized * metric.getWeight();
			}

			// The copy satisfies the immutability check in the record constructor.
			results.add(new AssessedMethodDataWithCriticality(
					methods.get(m), Map.copyOf(metricValues), score));
		}

		return results;
	}
}
