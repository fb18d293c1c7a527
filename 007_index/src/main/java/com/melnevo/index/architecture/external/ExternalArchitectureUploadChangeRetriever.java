package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Retrieves changes for architecture uploads. Commit nodes describing the uploads are created from the commits stored
 * in the {@link ExternalArchitectureUploadIndex}.
 */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Identifier for this repository. */
	public static final String REPOSITORY_IDENTIFIER = "architecture changes";

	/** Name of the {@link CommitTreeIndex} for external architecture uploads. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-architecture-commit-tree";

	/** The branching layer of the external architecture uploads. */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer externalUploadBranchingLayer;

	/** A commit tree mirroring the external uploads nodes. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalUploadBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	/**
	 * Nodes are readjusted relative to each branch's first code commit; skipped nodes are reported
	 * through reportSkippedNode.
	 */
	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex
				.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}
}
