package com.melnevo.index.repository.git.common;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;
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
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility methods for analyzing and processing Melnevo comments.
 */
public final class CcpCommentUtils {

	/**
	 * Regex pattern for capturing the finding id from a comment url.
	 */
	private static final Pattern FINDINGS_ID_PATTERN = Pattern.compile("id=([a-zA-z\\d]*)");

	/** Regex pattern for whitespace in comments. */
	private static final Pattern ALL_WHITESPACE = Pattern.compile("\\s+", Pattern.DOTALL);

	/**
	 * Regex pattern to find comments that are markdown and of Melnevo's test gap overview format. These pattern is
	 * composed of the following parts:
	 * <ul>
	 *     <li><code>\*\*\[Test\sGap]\*\*.+</code> - matches the start of each Melnevo comment:</li>
	 *     <li><code>\[\(view\sin\sMelnevo\)]\(.+\)</code> - matches the backlink at the end of every Melnevo comment</li>
	 * </ul>
	 */
	private static final Pattern TEST_GAP_MARKDOWN_COMMENT_PATTERN = Pattern.compile(
			"\\*\\*\\[Test\\sGap]\\*\\*.+\\[\\(view\\sin\\sTeamscale\\)]\\(.+\\)");

	/**
	 * The format string to add a note on changed line numbers to an inline comment.
	 */
	public static final String COMMENT_LINE_CHANGED_FORMAT_STRING = "(comment was moved to visible diff, actual start line: %d)";
	/**
	 * The emoji to use in a finding's markdown comments for yellow findings, which we later use to identify the
	 * comments. If updating the emoji, also have a look at property
	 * {@link #DEPRECATED_YELLOW_FINDING_EMOJI}.
	 */
	@VisibleForTesting
	public static final String YELLOW_FINDING_EMOJI = "&#x26A0; ";

	/**
	 * Deprecated emoji strings, still recognized to identify older comments.
	 */
	private static final String DEPRECATED_YELLOW_FINDING_EMOJI = "&#9888; ";

	/**
	 * Each marker has a current hex entity and a deprecated decimal one; comment creation writes
	 * only the hex form, while detection accepts both so comments posted earlier are still
	 * recognized and deleted.
	 */
	private static final String RED_FINDING_EMOJI = "&#x26D4; ";
	private static final String DEPRECATED_RED_FINDING_EMOJI = "&#9940; ";

	/**
	 * Commit alerts use their own marker so isMelnevoFindingsComment does not treat them as
	 * findings, while isMelnevoComment still covers them.
	 */
	private static final String COMMIT_ALERT_EMOJI = "&#x2757; ";
	private static final String DEPRECATED_COMMIT_ALERT_EMOJI = "&#10071; ";


	/** The title of the Melnevo logo to add to top-level comments. */
	public static final String MELNEVO_LOGO_ALT_TEXT = "Melnevo's logo";

	/**
	 * Maps decimal entities of characters that markdown treats specially to their hex entities,
	 * e.g. "&#42;" becomes "&#x2A;", so escaped text uses the same hex notation as the marker
	 * constants.
	 */
	private static final Map<String, String> UNICODE_DECIMAL_TO_HEX = new HashMap<>();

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


	/** Maximum number of findings listed in a single comment. */
	public static final int FINDINGS_PER_COMMENT_LIMIT = 10;

	/** Parses a comment's URL for the finding ID. */
	public static Optional<String> extractFindingIdFromComment(String commentText) {
		// Only the first "id=" occurrence is used; a comment with several finding links yields the
		// first ID, and a match with no following characters yields an empty string, not an empty
		// Optional.
		Matcher findingsMatcher = FINDINGS_ID_PATTERN.matcher(commentText);
		if (findingsMatcher.find()) {
			return Optional.of(findingsMatcher.group(1));
		}
		return Optional.empty();
	}

	/**
	 * The normalized text lets an existing test gap comment be compared to a newly generated one
	 * regardless of whitespace and the New label.
	 */
	public static Optional<String> extractNormalizedTestGapComment(String commentText) {
		if (isMarkdownMelnevoTestGapComment(commentText)) {
			return Optional.of(normalizeCommentText(commentText));
		}
		return Optional.empty();
	}

