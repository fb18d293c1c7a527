package com.melnevo.service.merge_request.critical_change;

import com.melnevo.service.badge.CriticalChangeBadgeQueryParams;
import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates bytes from the SVG source for the Melnevo Critical Changes badge.
 */
public class MergeRequestCriticalChangeBadgeCreator {

	private final String title;
	private final String text;
	private final String color;
	private final String tooltip;

	/** Constructor */
	public MergeRequestCriticalChangeBadgeCreator(CriticalChangeBadgeQueryParams badgeQueryParams) {
		// All four values are copied once here, so a creator built from one set of query params
		// always renders that same badge.
		this.title = badgeQueryParams.getBadgeTitle();
		this.text = badgeQueryParams.getBadgeText();
		this.color = badgeQueryParams.getBadgeColor();
		this.tooltip = badgeQueryParams.getBadgeTooltip();
	}

	/**
	 * Builds the badge from the SVG source and converts it to bytes for creating the response
	 * object
	 */
	public byte[] createBadge() {
		// Two segments share the same tooltip: the title segment uses the fixed title style, and
		// the text segment takes its style from the requested color. The SVG string is converted
		// to bytes only after both segments are appended.
		return StringUtils.stringToBytes(new BadgeBuilder()
				.textSegment(title).style(SegmentStyle.TITLE).tooltip(tooltip).append()
				.textSegment(text).style(SegmentStyle.of(color)).tooltip(tooltip).append().toSvg());
	}
}
