package com.melnevo.index.merge_request;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.TrendDelta;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.NonCodeMetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Assesses the metrics of a path against the thresholds of one metric threshold configuration: for each threshold
 * the metric value at the current (and optionally a baseline) point in history is read, rated against the
 * threshold's yellow and red values and compared with the baseline value to give a trend.
 */
public class MetricAssessmentComputation {

	/** Evaluates the thresholds of the configuration the metrics are assessed against. */
	private final MetricThresholdEvaluator thresholdEvaluator;

	/** Provides the current metric schemas of the project, used to tell whether a metric still exists. */
	private final MetricSchemaRetrieverFactory schemaRetrieverFactory;

	/** Provides the retrievers that read the metric values. */
	private final MetricDataRetrieverFactory dataRetrieverFactory;

	/** Constructor. */
	public MetricAssessmentComputation(MetricThresholdEvaluator thresholdEvaluator,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, MetricDataRetrieverFactory dataRetrieverFactory) {
		this.thresholdEvaluator = thresholdEvaluator;
		this.schemaRetrieverFactory = schemaRetrieverFactory;
		this.dataRetrieverFactory = dataRetrieverFactory;
	}

	/**
	 * Assesses all thresholds of the configuration for the given path, grouped by the (transitive) threshold groups
	 * of the configuration. Thresholds of metrics the project does not know are left out. A group's rating is the
	 * worst rating of its metrics.
	 *
	 * @param baselineHistoryAccessOption the baseline for the trends; {@code null} computes no trends.
	 * @param usePartitionDelta           whether non-code metrics whose uploaded partitions are outdated or missing
	 *                                    at the current or baseline commit are left without value.
	 */
	public List<GroupAssessment> computeAssessment(String uniformPath, HistoryAccessOption historyAccessOption,
			@Nullable HistoryAccessOption baselineHistoryAccessOption, boolean usePartitionDelta)
			throws StorageException, MetricThresholdConfigurationException {
		IMetricEvaluationContext context = createContext(uniformPath, historyAccessOption, baselineHistoryAccessOption,
				usePartitionDelta);
		List<GroupAssessment> groupAssessments = new ArrayList<>();
		for (MetricThresholdGroup group : thresholdEvaluator.getThresholdConfiguration()
				.computeTransitiveMetricThresholdGroups()) {
			List<MetricAssessment> metricAssessments = new ArrayList<>();
			ETrafficLightColor groupRating = ETrafficLightColor.UNKNOWN;
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				Optional<MetricAssessment> assessment = computeAssessmentIfMetricKnown(context,
						new MetricThresholdIdentifier(group, threshold));
				if (assessment.isPresent()) {
					metricAssessments.add(assessment.get());
					groupRating = groupRating.getDominantColor(assessment.get().getRating());
				}
			}
			groupAssessments.add(new GroupAssessment(group.getName(), groupRating, metricAssessments));
		}
		return groupAssessments;
	}

	/**
	 * Assesses the single threshold with the given identifier for the given path, without trend. Returns
	 * {@link Optional#empty()} if the project does not know the threshold's metric.
	 */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
			MetricThresholdIdentifier thresholdIdentifier, HistoryAccessOption historyAccessOption)
			throws StorageException, MetricThresholdConfigurationException {
		return computeSingleAssessment(uniformPath, thresholdIdentifier, historyAccessOption, null);
	}

	/**
	 * Assesses the single threshold with the given identifier for the given path, with the trend against the
	 * baseline if one is given. Returns {@link Optional#empty()} if the project does not know the threshold's metric.
	 */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
			MetricThresholdIdentifier thresholdIdentifier, HistoryAccessOption historyAccessOption,
			@Nullable HistoryAccessOption baselineHistoryAccessOption)
			throws StorageException, MetricThresholdConfigurationException {
		return computeAssessmentIfMetricKnown(
				createContext(uniformPath, historyAccessOption, baselineHistoryAccessOption, false),
				thresholdIdentifier);
	}

	/**
	 * Assesses the threshold with the given identifier in the given context, whose history access options must be
	 * set.
	 *
	 * @throws MetricThresholdConfigurationException if the configuration has no such threshold or the project does
	 *                                               not know its metric.
	 */
	public MetricAssessment createMetricAssessmentResult(IMetricEvaluationContext evaluationContext,
			MetricThresholdIdentifier thresholdIdentifier)
			throws StorageException, MetricThresholdConfigurationException {
		Optional<MetricAssessment> assessment = computeAssessmentIfMetricKnown(evaluationContext, thresholdIdentifier);
		if (assessment.isEmpty()) {
			throw new MetricThresholdConfigurationException(
					"The metric of threshold " + thresholdIdentifier + " is not known in the project.");
		}
		return assessment.get();
	}

	private IMetricEvaluationContext createContext(String uniformPath, HistoryAccessOption historyAccessOption,
			@Nullable HistoryAccessOption baselineHistoryAccessOption, boolean usePartitionDelta) {
		IMetricEvaluationContext context;
		if (usePartitionDelta) {
			context = new NonCodeMetricEvaluationContext(uniformPath, dataRetrieverFactory);
		} else {
			context = new MetricEvaluationContext(uniformPath, dataRetrieverFactory);
		}
		context.setCurrentHistoryAccessOption(historyAccessOption);
		context.setBaselineHistoryAccessOption(baselineHistoryAccessOption);
		return context;
	}

	/**
	 * Rates the current value of the threshold's metric and compares it with the baseline value. Returns
	 * {@link Optional#empty()} if the project does not know the metric.
	 */
	private Optional<MetricAssessment> computeAssessmentIfMetricKnown(IMetricEvaluationContext context,
			MetricThresholdIdentifier thresholdIdentifier)
			throws StorageException, MetricThresholdConfigurationException {
		EvaluatedMetricThreshold threshold = thresholdEvaluator
				.evaluateThreshold(thresholdIdentifier.getThresholdDisplayName(), thresholdIdentifier.getGroupName())
				.orElseThrow(() -> new MetricThresholdConfigurationException("Threshold " + thresholdIdentifier
						+ " not found in threshold configuration "
						+ thresholdEvaluator.getThresholdConfiguration().getName()));
		Optional<MetricDirectorySchemaEntry> schemaEntry = context.getMetricDirectorySchemaEntry(threshold);
		if (schemaEntry.isEmpty()) {
			return Optional.empty();
		}

		IMetricComputation<?> computation = MetricComputationBase.createInstance(schemaEntry.get());
		Object currentValue = context.getMetricValueAtCurrentHistoryAccessOption(threshold).orElse(null);
		Object baselineValue = context.getMetricValueAtBaselineHistoryAccessOption(threshold).orElse(null);

		ETrafficLightColor baselineRating = null;
		if (baselineValue != null) {
			baselineRating = computation.computeMetricRating(threshold, baselineValue);
		}
		if (currentValue == null) {
			return Optional.of(new MetricAssessment(schemaEntry.get(), null, ETrend.NA, ETrafficLightColor.UNKNOWN,
					baselineRating, TrendDelta.NOT_AVAILABLE, isInCurrentSchema(threshold), threshold));
		}
		return Optional.of(new MetricAssessment(schemaEntry.get(), currentValue,
				computation.computeTrend(threshold, currentValue, baselineValue),
				computation.computeMetricRating(threshold, currentValue), baselineRating,
				computation.computeTrendDelta(currentValue, baselineValue), isInCurrentSchema(threshold), threshold));
	}

	/**
	 * Whether the threshold's metric is in the latest metric schema of the project, rather than only in the schema
	 * at the point in history that is assessed.
	 */
	private boolean isInCurrentSchema(EvaluatedMetricThreshold threshold) throws StorageException {
		return schemaRetrieverFactory.createForType(threshold.getMetricSchemaSource().getPathType())
				.getFullMetricSchema().getEntry(threshold.getMetricName()) != null;
	}
}
