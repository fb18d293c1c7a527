package com.melnevo.index.blacklisting;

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

/** Determines which {@link FindingBlacklistCommit}s have to be persisted. */
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Prefix for the finding flagging uploads in the log. */
	public static final String FINDING_BLACKLISTING_PREFIX = "finding-blacklisting";

	/** Name of the index holding the commit tree. */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";

	/** Repository identifier. */
	public static final String FINDING_BLACKLIST_REPOSITORY_IDENTIFIER = "Finding flagging uploads";

	/** The branching layer of the finding blacklist staging index. */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	/** The commit tree of the finding blacklist uploads. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return findingBlacklistStagingBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		// Nodes that the adjuster drops are passed to reportSkippedNode rather than silently
		// ignored.
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

}
