/*
 * Once the base class has added commit-tree nodes for uploaded commits, those commits are recorded
 * as QUEUED in the external analysis status index, and a node reported as skipped is recorded as
 * SKIPPED with an explanatory message. Both paths go through markUploadsAs. It reads the current
 * statuses, builds fresh status infos (from the uploads' commit infos) for commits that have none,
 * and pairs existing ones with copies. It then appends a processing step to each new status, or
 * only refreshes the timestamp of an identical latest step. Finally it writes all old/new pairs
 * back in one update.
 */
package com.melnevo.index.external.update;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Change retriever for external analysis uploads. Records the processing status of the uploaded commits in the
 * external analysis status index.
 */
@AnalysisStep(hints = {
		EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS
})
public class ExternalAnalysisResultsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Also names the commit tree index injected at the field below, so the two must stay in sync.
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	// Upload layer of the result index; markUploadsAs reads upload commit infos from it.
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalAnalysisResultBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	@Override
	protected void processCommitsAfterNodesWereAdded(List<ParentedCommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
		super.processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);
		// Runs after the base class has added the nodes, and carries no status messages.
		markUploadsAs(EExternalAnalysisProcessingStatus.QUEUED, commitsThatNodesWereAddedFor, Collections.emptyList());
	}

	private void markUploadsAs(EExternalAnalysisProcessingStatus processingStatus,
							   List<? extends CommitDescriptor> commits, List<String> statusMessages)
			throws StorageException {
		// The loop below pairs oldStatuses.get(i) with commits.get(i), so it relies on the
		// returned list lining up with the commits by position, with null where a commit has no
		// status yet.
		List<@Nullable ExternalAnalysisStatusInfo> oldStatuses = statusIndex.getStatus(commits);
		List<CommitDescriptor> commitsWithoutExistingStatus = new ArrayList<>();
		for (int i = 0; i < oldStatuses.size(); i++) {
			if (oldStatuses.get(i) == null) {
				commitsWithoutExistingStatus.add(commits.get(i));
			}
		}
		PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();

		List<ExternalAnalysisStatusInfo> newStatusWithoutOldStates = markUploadsWithoutOldState(
				commitsWithoutExistingStatus);

		// A null first element marks a status that did not exist before, as opposed to the updated
		// pairs added below.
		newStatusWithoutOldStates.forEach(status -> oldAndNewStatuses.add(null, status));

		for (ExternalAnalysisStatusInfo existingOldStatus : CollectionUtils.filter(oldStatuses, Objects::nonNull)) {
			// Each existing status is paired with an instance built from it; the steps below are
			// applied to the second element only, so the first still holds the stored state for
			// the update call.
			ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo
					.copy(existingOldStatus, () -> CCSMAssert.fail("Should not happen"));
			oldAndNewStatuses.add(existingOldStatus, newStatus);
		}

		for (ExternalAnalysisStatusInfo externalAnalysisStatusInfo : oldAndNewStatuses.getSecondList()) {
			// getLast gives null for an empty step list, which the null check below handles by
			// appending a first step.
			ExternalAnalysisProcessingStepInfo mostRecentExternalAnalysisProcessingStepInfo = CollectionUtils
					.getLast(externalAnalysisStatusInfo.getProcessingSteps());
			// Example: marking a commit QUEUED with no messages a second time, while its last step
			// is already QUEUED with no messages, only refreshes that step's timestamp.
			if (mostRecentExternalAnalysisProcessingStepInfo != null && mostRecentExternalAnalysisProcessingStepInfo
					.hasEqualProperties(statusMessages, processingStatus, true)) {
				// To keep the status history clean, we update only the latest timestamp instead of adding the
				// same information again
				mostRecentExternalAnalysisProcessingStepInfo.updateTimestamp();
			} else {
				ExternalAnalysisProcessingStepInfo stepInfo = new ExternalAnalysisProcessingStepInfo(processingStatus,
						true);
				if (!statusMessages.isEmpty()) {
					stepInfo.addMessages(statusMessages);
				}
				externalAnalysisStatusInfo.addProcessingStep(stepInfo);
			}
		}
		statusIndex.updateStatuses(oldAndNewStatuses);
	}

	private List<ExternalAnalysisStatusInfo> markUploadsWithoutOldState(List<CommitDescriptor> commits)
			throws StorageException {
		List<ExternalAnalysisStatusInfo> newStatues = new ArrayList<>();
		// The cast requires the injected upload layer to be a CommitLayeringBranchingLayer. The
		// returned infos are read by the same index as the commits, with null where no upload
		// exists.
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalUploadIndexBase
				.loadCommitInfos((CommitLayeringBranchingLayer) externalAnalysisResultBranchingLayer, commits);

		for (int i = 0; i < commits.size(); i++) {
			CommitDescriptor commit = commits.get(i);
			ExternalAnalysisCommitInfo commitInfo = commitInfos.get(i);
			ExternalAnalysisStatusInfo newStatus;
			if (commitInfo == null) {
				// If there is no external analysis upload at this commit, we create an empty status info
				newStatus = new ExternalAnalysisStatusInfo(commit, true, 0L);
			} else {
				newStatus = new ExternalAnalysisStatusInfo(commit, true, commitInfo.getUploadTimestamp());
				// Records which partition the upload belongs to, so the status can be tied to that
				// upload.
				newStatus.addPartition(commitInfo.getPartition());
			}
			newStatues.add(newStatus);
		}
		return newStatues;
	}

	/**
	 * Marks the uploads of a node that was skipped for dating before the first code commit as skipped.
	 */
	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		// The descriptor is rebuilt from the node's branch and its original timestamp.
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(node.getBranchName(),
				node.getOriginalTimestamp());
		try {
			markUploadsAs(EExternalAnalysisProcessingStatus.SKIPPED, List.of(commit),
					Collections.singletonList("Upload was skipped as it dates before the first code commit."));
		} catch (StorageException e) {
			// The override declares no checked exception, so a storage failure is only logged and
			// the skipped status is not written.
			LOGGER.error(e);
		}
	}
}