	/**
	 * Removes all whitespace from a string. Also, removes the {@code (**[New]**)} label because no matter the current
	 * status on the source repository, the {@code [New]} label is given when actually comparing the feedback on the
	 * Pull Request.
	 */
	public static String normalizeCommentText(String commentText) {
		// The label is removed before whitespace so the literal "**[New]**" still matches;
		// removing whitespace first would not change this, but any label containing spaces would
		// then be missed.
		commentText = commentText.replace("**[New]**", "");
		return ALL_WHITESPACE.matcher(commentText).replaceAll("");
	}

	public static boolean isMarkdownMelnevoTestGapComment(String commentText) {
		// find() rather than matches() is used, so the test gap marker may appear anywhere in the
		// text, e.g. after a leading "* " in the summary comment; without DOTALL both parts must
		// lie on one line.
		Matcher testGapsMatcher = TEST_GAP_MARKDOWN_COMMENT_PATTERN.matcher(commentText);
		return testGapsMatcher.find();
	}

	/**
	 * Returns true if the comment corresponds to the test gap summary comment. The test gap summary comment has the same
	 * format as the Melnevo test gap comment displayed on an individual test gap with the difference that it also
	 * contains bullet point enumeration characters at the start.
	 *
	 * @param commentText comment to check
	 */
	public static boolean isMelnevoTestGapSummaryComment(String commentText) {
		// A summary comment is also a test gap comment, so this check is stricter than
		// isMarkdownMelnevoTestGapComment and callers must test it first when they need to tell
		// them apart.
		return commentText.startsWith("* ") && isMarkdownMelnevoTestGapComment(commentText);
	}

	public static boolean isMelnevoBadgeComment(String commentText) {
		// Badge comments are recognized by the markdown image prefix built from the logo alt text;
		// changing MELNEVO_LOGO_ALT_TEXT stops older badge comments from being recognized.
		return commentText.startsWith("[![" + MELNEVO_LOGO_ALT_TEXT + "](");
	}

