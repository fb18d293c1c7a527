package com.melnevo.service.badge.velocity.metric;

import com.melnevo.service.badge.velocity.BadgeData;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Model for single metric badges that allows for appending various segment types. */
public class MetricBadgeData extends BadgeData {

	/** Appends a title for the first segment of the badge. */
	@Override
	public void appendTitle(String text, String tooltip) {
		segments.add(new MetricBadgeSegment(text, tooltip, "#555", getFullWidth()));
	}

	/** Appends a segment to the current badge. */
	@Override
	public void appendSegment(String text, String tooltip, String color) {
		segments.add(new MetricBadgeSegment(text, tooltip, color, getFullWidth()));
	}

	/** Appends a segment without a tooltip to the current badge. */
	@Override
	public void appendSegment(String text, String color) {
		segments.add(new MetricBadgeSegment(text, "", color, getFullWidth()));
	}

	/** Appends a segment with a metric assessment icon, signalling that the given metric value was red 🔴. */
	public void appendSegmentWithRedMetricIcon(String text, String tooltip, String color, double iconStart) {
		// Start is shifted 20 past the current full width, leaving a gap before this segment; the
		// same offset is used for every icon colour.
		segments.add(new MetricBadgeSegment(text, tooltip, color, getFullWidth() + 20,
				ETrafficLightColor.RED, iconStart));
	}

	/** Appends a segment with a metric assessment icon, signalling that the given metric value was yellow 🔶. */
	public void appendSegmentWithYellowMetricIcon(String text, String tooltip, String color, double iconStart) {
		// Same layout as the red variant; only the assessment colour differs.
		segments.add(new MetricBadgeSegment(text, tooltip, color, getFullWidth() + 20,
				ETrafficLightColor.YELLOW, iconStart));
	}

	/** Appends a segment with a metric assessment icon, signalling that the given metric value was green 🟢. */
	public void appendSegmentWithGreenMetricIcon(String text, String tooltip, String color, double iconStart) {
		// Same layout as the red variant; only the assessment colour differs.
		segments.add(new MetricBadgeSegment(text, tooltip, color, getFullWidth() + 20,
				ETrafficLightColor.GREEN, iconStart));
	}
}
