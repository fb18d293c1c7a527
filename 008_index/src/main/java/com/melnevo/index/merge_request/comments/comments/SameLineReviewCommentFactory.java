/*
 * Creates a SameLineReviewComment for a group of findings, taking the commented commit and the
 * link provider from the factory parameters.
 */
package com.melnevo.index.merge_request.comments.comments;

/**
 * Review comment factory creating {@link SameLineReviewComment}s.
 */
public class SameLineReviewCommentFactory implements IReviewCommentFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
			ReviewCommentFactoryParameters parameters) {
		return new SameLineReviewComment(findingsForReviewComment, parameters.commentedCommit(),
				parameters.linkProvider());
	}
}
