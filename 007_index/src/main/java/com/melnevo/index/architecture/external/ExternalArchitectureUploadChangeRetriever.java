package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Retrieves changes for architecture uploads. Commit nodes describing the uploads are created from the commits stored
 * in the {@link ExternalArchitectureUploadIndex}.
 */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Identifier for this repository. */
	public static final String REPOSITORY_IDENTIFIER = "architecture changes";

	/** Data about external architecture uploads. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalArchitectureUploadIndex externalUploadIndex;

	/** A commit tree mirroring the external uploads nodes. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "external-architecture-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/**
	 * Uploads are turned into commits without parents, one per stored upload key.
	 */
	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		return CollectionUtils.map(externalUploadIndex.getCommits(),
				commit -> new ParentedCommitDescriptor(commit, new CommitDescriptor[0]));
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
