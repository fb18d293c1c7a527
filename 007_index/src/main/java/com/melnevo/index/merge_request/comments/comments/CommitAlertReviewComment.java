/*
 * Adapts a commit alert into a review comment that is always rated red and has no secondary
 * locations. One comparison drives its behaviour: whether the commit that raised the alert equals
 * the commented commit. If they match, the comment keeps the alert's full expected clone location
 * and both texts carry a "New" label. Otherwise it keeps only the file path and omits the label.
 * Both texts end with a link built from the alert commit.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.commit_alert.CommitAlert;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

public class CommitAlertReviewComment implements IReviewComment {

	private final CommitAlert commitAlert;
	private final MelnevoCommitLinkProvider linkProvider;
	private final CommitDescriptor commentedCommit;
	private final CommitDescriptor alertCommit;

	public CommitAlertReviewComment(CommitAlert commitAlert, CommitDescriptor commentedCommit,
			CommitDescriptor alertCommit, MelnevoCommitLinkProvider linkProvider) {
		this.commitAlert = commitAlert;
		this.commentedCommit = commentedCommit;
		this.alertCommit = alertCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return ETrafficLightColor.RED;
	}

	@Override
	public ElementLocation getLocation() {
		// A matching commit keeps the full location. If that location is a text region, the
		// default getStartLine in IReviewComment reads its raw start line; the file-only location
		// makes getStartLine fall back to 1.
		if (alertCommit.equals(commentedCommit)) {
			return commitAlert.getContext().getExpectedCloneLocation();
		}

		// for other commits, only the file of the alert location is used
		return new ElementLocation(commitAlert.getContext().getExpectedCloneLocation().getUniformPath());
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.emptyList();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Alert] ");
		if (isNewFinding()) {
			sb.append("[New] ");
		}
		// The plain text unescapes Markdown escapes in the message, while getMarkdownText passes
		// it on unchanged. The URL follows on its own line.
		return sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(commitAlert.getMessage()))
				.append("\n").append(getMelnevoCommitDetailUrl()).toString();
	}

	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();
		sb.append(COMMIT_ALERT_MARKDOWN_COMMENT_START);
		if (isNewFinding()) {
			sb.append("**[New]** ");
		}
		return sb.append(commitAlert.getMessage())
				.append(" [(view in Melnevo)](")
				.append(getMelnevoCommitDetailUrl())
				.append(")")
				.toString();
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		// The link is built from the alert commit, not the commented commit, so comments on other
		// commits still point at the commit that raised the alert.
		return linkProvider.createCommitAlertDetailsLink(alertCommit);
	}

	private boolean isNewFinding() {
		return alertCommit.equals(commentedCommit);
	}

	@Override
	public String getCategory() {
		return COMMIT_ALERT_CATEGORY;
	}

	@Override
	public String getGroup() {
		return NO_CATEGORY;
	}

	public static final String COMMIT_ALERT_MARKDOWN_COMMENT_START = "**[Alert]** ";
}
