package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Analysis step for external analysis uploads. Picks up all new external analysis commits and adds them to the commit
 * tree index.
 */
@NullMarked
public class ExternalAnalysisUploadsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The number of commits for which to fetch the upload info from the external analysis index. */
	/* package */ static final int COMMIT_INFO_BATCH_SIZE = 1000;

	/** The name of the index into which new nodes for external analyses are inserted. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	private ExternalAnalysisStatusUpdater externalAnalysisStatusUpdater;

	/**
	 * Insertion order is kept and duplicates are dropped, so each branch gets exactly one
	 * post-trigger action.
	 */
	private final Set<String> branchesWithSkippedNodes = new LinkedHashSet<>();

	/**
	 * Runs after the index fields are injected; constructing the updater earlier would capture
	 * null indexes.
	 */
	@PostStepParameterInjection
	private void createExternalAnalysisStatusUpdater() {
		externalAnalysisStatusUpdater = new ExternalAnalysisStatusUpdater(statusIndex, externalAnalysisUploadIndex);
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		// The storage layout is migrated before reading so that getCommits sees data in the
		// current layout.
		externalAnalysisUploadIndex.migrateInternalStorageLayout();
		return externalAnalysisUploadIndex.getCommits();
	}

	@Override
	protected void processCommitsAfterNodesWereAdded(List<CommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
		// The base processing runs first, and the new commits are then marked QUEUED with no
		// messages.
		super.processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);

		externalAnalysisStatusUpdater.markUploadsAs(EExternalAnalysisProcessingStatus.QUEUED,
				commitsThatNodesWereAddedFor, Collections.emptyList());
	}

	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		CommitDescriptor skippedCommit = node.getCommitDescriptorWithOriginalTimestamp();
		branchesWithSkippedNodes.add(skippedCommit.getBranchName());
		// A storage failure here is only logged, so a status write error does not stop the
		// adjustment of the remaining nodes.
		try {
			externalAnalysisStatusUpdater.markUploadsAs(EExternalAnalysisProcessingStatus.SKIPPED, List.of(skippedCommit),
					Collections.singletonList(
							"Upload was skipped as it dates before the first code commit."));
		} catch (StorageException e) {
			LOGGER.error(e);
		}
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> getAdditionalPostTriggerActions() {
		// One write pre-announcement on the external-analysis-status store is removed per branch
		// where a node was skipped.
		return branchesWithSkippedNodes.stream().map(branch -> new IPostTriggerAction.RemoveStoreWritePreAnnouncement(
				branch, "external-analysis-status")).toList();
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_ANALYSIS;
	}
}
