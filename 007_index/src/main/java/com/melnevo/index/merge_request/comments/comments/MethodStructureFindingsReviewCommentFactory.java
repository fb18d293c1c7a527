package com.melnevo.index.merge_request.comments.comments;

/** Creates specialized review comments for a set of findings which affect the method structure. */
public class MethodStructureFindingsReviewCommentFactory implements IReviewCommentFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
								 ReviewCommentFactoryParameters parameters) {
		// Only the commented commit and link provider are passed; the remaining parameters are not
		// used by this comment type.
		return new MethodStructureFindingsReviewComment(findingsForReviewComment, parameters.commentedCommit(),
				parameters.linkProvider());
	}
}
