/*
 * Gives the external upload persister base the named finding-exclusion commit tree, the upload
 * type and a node adjuster. The adjuster is built from each branch's first code commit and the
 * timestamp adjustment index, with reportSkippedNode as its callback for nodes it skips.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Persists the contents of new commits that were uploaded to TS via. an external blacklisting API.
 */
@NullMarked
public class FindingBlacklistChangePersister extends ExternalUploadChangePersisterBase {

	/**
	 * The same named tree that the retriever writes and the content updater reads.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The branch mapping is read anew on every call, so each adjuster reflects the first code
		// commits known at that moment.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.FINDING_EXCLUSION;
	}
}
