/*
 * Supplies the external upload persister base class with what pre-commit uploads need: the
 * pre-commit commit tree index, an adjuster that covers all commits, and the pre-commit upload
 * type.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import org.jspecify.annotations.NullMarked;

/**
 * Handles the persistence of pre-commit uploads into the pre-commit commit tree, adjusting all commits of the tree.
 */
@NullMarked
public class PreCommitRequestChangePersister extends ExternalUploadChangePersisterBase {

	/**
	 * Read-write access to the commit tree index named precommit-commit-tree, which
	 * getCommitTreeIndex hands to the base class.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// Creates a new adjuster on each call, built over timestampAdjustmentIndex.
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
