package com.melnevo.index.merge_request.comments.comments;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.markup.MarkupUtils;

public class IdenticalFindingTypeReviewComment extends MultiFindingReviewCommentBase {

	/**
	 * The default message of all relevant findings (rescue message if needed TypeID has no specialized message
	 * available).
	 */
	private static final String DEFAULT_MESSAGE = "This file contains %d instances of: ";

	/** The message for missing interface comment findings. */
	private static final String MISSING_INTERFACE_COMMENTS_MESSAGE = "In this file %d interface comments are missing. Consider adding explanatory comments or restricting the visibility.";

	/** The message for public attribute findings (both for Java and C++). */
	private static final String PUBLIC_ATTRIBUTES_MESSAGE = "This file has %d public attributes, which can be an indicator for poor encapsulation. You could resolve this by using getters and setters or by restricting the visibility, if possible.";

	/** Maximum number of findings which are listed in the review comment. */
	private static final int FINDINGS_PER_COMMENT_LIMIT = 10;

	/**
	 * Keys: Finding TypeIds for which specialized messages may be used (instead of the default message {@link
	 * #DEFAULT_MESSAGE})!
	 * <p>Values: Finding specific text which is introducing the findings of that type (%d is filled with the number of
	 * findings which are mentioned in the text).
	 */
	public final static Map<String, String> TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP = ImmutableMap.of(
			IndexFinding.makeFindingTypeId("Comments", "Missing Interface Comment"), MISSING_INTERFACE_COMMENTS_MESSAGE,

			IndexFinding.makeFindingTypeId("Bad Practice", "Public class attribute"),
			PUBLIC_ATTRIBUTES_MESSAGE,
			IndexFinding.makeFindingTypeId("Design Flaws", "Public class attribute (C++)"),
			PUBLIC_ATTRIBUTES_MESSAGE);

	public IdenticalFindingTypeReviewComment(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
	}

	/**
	 * Returns the format string to be used to generate the comment text. If given TypeID is unknown, return the default
	 * message.
	 *
	 * @param escapeMarkdownSymbols
	 * 		if true, then the finding's message is kept with its Markdown escaping, otherwise Markdown-relevant
	 * 		symbols are unescaped
	 */
	private String getFormatString(boolean escapeMarkdownSymbols) {
		// Type IDs with a specialised introduction use that text alone; all others get the default
		// prefix followed by the finding's own message.
		if (!TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.containsKey(finding.getTypeId())) {
			if (escapeMarkdownSymbols) {
				// use the full message instead of escaping
				return DEFAULT_MESSAGE + escapeFormatSymbols(finding.getMessage());
			}
			// For a text-only review note, Markdown-relevant symbols are unescaped in the finding's message
			return DEFAULT_MESSAGE
					+ escapeFormatSymbols(MarkupUtils.unescapeMarkdownRelevantSymbols(finding.getMessage()));
		}
		return TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.get(finding.getTypeId());
	}

	/** Escapes '%' so that the message is kept verbatim in the format string. */
	private static String escapeFormatSymbols(String message) {
		if (message == null) {
			return null;
		}
		// Doubles each percent sign so a message such as "50% covered" is not read as a format
		// specifier by String.format.
		return message.replace("%", "%%");
	}

	@Override
	public String getText() {
		return getCommentText("[New] ", "Line %d: %s", "\n", false);
	}

	@Override
	public String getMarkdownText() {
		return getCommentText("**[New]** ", "[Line %d](%s)", ",\n", true);
	}

	/**
	 * Builds the text in both flavours: label marks new findings, findingFormatString takes the
	 * start line and a detail link, findingSeparator joins entries.
	 */
	private String getCommentText(String label, String findingFormatString, String findingSeparator,
								  boolean escapeMarkdownSymbols) {
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append(label);
		}
		String formatString = getFormatString(escapeMarkdownSymbols);
		List<TrackedFinding> findingsToComment = getFindingsToComment();
		// The count covers cluster and related findings together, even when more than the listed
		// limit exist.
		sb.append(String.format(formatString, findingsToComment.size()));
		sb.append("\n\n");
		sb.append(VIEW_IN_MELNEVO_MARKER).append(":");
		sb.append("\n").append(createFindingLinks(findingFormatString, findingSeparator, findingsToComment));

		return sb.toString();
	}

	/**
	 * Generates a string from a list of links to the given findings. Each finding is displayed in
	 * {@code findingFormatString} format, having finding's line number and link to the finding in Melnevo as its
	 * placeholders. Findings are separated by {@code findingSeparator}.
	 */
	private String createFindingLinks(String findingFormatString, String findingSeparator,
									  List<TrackedFinding> findingsToComment) {
		StringBuilder sb = new StringBuilder();
		// Lists at most ten links; with 13 findings, ten are shown followed by "and 3 more...".
		for (int i = 0; i < findingsToComment.size() && i < FINDINGS_PER_COMMENT_LIMIT; ++i) {
			if (i > 0) {
				sb.append(findingSeparator);
			}

			TrackedFinding finding = findingsToComment.get(i);
			sb.append(String.format(findingFormatString, FindingUtils.getStartLine(finding),
					linkProvider.createFindingsDetailLink(finding.getId())));
		}

		if (findingsToComment.size() > FINDINGS_PER_COMMENT_LIMIT) {
			sb.append(findingSeparator).append("and ").append(findingsToComment.size() - FINDINGS_PER_COMMENT_LIMIT)
					.append(" more...");
		}

		return sb.toString();
	}

	/**
	 * Returns the relevant findings to be commented by this review comment: All findings in the cluster and its related
	 * findings, sorted with the tracked finding comparator.
	 */
	private List<TrackedFinding> getFindingsToComment() {
		// Sorting with the tracked finding comparator gives a stable order so the first ten listed
		// do not vary between runs.
		return findingsForReviewComment.getAllFindings().stream().sorted(new TrackedFinding.TrackedFindingComparator())
				.collect(Collectors.toList());
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		return linkProvider.createCommitDetailsLink();
	}

	private static final String VIEW_IN_MELNEVO_MARKER = "View in Melnevo";
}
