/*
 * Plugs the architecture upload into the shared external-upload change retrieval of its base
 * class: it names the commit tree index for architecture uploads, reads the upload commits from
 * the upload index, and builds the node adjuster. COMMIT_TREE_INDEX_NAME is the shared name under
 * which the persister, the content updater and the upload index's value retriever open the same
 * commit tree.
 */
package com.melnevo.index.architecture.external;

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
 * {@link IExternalUploadChangeRetriever} for {@link ExternalArchitectureUploadIndex}
 */
@NullMarked
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Name of the {@link CommitTreeIndex} for external architecture uploads. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-architecture-commit-tree";

	/** {@link ExternalArchitectureUploadIndex} to detect uploads for commits. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalArchitectureUploadIndex externalUploadIndex;

	/** {@link CommitTreeIndex} for storing the update's commit tree. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * @return The {@link CommitTreeIndex} for this index's updates.
	 */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		// The commits are the keys of the upload index, one per stored upload, returned as a set
		// that the index builds fresh on each call.
		return externalUploadIndex.getCommits();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// Built the same way as in the persister: the first-code-commit mapping is read on each
		// call, and skipped nodes go to reportSkippedNode.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				node -> reportSkippedNode(node));
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
	}
}
