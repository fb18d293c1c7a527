package com.melnevo.service.badge.velocity.metric;

import com.melnevo.service.badge.velocity.Segment;

/**
 * Class holds data regarding a single metric group badge segment that is needed by the velocity template to render it.
 * It is different from the MetricBadgeSegment, since we need to display different icons and add less margin to the
 * segments.
 */
public class MetricGroupBadgeSegment extends Segment {

	private final double iconWidth;
	/**
	 * Stays null for segments built without an icon, whose icon width is zero.
	 */
	private String iconName;

	public MetricGroupBadgeSegment(String text, String tooltip, String color, double segmentStart) {
		super(text, tooltip, color, segmentStart);
		iconWidth = 0.0;
	}

	public MetricGroupBadgeSegment(String text, String tooltip, String color, double segmentStart, String iconName) {
		super(text, tooltip, color, segmentStart);
		// Every icon reserves 23 extra width, counted through getSegmentWidth.
		iconWidth = 23;
		this.iconName = iconName;
	}

	@Override
	public double getSegmentWidth() {
		// Includes the icon so start offsets of later segments account for it.
		return super.getSegmentWidth() + iconWidth;
	}

	public double getIconWidth() {
		return iconWidth;
	}

	public String getIconName() {
		return iconName;
	}
}
