package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.comments.RepositoryPathMapper;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.comments.comments.TestGapReviewComment;
import com.melnevo.index.testgap.ETestGapState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility class for all CCP methods involving comments. */
public class CcpCommentUtils {

	/**
	 * Captures the letters and digits after "id=" at the first match only; an "id=" followed by
	 * nothing yields an empty ID rather than no result.
	 */
	private static final Pattern FINDINGS_ID_PATTERN = Pattern.compile("id=([a-zA-z\\d]*)");
	/**
	 * Matches any run of whitespace, line breaks included, so that normalizing removes all of it.
	 */
	private static final Pattern ALL_WHITESPACE = Pattern.compile("\\s+", Pattern.DOTALL);
	/**
	 * Recognizes a test gap comment by its bold "[Test Gap]" marker followed later on the same
	 * line by a "(view in Melnevo)" link.
	 */
	private static final Pattern TEST_GAP_MARKDOWN_COMMENT_PATTERN = Pattern
			.compile("\\*\\*\\[Test\\sGap]\\*\\*.+\\[\\(view\\sin\\sTeamscale\\)]\\(.+\\)");
	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final Map<String, String> UNICODE_DECIMAL_TO_HEX = new HashMap<>();

	/**
	 * Part of the message that indicates that the comment was moved to a different location. The argument is the
	 * actual start line.
	 */
	public static final String COMMENT_LINE_CHANGED_FORMAT_STRING = "(comment was moved to visible diff, actual start line: %d)";
	/**
	 * The unicode HTML escape sequence for a yellow warning sign (U+26A0).
	 */
	@VisibleForTesting
	public static final String YELLOW_FINDING_EMOJI = "&#x26A0; ";
	/**
	 * The unicode HTML escape sequence for a yellow warning sign as decimal, instead of hexadecimal representation.
	 * Note that this decimal notation yields the exact same characters as the hexadecimal notation (see
	 * {@link CcpCommentUtils#YELLOW_FINDING_EMOJI}).
	 */
	private static final String DEPRECATED_YELLOW_FINDING_EMOJI = "&#9888; ";
	/**
	 * The unicode HTML escape sequence for a crossed circle (U+26D4).
	 */
	private static final String RED_FINDING_EMOJI = "&#x26D4; ";
	/**
	 * The unicode HTML escape sequence for a crossed circle as decimal, instead of hexadecimal representation. Note
	 * that this decimal notation yields the exact same characters as the hexadecimal notation (see
	 * {@link CcpCommentUtils#RED_FINDING_EMOJI}).
	 */
	private static final String DEPRECATED_RED_FINDING_EMOJI = "&#9940; ";
	/**
	 * The unicode HTML escape sequence for a red exclamation mark (U+2757).
	 */
	private static final String COMMIT_ALERT_EMOJI = "&#x2757; ";

	/**
	 * The unicode HTML escape sequence for a red exclamation mark as decimal, instead of hexadecimal representation.
	 * Note that this decimal notation yields the exact same characters as the hexadecimal notation (see
	 * {@link CcpCommentUtils#COMMIT_ALERT_EMOJI}).
	 */
	private static final String DEPRECATED_COMMIT_ALERT_EMOJI = "&#10071; ";
	/**
	 * Badge comments are recognized by this alt text, so changing it stops older badge comments
	 * from being found.
	 */
	public static final String MELNEVO_LOGO_ALT_TEXT = "Melnevo's logo";

	static {
		UNICODE_DECIMAL_TO_HEX.put("&#35;", "&#x23;");
		UNICODE_DECIMAL_TO_HEX.put("&#42;", "&#x2A;");
		UNICODE_DECIMAL_TO_HEX.put("&#95;", "&#x5F;");
		UNICODE_DECIMAL_TO_HEX.put("&#126;", "&#x7E;");
		UNICODE_DECIMAL_TO_HEX.put("&#91;", "&#x5B;");
		UNICODE_DECIMAL_TO_HEX.put("&#93;", "&#x5D;");
		UNICODE_DECIMAL_TO_HEX.put("&#33;", "&#x21;");
		UNICODE_DECIMAL_TO_HEX.put("&#96;", "&#x60;");
	}

	/** Extracts the Melnevo finding id from a given comment */
	public static Optional<String> extractFindingsIdFromComment(String commentText) {
		Matcher findingsMatcher = FINDINGS_ID_PATTERN.matcher(commentText);
		if (findingsMatcher.find()) {
			return Optional.of(findingsMatcher.group(1));
		}
		return Optional.empty();
	}

	/**
	 * Returns the normalized text of a Melnevo test gap comment. Normalizing means removing whitespaces and the
	 * additional "New" markdown marker.
	 */
	public static Optional<String> extractNormalizedTestGapComment(String commentText) {
		if (isMarkdownMelnevoTestGapComment(commentText)) {
			return Optional.of(normalizeCommentText(commentText));
		}
		return Optional.empty();
	}

