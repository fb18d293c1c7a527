/*
 * Creates contiguous-lines review comments, taking only the commented commit and link provider
 * from the factory parameters and ignoring the other parameter fields.
 */
package com.melnevo.index.merge_request.comments.comments;

/**
 * Creates {@link ContiguousLinesSameTypeReviewComment} instances.
 */
public class ContiguousLinesSameTypeReviewCommentFactory implements IReviewCommentFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment, ReviewCommentFactoryParameters parameters) {
		return new ContiguousLinesSameTypeReviewComment(findingsForReviewComment, parameters.commentedCommit(), parameters.linkProvider());
	}
}
