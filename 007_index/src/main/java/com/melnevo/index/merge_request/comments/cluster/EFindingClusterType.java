/*
 * Lists the kinds of finding cluster and ties each kind to a supplier of the comment factory that
 * renders it. Clustering strategies tag each cluster with one of these constants, and callers turn
 * the tag into a factory through createCommentProviderFactory.
 */
package com.melnevo.index.merge_request.comments.cluster;

import com.melnevo.index.merge_request.comments.comments.IReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.IdenticalFindingTypeReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.MethodStructureFindingsReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.SingleFindingReviewCommentFactory;

import java.util.function.Supplier;

/**
 * Defines the different types of finding clusters and how to render and resolve them.
 */
public enum EFindingClusterType {

	METHOD_STRUCTURE_FINDINGS(MethodStructureFindingsReviewCommentFactory::new),
	IDENTICAL_FINDING_TYPE(
			IdenticalFindingTypeReviewCommentFactory::new),
	SINGLE_FINDING(SingleFindingReviewCommentFactory::new);

	private final Supplier<IReviewCommentFactory> commentProviderFactorySupplier;

	EFindingClusterType(Supplier<IReviewCommentFactory> commentProviderFactorySupplier) {
		this.commentProviderFactorySupplier = commentProviderFactorySupplier;
	}

	/**
	 * Each call invokes a constructor reference, so every call returns a new factory rather than a
	 * shared one.
	 */
	public IReviewCommentFactory createCommentProviderFactory() {
		return commentProviderFactorySupplier.get();
	}
}
