/*
 * Renders a segmented SVG badge that summarises how the metrics of one group changed in a merge
 * request, returned as bytes. The group name, the per-category counts, the improvement direction
 * and the build warning text are copied from MetricGroupBadgeQueryParams once, at construction.
 * createBadge appends the build-jobs segment and the XML-escaped group name as title. It then adds
 * one segment per positive count, in a fixed order: without data, deteriorated, stable, improved,
 * new threshold violations. The filled data is rendered through BadgeCreator with the segmented
 * group template.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.service.badge.MetricGroupBadgeQueryParams;
import com.melnevo.service.badge.StaticBadgeUtils;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.metric.MetricGroupBadgeData;

import org.apache.commons.text.StringEscapeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a segmented metric group badge.
 */
public class MergeRequestMetricGroupBadgeCreator {

	private static final String SEGMENTED_METRIC_GROUP_BADGE_TEMPLATE_PATH = "com/melnevo/service/metrics/badge/segmented-metric-group-badge-template.svg";
	private final String groupName;
	private final int metricsWithoutData;
	private final int deterioratedMetrics;
	private final int stableMetrics;
	private final int improvedMetrics;
	private final int newThresholdViolations;
	/**
	 * Handed to MetricGroupBadgeData when it is built, which receives the improvement direction
	 * for the whole group.
	 */
	private final boolean increasingValuesIndicateImprovement;

	private final String incompleteBuildText;


	public MergeRequestMetricGroupBadgeCreator(MetricGroupBadgeQueryParams metricGroupBadgeQueryParams) {
		groupName = metricGroupBadgeQueryParams.getMetricGroupName();
		metricsWithoutData = metricGroupBadgeQueryParams.getMetricsWithoutData();
		deterioratedMetrics = metricGroupBadgeQueryParams.getDeterioratedMetrics();
		stableMetrics = metricGroupBadgeQueryParams.getStableMetrics();
		improvedMetrics = metricGroupBadgeQueryParams.getImprovedMetrics();
		newThresholdViolations = metricGroupBadgeQueryParams.getNewThresholdViolations();
		increasingValuesIndicateImprovement = metricGroupBadgeQueryParams.isIncreasingValuesIndicateImprovement();
		this.incompleteBuildText = metricGroupBadgeQueryParams.getIncompleteBuildText();
	}

	/**
	 * Creates a SVG metric group badge using {@link BadgeCreator}. Using a Velocity
	 * template.
	 */
	public byte[] createBadge() {

		MetricGroupBadgeData badgeData = new MetricGroupBadgeData(increasingValuesIndicateImprovement);

		// The returned warning text is not needed here, because no icon position depends on it.
		StaticBadgeUtils.appendBuildJobsSegment(badgeData, incompleteBuildText);

		// The group name goes into SVG markup, so it is escaped for XML 1.1 before being used as
		// the title.
		badgeData.appendTitle(StringEscapeUtils.escapeXml11(groupName), "");


		// Only counts above zero get a segment, so zero or negative counts leave no trace; e.g.
		// counts 0, 2, 5, 0, 1 give three segments: deteriorated "2", stable "5" and violations
		// "1".
		if (metricsWithoutData > 0) {
			badgeData.appendSegmentForMetricsWithoutData(String.valueOf(metricsWithoutData));
		}

		if (deterioratedMetrics > 0) {
			badgeData.appendSegmentForDeterioratedMetrics(String.valueOf(deterioratedMetrics));
		}

		if (stableMetrics > 0) {
			badgeData.appendSegmentForStableMetrics(String.valueOf(stableMetrics));
		}

		if (improvedMetrics > 0) {
			badgeData.appendSegmentForImprovedMetrics(String.valueOf(improvedMetrics));
		}

		if (newThresholdViolations > 0) {
			badgeData.appendSegmentForThresholdViolations(String.valueOf(newThresholdViolations));
		}

		return StringUtils.stringToBytes(BadgeCreator.createBadge(SEGMENTED_METRIC_GROUP_BADGE_TEMPLATE_PATH, badgeData));
	}

}
