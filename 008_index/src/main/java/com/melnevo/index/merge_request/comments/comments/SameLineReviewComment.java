/*
 * Builds one review comment for several findings that share a line. The findings come from the
 * inherited findingsForReviewComment, are sorted with TrackedFinding's comparator, and are
 * rendered as Markdown or plain text, with at most ten of them listed. The assessment and end line
 * are derived across all the findings, while the start line and the fallback assessment come from
 * inherited members.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Combines all findings on the same line into a single comment.
 */
public class SameLineReviewComment extends MultiFindingReviewCommentBase {

	public SameLineReviewComment(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
	}

	/**
	 * Takes the first non-null assessment in ETrafficLightColor.WORST_FIRST order among all
	 * findings. It falls back to the inherited finding's assessment only when there are no
	 * findings or every assessment is null.
	 */
	@Override
	public ETrafficLightColor getAssessment() {
		return findingsForReviewComment.getAllFindings().stream().map(DetachedFinding::getAssessment)
				.filter(Objects::nonNull).min(ETrafficLightColor.WORST_FIRST).orElse(finding.getAssessment());
	}

	@Override
	public int getEndLine() {
		return findingsForReviewComment.getAllFindings().stream().mapToInt(FindingUtils::getEndLine).max()
				.orElse(getStartLine());
	}

	@Override
	public String getText() {
		return buildPlainText(true);
	}

	@Override
	public String getTextWithoutLinks() {
		return buildPlainText(false);
	}

	/**
	 * The two trailing spaces before each newline force a Markdown line break, so each finding
	 * shows on its own line. With 13 findings, items 0 to 9 are listed and the text ends with 'and
	 * 3 more...'.
	 */
	@Override
	public String getMarkdownText() {
		List<TrackedFinding> findingsToComment = getSortedFindings();
		int totalFindings = findingsToComment.size();
		int displayCount = Math.min(totalFindings, 10);

		StringBuilder sb = new StringBuilder();

		sb.append(String.format("This line contains %d findings of different types: ", totalFindings));

		for (int i = 0; i < displayCount; i++) {
			TrackedFinding trackedFinding = findingsToComment.get(i);
			sb.append("  \n");
			if (isNewFinding(trackedFinding)) {
				sb.append("**[New]** ");
			}
			// Unlike the plain text, the message is not unescaped here; only the '@' escaping for
			// tag findings is applied.
			sb.append(SingleFindingReviewComment.escapeUserEchoedFindings(trackedFinding));

			sb.append(" [(view in Melnevo)](")
					.append(linkProvider.createFindingsDetailLink(trackedFinding.getId()))
					.append(")");
		}

		if (totalFindings > 10) {
			sb.append("  \n").append("and ").append(totalFindings -10).append(" more...");
		}

		return sb.toString();
	}

	/**
	 * Shared by getText and getTextWithoutLinks. addLinks only decides whether each finding's
	 * detail link is added on its own line after its message.
	 */
	private String buildPlainText(boolean addLinks) {
		List<TrackedFinding> findingsToComment = getSortedFindings();
		int totalFindings = findingsToComment.size();
		int displayCount = Math.min(totalFindings, 10);

		StringBuilder sb = new StringBuilder();

		sb.append(String.format("This line contains %d findings of different types: ", totalFindings)).append("\n");

		for (int i = 0; i < displayCount; i++) {
			TrackedFinding trackedFinding = findingsToComment.get(i);

			sb.append("\n");
			if (isNewFinding(trackedFinding)) {
				sb.append("[New] ");
			}
			sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(trackedFinding.getMessage()));
			if (addLinks) {
				sb.append("\n");
				sb.append(linkProvider.createFindingsDetailLink(trackedFinding.getId()));
				sb.append("\n");
			}
		}

		if (totalFindings > 10) {
			sb.append("\n").append("and ").append(totalFindings -10).append(" more...");
		}

		return sb.toString();
	}

	private List<TrackedFinding> getSortedFindings() {
		return this.findingsForReviewComment.getAllFindings().stream()
				.sorted(new TrackedFinding.TrackedFindingComparator()).collect(Collectors.toList());
	}
}
