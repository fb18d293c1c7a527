package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Content updater for external analysis result values and uploads. It writes the analysis results of the uploads
 * recorded in the external analysis commit tree to the {@link ExternalAnalysisValueIndex}, stores the processed
 * commits in the {@link ExternalAnalysisProcessingCommitIndex} and records the processing status of the uploads.
 */
public class ExternalAnalysisResultsContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisValueIndex externalAnalysisValueIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisProcessingCommitIndex externalAnalysisCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "external-analysis-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** Delta of the external analysis {@link CommitTreeIndex}. */
	@DeltaSource.Named(index = CommitTreeIndex.class, name = "external-analysis-commit-tree")
	private KeyDelta commitTreeDelta;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_ANALYSIS;
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	/**
	 * <b>IMPORTANT</b>: make <b>FULLY</b> idempotent (i.e. <b>overwrite</b> any existing entries!).
	 * <br>
	 * In this method we need to ensure the status index is updated on success as well as on failure.
	 * See {@link #updateExternalAnalysisStatus}.
	 */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		/*
		 * Created anew on each call, so it only holds the commits processed in this call.
		 */
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();
		try {
			LOGGER.debug("Processing commits for nodes: {}", commitTreeNodes);
			for (ICommitTreeNode node : commitTreeNodes) {
				ExternalAnalysisCommitInfo commit = externalAnalysisUploadIndex.getCommitInfo(
								node.getCommitDescriptorWithOriginalTimestamp())
						.orElseThrow();
				commitInfoByRevision.put(node.getRevision(), commit);
				String partition = commit.getPartition();

				Set<String> toDelete;
				// The code review findings partition keeps its existing paths; only other
				// partitions drop paths absent from the new upload.
				if ("code-review-findings".equals(
						partition)) {
					// Results of the code review findings partition are not deleted per path
					toDelete = CollectionUtils.emptySet();
				} else {
					// The returned set is modified below, so it must be a set this method may
					// change.
					toDelete = externalAnalysisValueIndex.getPathsWithExternalUploads(partition);
					toDelete.removeAll(commit.getContainedFilePaths());
				}

				Set<String> containedFilePaths = commit.getContainedFilePaths();
				// Results are read and written in batches of 1000 paths to bound the size of each
				// read and write.
				for (List<String> batch : Lists.partition(new ArrayList<>(containedFilePaths), 1000)) {
					externalAnalysisValueIndex.setExternalAnalysisResults(partition, PairList.zip(batch,
							externalAnalysisUploadIndex.getAnalysisResults(commit, batch)));
				}
				// Deletion happens after the writes, and toDelete never holds a path of this
				// upload, so new results are not removed.
				externalAnalysisValueIndex.deleteExternalAnalysisResults(partition, toDelete);
			}

			// Covers only the commits processed in this call, since the map is created per call.
			externalAnalysisCommitIndex.setProcessingCommits(commitInfoByRevision.values());

			// success
			updateExternalAnalysisStatus(null, commitTreeNodes, commitInfoByRevision);
		} catch (Throwable t) {
			// failure
			updateExternalAnalysisStatus(t, commitTreeNodes, commitInfoByRevision);
			// The status is recorded first and the error is then rethrown, so failures still reach
			// the caller.
			throw t;
		}
	}

	/** Records the processing step, successful or failed, for the given nodes in the status index. */
	private void updateExternalAnalysisStatus(Throwable error, List<ICommitTreeNode> commitTreeNodes,
			Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision) throws StorageException {
		var step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.PROCESSING,
				error == null);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		// The order of commits matches commitTreeNodes; updateStatusInIndex relies on this index
		// alignment.
		List<CommitDescriptor> commits = CollectionUtils.map(commitTreeNodes,
				ICommitTreeNode::getCommitDescriptorWithOriginalTimestamp);
		statusIndex.runWithLock(indexAccess -> {
			updateStatusInIndex((ExternalAnalysisStatusIndex.LockedIndexAccess) indexAccess, commitTreeNodes,
					commitInfoByRevision, commits,
					step);
		});
	}

	private static void updateStatusInIndex(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
			List<ICommitTreeNode> commitTreeNodes, Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision,
			List<CommitDescriptor> commits, ExternalAnalysisProcessingStepInfo step) throws StorageException {
		// Statuses are read under the lock and are expected in the same order as the commits
		// passed in.
		List<ExternalAnalysisStatusInfo> oldStatuses = lockedIndexAccess.getStatus(commits);
		PairList<ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();

		for (int i = 0; i < commitTreeNodes.size(); i++) {
			ICommitTreeNode node = commitTreeNodes.get(i);
			CommitDescriptor commit = commits.get(i);
			ExternalAnalysisStatusInfo oldStatus = oldStatuses.get(i);

			// On failure before a node was reached, its info is missing here and the call below
			// would throw.
			ExternalAnalysisCommitInfo commitInfo = commitInfoByRevision.get(node.getRevision());

			// Copies the existing status, or creates one when none exists yet, so earlier steps
			// and metadata are kept.
			var status = ExternalAnalysisStatusInfo.copy(oldStatus,
					() -> new ExternalAnalysisStatusInfo(commit, true, commitInfo.getUploadTimestamp(),
							false));

			status.putPartitionMetadata(commitInfo.getPartition(), commitInfo.getUploadTimestamp(),
					commitInfo.getMessage());
			commitInfo.getTypes().forEach(status::addType);
			status.addProcessingStep(step);
			oldAndNewStatuses.add(oldStatus, status);
		}

		// Old and new statuses are written together while still holding the lock, so no concurrent
		// update is lost between read and write.
		lockedIndexAccess.updateStatuses(oldAndNewStatuses);
	}

	@Override
	protected void markUploadAsFailed(String errorMessage) throws StorageException {
		var step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.FAILED,
				false);
		step.addMessage("Fatal: " + errorMessage);

		CommitDescriptor currentCommit = getSchedulingCommit();

		statusIndex.runWithLock(indexAccess -> {
			var lockedIndex = (ExternalAnalysisStatusIndex.LockedIndexAccess) indexAccess;
			ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(currentCommit);
			// The status may not exist in the index yet, so a new one is created in that case
			var status = ExternalAnalysisStatusInfo.copy(oldStatus,
					() -> new ExternalAnalysisStatusInfo(currentCommit, true, 0, false));
			status.addProcessingStep(step);
			lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
		});
	}
}
