/*
 * Turns one TrackedFinding into a review comment. Location, category, group and assessment are
 * passed through from the finding. The text variants add a '[New]' marker when the finding was
 * added in the commented commit, and add a details link built by the link provider.
 */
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

/** Wrapper for a {@link TrackedFinding} for use in review comment forges. */
public class SingleFindingReviewComment implements IReviewComment {

	protected final TrackedFinding finding;
	protected final MelnevoCommitLinkProvider linkProvider;
	/**
	 * Commit against which isNewFinding decides whether a finding counts as new.
	 */
	private final CommitDescriptor commentedCommit;

	public SingleFindingReviewComment(TrackedFinding finding, CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		this.finding = finding;
		this.commentedCommit = commentedCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return finding.getAssessment();
	}

	@Override
	public String getCategory() {
		return finding.getCategoryName();
	}

	@Override
	public String getGroup() {
		return finding.getGroupName();
	}

	@Override
	public ElementLocation getLocation() {
		return finding.getLocation();
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return finding.getSecondaryLocations();
	}
	/**
	 * Gives the plain message followed by the finding's detail link on a new line.
	 */
	@Override
	public String getText() {
		return getTextWithoutLinks() + "\n" + linkProvider.createFindingsDetailLink(finding.getId());
	}

	@Override
	public String getTextWithoutLinks() {
		StringBuilder sb = new StringBuilder();

		if (isNewFinding()) {
			sb.append("[New] ");
		}

		return sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(finding.getMessage())).toString();
	}

	@Override
	public String getMarkdownText() {

		StringBuilder sb = new StringBuilder();

		if (isNewFinding()) {
			sb.append("**[New]** ");
		}
		return sb.append(escapeUserEchoedFindings(finding))
				.append(" [(view in Melnevo)](")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.append(")").toString();
	}

	@Override
	public String getMelnevoDetailsUrl() {
		return linkProvider.createFindingsDetailLink(finding.getId());
	}

	/**
	 * True only when the finding's type id begins with 'kube-score'.
	 */
	@Override
	public boolean isKubernetesReviewComment() {
		return finding.getTypeId().startsWith("kube-score");
	}

	protected boolean isNewFinding() {
		return isNewFinding(finding);
	}

	/**
	 * SameLineReviewComment calls this for each of its findings, so all of them are checked
	 * against the same commented commit.
	 */
	protected boolean isNewFinding(TrackedFinding finding) {
		return FindingUtils.findingWasAddedInCommit(finding, commentedCommit);
	}
	public static String escapeUserEchoedFindings(TrackedFinding findings) {
		String[] prefixes = {"Task Tags", "Problem Tags"};
		boolean hasUserEchoedMsg = Arrays.stream(prefixes)
				.anyMatch(findings.getGroupName()::startsWith);
		if(hasUserEchoedMsg && findings.getMessage().contains("@")) {
			return findings.getMessage().replace("@", "\\@");
		}
		return findings.getMessage();
	}
}
