/*
 * Turns grouped findings into one review comment for a single finding, passing along the commented
 * commit and link provider from the parameters, so the comment can mark new findings and link to
 * details.
 */
package com.melnevo.index.merge_request.comments.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Creates {@link SingleFindingReviewComment}s for findings.
 */
public class SingleFindingReviewCommentFactory implements IReviewCommentFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
			ReviewCommentFactoryParameters parameters) {
		List<TrackedFinding> findings = findingsForReviewComment.getFindings();
		// Checked before get(0) below, which would fail on an empty list or quietly use only the
		// first of several findings.
		CCSMAssert.isTrue(findings.size() == 1, () -> "Expecting exactly one finding in single finding " +
				"review comment factory but got: " + findings);

		return new SingleFindingReviewComment(findings.get(0), parameters.commentedCommit(), parameters.linkProvider());
	}

}
