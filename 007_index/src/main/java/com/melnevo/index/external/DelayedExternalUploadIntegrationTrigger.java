/*
 * Schedules follow-up jobs for external upload sessions that are not yet scheduled, one project at
 * a time. For each project it reads the unscheduled session IDs, then takes a named lock and reads
 * the project's job queue once before handling each session. Each closed session found in the
 * index is marked as scheduled. It then gets either an IntegrateImportedAnalysisResultsTrigger job
 * (no target storage) or a StoreAnalysisResultsInExternalStorageTrigger job, both keyed to the
 * session's commit.
 */
package com.melnevo.index.external;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.StoreAnalysisResultsInExternalStorageTrigger;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Finds unscheduled external analysis ({@link ExternalAnalysisImportSessionIndex})
 * sessions and schedules {@link IntegrateImportedAnalysisResultsTrigger} or
 * {@link StoreAnalysisResultsInExternalStorageTrigger} (when the session has a
 * target storage) jobs to trigger the respective integration steps.
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// A StorageException for one project propagates out of the loop, so the remaining projects
		// are not processed in that run.
		for (InternalProjectId project : getAllProjects()) {
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			// An empty result still takes the lock and reads the job queue; the inner loop then
			// does nothing.
			Collection<String> allSessionIds = sessionIndex.getAllUnscheduledSessionIds();
			if (!allSessionIds.isEmpty()) {
				LOGGER.info("Processing sessions " + allSessionIds + " for project " + project);
			}
			// The lock name is the integrate trigger's class name, so reading the queue and the
			// duplicate check below run under the same lock as any other caller obtaining that
			// name.
			Lock lock = lockProvider.obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
			lock.lock();
			try {
				DurableSet<ScheduledJob> jobQueue = getScheduledJobs(indexLayer, project);
				for (String sessionId : allSessionIds) {
					scheduleIntegrationJob(project, sessionIndex, sessionId, jobQueue);
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private List<InternalProjectId> getAllProjects() throws StorageException {
		return indexLayer.openProjectIndex().getAllInternalProjectIds();
	}

	private static ExternalAnalysisImportSessionIndex openSessionIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	private void scheduleIntegrationJob(InternalProjectId internalProjectId,
			ExternalAnalysisImportSessionIndex sessionIndex, String sessionId, DurableSet<ScheduledJob> jobQueue)
			throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);

		// A session ID without session info is only logged and is not marked as scheduled.
		if (session.isEmpty()) {
			LOGGER.warn("Session with ID " + sessionId + " not found in session index");
			return;
		}

		PublicProjectId publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		// Open sessions return before marking, so they stay unmarked and are logged again on each
		// run until committed.
		if (session.get().isOpen()) {
			LOGGER.error("Integration of open external upload session in project " + publicProjectId + " with ID "
					+ sessionId + " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}

		LOGGER.info("Scheduling integration job for delayed external upload: " + session);

		// Marking happens before the duplicate check, so a session whose commit already has a
		// queued integrate job is still marked but gets no new job. If marking returns false,
		// nothing is scheduled.
		if (!sessionIndex.markSessionAsScheduled(session.get())) {
			return;
		}

		CommitDescriptor schedulingCommit = getSchedulingCommit(session.get());

		// Only schedule the integration trigger if the session has no target
		// storage. Otherwise the payload is stored in the external storage by
		// StoreAnalysisResultsInExternalStorageTrigger.
		if (session.get().getTargetStorage() == null) {

			// Deduplicates by commit: if sessions A and B share commit C, the first one queued
			// yields one integrate job for C and later ones are skipped.
			if (isIntegrateTriggerAlreadyScheduled(schedulingCommit, jobQueue)) {
				return;
			}

			JobDescriptor integrationJob = new JobDescriptor(internalProjectId, publicProjectId,
					IntegrateImportedAnalysisResultsTrigger.class, schedulingCommit,
					"Scheduled to integrate external data for session " + session.get());

			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
		} else {
			JobDescriptor integrationJob = new JobDescriptor(internalProjectId, publicProjectId,
					StoreAnalysisResultsInExternalStorageTrigger.class, schedulingCommit,
					"External analysis results were uploaded.");

			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
		}
	}

	private static DurableSet<ScheduledJob> getScheduledJobs(IndexLayer indexLayer, InternalProjectId project)
			throws StorageException {
		// The queue comes from the non-historized progress index of the resolved project, not from
		// the historized project storage system used for sessions.
		ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
				ProjectAnalysisProgressIndex.class, indexLayer.resolveProject(project));
		return projectProgressIndex.createJobQueueSet();
	}

	/** Similar to {@link #isIntegrateTriggerAlreadyScheduled(CommitDescriptor, DurableSet)} */
	public static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor schedulingCommit, IndexLayer indexLayer,
			InternalProjectId project) throws StorageException {
		// Public variant for callers without a queue at hand; it reads the job queue afresh on
		// each call.
		return getScheduledJobs(indexLayer, project).stream().anyMatch(job -> isIntegrateTriggerWithCommit(job,
				schedulingCommit));
	}

	private static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor schedulingCommit,
			DurableSet<ScheduledJob> jobQueue) {
		return jobQueue.stream().anyMatch(job -> isIntegrateTriggerWithCommit(job, schedulingCommit));
	}

	private static boolean isIntegrateTriggerWithCommit(ScheduledJob job, CommitDescriptor schedulingCommit) {
		// A job matches only if its trigger name equals the integrate trigger's class name and its
		// scheduling commit equals the given commit.
		return IntegrateImportedAnalysisResultsTrigger.class.getName().equals(job.getTriggerName())
				&& job.getSchedulingCommit().equals(schedulingCommit);
	}

	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		// The scheduling commit is the session's own commit, which the duplicate check and both
		// job descriptors share.
		return session.getCommit();
	}

}
