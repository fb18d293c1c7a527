package com.melnevo.index.merge_request.comments.comments;

/** Creates specialized review comments for multiple findings of the same type. */
public class IdenticalFindingTypeReviewCommentFactory implements IReviewCommentFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
								 ReviewCommentFactoryParameters parameters) {
		// Only the commented commit and link provider are used; the other parameters are ignored
		// by this comment type.
		return new IdenticalFindingTypeReviewComment(findingsForReviewComment, parameters.commentedCommit(),
				parameters.linkProvider());
	}
}
