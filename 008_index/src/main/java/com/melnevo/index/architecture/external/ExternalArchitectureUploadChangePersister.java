/*
 * Plugs the architecture upload into the shared external-upload persisting flow of its base class
 * by supplying the upload type, the commit tree index and a node adjuster. The commit tree index
 * is injected read-write under the retriever's commit tree name, so the persister and the
 * retriever work on the same named tree.
 */
package com.melnevo.index.architecture.external;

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
 * {@link IExternalUploadChangePersister} for {@link ExternalArchitectureUploadIndex}
 */
@NullMarked
public class ExternalArchitectureUploadChangePersister extends ExternalUploadChangePersisterBase {

	/** {@link CommitTreeIndex} for this index's updates. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = ExternalArchitectureUploadChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * @return The {@link CommitTreeIndex} for this index's updates.
	 */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// A new adjuster is built on every call from the mapping as stored at that moment, and
		// every node it skips is handed to the inherited reportSkippedNode.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				node -> reportSkippedNode(node));
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
	}
}
