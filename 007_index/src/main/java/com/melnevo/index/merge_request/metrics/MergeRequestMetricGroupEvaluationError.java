package com.melnevo.index.merge_request.metrics;

import com.melnevo.index.links.MelnevoLinkProvider;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents the error during the aggregation of single metric assessments of a merge request pipeline into a metric
 * group.
 * <p>
 * The group name refers to the resolved group name.
 * <p>
 * The exception field contains the exception that occurred during the aggregation process.
 */
public record MergeRequestMetricGroupEvaluationError(String groupName,
													 MetricThresholdConfigurationException exception) implements IMergeRequestMetricGroupEvaluationResult {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Canonical constructor.
	 * <p>
	 * Logs the error with the exception to the logger.
	 */
	public MergeRequestMetricGroupEvaluationError {
		// Each construction logs once, so building the same error twice logs it twice.
		LOGGER.atError().withThrowable(exception).log("Error occurred while aggregating metrics for group '{}'.", groupName);
	}

	@Override
	public String getTextDescription() {
		// The exception message is shown as is and may be null, which would print "null".
		return "Metric group '" + groupName + "': " + exception.getMessage();
	}

	@Override
	public String getBadgeLink(MelnevoLinkProvider linkProvider,
							   @Nullable String incompleteBuildWarningText) {
		// Error badges always use UNKNOWN as their color and show the exception message as the
		// badge text.
		return linkProvider.createStaticMetricBadgeUrl(
				groupName, ETrafficLightColor.UNKNOWN, exception.getMessage(), incompleteBuildWarningText
		);
	}

	@Override
	public String getName() {
		return groupName;
	}

	@Override
	public Set<IMergeRequestSingleMetricAssessmentEvaluationResult> getIndividualMetricEvaluationResults() {
		// A failed group has no individual results, so callers always get an empty set here.
		return CollectionUtils.emptySet();
	}

}
