/*
 * Holds the text, tooltip, color, horizontal start and width of one badge segment, which the
 * velocity template reads through the getters. The width is either given by the caller or derived
 * from the text width plus padding.
 */
package com.melnevo.service.badge.velocity;

import com.melnevo.service.framework.badge.SvgUtils;

/** Class holds data regarding a single badge segment that is needed by the velocity template to render it. */
public class Segment {

	private final String text;
	private final String tooltip;
	private final String color;
	private final double segmentStart;
	private final double segmentWidth;
	private final static double MARGIN = 5;

	/**
	 * The text is left empty, and the width comes from the caller.
	 */
	public Segment(String tooltip, String color, double segmentStart, double segmentWidth) {
		this.text = "";
		this.color = color;
		this.tooltip = tooltip;
		this.segmentStart = segmentStart;
		this.segmentWidth = segmentWidth;
	}

	public Segment(String text, String tooltip, String color, double segmentStart) {
		this.text = text;
		this.color = color;
		this.tooltip = tooltip;
		this.segmentStart = segmentStart;
		// Pads the text by the margin on each side, so text 40 wide gives a width of 40 + 2 * 5 =
		// 50.
		segmentWidth = SvgUtils.computeTextWidth(text) + (2 * getMargin());
	}

	public Segment(String text, String tooltip, String color, double segmentStart, double segmentWidth) {
		this.text = text;
		this.color = color;
		this.tooltip = tooltip;
		this.segmentStart = segmentStart;
		this.segmentWidth = segmentWidth;
	}

	public String getText() {
		return text;
	}

	public String getTooltip() {
		return tooltip;
	}

	public double getSegmentStart() {
		return segmentStart;
	}

	public double getSegmentWidth() {
		return segmentWidth;
	}

	public String getColor() {
		return color;
	}

	public static double getMargin() {
		return MARGIN;
	}
}