	/**
	 * Generate the content for an inline comment containing the given review {@code comments} without vote and
	 * including the relevant assessment emojis.
	 *
	 * @param reviewComments            List of comments to compact
	 * @param lineInMergeRequestDiff    line start number used for the comment in the merge request diff.
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments,
												  int lineInMergeRequestDiff) {
		// Emojis are on by default because the leading emoji is what later identifies the comment
		// as a deletable Melnevo finding comment.
		return createInlineCommentMarkdownContent(reviewComments, true, lineInMergeRequestDiff);
	}

	/**
	 * Generate the content for an inline comment containing the given review {@code comments}.
	 * @param reviewComments            List of comments to compact
	 * @param emojiSupport              true iff emojis should be included in the comment content.
	 * @param lineInMergeRequestDiff    line start number used for the comment in the merge request diff.
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments,
												  boolean emojiSupport, int lineInMergeRequestDiff) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;

		for (IReviewComment reviewComment : reviewComments) {
			if (!first) {
				// A horizontal rule with blank lines on both sides separates consecutive review
				// comments; an empty list yields an empty string.
				builder.append("\n").append("\n").append("---").append("\n").append("\n");
			}

			if (emojiSupport) {
				appendEmoji(reviewComment, builder);
			}

			builder.append(reviewComment.getMarkdownText());

			// In the case we had to move the line number, we add a inline notice of that
			if (reviewComment.getStartLine() != lineInMergeRequestDiff) {
				// When a finding's start line lies outside the visible diff, the comment is placed
				// on another line and this italic note keeps the real start line, e.g. start line
				// 42 shown at diff line 40 adds "actual start line: 42".
				builder.append(" *").append(String.format(COMMENT_LINE_CHANGED_FORMAT_STRING,
						reviewComment.getStartLine())).append("*");
			}

			// Two spaces before a newline force a markdown line break after each entry.
			builder.append("  \n").append("  \n");

			first = false;
		}
		return builder.toString();
	}

	/** Appends the correct emoji given the finding category. */
	private static void appendEmoji(IReviewComment reviewComment, StringBuilder builder) {
		if ("Commit Alerts".equals(reviewComment.getCategory())) {
			// The emoji must come first in the content, because isMelnevoFindingsComment and
			// isCommitAlertComment only check the start of the text.
			builder.append(COMMIT_ALERT_EMOJI);
		} else if ("Test Gaps".equals(reviewComment.getCategory())) {
			// Test Gap comments get no emoji at all
		} else {
			// all other comments get a traffic light emoji
			if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
				builder.append(YELLOW_FINDING_EMOJI);
			} else {
				// Any assessment other than yellow, including green or null, gets the red marker.
				builder.append(RED_FINDING_EMOJI);
			}
		}
	}

	/**
	 * Creates the markdown text of the truncated test gap summary comment  e.g.: "* src/main/java/com/melnevo
	 * .index.webhook.GitLabEndpoint.java : The changed method `processJsonRequest(String requestType, String request)`
	 * is not well tested. [(view in Melnevo)]().
	 *
	 * @param testGapReviewComments All new or untested test gap review comments that might be included in this test gap
	 *                              summary comment. Note that not all of the review comments will be listed.
	 */
	public static String createTestGapSummaryCommentMarkdownContent(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			List<RepositoryPathMapper.RepositoryReviewComment> testGapReviewComments,
			MergeRequestIdentifier mergeRequestIdentifier) {
		// An empty list is rejected, as the summary would only consist of the link.
		CCSMAssert.isNotEmpty(testGapReviewComments,
				"There must be test gap comments to create the test gap summary Markdown comment.");

		// we only add a certain number of test gap findings to not comment to much on one single merge request.
		int testGapCommentsLimit = VotingConnectorUtils.getDetailedLineCommentsLimitForTestGaps(schedulingParams.connector());
		// At most the connector's test gap comment limit is listed; the rest are only counted by
		// state for the closing link text.
		List<RepositoryPathMapper.RepositoryReviewComment> testGapCommentsToBeListed = CollectionUtils.limit(testGapReviewComments,
				testGapCommentsLimit);

		// remainingTestGaps are the test gap findings that do not have a review comment in the merge request
		Map<ETestGapState, Long> remainingTestGapsMap = new HashMap<>();
		if (testGapCommentsToBeListed.size() < testGapReviewComments.size()) {
			List<RepositoryPathMapper.RepositoryReviewComment> remainingTestGaps = testGapReviewComments
					.subList(testGapCommentsToBeListed.size(), testGapReviewComments.size());
			// Every comment in the remainder must wrap a TestGapReviewComment, otherwise the cast
			// throws a ClassCastException.
			remainingTestGapsMap = remainingTestGaps.stream()
					.map(c -> (TestGapReviewComment) c.getComment())
					.collect(Collectors.groupingBy(TestGapReviewComment::getTestGapState, Collectors.counting()));
		}

		StringBuilder builder = new StringBuilder();
		for (IReviewComment comment : testGapCommentsToBeListed) {
			builder.append("* ");
			builder.append(comment.getLocation()).append(": ");
			builder.append(comment.getMarkdownText()).append("\n");
		}

		// this is the text for the "see more" link that is typically added at end of each Melnevo comment
		String remainingText = createRemainingTestGapsLinkText(remainingTestGapsMap);
		String linkText = schedulingParams.linkProvider().createMergeRequestDetailsLink(mergeRequestIdentifier);

		// The link line follows the bullet list, e.g. "[See other 3 changed and 2 added  untested
		// methods.](link)".
		builder.append("\n").append("[").append(remainingText).append("]").append("(").append(linkText).append(")");
		return builder.toString();
	}

	/**
	 * Produces the markdown text for the test gap link in the format: 'See other [XX] changed [and] [XX] added methods.
	 */
	private static String createRemainingTestGapsLinkText(Map<ETestGapState, Long> remainingTestGapsMap) {
		// An empty map means every test gap was listed, so a generic link text is used.
		if (remainingTestGapsMap.isEmpty()) {
			return "View all test gaps in Melnevo.";
		} else {
			// States other than changed and added are counted in the map but ignored in the text;
			// if only such states remain, the text reads "See other  untested methods." with no
			// number.
			long untestedChangedMethods = Optional.ofNullable(remainingTestGapsMap.get(ETestGapState.UNTESTED_CHANGE))
					.orElse(0L);
			long untestedAddedMethods = Optional.ofNullable(remainingTestGapsMap.get(ETestGapState.UNTESTED_ADDITION))
					.orElse(0L);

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

			// The plural form uses the sum of both counts, e.g. 1 changed and 1 added gives
			// "methods".
			stringBuilder.append(" untested ").append(
					StringUtils.pluralize("method", (int) (untestedAddedMethods + untestedChangedMethods)));
			stringBuilder.append(".");
			return stringBuilder.toString();
		}
	}

	/**
	 * Returns true if the given comment is one of the Melnevo comments that mention finding(s). Note that test gaps
	 * and commit alerts are excluded at this point.
	 *
	 * @param commentText The comment's content to check
	 */
	public static boolean isMelnevoFindingsComment(String commentText) {
		// A null text is treated as no Melnevo comment instead of throwing.
		return commentText != null && StringUtils.startsWithOneOf(commentText,
				RED_FINDING_EMOJI, DEPRECATED_RED_FINDING_EMOJI,
				YELLOW_FINDING_EMOJI, DEPRECATED_YELLOW_FINDING_EMOJI);
	}

	/**
	 * Returns true if the given comment should be deleted before publishing a new comment. This holds for any "normal"
	 * finding as well as test gaps. {@link #isMelnevoBadgeComment(String) Comments with a badge} are <em>not</em>
	 * deleted.
	 */
	public static boolean isDeletableMelnevoComment(String commentText) {
		// Badge comments and commit alerts are not deletable here, so they stay on the merge
		// request when new comments are published.
		return isMelnevoFindingsComment(commentText) || isMarkdownMelnevoTestGapComment(commentText);
	}

	/**
	 * Returns true if the given comment is one of the Melnevo commit alert comments.
	 *
	 * @param commentText The comment's content to check
	 */
	@VisibleForTesting
	public static boolean isCommitAlertComment(String commentText) {
		return commentText != null && StringUtils.startsWithOneOf(commentText,
				COMMIT_ALERT_EMOJI, DEPRECATED_COMMIT_ALERT_EMOJI);
	}

	/**
	 * Returns true for all Melnevo comments, i.e. comments about findings, test gaps or commit alerts.
	 */
	public static boolean isMelnevoComment(String commentText) {
		return isMelnevoFindingsComment(commentText) || isMarkdownMelnevoTestGapComment(commentText) ||
				isCommitAlertComment(commentText);
	}

	/**
	 * Converts escaped markdown-relevant symbols from their decimal entity representation to their hexadecimal entity
	 * representation.
	 */
	public static String convertEscapedMarkdownRelevantSymbolsToHexUnicode(String s) {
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

	/**
	 * Generate findings text list.
	 */
	public static String createFindingLocationsText(String findingFormatString, String findingSeparator, List<TrackedFinding> findingsToComment, MelnevoCommitLinkProvider linkProvider) {
		StringBuilder sb = new StringBuilder();
		// At most FINDINGS_PER_COMMENT_LIMIT findings are formatted; the format string must take
		// the start line and the detail link in that order.
		for (int i = 0; i < findingsToComment.size() && i < FINDINGS_PER_COMMENT_LIMIT; i++) {
			if (i > 0) {
				sb.append(findingSeparator);
			}
			TrackedFinding currentFinding = findingsToComment.get(i);
			sb.append(String.format(findingFormatString, FindingUtils.getStartLine(currentFinding),
					linkProvider.createFindingsDetailLink(currentFinding.getId())));
		}
		if (findingsToComment.size() > FINDINGS_PER_COMMENT_LIMIT) {
			// Overflow is reported as a count, e.g. 13 findings list 10 and end with "and 3
			// more...".
			sb.append(findingSeparator).append("and ").append(findingsToComment.size() - FINDINGS_PER_COMMENT_LIMIT)
					.append(" more...");
		}
		return sb.toString();
	}

	/** This class does not need to be instantiated. */
	private CcpCommentUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
