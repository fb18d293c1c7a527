package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.core.runtime.impl.worker.WorkerThread;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides information on system load, especially on worker execution.
 */
@Path("api/execution-status")
public class ExecutionStatusService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Injected per request by JAX-RS; cancel requests are recorded through it before the message
	 * is sent.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Return the current worker status.
	 */
	@GET
	@Operation(summary = "Get worker status", description = "Retrieves the worker status info.", tags = "System")
	@Path("workers")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<WorkerGroupStatus> getWorkerStatus() throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);

		List<WorkerGroupStatus> result = new ArrayList<>();
		// Revision data is appended only after all groups are built; sorting by process ID
		// afterwards makes the order independent of storage order.
		for (WorkerClusterStatus clusterStatus : workerIndex.getWorkerClusterStatusAccess().listAll()) {
			result.add(new WorkerGroupStatus(clusterStatus));
		}

		for (WorkerGroupStatus workerGroupStatus : result) {
			for (WorkerStatus worker : workerGroupStatus.getWorkers()) {
				appendRevisionInfo(worker);
			}
		}
		result.sort(Comparator.comparing(WorkerGroupStatus::getProcessId));
		return result;
	}

	/**
	 * Cancels the provided {@link CancelTriggerRequestBody#taskName()} if it is currently running.
	 */
	@PUT
	@Operation(summary = "Cancel the provided trigger", description = "Cancels the provided trigger. There are "
			+ "two steps of canceling a trigger. The first is via a flag, the trigger has to look up and may cancel "
			+ "gracefully. The second is via interrupt, where the trigger may be canceled at any operation, which "
			+ "may lead to inconsistent data.", tags = "System")
	@Path("workers/{workerId}/cancel")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void cancelTrigger(@PathParam("workerId") String workerId, CancelTriggerRequestBody body) {
		// The event is logged before sending, so it is recorded even if sending the message fails.
		writeCancelTriggerEvent(body);
		// The message goes only to the given worker; whether anything is canceled depends on that
		// worker, and this call returns without waiting.
		serviceInfo.getMessageBroker().sendMessage(workerId,
				JsonUtils.serializeToJSON(new WorkerThread.Messages.CancelTriggerMessage(body.project(),
						body.taskName(), body.commit(), body.interrupt())));
	}

	private void writeCancelTriggerEvent(CancelTriggerRequestBody body) {
		String action;
		// Interrupt is logged as Abort and the flag-only request as Cancel, matching the two
		// cancel steps in the operation description.
		if (body.interrupt()) {
			action = "Abort";
		} else {
			action = "Cancel";
		}
		String message = "%s trigger %s for project %s and commit %s".formatted(action, body.taskName(),
				body.project(), body.commit());
		criticalEventLogger.logCriticalEventMessage(body.project(), message);
	}

	/**
	 * Returns the current job queue, consisting of all the jobs that are currently waiting to be started.
	 */
	@GET
	@Path("queue")
	@Operation(summary = "Get job queue", description = "Retrieves the entire job queue from all projects.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<JobDescriptor> extractJobQueue() throws StorageException {
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		return extractJobQueue(serviceInfo, visibleProjects);
	}

	/**
	 * Extracts all {@link ScheduledJob}s currently scheduled for all the given projects.
	 *
	 * @return A list of {@link JobDescriptor} with the project ID and the earliest schedule time set for each.
	 */
	public static List<JobDescriptor> extractJobQueue(IMelnevoServiceInfo serviceInfo, List<ProjectInfo> projects)
			throws StorageException {
		List<JobDescriptor> jobQueue = new ArrayList<>();
		for (ProjectInfo project : projects) {
			// Null projects and projects being deleted or reanalyzed contribute no jobs.
			if (project == null || project.isDeletingOrReanalyzing()) {
				continue;
			}
			try {
				ProjectAnalysisProgressIndex projectProgressIndex = serviceInfo.getIndexLayer()
						.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project);
				DurableSet<ScheduledJob> jobs = projectProgressIndex.createJobQueueSet();
				jobs.forEach(scheduledJob -> {
					JobDescriptor job = scheduledJob.getJob()
							.copyWithProjectIdAndScheduleTimestamp(project.getPrimaryPublicId(),
									scheduledJob.getEarliestScheduleTimestamp());
					jobQueue.add(job);
				});
			} catch (StorageException e) {
				LOGGER.error(e);
			}
		}
		return jobQueue;
	}

	/**
	 * Returns the current size of the job queue, which consists of all the jobs that are currently waiting to be
	 * started.
	 */
	@GET
	@Path("queue-size")
	@Operation(summary = "Get job queue size", description = "Retrieves size of the entire job queue from all projects.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public JobQueueCountWithDelayedJobs getJobQueueSize() throws StorageException {
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		return getJobQueueSize(serviceInfo.getIndexLayer(), visibleProjects);
	}

	/**
	 * Calculates the size of the total job queue from a list of projects.
	 */
	public static JobQueueCountWithDelayedJobs getJobQueueSize(IndexLayer indexLayer, List<ProjectInfo> projects) {
		// One timestamp is shared by all projects, so every project's delayed count uses the same
		// cutoff.
		long now = System.currentTimeMillis();
		JobQueueCountWithDelayedJobs jobQueueSizes = JobQueueCountWithDelayedJobs.ZERO;
		for (ProjectInfo project : projects) {
			jobQueueSizes = jobQueueSizes.merge(ExecutionStatusService.getJobQueueSize(indexLayer, project, now));
		}
		return jobQueueSizes;
	}

	/**
	 * Counts the jobs in the given project.
	 *
	 * @return The current size of the job queue and the amount of delayed jobs.
	 */
	private static JobQueueCountWithDelayedJobs getJobQueueSize(IndexLayer indexLayer, ProjectInfo project, long now) {
		if (project == null || project.isDeletingOrReanalyzing()) {
			return JobQueueCountWithDelayedJobs.ZERO;
		}
		try {
			ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
					ProjectAnalysisProgressIndex.class, project);
			Set<ScheduledJob> jobQueue = projectProgressIndex.createJobQueueSet();
			// A job counts as delayed only if its earliest start is strictly after now; for
			// example, with three jobs where one starts in five minutes, the result is (3, 1).
			return new JobQueueCountWithDelayedJobs(jobQueue.size(),
					(int) jobQueue.stream().filter(job -> job.getEarliestScheduleTimestamp() > now).count());
		} catch (StorageException e) {
			// Same as skipping the project: a read failure counts as an empty queue.
			LOGGER.error(e);
			return JobQueueCountWithDelayedJobs.ZERO;
		}
	}

	/**
	 * @param worker The {@link WorkerStatus} to fill.
	 */
	private void appendRevisionInfo(WorkerStatus worker) throws StorageException {
		if (worker.getCommit() != null) {
			// A worker that has a commit must also have a project ID; the assertion fails
			// otherwise.
			CCSMAssert.isNotNull(worker.getProjectId(),
					"No project ID set for worker with commit: " + worker.getCommit());
			IndexLayer indexLayer = getIndexLayer();
			Optional<InternalProjectId> internalProjectId = indexLayer.openProjectIndex()
					.tryResolveToInternalId(worker.getProjectId());
			// The project may have been deleted since the worker reported it; revision data is
			// then left unset.
			if (internalProjectId.isEmpty()) {
				return;
			}
			RepositoryLogIndex logIndex = indexLayer.openProjectIndex(internalProjectId.get(), RepositoryLogIndex.class,
					null);
			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(worker.getCommit());
			if (logEntry != null) {
				worker.appendRevisionData(logEntry.toAggregateLogEntryWithPrimaryRepository());
			}
		}
	}

	/**
	 * Contains the current count of jobs in the given projects and the amount of those that were scheduled
	 * to be delayed.
	 *
	 * @param numberOfAllJobs     All jobs in the job queue.
	 * @param numberOfDelayedJobs All jobs that were scheduled to be executed with a delay.
	 */
	public record JobQueueCountWithDelayedJobs(@JsonProperty("numberOfAllJobs") int numberOfAllJobs,
											   @JsonProperty("numberOfDelayedJobs") int numberOfDelayedJobs) {

		private static final JobQueueCountWithDelayedJobs ZERO = new JobQueueCountWithDelayedJobs(0, 0);

		/**
		 * Plain int addition, so totals above Integer.MAX_VALUE wrap around.
		 */
		private JobQueueCountWithDelayedJobs merge(JobQueueCountWithDelayedJobs other) {
			return new JobQueueCountWithDelayedJobs((numberOfAllJobs + other.numberOfAllJobs),
					numberOfDelayedJobs + other.numberOfDelayedJobs);
		}
	}

}
