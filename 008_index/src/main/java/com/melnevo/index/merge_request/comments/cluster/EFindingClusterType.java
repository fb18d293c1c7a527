package com.melnevo.index.merge_request.comments.cluster;

import com.melnevo.index.merge_request.comments.comments.ContiguousLinesSameTypeReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.IReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.IdenticalFindingTypeReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.MethodStructureFindingsReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.SameLineReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.SingleFindingReviewCommentFactory;

import java.util.function.Supplier;

/**
 * Available types of finding clusters.
 */
public enum EFindingClusterType {

	/*
	 * WARNING: Cluster types listed with the highest priority must be listed first in the enum
	 */

	/**
	 * Method structure findings (e.g. method findings combined with control flow graph findings in the same method).
	 *
	 * @see MethodStructureFindingsClusterStrategy
	 */
	METHOD_STRUCTURE_FINDINGS(MethodStructureFindingsReviewCommentFactory::new),

	/**
	 * Multiple identical findings of the same type for a single finding type, e.g. six missing interface comments
	 * or five public class attributes.
	 *
	 * @see com.melnevo.index.merge_request.comments.IdenticalFindingTypeClusterStrategy
	 */
	IDENTICAL_FINDING_TYPE(IdenticalFindingTypeReviewCommentFactory::new),

	/**
	 * Multiple findings of the same type in contiguous or almost contiguous lines.
	 * @see ContiguousLinesSameTypeClusterStrategy
	 */
	CONTIGUOUS_LINES_SAME_TYPE(ContiguousLinesSameTypeReviewCommentFactory::new),

	/**
	 * Multiple findings on the same precise code region of different types, e.g. two additional methods, a package
	 * cycle and an unwanted call on {@code com.melnevo.server.ui.css} lines 19-21.
	 *
	 * @see SameLineClusterStrategy
	 */
	SAME_LINE_MULTI_FINDING(SameLineReviewCommentFactory::new),

	/**
	 * A single finding is not clustered together with any other finding.
	 *
	 * @see SingleFindingClusterStrategy
	 */
	SINGLE_FINDING((SingleFindingReviewCommentFactory::new));

	/**
	 * A supplier is stored so that every call gets a fresh factory, rather than all calls sharing
	 * one instance across enum users.
	 */
	private final Supplier<IReviewCommentFactory> commentProviderFactorySupplier;

	/**
	 * Declaration order matters: the warning above requires higher-priority cluster types to come
	 * first, so reordering constants changes which cluster wins.
	 */
	EFindingClusterType(Supplier<IReviewCommentFactory> commentProviderFactorySupplier) {
		this.commentProviderFactorySupplier = commentProviderFactorySupplier;
	}

	/**
	 * Creates a comment provider factory for this finding cluster type.
	 */
	public IReviewCommentFactory createCommentProviderFactory() {
		// A new factory is returned on every call.
		return commentProviderFactorySupplier.get();
	}
}
