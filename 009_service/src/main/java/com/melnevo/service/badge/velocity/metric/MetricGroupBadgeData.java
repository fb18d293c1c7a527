package com.melnevo.service.badge.velocity.metric;

import com.melnevo.service.badge.velocity.BadgeData;
import com.melnevo.service.merge_request.metrics.EMetricTrendColor;

/** Model for metric group badges that allows for appending various segment types. */
public class MetricGroupBadgeData extends BadgeData {

	private final static String NO_DATA_ICON_NAME = "icon-question-circle";
	private final static String CARET_DOWN_ICON_NAME = "icon-square-caret-down";
	private final static String STABLE_METRICS_ICON_NAME = "icon-square-caret-left";
	private final static String CARET_UP_ICON_NAME = "icon-square-caret-up";
	private final static String THRESHOLD_VIOLATION_ICON_NAME = "icon-bell";

	private final boolean increasingValuesIndicateImprovement;

	public MetricGroupBadgeData(boolean increasingValuesIndicateImprovement) {
		this.increasingValuesIndicateImprovement = increasingValuesIndicateImprovement;
	}

	/** Appends a title for the first segment of the badge. */
	@Override
	public void appendTitle(String text, String tooltip) {
		segments.add(new MetricGroupBadgeSegment(text, tooltip, "#555", getFullWidth()));
	}

	/** Appends a segment to the current badge. */
	@Override
	public void appendSegment(String text, String tooltip, String color) {
		segments.add(new MetricGroupBadgeSegment(text, tooltip, color, getFullWidth()));
	}

	/** Appends a segment without a tooltip to the current badge. */
	@Override
	public void appendSegment(String text, String color) {
		// Delegates so the no-tooltip form also creates a group segment rather than a base
		// segment.
		this.appendSegment(text, "", color);
	}

	/**
	 * Appends a segment representing metrics that have no data available. A question mark icon is added next to the
	 * text.
	 */
	public void appendSegmentForMetricsWithoutData(String text) {
		segments.add(new MetricGroupBadgeSegment(
				text,
				"metrics without data: " + text,
				EMetricTrendColor.UNKNOWN_BADGE.getHexValue(false),
				getFullWidth(),
				NO_DATA_ICON_NAME
		));
	}

	/** Appends a segment representing metrics values that have deteriorated over the evaluation period. */
	public void appendSegmentForDeterioratedMetrics(String text) {
		// Arrow direction follows the metric's sense: when higher is better, a deterioration
		// points down.
		String iconName = increasingValuesIndicateImprovement ? CARET_DOWN_ICON_NAME : CARET_UP_ICON_NAME;
		segments.add(new MetricGroupBadgeSegment(
				text,
				"deteriorated metrics: " + text,
				EMetricTrendColor.NEGATIVE.getHexValue(false),
				getFullWidth(),
				iconName
		));
	}

	/** Appends a segment representing metrics values that are stable, i.e. have not changed over the evaluation period. */
	public void appendSegmentForStableMetrics(String text) {
		segments.add(new MetricGroupBadgeSegment(
				text,
				"stable metrics: " + text,
				EMetricTrendColor.NEUTRAL_TREEMAP.getHexValue(false),
				getFullWidth(),
				STABLE_METRICS_ICON_NAME
		));
	}

	/** Appends a segment representing metrics values that have improved over the evaluation period. */
	public void appendSegmentForImprovedMetrics(String text) {
		// Mirror of the deterioration case, so improvements point up when higher values are
		// better.
		String iconName = increasingValuesIndicateImprovement ? CARET_UP_ICON_NAME : CARET_DOWN_ICON_NAME;
		segments.add(new MetricGroupBadgeSegment(
				text,
				"improved metrics: " + text,
				EMetricTrendColor.POSITIVE.getHexValue(false),
				getFullWidth(),
				iconName
		));
	}

	/**
	 * Appends a segment representing threshold violations that occurred over the evaluation period.
	 * This DOES NOT include threshold violations that existed prior to the evaluation period!
	 */
	public void appendSegmentForThresholdViolations(String text) {
		segments.add(new MetricGroupBadgeSegment(
				text,
				"new threshold violations: " + text,
				EMetricTrendColor.ALERT_BADGE.getHexValue(false),
				getFullWidth(),
				THRESHOLD_VIOLATION_ICON_NAME
		));
	}
}
