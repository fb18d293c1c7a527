/*
 * Deletes all stored external analysis results for the commits queued in a deletion index, then
 * schedules a periodic retriever. execute reads the queued commit set and opens four project
 * indexes. It then removes the upload records, import sessions, status entries and archived
 * reports for those commits. It removes the commits from the queue and only then schedules the
 * upload change retriever. An empty queue ends the run at once, so running again after a finished
 * deletion neither deletes nor schedules anything.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalAnalysisUploadsChangeRetriever;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger that deletes the external analysis data of all commits recorded in the
 * {@link ExternalAnalysisDeletionIndex} and afterwards schedules the
 * {@link ExternalAnalysisUploadsChangeRetriever}.
 */
public class DeleteExternalAnalysisResultsTrigger extends PrivilegedTriggerBase {

	@Override
	@SuppressWarnings("unchecked")
	public void execute() throws StorageException, IOException {
		// The trigger works per project, not per commit; any scheduling commit fails this
		// assertion.
		CCSMAssert.isTrue(jobDescriptor.getSchedulingCommit() == null, "Must not be scheduled with commit");

		InternalProjectId internalProjectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		// This one set is used for every deletion below and is then removed from the queue as a
		// whole.
		Set<CommitDescriptor> commits = externalAnalysisDeletionIndex.getCommits();
		if (commits.isEmpty()) {
			// if deletion was already done don't trigger a schedule
			return;
		}
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisReportArchiveIndex archiveIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null);
		ExternalAnalysisUploadIndex uploadIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisUploadIndex.class, null);
		// Opening the indexes only after the empty check means a run with no queued commits opens
		// only the deletion index.
		deleteInternalData(commits, statusIndex, sessionIndex, archiveIndex, uploadIndex);
		// The commits leave the deletion index only after every deletion step has returned; if one
		// of them throws, the commits stay queued.
		externalAnalysisDeletionIndex.removeCommits(commits);

		// Reached only when at least one commit's data was deleted; the retriever is scheduled
		// under the external analysis connector id.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedPeriodicTrigger(indexLayer,
				internalProjectId, ExternalAnalysisUploadsChangeRetriever.class,
				EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId(),
				SchedulingReason.of("Scheduled due to deleted external analysis uploads"));
	}

	/**
	 * Deletes in a fixed order: upload records, then sessions and statuses, then archive entries,
	 * each for the same commit set.
	 */
	private static void deleteInternalData(Set<CommitDescriptor> commits,
										   ExternalAnalysisStatusIndex statusIndex,
										   ExternalAnalysisImportSessionIndex sessionIndex,
										   ExternalAnalysisReportArchiveIndex archiveIndex,
										   ExternalAnalysisUploadIndex uploadIndex) throws StorageException {
		deleteFromExternalAnalysisUploads(commits, uploadIndex);
		// The set is copied into a list because the session and status lookups take a List.
		deleteCommitStatusInfo(new ArrayList<>(commits), statusIndex, sessionIndex);
		archiveIndex.removeEntriesForCommits(commits);
	}

	/**
	 * Deletes the upload sessions and the status info for all uploads in the given
	 * {@link CommitDescriptor}s.
	 */
	private static void deleteCommitStatusInfo(
			List<CommitDescriptor> commits,
			ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Session ids are gathered before anything is deleted, since afterwards the commits can no
		// longer be mapped to their sessions.
		Set<String> sessionIds = sessionIndex.getSessionIdsForCommits(commits);
		sessionIndex.deleteSessions(sessionIds);
		// Reading and removing the statuses happen as one step, under the lock that runWithLock
		// holds on the status index.
		statusIndex.runWithLock(lockedIndex -> {
			List<ExternalAnalysisStatusInfo> statusInfos = lockedIndex.getStatus(commits);
			lockedIndex.removeStatuses(statusInfos);
		});
	}

	private static void deleteFromExternalAnalysisUploads(
			Set<CommitDescriptor> commits,
			ExternalAnalysisUploadIndex uploadIndex) throws StorageException {
		uploadIndex.removeCommits(commits);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
