package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * A {@link IReviewComment} that uses a {@link TrackedFinding} to build the comment as well as the location and
 * assessment.
 */
public class SingleFindingReviewComment implements IReviewComment {

	protected final TrackedFinding finding;
	protected final MelnevoCommitLinkProvider linkProvider;
	private final CommitDescriptor commentedCommit;

	public SingleFindingReviewComment(TrackedFinding finding, CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		this.finding = finding;
		this.commentedCommit = commentedCommit;
		this.linkProvider = linkProvider;
	}

	/**
	 * Get the finding's assessment
	 */
	@Override
	public ETrafficLightColor getAssessment() {
		return finding.getAssessment();
	}

	/**
	 * Get the name of the finding's category
	 */
	@Override
	public String getCategory() {
		return finding.getCategoryName();
	}

	/**
	 * Get the name of the finding's group
	 */
	@Override
	public String getGroup() {
		return finding.getGroupName();
	}

	/**
	 * Get the finding's location
	 */
	@Override
	public ElementLocation getLocation() {
		return finding.getLocation();
	}

	/**
	 * Get secondary locations for the finding
	 */
	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return finding.getSecondaryLocations();
	}

	/**
	 * Creates a text comment from the message and link to the findings details view in Melnevo, prefixed with a
	 * marker if the finding is new.
	 */
	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		// Plain-text and markdown variants share the same "new" test, so both renderings agree on
		// whether the marker appears.
		if (isNewFinding()) {
			sb.append("[New] ");
		}
		// The message is unescaped for plain text because markdown escapes would show up
		// literally; the link goes on its own line.
		return sb
				.append(MarkupUtils.unescapeMarkdownRelevantSymbols(finding.getMessage()))
				.append("\n")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.toString();
	}

	/**
	 * Creates a markdown comment from the message and link to the findings details view in Melnevo, prefixed with a
	 * marker if the finding is new.
	 */
	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append("**[New]** ");
		}
		// Unlike the plain-text variant, the message is not unescaped here and '@' may be escaped
		// instead, so markdown renderers do not treat it as a mention.
		return sb
				.append(escapeUserEchoedFindings(finding))
				.append(" [(view in Melnevo)](")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.append(")")
				.toString();
	}

	/**
	 * Get the link to the commit details view in Melnevo.
	 */
	@Override
	public String getMelnevoCommitDetailUrl() {
		return linkProvider.createCommitDetailsLink();
	}

	/**
	 * Whether the finding is from Kubernetes score.
	 */
	@Override
	public boolean isKubernetesReviewComment() {
		// Matches on the type id prefix, so any finding type whose id begins with "kube-score"
		// counts.
		return finding.getTypeId().startsWith("kube-score");
	}

	/**
	 * Returns true if this finding was added in the commented commit.
	 */
	protected boolean isNewFinding() {
		return FindingUtils.findingWasAddedInCommit(finding, commentedCommit);
	}

	/**
	 * For user-echoed findings (i.e. task tags, problem tags) the '@' char needs to be escaped to ensure that our
	 * messages are not unintentionally tagging users.
	 */
	public static String escapeUserEchoedFindings(TrackedFinding findings) {
		String[] prefixes = { "Task Tags", "Problem Tags" };
		// Only groups whose name starts with one of these prefixes are escaped; a finding in any
		// other group keeps its '@' unchanged.
		boolean hasUserEchoedMsg = Arrays.stream(prefixes).anyMatch(findings.getGroupName()::startsWith);

		if (hasUserEchoedMsg && findings.getMessage().contains("@")) {
			return findings.getMessage().replace("@", "\\@");
		}

		return findings.getMessage();
	}

}
