/*
 * Extends a badge segment with an optional traffic-light assessment icon. The six-argument
 * constructor pads the text by three margins per side. For a color other than UNKNOWN or BASELINE,
 * it reserves 23 extra width and fills the start and width fields of the matching red, yellow or
 * green icon for the template. getSegmentWidth adds the reserved width, so BadgeData.getFullWidth
 * places later segments after the icon.
 */
package com.melnevo.service.badge.velocity.metric;

import com.melnevo.service.badge.velocity.Segment;
import com.melnevo.service.framework.badge.SvgUtils;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Class holds data regarding a single metric badge segment that is needed by the velocity template to render it. It is
 * different from the MetricGroupBadgeSegment, since we need to display different icons.
 */
public class MetricBadgeSegment extends Segment {

	private final double metricAssessmentIconWidth;
	private final double metricAssessmentIconStart;
	/**
	 * These icon fields stay 0 unless setMetricAssessmentIconStartAndWidth sets them for the
	 * matching color.
	 */
	private double redMetricIconWidth = 0.0;
	private double yellowMetricIconWidth = 0.0;
	private double greenMetricIconWidth = 0.0;
	private double redMetricIconStart = 0.0;
	private double yellowMetricIconStart = 0.0;
	private double greenMetricIconStart = 0.0;

	public MetricBadgeSegment(String text, String tooltip, String color, double segmentStart) {
		super(text, tooltip, color, segmentStart);
		metricAssessmentIconStart = 0;
		metricAssessmentIconWidth = 0;
	}

	public MetricBadgeSegment(String text, String tooltip, String color, double segmentStart,
							  ETrafficLightColor metricAssessmentColor, double iconStart) {
		// Six margins of 5 add 30 to the text width, so text 40 wide gives 70, and 93 through
		// getSegmentWidth when an icon is reserved.
		super(text, tooltip, color, segmentStart, SvgUtils.computeTextWidth(text) + (6 * getMargin()));
		if (metricAssessmentColor != ETrafficLightColor.UNKNOWN && metricAssessmentColor != ETrafficLightColor.BASELINE) {
			metricAssessmentIconStart = iconStart;
			metricAssessmentIconWidth = 23;
			setMetricAssessmentIconStartAndWidth(metricAssessmentColor, iconStart);
		} else {
			metricAssessmentIconStart = 0;
			metricAssessmentIconWidth = 0;
		}

	}

	@Override
	public double getSegmentWidth() {
		return super.getSegmentWidth() + metricAssessmentIconWidth;
	}

	/** depending on the assessment color, set up the required icon and calculate its size and location. */
	private void setMetricAssessmentIconStartAndWidth(ETrafficLightColor icon, double iconStart) {
		switch (icon) {
			case RED:
				redMetricIconWidth = 15.0;
				// The icon starts 4 after the given start and is 15 wide, so it fits inside the
				// reserved 23.
				redMetricIconStart = iconStart + 4;
				break;
			case YELLOW:
			// ORANGE uses the yellow icon fields.
			case ORANGE:
				yellowMetricIconWidth = 15.0;
				yellowMetricIconStart = iconStart + 4;
				break;
			case GREEN:
				greenMetricIconWidth = 15.0;
				greenMetricIconStart = iconStart + 4;
				break;
			case UNKNOWN:
			case BASELINE:
			default:
				break;
		}
	}

	public double getMetricAssessmentIconStart() {
		return metricAssessmentIconStart;
	}

	public double getMetricAssessmentIconWidth() {
		return metricAssessmentIconWidth;
	}

	public double getRedMetricIconWidth() {
		return redMetricIconWidth;
	}

	public double getYellowMetricIconWidth() {
		return yellowMetricIconWidth;
	}

	public double getGreenMetricIconWidth() {
		return greenMetricIconWidth;
	}

	public double getRedMetricIconStart() {
		return redMetricIconStart;
	}

	public double getYellowMetricIconStart() {
		return yellowMetricIconStart;
	}

	public double getGreenMetricIconStart() {
		return greenMetricIconStart;
	}
}
