/*
 * Renders an SVG badge showing a commit alert count by filling placeholders of a bundled template.
 * The count is formatted as text and its width measured. The icon position, rectangle path and
 * text position are then derived from that width. The resulting rectangle width is also written as
 * the SVG rect width placeholder.
 */
package com.melnevo.service.commits;

import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.framework.badge.BadgeCreatorBase;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/** Responsible for creating badges for commit alerts. */
public class CommitAlertsBadgeCreator extends BadgeCreatorBase<Integer> {

	private static final String COMMIT_ALERT_BADGE_TEMPLATE_NAME = "badge/commit-alert-badge-template.svg";

	private final Integer commitAlerts;

	public CommitAlertsBadgeCreator(Integer commitAlerts) {
		super();
		this.commitAlerts = commitAlerts;
	}

	@Override
	public String createBadge() {
		return createBadge(COMMIT_ALERT_BADGE_TEMPLATE_NAME, getCommitAlertsBadgeValueMap(commitAlerts));
	}

	/** Creates the replacements for the badge. */
	private static Map<String, String> getCommitAlertsBadgeValueMap(Integer commitAlerts) {
		Map<String, String> replacements = new HashMap<>();
		FindingBadgeCreator.ESvgTemplatePlaceholder.COMMIT_ALERTS.insertInto(replacements, StringUtils.format(commitAlerts));
		int textWidth = computeTextWidth(StringUtils.format(commitAlerts));
		// The helper writes the icon, path and text placeholders into the same map and returns the
		// rectangle width used just below.
		int imageWidth = formatCommitAlertsBadge(textWidth, replacements);
		FindingBadgeCreator.ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(imageWidth));
		return replacements;
	}

	/**
	 * Example: with icon size 15 and padding 2, the icon sits at x = 8 and the text padding is 10.
	 * The rectangle width is 15 + textWidth + 20, and the text starts at x = 8 + 15 + 4 = 27. A
	 * text width of 12 therefore gives a 47-wide rectangle.
	 */
	private static int formatCommitAlertsBadge(int textWidth, Map<String, String> replacements) {
		int iconSize = 15;
		FindingBadgeCreator.ESvgTemplatePlaceholder.SVG_ALERT_ICON_WIDTH.insertInto(replacements, String.valueOf(iconSize));
		final int ICON_PADDING = 2;
		int iconXPosition = ICON_PADDING * 4;
		FindingBadgeCreator.ESvgTemplatePlaceholder.SVG_ALERT_ICON_X.insertInto(replacements, String.valueOf(iconXPosition));
		final int TEXT_PADDING = ICON_PADDING * 5;
		int rectangleWidth = iconSize + textWidth + TEXT_PADDING * 2;
		FindingBadgeCreator.ESvgTemplatePlaceholder.SVG_ALERT_RECT_PATH_D.insertInto(replacements, svgRectanglePath(0, rectangleWidth));
		final int ICON_TO_TEXT_PADDING = 4;
		final int TEXT_X = iconXPosition + iconSize + ICON_TO_TEXT_PADDING;
		FindingBadgeCreator.ESvgTemplatePlaceholder.SVG_ALERT_TEXT_X.insertInto(replacements, String.valueOf(TEXT_X));
		return rectangleWidth;
	}
}
