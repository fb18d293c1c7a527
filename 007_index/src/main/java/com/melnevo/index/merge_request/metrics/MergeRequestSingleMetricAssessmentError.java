package com.melnevo.index.merge_request.metrics;

import com.melnevo.index.links.MelnevoLinkProvider;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfigurationEntry;
import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents the error during the assessment of a single metric of a merge request pipeline.
 * <p>
 * This error occurs if the run of a Metric-Evaluation fails.
 * <p>
 * The metric description is here the {@link MetricBadgesConfigurationEntry} of the metric that caused the error.
 * <p>
 * The exception field contains the exception that occurred during the evaluation.
 */
public record MergeRequestSingleMetricAssessmentError(MetricBadgesConfigurationEntry metricDescription,
													  MetricThresholdConfigurationException exception) implements IMergeRequestSingleMetricAssessmentEvaluationResult {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ERROR_BADGE_MESSAGE = "Metric evaluation failed. Check logs for details.";

	/**
	 * Canonical constructor that logs the error.
	 */
	public MergeRequestSingleMetricAssessmentError {
		// Logging in the canonical constructor logs every instance once; the full exception goes
		// only to the log, while the badge shows a fixed text.
		LOGGER.atError().withThrowable(exception).log("Error occurred during evaluation of '{}'.", metricDescription);
	}

	@Override
	public String getTextDescription() {
		return metricDescription.metricName() + ": " + ERROR_BADGE_MESSAGE;
	}

	@Override
	public String getBadgeLink(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText) {
		return linkProvider.createStaticMetricBadgeUrl(
				metricDescription.metricName(), ETrafficLightColor.UNKNOWN, ERROR_BADGE_MESSAGE,
				incompleteBuildWarningText
		);
	}

	@Override
	public String getName() {
		return metricDescription.metricName();
	}

	@Override
	public Optional<String> getFormattedMetricValue() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getFormattedMetricDelta() {
		return Optional.empty();
	}

	@Override
	public boolean hasDelta() {
		// Reports true even though the delta is empty, so callers that filter on hasDelta still
		// include the error entry.
		return true;
	}

	@Override
	public ETrend getMetricTrend() {
		// NA makes this entry look like an evaluated metric whose trend is unknown;
		// isNewThresholdViolation returns false as well, so an error never counts as a new
		// violation.
		return ETrend.NA;
	}

	@Override
	public boolean isNewThresholdViolation() {
		return false;
	}

	@Override
	public Optional<String> getFormattedMetricThreshold() {
		return Optional.empty();
	}

	@Override
	public boolean lowIsBad() {
		return false;
	}

}
