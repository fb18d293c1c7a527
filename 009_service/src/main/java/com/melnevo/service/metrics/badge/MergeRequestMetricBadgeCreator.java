/*
 * Renders an SVG badge for one metric's value, coloured by its traffic-light assessment, and
 * returns it as bytes for a merge request comment. createBadge fills a MetricBadgeData: first a
 * build-jobs warning segment, then the metric name as title, then one value segment. An empty
 * result gives a gray "unknown" segment drawn with the default template. Otherwise the segmented
 * template is used, with an icon chosen by the assessment colour and placed at an x offset
 * computed from the text widths of the title and the warning.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.service.badge.StaticBadgeUtils;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.metric.MetricBadgeData;
import com.melnevo.service.framework.badge.SvgUtils;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates a metric-like badge to be included in merge request comments */
public class MergeRequestMetricBadgeCreator {

	/**
	 * Used only when a result value exists; the "unknown" badge uses BadgeCreator's default
	 * template.
	 */
	private static final String SEGMENTED_METRIC_BADGE_TEMPLATE_PATH = "com/melnevo/service/metrics/badge/segmented-metric-badge-with-icon-template.svg";
	private final String metricName;
	private final ETrafficLightColor assessmentColor;

	/** The result string (value) of the requested metric */
	private final String metricResult;

	private final String incompleteBuildText;

	public MergeRequestMetricBadgeCreator(String metricName, String metricResult,
										  ETrafficLightColor assessmentColor, String incompleteBuildText) {
		this.metricName = metricName;
		this.assessmentColor = assessmentColor;
		this.metricResult = metricResult;
		this.incompleteBuildText = incompleteBuildText;
	}

	/**
	 * Creates the metric SVG badge.
	 */
	public byte[] createBadge() {
		MetricBadgeData badgeData = new MetricBadgeData();

		// The returned warning text is kept because its width pushes the assessment icon further
		// right in getMetricAssessmentIconStart.
		String buildJobWarningText = StaticBadgeUtils.appendBuildJobsSegment(badgeData, incompleteBuildText);

		badgeData.appendTitle(metricName, "");

		// With no value to show, colour and icon are ignored and the badge ends early.
		if (StringUtils.isEmpty(metricResult)) {
			badgeData.appendSegment("unknown", "GRAY");
			return StringUtils.stringToBytes(BadgeCreator.createBadge(badgeData));
		}

		// The enum constant's name doubles as the SVG colour for all cases except yellow.
		String color = assessmentColor.name();

		if (assessmentColor == ETrafficLightColor.YELLOW) {

			// use a less saturated yellow (#FBBC05) instead of the plain color name
			color = "#FBBC05";
			badgeData.appendSegmentWithYellowMetricIcon(metricResult, "", color, getMetricAssessmentIconStart(buildJobWarningText));
		} else if (assessmentColor == ETrafficLightColor.ORANGE) {
			// Orange reuses the yellow icon but keeps its own colour name.
			badgeData.appendSegmentWithYellowMetricIcon(metricResult, "", color, getMetricAssessmentIconStart(buildJobWarningText));
		} else if (assessmentColor == ETrafficLightColor.RED) {
			badgeData.appendSegmentWithRedMetricIcon(metricResult, "", color, getMetricAssessmentIconStart(buildJobWarningText));
		} else if (assessmentColor == ETrafficLightColor.GREEN) {
			badgeData.appendSegmentWithGreenMetricIcon(metricResult, "", color, getMetricAssessmentIconStart(buildJobWarningText));
		} else {
			// Any other assessment colour gets a plain segment with no icon.
			badgeData.appendSegment(metricResult, color);
		}

		return StringUtils.stringToBytes(BadgeCreator.createBadge(SEGMENTED_METRIC_BADGE_TEMPLATE_PATH, badgeData));
	}

	/** Computes the start of the metric assessment icon segment */
	private double getMetricAssessmentIconStart(String buildJobWarningText) {
		// Each text adds its width plus 10 units of padding, e.g. a title 50 wide gives 60, and a
		// warning 30 wide raises that to 100.
		double result = SvgUtils.computeTextWidth(metricName) + 10;
		if (!buildJobWarningText.isEmpty()) {
			result += SvgUtils.computeTextWidth(buildJobWarningText) + 10;
		}
		return result;
	}
}
