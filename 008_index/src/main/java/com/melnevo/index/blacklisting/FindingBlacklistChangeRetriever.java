/*
 * Feeds the external upload retriever base the commits staged in the finding blacklist staging
 * index, and the named commit tree that receives their nodes. It builds the same first-code-commit
 * node adjuster as the persister and reports the finding-exclusion upload type.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Retrieves new commits from an external blacklisting API.
 */
@NullMarked
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/**
	 * Commit tree index name used for external finding blacklists.
	 */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex findingBlacklistStagingIndex;

	/**
	 * Opened read-write here, unlike the read-only access used by the content updater.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Returns every commit descriptor the staging index holds, with no filtering in this
		// class.
		return findingBlacklistStagingIndex.getCommits();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// Built per call from the current branch-to-first-code-commit mapping, constructed exactly
		// as in the persister, with reportSkippedNode as the callback for skipped nodes.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.FINDING_EXCLUSION;
	}
}
