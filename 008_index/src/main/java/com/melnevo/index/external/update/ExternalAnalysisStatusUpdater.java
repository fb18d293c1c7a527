package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Takes care of updating external analysis statuses.
 */
@NullMarked
public class ExternalAnalysisStatusUpdater {

	private final ExternalAnalysisStatusIndex statusIndex;
	private final ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	public ExternalAnalysisStatusUpdater(ExternalAnalysisStatusIndex statusIndex,
										 ExternalAnalysisUploadIndex externalAnalysisUploadIndex) {
		this.statusIndex = statusIndex;
		this.externalAnalysisUploadIndex = externalAnalysisUploadIndex;
	}

	/**
	 * Updates the statuses for the given commits to the given processing status and also adds the given status
	 * messages to it. If no prior upload status entry for the commit exists, a new one is created and initialized
	 * based on the external upload commits. If a status for a given commit already exists, a new status is created
	 * on the basis of the old one so that old statuses can still be retrieved. For existing statuses, a new
	 * processing step is only added if the most recent processing step (see
	 * {@link ExternalAnalysisStatusInfo#getProcessingSteps()}) differs in status or messages, otherwise the timestamp
	 * of the most recent step is simply updated to the current time. This prevents a lot of status steps from just
	 * repeated processing steps in cases where old uploads continuously get skipped.
	 */
	public void markUploadsAs(EExternalAnalysisProcessingStatus processingStatus,
							  List<? extends CommitDescriptor> commits, List<String> statusMessages) throws StorageException {
		// Reading, deriving and writing happen under one lock so concurrent updates cannot
		// interleave between getStatus and updateStatuses.
		statusIndex.runWithLock(statusIndexAccess -> {
			PairList<ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();

			// getStatus returns one entry per commit in the same order, with null where no status
			// exists yet; getCommitsWithoutExistingStatus relies on that index alignment.
			List<@Nullable ExternalAnalysisStatusInfo> oldStatuses = statusIndexAccess.getStatus(commits);
			// New statuses are paired with a null old status, so the index stores them without
			// replacing anything.
			addNewStatusesWithoutExistingOldStatuses(commits, oldStatuses, oldAndNewStatuses);
			// Existing statuses are copied rather than edited in place, so updateStatuses receives
			// both the old and the new object and the old one stays retrievable.
			copyExistingOldStatusesToNewStatuses(oldStatuses, oldAndNewStatuses);
			// Only the new side of each pair gets the step; the old statuses stay as they were
			// read.
			oldAndNewStatuses.getSecondList().forEach(externalAnalysisStatusInfo -> updateNewStatus(processingStatus, statusMessages, externalAnalysisStatusInfo));
			statusIndexAccess.updateStatuses(oldAndNewStatuses);
		});
	}

	private static void updateNewStatus(EExternalAnalysisProcessingStatus processingStatus,
										List<String> statusMessages,
										ExternalAnalysisStatusInfo statusInfo) {

		List<ExternalAnalysisProcessingStepInfo> oldProcessingSteps = statusInfo.getProcessingSteps();

		// An empty step list yields null here, which always leads to appending a fresh step.
		ExternalAnalysisProcessingStepInfo mostRecentStep = CollectionUtils.getLast(oldProcessingSteps);
		// A repeat of the same status with the same messages only refreshes the timestamp, so
		// repeatedly skipped uploads do not pile up identical steps.
		if (mostRecentStep != null && statusMessages.equals(mostRecentStep.getMessages()) &&
				processingStatus == mostRecentStep.getStatus()) {
			mostRecentStep.updateTimestamp();
			return;
		}

		ExternalAnalysisProcessingStepInfo newStepInfo =
				new ExternalAnalysisProcessingStepInfo(processingStatus, true);
		newStepInfo.addMessages(statusMessages);
		statusInfo.addProcessingStep(newStepInfo);
	}

	/**
	 * Creates statuses for commits that have none yet and adds each with a null old status.
	 */
	private void addNewStatusesWithoutExistingOldStatuses(List<? extends CommitDescriptor> commits,
														  List<@Nullable ExternalAnalysisStatusInfo> oldStatuses,
														  PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses) throws StorageException {
		List<ExternalAnalysisStatusInfo> newStatusWithoutOldStates =
				markUploadsWithoutOldState(getCommitsWithoutExistingStatus(commits, oldStatuses));
		newStatusWithoutOldStates.forEach(newStatus -> oldAndNewStatuses.add(null, newStatus));
	}

	private static void copyExistingOldStatusesToNewStatuses(List<@Nullable ExternalAnalysisStatusInfo> oldStatuses,
															 PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses) {
		for (ExternalAnalysisStatusInfo existingOldStatus : CollectionUtils.filter(oldStatuses,
				Objects::nonNull)) {
			ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(existingOldStatus,
					() -> CCSMAssert.fail("Should not happen"));
			oldAndNewStatuses.add(existingOldStatus, newStatus);
		}
	}

	private static List<CommitDescriptor> getCommitsWithoutExistingStatus(List<? extends CommitDescriptor> commits,
																		  List<@Nullable ExternalAnalysisStatusInfo> oldStatuses) {
		List<CommitDescriptor> commitsWithoutExistingStatus = new ArrayList<>();
		// Iterates over oldStatuses and indexes commits with the same i, so both lists must have
		// equal length and order.
		for (int i = 0; i < oldStatuses.size(); i++) {
			if (oldStatuses.get(i) == null) {
				commitsWithoutExistingStatus.add(commits.get(i));
			}
		}
		return commitsWithoutExistingStatus;
	}

	/**
	 * The given commits are commits for which no prior upload status exists. For each of these commits, a new upload
	 * status object is created based on the corresponding external upload commit info.
	 */
	private List<ExternalAnalysisStatusInfo> markUploadsWithoutOldState(
			List<CommitDescriptor> commits) throws StorageException {

		List<ExternalAnalysisStatusInfo> newStatuses = new ArrayList<>(commits.size());
		// Commit infos are fetched in batches of COMMIT_INFO_BATCH_SIZE; for example 2500 commits
		// lead to three lookups of 1000, 1000 and 500.
		for (List<CommitDescriptor> batch : Lists.partition(commits, ExternalAnalysisUploadsChangeRetriever.COMMIT_INFO_BATCH_SIZE)) {
			List<@Nullable ExternalAnalysisCommitInfo> commitInfos = externalAnalysisUploadIndex.getCommitInfos(batch);
			// getCommitInfos returns one entry per batch element in the same order, so position i
			// in both lists refers to the same commit.
			for (int i = 0; i < batch.size(); i++) {
				CommitDescriptor commit = batch.get(i);
				ExternalAnalysisCommitInfo commitInfo = commitInfos.get(i);
				if (commitInfo == null) {
					// Without upload info, the status starts with timestamp 0 and carries no
					// partition metadata.
					newStatuses.add(new ExternalAnalysisStatusInfo(commit, true, 0, false));
				} else {
					ExternalAnalysisStatusInfo newStatus = new ExternalAnalysisStatusInfo(commit, true,
							commitInfo.getUploadTimestamp(), false);
					newStatus.putPartitionMetadata(commitInfo.getPartition(), commitInfo.getUploadTimestamp(),
							commitInfo.getMessage());
					newStatuses.add(newStatus);
				}
			}
		}
		return newStatuses;
	}
}