	public static String normalizeCommentText(String commentText) {
		// The "New" marker is removed so the same test gap compares equal whether or not it was
		// marked new when posted.
		commentText = commentText.replace("**[New]**", "");
		return ALL_WHITESPACE.matcher(commentText).replaceAll("");
	}

	public static boolean isMarkdownMelnevoTestGapComment(String commentText) {
		Matcher testGapsMatcher = TEST_GAP_MARKDOWN_COMMENT_PATTERN.matcher(commentText);
		return testGapsMatcher.find();
	}

	/** Whether the comment is a summary for test gaps. */
	public static boolean isMelnevoTestGapSummaryComment(String commentText) {
		// Summary entries start with "* " because the summary builder writes every listed test gap
		// as a markdown list item.
		return commentText.startsWith("* ") && isMarkdownMelnevoTestGapComment(commentText);
	}

	/**
	 * Whether the comment is a badge comment, i.e., starts with the Melnevo logo image.
	 */
	public static boolean isMelnevoBadgeComment(String commentText) {
		// Matches the start of a markdown image link using the logo alt text, which is how badge
		// comments begin.
		return commentText.startsWith("[![" + MELNEVO_LOGO_ALT_TEXT + "](");
	}

	/**
	 * Creates the markdown content of an inline comment, with emojis.
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments,
														   int lineInMergeRequestDiff) {
		return createInlineCommentMarkdownContent(reviewComments, true, lineInMergeRequestDiff);
	}

	/**
	 * Creates the markdown content of an inline comment.
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments, boolean emojiSupport,
														   int lineInMergeRequestDiff) {
		StringBuilder builder = new StringBuilder();
		for (IReviewComment reviewComment : reviewComments) {
			if (emojiSupport) {
				appendEmoji(reviewComment, builder);
			}
			builder.append(reviewComment.getMarkdownText());
			// A comment that had to be placed at a different line of the diff names its real start
			// line, for example "(comment was moved to visible diff, actual start line: 42)".
			if (reviewComment.getStartLine() != lineInMergeRequestDiff) {
				builder.append(" *");
				builder.append(String.format(COMMENT_LINE_CHANGED_FORMAT_STRING, reviewComment.getStartLine()));
				builder.append("*");
			}
			// Two trailing spaces before the newline make a markdown hard line break, so each
			// comment sits on its own line.
			builder.append("  \n");
		}
		return builder.toString();
	}

	private static void appendEmoji(IReviewComment reviewComment, StringBuilder builder) {
		// The category decides the emoji first; the assessment is only checked for findings.
		if ("Commit Alerts".equals(reviewComment.getCategory())) {
			builder.append(COMMIT_ALERT_EMOJI);
			return;
		} else if ("Test Gaps".equals(reviewComment.getCategory())) {
			return; // no emojis for test gaps
		}

		// for findings we want to show a warning or an error sign to grab the developer's attention
		if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
			builder.append(YELLOW_FINDING_EMOJI);
		} else { // RED
			// Any assessment other than yellow gets the red sign, not only red itself.
			builder.append(RED_FINDING_EMOJI);
		}
	}

	/**
	 * The summary comment for test gaps comment is generated from a set of detailed line comments for test gaps. It
	 * contains condensed information. Note that depending on the limit of test gap comments, only a subset of the test
	 * gaps comments can be included in the condensed comment.
	 */
	public static String createTestGapSummaryCommentMarkdownContent(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			List<RepositoryPathMapper.RepositoryReviewComment> testGapComments,
			MergeRequestIdentifier mergeRequestIdentifier) {

		// An empty list fails here, so callers must check that there are test gaps before building
		// a summary.
		CCSMAssert.isNotEmpty(testGapComments,
				"There must be test gap comments to create the test gap summary markdown comment.");

		int testGapCommentsLimit = VotingConnectorUtils
				.getDetailedLineCommentsLimitForTestGaps(schedulingParams.connector());
		List<RepositoryPathMapper.RepositoryReviewComment> testGapCommentsToBeListed = CollectionUtils
				.limit(testGapComments, testGapCommentsLimit);

		Map<ETestGapState, Long> remainingTestGapsMap = new HashMap<>();
		// Only the test gaps beyond the limit are counted by state. With 12 comments and a limit
		// of 10, the last 2 go into the counts.
		if (testGapCommentsToBeListed.size() < testGapComments.size()) {
			List<RepositoryPathMapper.RepositoryReviewComment> remainingTestGaps = testGapComments
					.subList(testGapCommentsToBeListed.size(), testGapComments.size());
			// The cast assumes every comment in this list is a test gap comment; any other type
			// throws a ClassCastException.
			remainingTestGapsMap = remainingTestGaps.stream().map(c -> ((TestGapReviewComment) c.getComment()))
					.collect(Collectors.groupingBy(TestGapReviewComment::getTestGapState, Collectors.counting()));
		}
		StringBuilder builder = new StringBuilder();
		for (IReviewComment comment : testGapCommentsToBeListed) {
			builder.append("* ");
			builder.append(comment.getLocation()).append(": ");
			builder.append(comment.getMarkdownText()).append("\n");
		}

		String remainingText = createRemainingTestGapsLinkText(remainingTestGapsMap);
		String linkText = schedulingParams.linkProvider().createMergeRequestDetailsLink(mergeRequestIdentifier);
		builder.append("\n").append("[").append(remainingText).append("]").append("(").append(linkText)
				.append(")");
		return builder.toString();
	}

