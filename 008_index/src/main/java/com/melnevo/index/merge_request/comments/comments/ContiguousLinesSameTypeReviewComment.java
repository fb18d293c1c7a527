/*
 * Builds the review comment for one cluster of same-type findings on nearby lines, in plain,
 * link-free and Markdown variants. Each public text method passes its own label, format strings
 * and separators to getCommentText. That method sorts the findings, picks a single-line or
 * multi-line prefix, and then prints either one shared message with a list of locations or one
 * message per finding. End line and assessment are likewise computed over all clustered findings,
 * not just the inherited single finding.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;
import com.melnevo.index.repository.git.common.CcpCommentUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * This class creates the review comment text for a {@link IReviewComment} cluster of finding for a line interval.
 * The class contains the logic for both single and multi-line findings.
 */
public class ContiguousLinesSameTypeReviewComment extends MultiFindingReviewCommentBase {

	/**
	 * The %d receives the number of findings; the single-line prefix is used only when every
	 * finding starts on the same line.
	 */
	private static final String MESSAGE_PREFIX_MULTI_LINE = "The following lines contain %d findings of the type:";

	private static final String MESSAGE_PREFIX_SINGLE_LINE = "This line contains %d findings of the type:";

	public ContiguousLinesSameTypeReviewComment(FindingsForReviewComment findingsForReviewComment,
												CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
	}

	@Override
	public int getEndLine() {
		// Widest end line among the findings, e.g. findings ending at 12 and 15 give 15; with no
		// findings it falls back to the start line.
		return findingsForReviewComment.getAllFindings().stream()
				.mapToInt(FindingUtils::getEndLine).max().orElse(getStartLine());
	}

	@Override
	public ETrafficLightColor getAssessment() {
		// Takes the minimum under ETrafficLightColor.WORST_FIRST across all findings, skipping
		// those without an assessment; if none has one, the inherited finding's assessment is
		// used.
		return findingsForReviewComment.getAllFindings().stream()
				.map(DetachedFinding::getAssessment)
				.filter(Objects::nonNull)
				.min(ETrafficLightColor.WORST_FIRST)
				.orElse(finding.getAssessment());
	}

	@Override
	public String getText() {
		return getCommentText("[New] ", "Line %d: %s", "\n", "\n", false, true);
	}

	@Override
	public String getTextWithoutLinks() {
		// The format has only the line number, so the link argument that String.format also
		// receives here is ignored.
		return getCommentText("[New] ", "line %d", ", ", "\n", false, false);
	}

	@Override
	public String getMarkdownText() {
		// Two trailing spaces before a newline force a Markdown line break, keeping each location
		// on its own line.
		return getCommentText("**[New]** ", "[Line %d](%s)",  ",   \n", "  \n", true, true);
	}

	private String getCommentText(String newLabel, String findingFormatString, String findingSeparator,
								  String sectionLineBreak, boolean escapeMarkdownSymbols, boolean addLinks) {
		StringBuilder sb = new StringBuilder();
		List<TrackedFinding> findingsToComment = getFindingsToComment();
		boolean allFindingsHaveSameMessage = allFindingsHaveSameMessage(findingsToComment);
		// The label leads the whole comment only when one message is shared; otherwise the
		// per-finding branch labels each new finding separately.
		if (isNewFinding() && allFindingsHaveSameMessage) {
			sb.append(newLabel);
		}

		if (allFindingsOnSameLine(findingsToComment)) {
			sb.append(String.format(MESSAGE_PREFIX_SINGLE_LINE, findingsToComment.size()));
		} else {
			sb.append(String.format(MESSAGE_PREFIX_MULTI_LINE, findingsToComment.size()));
		}

		if (allFindingsHaveSameMessage) {
			appendGlobalFindingMessageAndLocations(findingFormatString, findingSeparator, sectionLineBreak,
					escapeMarkdownSymbols, addLinks, sb, findingsToComment);
		} else {
			appendIndividualFindingMessagesWithLocations(newLabel, findingFormatString, sectionLineBreak,
					escapeMarkdownSymbols, sb, findingsToComment);
		}
		return sb.toString();
	}

	private void appendGlobalFindingMessageAndLocations(String findingFormatString, String findingSeparator,
														String sectionLineBreak, boolean escapeMarkdownSymbols, boolean addLinks,
														StringBuilder sb, List<TrackedFinding> findingsToComment) {
		sb.append(sectionLineBreak);
		// One message, taken from the inherited finding, stands for the cluster because all
		// messages are equal on this path.
		appendFindingMessage(finding, escapeMarkdownSymbols, sb);
		sb.append(sectionLineBreak);
		sb.append(sectionLineBreak);
		if (addLinks) {
			sb.append("View in Melnevo:");
			sb.append(sectionLineBreak);
		} else {
			sb.append("Locations: ");
		}
		sb.append(
				CcpCommentUtils.createFindingLocationsText(findingFormatString, findingSeparator, findingsToComment, linkProvider));
	}

	private void appendIndividualFindingMessagesWithLocations(String newLabel, String findingFormatString,
															 String sectionLineBreak, boolean escapeMarkdownSymbols, StringBuilder sb,
															 List<TrackedFinding> findingsToComment) {
		int totalFindings = findingsToComment.size();
		// Caps the listing at ten entries, e.g. 13 findings print ten lines followed by "and 3
		// more...".
		int displayCount = Math.min(totalFindings, 10);
		for (int i = 0; i < displayCount; i++) {
			TrackedFinding trackedFinding = findingsToComment.get(i);
			sb.append(sectionLineBreak);
			if (isNewFinding(trackedFinding)) {
				sb.append(newLabel);
			}
			appendFindingMessage(trackedFinding, escapeMarkdownSymbols, sb);
			sb.append(" (");
			sb.append(String.format(findingFormatString, FindingUtils.getStartLine(trackedFinding),
					linkProvider.createFindingsDetailLink(trackedFinding.getId())));
			sb.append(")");
		}
		if (totalFindings > 10) {
			sb.append(sectionLineBreak).append("and ").append(totalFindings - 10).append(" more...");
		}
	}

	private static void appendFindingMessage(TrackedFinding trackedFinding, boolean escapeMarkdownSymbols,
											 StringBuilder sb) {
		// Plain-text and link-free variants unescape Markdown-relevant symbols; the Markdown
		// variant passes the message through unchanged.
		if (!escapeMarkdownSymbols) {
			sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(trackedFinding.getMessage()));
		} else {
			sb.append(trackedFinding.getMessage());
		}
	}

	private List<TrackedFinding> getFindingsToComment() {
		// Collects into a new sorted list, so every text variant lists findings in the same order
		// without reordering the stored findings.
		return findingsForReviewComment.getAllFindings().stream()
				.sorted(new TrackedFinding.TrackedFindingComparator()).collect(Collectors.toList());
	}

	/**
	 * Checks whether all findings have the same startLine
	 */
	private static boolean allFindingsOnSameLine(List<TrackedFinding> findings) {
		// Expects at least one finding, since getFirst throws on an empty list.
		int referenceLine = FindingUtils.getStartLine(findings.getFirst());
		return findings.stream().skip(1).mapToInt(FindingUtils::getStartLine).allMatch(value -> value == referenceLine);
	}

	/**
	 * Checks whether all findings have the same message
	 */
	private static boolean allFindingsHaveSameMessage(List<TrackedFinding> findings) {
		String referenceMessage = findings.getFirst().getMessage();
		return findings.stream()
				.skip(1)
				.allMatch(finding -> referenceMessage.equals(finding.getMessage()));
	}

}
