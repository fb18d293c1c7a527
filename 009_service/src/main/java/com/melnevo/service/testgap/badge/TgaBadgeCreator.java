/*
 * Renders an SVG badge, returned as bytes, from a test gap ratio and three change counts, all
 * fixed at construction. The "assessment" format gives a build-jobs segment, then a title with the
 * gap count and percentage, then green, yellow and red segments whose widths are proportional to
 * the counts. Any other format, including null, gives a "Test Gap" title and one gray percentage
 * segment, with the three counts in its tooltip. The request text is passed as the title's second
 * argument in both layouts.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.service.badge.StaticBadgeUtils;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;

import java.awt.Color;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Container for TGA badge creation.
 */
public class TgaBadgeCreator {

	/**
	 * Ratio and counts are stored exactly as given; nothing here checks that they are non-negative
	 * or that they agree with each other.
	 */
	private final double ratio;
	private final int testedChurn;
	private final int untestedChange;
	private final int untestedAddition;
	private final String format;
	private final String request;
	/**
	 * Read only in the assessment layout, where it is handed to
	 * StaticBadgeUtils.appendBuildJobsSegment.
	 */
	private final String incompleteBuildText;

	/**
	 * Constructor.
	 */
	public TgaBadgeCreator(double ratio, int testedChurn, int untestedChange, int untestedAddition, String format,
			String request) {
		this.ratio = ratio;
		this.testedChurn = testedChurn;
		this.untestedChange = untestedChange;
		this.untestedAddition = untestedAddition;
		this.format = format;
		this.request = request;
		// Defaults to an empty string instead of null, so the build-jobs helper always receives a
		// non-null text.
		this.incompleteBuildText = "";
	}

	/**
	 * Constructor for TGA with further information about the state of build jobs for an assessment badge.
	 */
	public TgaBadgeCreator(double ratio, int testedChurn, int untestedChange, int untestedAddition, String format,
			String request, String incompleteBuildText) {
		this.ratio = ratio;
		this.testedChurn = testedChurn;
		this.untestedChange = untestedChange;
		this.untestedAddition = untestedAddition;
		this.format = format;
		this.request = request;
		this.incompleteBuildText = incompleteBuildText;
	}

	/**
	 * Creates the badge based on supplied specific assessed TGA data.
	 */
	public byte[] createBadge() {
		// The tooltip is built on every call but only the non-assessment branch uses it. Each of
		// its three lines ends with the platform line separator.
		String tooltip = "-tested changes: " + testedChurn + StringUtils.LINE_SEPARATOR + "-untested changes: " + untestedChange + StringUtils.LINE_SEPARATOR + "-untested additions: " + untestedAddition + StringUtils.LINE_SEPARATOR;
		BadgeData badgeData = new BadgeData();

		// The constant-first equals makes a null format fall through to the plain gray badge
		// instead of throwing.
		if ("assessment".equals(format)) {
			StaticBadgeUtils.appendBuildJobsSegment(badgeData, incompleteBuildText);
			// Tested churn is not a gap, so only the two untested counts are added. For example, 2
			// untested changes plus 1 untested addition gives 3.
			int testGaps = untestedAddition + untestedChange;

			// The plural s is added for every count except exactly 1. So 1 gives "1 Test Gap"
			// while 0 and 3 give "0 Test Gaps" and "3 Test Gaps", each followed by the ratio as a
			// percentage.
			String title = testGaps + " Test Gap";
			if (testGaps != 1) {
				title += 's';
			}
			title += " (" + StringUtils.formatAsPercentage(ratio) + ")";
			badgeData.appendTitle(title, request);
			return retrieveAssessmentTgaBadge(badgeData);
		}
		badgeData.appendTitle("Test Gap", request);
		badgeData.appendSegment(StringUtils.formatAsPercentage(Double.valueOf(ratio)), tooltip, ColorUtils.toHtmlString(Color.GRAY));
		return StringUtils.stringToBytes(BadgeCreator.createBadge(badgeData));
	}

	/**
	 * Retrieves the TGA assessment badge, which shows how many changes were tested, untested and untested additions.
	 */
	private byte[] retrieveAssessmentTgaBadge(BadgeData badgeData) {
		CounterSet<ETrafficLightColor> colorCounter = new CounterSet<>();
		colorCounter.inc(ETrafficLightColor.GREEN, testedChurn);
		colorCounter.inc(ETrafficLightColor.YELLOW, untestedChange);
		colorCounter.inc(ETrafficLightColor.RED, untestedAddition);

		// When all three counts are zero, a black explanatory segment is added first. The three
		// colored segments below are still appended regardless.
		if (colorCounter.getTotal() == 0) {
			badgeData.appendSegment("No changes relevant for TGA", "BLACK");
		}
		// Segments are appended in the fixed order green, yellow, red, each labeled with its
		// prefix and count.
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.GREEN, "tested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.YELLOW, "untested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.RED, "untested additions: ", colorCounter);

		return StringUtils.stringToBytes(BadgeCreator.createBadge(badgeData));
	}

	/**
	 * Appends a colored badge segment with the given counter values.
	 */
	private static void appendColoredBadgeSegment(BadgeData badgeData, ETrafficLightColor color, String textPrefix,
			CounterSet<ETrafficLightColor> colorCounter) {
		// The cast to double avoids integer division, which would turn every fraction below 1 into
		// 0. With counts 3, 1, 0 the total is 4, so the widths are 0.75, 0.25 and 0.0.
		int colorCount = colorCounter.getValue(color);
		badgeData.appendSegmentWithCustomWidth((double) colorCount / colorCounter.getTotal(),
				textPrefix + colorCount, color.getHexValue());
	}
}
