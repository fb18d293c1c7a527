/*
 * Supplies the base retriever with the review upload branching layer and the commit tree it builds
 * over review uploads. It holds that commit tree with read-write access under
 * COMMIT_TREE_INDEX_NAME, the name under which ElementReviewChangePersister opens it read-only, so
 * the two stay paired through this constant.
 */
package com.melnevo.index.reviews;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Retrieves code review entries from the {@link ElementReviewUploadIndex}.
 */
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Commit tree index name. */
	public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

	/**
	 * Also returned by ElementReviewChangePersister, so both sides label their commits the same
	 * way.
	 */
	public static final String REPOSITORY_IDENTIFIER = "Review commits";

	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer reviewUploadBranchingLayer;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * @see ExternalUploadChangeRetrieverBase#getCommitTreeIndex()
	 */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/**
	 * @see ExternalUploadChangeRetrieverBase#getUploadBranchingLayer()
	 */
	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return reviewUploadBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}
}
