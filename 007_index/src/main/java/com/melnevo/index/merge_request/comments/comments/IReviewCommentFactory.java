package com.melnevo.index.merge_request.comments.comments;

/** Interface for a review comment factory. */
public interface IReviewCommentFactory {

	/** Creates a specialized review comment for the supported finding type. */
	IReviewComment create(FindingsForReviewComment findingsForReviewComment,
						  ReviewCommentFactoryParameters parameters);

}
