/*
 * Builds the SVG markup for a finding badge with up to three side-by-side segments, one each for
 * added findings, findings in changed code and removed findings. createBadge either returns the
 * gray template unchanged, when there is nothing to show, or fills the finding template through a
 * placeholder map built by getFindingsBadgeValueMap. That map gets the formatted counts first,
 * then zero-width values for hidden segments, then per-segment geometry from formatBadgeSegment,
 * laid out left to right. The running image width is threaded through the segments and written
 * last as the overall rectangle width.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.service.framework.badge.BadgeCreatorBase;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A custom multi-partitioned SVG badge that integrates the added, unmodified (in changed code), and removed findings.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	/**
	 * Template used whenever at least one segment is drawn; its placeholders are the names held by
	 * ESvgTemplatePlaceholder.
	 */
	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";
	/**
	 * Returned as-is, with no placeholder replacement, when every count is zero and zero segments
	 * are hidden.
	 */
	private static final String GRAY_BADGE_TEMPLATE_NAME = "gray-single-value-badge-template.svg";

	/** Horizontal space between a badge's content and its inner partition boundaries. */
	public static final int INNER_MARGIN = 4;
	/** Horizontal space between a badges content and its outer boundaries. */
	public static final int OUTER_MARGIN = 10;

	/** Width of the SVG icon for the finding badge. */
	public static final int ICON_WIDTH = 15;

	/** Additional x offset applied to the icon and text of the first segment. */
	private static final int FIRST_FINDING_VALUE_SEGMENT_OFFSET = 57;

	/**
	 * The three counts, fixed at construction; they decide both the printed numbers and which
	 * segments take part in the layout.
	 */
	private final int addedFindings;
	private final int inChangedCodeFindings;
	private final int removedFindings;
	/**
	 * When false, segments whose count is zero are collapsed to width 0 and left out of the
	 * layout; when true, all three segments are always laid out.
	 */
	private final boolean showZeroFindings;

	/**
	 * @param showZeroFindings
	 *            determines whether a partition with zero findings should be shown in the badge.
	 */
	public FindingBadgeCreator(int addedFindings, int inChangedCodeFindings, int removedFindings,
			boolean showZeroFindings) {
		this.addedFindings = addedFindings;
		this.inChangedCodeFindings = inChangedCodeFindings;
		this.removedFindings = removedFindings;
		this.showZeroFindings = showZeroFindings;
	}

	/** Creates a badge with standardized content. */
	public FindingBadgeCreator(FindingDelta findingDelta, boolean showZeroFindings) {
		// Copies the three counts out of the delta, so later changes to the delta do not affect
		// this creator.
		this(findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), showZeroFindings);
	}

	/** See {@link #FindingBadgeCreator(FindingDelta, boolean)} */
	public FindingBadgeCreator(ExtendedFindingDelta findingDelta, boolean showZeroFindings) {
		this(findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), showZeroFindings);
	}

	@Override
	public String createBadge() throws InternalServerErrorException {
		// Needs all three counts to be zero and showZeroFindings to be false, so a creator built
		// with true never takes this path.
		if (areNoFindingsToDisplay()) {
			return getSvgTemplate(GRAY_BADGE_TEMPLATE_NAME, getClass());
		}
		// Fills the finding template from the map built below; the base class performs the
		// substitution.
		return createBadge(FINDING_BADGE_TEMPLATE_NAME, getFindingsBadgeValueMap());
	}

	/** Maps SVG image properties to values. */
	private Map<String, String> getFindingsBadgeValueMap() {
		Map<String, String> replacements = new HashMap<>();

		// A zero count is only written when showZeroFindings is true; otherwise its count
		// placeholder gets no entry at all.
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.ADDED_FINDINGS, addedFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS,
				inChangedCodeFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.REMOVED_FINDINGS, removedFindings);

		// Each prefix plus a suffix such as "ICON_X" must form an existing ESvgTemplatePlaceholder
		// constant name, otherwise valueOf throws IllegalArgumentException; the order here is the
		// left-to-right order of the segments.
		PairList<String, Integer> badgePartitionValues = PairList.zip(
				Arrays.asList("SVG_ADDED_", "SVG_UNMODIFIED_", "SVG_REMOVED_"),
				Arrays.asList(addedFindings, inChangedCodeFindings, removedFindings));
		if (!showZeroFindings) {
			// Hidden segments get icon width and both x positions set to 0, so their icon and text
			// add no width.
			badgePartitionValues.stream().filter(pair -> pair.getSecond() == 0)
					.map(ImmutablePair::getFirst)
					.forEach(placeholderPrefix -> {
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH")
								.insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X")
								.insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X")
								.insertInto(replacements, "0");
					});
			// Only nonzero segments remain for layout, so first and last below refer to the
			// visible segments; with counts 3, 0, 1 the removed segment becomes the last one.
			badgePartitionValues = badgePartitionValues.stream().filter(pair -> pair.getSecond() != 0)
					.collect(PairList.toPairList());
		}
		// Segments start at x = 60, so the first segment's rectangle begins there and the space to
		// its left is already part of the total width.
		int imageWidth = 60;
		// Each segment is drawn at the current total width, which then grows by that segment's
		// width; with three segments whose text is 20 wide they start at 60, 113 and 160, and the
		// final width is 213.
		for (int i = 0; i < badgePartitionValues.size(); i++) {
			boolean isFirstSegment = i == 0;
			boolean isLastSegment = i == badgePartitionValues.size() - 1;

			String formattedValue = StringUtils.format(badgePartitionValues.getSecond(i));
			int textWidth = computeTextWidth(formattedValue);
			String placeholderPrefix = badgePartitionValues.getFirst(i);

			// The returned rectangle width moves the next segment's start to the right, so
			// segments line up without gaps.
			imageWidth += formatBadgeSegment(imageWidth, isFirstSegment, isLastSegment, textWidth,
					placeholderPrefix, replacements);
		}
		// Written after the loop because only then does imageWidth hold the sum of all segment
		// widths.
		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(imageWidth));
		return replacements;
	}

	private void putPlaceholderFindingsValue(Map<String, String> replacements, ESvgTemplatePlaceholder placeholder,
			int numberOfFindings) {
		// With showZeroFindings false, a zero count leaves its placeholder out of the map rather
		// than printing 0.
		if (numberOfFindings > 0 || showZeroFindings) {
			placeholder.insertInto(replacements, StringUtils.format(numberOfFindings));
		}
	}

	/** Determines the badge properties of a segment and inserts the values using replacements. */
	private static int formatBadgeSegment(int xPosition, boolean isFirstSegment, boolean isLastSegment, int textWidth,
			String placeholderPrefix, Map<String, String> replacements) {
		// Every visible segment gets the full icon width, which undoes nothing set earlier because
		// hidden segments never reach this method.
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH").insertInto(replacements,
				String.valueOf(ICON_WIDTH));

		// Later segments place their icon INNER_MARGIN after their own start; the first uses a
		// fixed OUTER_MARGIN of 10 instead of its start.
		int iconXPosition = xPosition + INNER_MARGIN;
		if (isFirstSegment) {
			iconXPosition = OUTER_MARGIN;
		}
		// The first segment's icon is shifted a further 57, so it is written as 10 + 57 = 67;
		// later icons, e.g. a segment starting at 113, are written at 117.
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X").insertInto(replacements,
				String.valueOf(iconXPosition + (isFirstSegment ? FIRST_FINDING_VALUE_SEGMENT_OFFSET : 0)));

		// The width is the icon plus text plus one inner margin, then a margin on each side that
		// is outer at the badge ends and inner between segments: text 20 gives 15+20+4+10+4 = 53
		// for a first segment that is not last, and 59 for a single segment.
		int rectangleWidth = ICON_WIDTH + textWidth + INNER_MARGIN;
		if (isFirstSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}
		if (isLastSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}
		// The rectangle path starts at the segment's own x position, not at the shifted icon
		// position.
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "RECT_PATH_D")
				.insertInto(replacements, svgRectanglePath(xPosition, rectangleWidth));

		// The text follows its icon after one inner margin, so a first segment has text at 10+15+4
		// = 29, written as 29 + 57 = 86.
		int textXPosition = iconXPosition + ICON_WIDTH + INNER_MARGIN;
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X")
				.insertInto(replacements,
						String.valueOf(textXPosition + (isFirstSegment ? FIRST_FINDING_VALUE_SEGMENT_OFFSET : 0)));

		// This width is what the caller adds to the running image width.
		return rectangleWidth;
	}

	/**
	 * @return true if no findings are found and "showZeroFindings" equals false; otherwise, false.
	 */
	private boolean areNoFindingsToDisplay() {
		// Hidden zero segments still count as shown when showZeroFindings is true, so that case
		// never reaches the gray template.
		return !showZeroFindings && addedFindings == 0 && inChangedCodeFindings == 0 && removedFindings == 0;
	}

	/** Placeholder names of the {@value FINDING_BADGE_TEMPLATE_NAME}. */
	public enum ESvgTemplatePlaceholder {

		/**
		 * Each constant holds the placeholder name used in the SVG template; the count constants
		 * carry plain numbers and the SVG_ ones carry layout values.
		 */
		ADDED_FINDINGS("added_findings"),
		UNMODIFIED_FINDINGS("unmodified_findings"),
		REMOVED_FINDINGS("removed_findings"),
		COMMIT_ALERTS("commit_alerts"),

		SVG_RECT_WIDTH("rect_width"),
		SVG_ADDED_RECT_PATH_D("added_rect_path_d"),
		SVG_UNMODIFIED_RECT_PATH_D("unmodified_rect_path_d"),
		SVG_REMOVED_RECT_PATH_D("removed_rect_path_d"),
		SVG_ALERT_RECT_PATH_D("alert_rect_path_d"),

		SVG_ADDED_ICON_X("added_icon_x"),
		SVG_ADDED_ICON_WIDTH("added_icon_width"),
		SVG_ADDED_TEXT_X("added_text_x"),

		SVG_UNMODIFIED_ICON_X("unmodified_icon_x"),
		SVG_UNMODIFIED_ICON_WIDTH("unmodified_icon_width"),
		SVG_UNMODIFIED_TEXT_X("unmodified_text_x"),

		SVG_REMOVED_ICON_X("removed_icon_x"),
		SVG_REMOVED_ICON_WIDTH("removed_icon_width"),
		SVG_REMOVED_TEXT_X("removed_text_x"),

		SVG_ALERT_ICON_X("alert_icon_x"),
		SVG_ALERT_ICON_WIDTH("alert_icon_width"),
		SVG_ALERT_TEXT_X("alert_text_x"),

		SVG_GRAY_BADGE_TEXT_X("gray_badge_text_x"),
		SVG_GRAY_BADGE_TEXT("gray_badge_text"),
		SVG_GRAY_BADGE_PATH_D("gray_badge_path_d");

		/**
		 * The key written into the replacement map, as opposed to the constant name that valueOf
		 * looks up.
		 */
		private final String svgPlaceholderName;

		ESvgTemplatePlaceholder(String svgPlaceholderName) {
			this.svgPlaceholderName = svgPlaceholderName;
		}

		/**
		 * @param replacements
		 *            a map linking placeholder names to their values
		 * @param value
		 * 		      the current value that will be inserted into the map.
		 */
		public void insertInto(Map<String, String> replacements, String value) {
			// A put, so a later insert for the same placeholder replaces the earlier value.
			replacements.put(svgPlaceholderName, value);
		}
	}

}
