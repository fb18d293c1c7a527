package com.melnevo.service.badge.velocity;

import java.util.ArrayList;
import java.util.List;

/** Class holds data for rendering a velocity badge template. */
public class BadgeData {

	/**
	 * Order matters: each new segment starts where the summed widths of all earlier segments end.
	 */
	protected final List<Segment> segments = new ArrayList<>();

	/** Appends a title for the first segment of the badge. */
	public void appendTitle(String text, String tooltip) {
		// Start offset is the current full width, so calling this after other segments places the
		// title at their end, not at zero.
		segments.add(new Segment(text, tooltip, "#555", getFullWidth()));
	}

	/** Appends a segment to the current badge. */
	public void appendSegment(String text, String tooltip, String color) {
		segments.add(new Segment(text, tooltip, color, getFullWidth()));
	}

	/** Appends a segment of a custom width to the current badge. */
	public void appendSegmentWithCustomWidth(double segmentWidth, String tooltip, String color) {
		if (segmentWidth > 0) {
			// The fraction is scaled by 100, so 0.25 yields a width of 25; zero or negative widths
			// add nothing.
			segments.add(new Segment("", tooltip, color, getFullWidth(), (segmentWidth * 100)));
		}
	}

	/** Appends a segment without a tooltip to the current badge. */
	public void appendSegment(String text, String color) {
		segments.add(new Segment(text, "", color, getFullWidth()));
	}

	/** @return All segments of the badge. */
	public List<Segment> getSegments() {
		return segments;
	}

	/** @return The badge's full width. */
	public double getFullWidth() {
		// Recomputed on every call from each segment's own width, so subclass overrides of
		// getSegmentWidth count toward later start offsets.
		return segments.stream().mapToDouble(Segment::getSegmentWidth).sum();
	}

}