	private static String createRemainingTestGapsLinkText(Map<ETestGapState, Long> remainingTestGapsMap) {
		// With nothing left over, the link invites the reader to view all test gaps instead of
		// showing counts.
		if (remainingTestGapsMap.isEmpty()) {
			return "View all test gaps in Melnevo.";
		}
		// A state that has no remaining test gaps is missing from the map and counts as zero.
		long untestedChangedMethods = Optional
				.ofNullable(remainingTestGapsMap.get(ETestGapState.UNTESTED_CHANGE)).orElse(0L);
		long untestedAddedMethods = Optional
				.ofNullable(remainingTestGapsMap.get(ETestGapState.UNTESTED_ADDITION)).orElse(0L);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("See other ");

		if (untestedChangedMethods > 0) {
			stringBuilder.append(untestedChangedMethods).append(" changed ");
			if (untestedAddedMethods > 0) {
				stringBuilder.append("and ");
			}
		}
		if (untestedAddedMethods > 0) {
			stringBuilder.append(untestedAddedMethods).append(" added ");
		}
		stringBuilder.append(" untested ");
		// The pluralized word uses the total, for example 2 changed and 1 added give "See other 2
		// changed and 1 added  untested methods.".
		stringBuilder.append(StringUtils.pluralize("method", (int) (untestedAddedMethods + untestedChangedMethods)));
		stringBuilder.append(".");
		return stringBuilder.toString();
	}

	/** Whether the comment is a Melnevo finding comment. */
	public static boolean isMelnevoFindingsComment(String commentText) {
		// Older comments used decimal escapes, so both notations are accepted to keep recognizing
		// them.
		return commentText != null && StringUtils
				.startsWithOneOf(
						commentText,
						RED_FINDING_EMOJI,
						DEPRECATED_RED_FINDING_EMOJI,
						YELLOW_FINDING_EMOJI,
						DEPRECATED_YELLOW_FINDING_EMOJI
				);
	}

	/**
	 * Whether the comment is a Melnevo findings or test gaps comment that we want to delete.
	 *
	 * @see #isMelnevoComment(String)
	 */
	public static boolean isDeletableMelnevoComment(String commentText) {
		return isMelnevoFindingsComment(commentText) || isMarkdownMelnevoTestGapComment(commentText);
	}

	/** Whether the comment is a Melnevo-caused comment for a possible regression. */
	@VisibleForTesting
	public static boolean isCommitAlertComment(String commentText) {
		return commentText != null && StringUtils
				.startsWithOneOf(
						commentText,
						COMMIT_ALERT_EMOJI,
						DEPRECATED_COMMIT_ALERT_EMOJI
				);
	}

	/**
	 * Whether the comment is a Melnevo comment at all, i.e., a findings, test gap or commit alert comment.
	 */
	public static boolean isMelnevoComment(String commentText) {
		return CcpCommentUtils.isMelnevoFindingsComment(commentText) || CcpCommentUtils
				.isMarkdownMelnevoTestGapComment(commentText) || CcpCommentUtils.isCommitAlertComment(commentText);
	}

	/**
	 * Replaces the decimal HTML escape sequences of markdown-relevant symbols with their hexadecimal representation.
	 *
	 * @param s the string in which to perform the replacement.
	 */
	public static String convertEscapedMarkdownRelevantSymbolsToHexUnicode(String s) {
		// Only the eight symbols in the map are converted, for example "&#35;" becomes "&#x23;";
		// all other text stays as it is.
		return StringUtils.replaceFromMap(s, UNICODE_DECIMAL_TO_HEX);
	}

	/** Returns a {@link TextRegionLocation} for inline comments, for findings with non-lines (e.g. whole files). */
	public static TextRegionLocation toTextRegionLocation(ElementLocation elementLocation) {
		if (elementLocation instanceof TextRegionLocation) {
			return (TextRegionLocation) elementLocation;
		}
		// Locations without text regions are mapped to the start of the file so inline comments
		// always have a line to attach to.
		return new TextRegionLocation(elementLocation.getUniformPath(), 0,
				0, 1, 1);
	}
}
