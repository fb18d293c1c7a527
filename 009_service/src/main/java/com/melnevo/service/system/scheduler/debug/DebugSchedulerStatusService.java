/*
 * Produces scheduler diagnostics for one project and lets administrators list or delete queued
 * jobs. The text dump rebuilds the scheduling objects from the project's indexes. The progress
 * index feeds AssignedJobs, which combines with commit descriptors, a TriggerCache and a
 * container-provided PrivilegedTriggerWriteStoreOracle to form a JobQueue. A
 * BestAssignableJobFinder over these then traces its choice of the next job into the same output.
 * The job-queue endpoints build a fresh JobQueue per request through getJobQueue. They either list
 * its jobs sorted by ID or remove chosen jobs, and removal is allowed only while the global
 * scheduling filter is paused.
 */
package com.melnevo.service.system.scheduler.debug;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.BestAssignableJobFinder;
import com.melnevo.core.runtime.impl.scheduling.EJobSelectionMode;
import com.melnevo.core.runtime.impl.scheduling.JobQueue;
import com.melnevo.core.runtime.impl.scheduling.PrivilegedTriggerWriteStoreOracle;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.scheduling.RateLimitingSupport;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helps debugging project schedules (i.e., why are some jobs not scheduled) via a service dumping various things
 * related to scheduling.
 */
@Path("api/projects/{project}/scheduler/debug/status")
public class DebugSchedulerStatusService extends DebugDumpServiceBase {

	@GET
	@Operation(summary = "Get a textual representation of the scheduler status for a single project.", description = "Returns a textual " +
			"representation of the scheduler status for a single project to help with debugging seemingly stuck scheduling.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getSchedulerStatus() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// Catching trigger compilation failures keeps the sections already written and appends the
		// stack trace instead of failing the request; StorageException still propagates to the
		// caller.
		try {
			InternalProjectId projectId = serviceInfo.getInternalId();
			AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(), projectId);
			writer.println("Assigned Jobs:");
			// This single AssignedJobs instance is passed to both the JobQueue and the job finder,
			// so every section works from the same assigned-jobs view.
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
			assignedJobs.getAllJobs().forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Scheduled Jobs:");
			CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(), projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());
			PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle = CDI.current().select(PrivilegedTriggerWriteStoreOracle.class).get();
			JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
					new RateLimitingSupport(), privilegedTriggerWriteStoreOracle);
			jobQueue.getAllJobs().forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Pre-Announcements:");
			jobQueue.getFirstPreAnnouncedCommits().forEach(commit -> writer.println("  " + commit));
			writer.println();

			writer.println("Next Scheduled Job:");
			// ALL_JOBS mode plus a supplier spanning every project's assigned jobs let the finder
			// see assignments beyond this project; the supplier only queries the indexes if the
			// finder calls it.
			BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobQueue, triggerCache, commitDescriptorIndex,
					EJobSelectionMode.ALL_JOBS, allAssignedJobsSupplier(getIndexLayer()));
			// String.indent prefixes each line of a trace message with two spaces and ends it with
			// a newline, so print is enough; trace lines appear before the Result line.
			jobFinder.setTraceWriter(message -> writer.print(message.indent(2)));
			writer.println("  Result: " + jobFinder.findBestAssignableJob());
		} catch (TriggerCompilationException e) {
			writer.println("\n\nFurther output failed due to exception: ");
			e.printStackTrace(writer);
		}
	}

	/**
	 * Returns a supplier that loads the assigned jobs of all projects on its first get call and
	 * returns the same collection afterwards. If the first load throws StorageException, nothing
	 * is cached and the next call tries again.
	 */
	private static SupplierWithException<Collection<JobDescriptor>, StorageException> allAssignedJobsSupplier(
			IndexLayer indexLayer) {
		return new SupplierWithException<>() {

			private Collection<JobDescriptor> retrieved = null;

			@Override
			public Collection<JobDescriptor> get() throws StorageException {
				if (retrieved == null) {
					retrieved = getAllAssignedJobs(indexLayer);
					// The null check in get is what makes caching work, so a non-null result is
					// asserted here.
					CCSMAssert.isNotNull(retrieved);
				}
				return retrieved;
			}

			// Walks every internal project ID in the ProjectIndex, opens that project's progress
			// index and gathers its assigned jobs. Collecting the JobDescriptors into a set
			// collapses descriptors that are equal.
			private static Set<JobDescriptor> getAllAssignedJobs(IndexLayer indexLayer) throws StorageException {
				List<ScheduledJob> assignedJobs = new ArrayList<>();
				ProjectIndex projectIndex = indexLayer.openProjectIndex();
				for (InternalProjectId project : projectIndex.getAllInternalProjectIds()) {
					AnalysisProgressIndexBase projectProgressIndex = AnalysisProgressIndexBase.open(indexLayer,
							project);
					Set<ScheduledJob> allProjectJobs = new AssignedJobs(projectProgressIndex).getAllJobs();
					assignedJobs.addAll(allProjectJobs);
				}
				return assignedJobs.stream().map(scheduledJob -> scheduledJob.getJob()).collect(Collectors.toSet());
			}
		};
	}

	@GET
	@Path("job-queue")
	@Operation(summary = "Get the list of scheduled jobs in the job queue.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<ScheduledJob> getJobsInJobQueue(
			@Parameter(description = "Optional name of a trigger to filter by.") @QueryParam("trigger") String triggerName)
			throws StorageException {
		JobQueue jobQueue = getJobQueue();
		Set<ScheduledJob> jobs;
		// Without the trigger query parameter the whole queue is returned; otherwise only the jobs
		// of that trigger.
		if (triggerName == null) {
			jobs = jobQueue.getAllJobs();
		} else {
			jobs = jobQueue.getJobsForTrigger(triggerName);
		}
		// The queue yields a set, so sorting by job ID gives the response a fixed order.
		return CollectionUtils.sort(jobs, Comparator.comparing(ScheduledJob::getId));
	}

	@DELETE
	@Path("job-queue")
	@Operation(summary = "Deletes jobs with the given IDs from the job queue. This is an expert service that should only " +
			"be used if all potential consequences of deleting the trigger outside of the scheduler have been understood. The " +
			"scheduler must be paused when calling this service.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteJobFromJobQueue(@RequestBody(description = "The IDs of the jobs in the job queue to delete.") Set<Long> jobIds,
									  @Parameter(description = "Whether pre-announcements should be discarded. This is only relevant for " +
											  "jobs from pre-announcing triggers that have a non-null input commit. Defaults to true.") @DefaultValue("true") @QueryParam("discard-pre-announcements") boolean discardPreAnnouncements)
			throws StorageException {

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);
		ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		// Deletion is refused with HTTP 400 unless the scheduling filter read from the global
		// WorkerIndex is in PAUSED mode.
		if (projectSchedulingFilter.getSchedulingMode() != ProjectSchedulingFilter.ESchedulingMode.PAUSED) {
			throw new BadRequestException("Scheduling mode must be " + ProjectSchedulingFilter.ESchedulingMode.PAUSED + " when deleting jobs.");
		}

		// Every requested ID is matched against the queue before anything is removed, so a request
		// naming an unknown ID deletes nothing. For example, IDs {3, 7} with only job 3 queued
		// gives a 404 naming 7, and job 3 stays.
		Set<Long> seenJobIds = new HashSet<>();
		List<ScheduledJob> jobsToDelete = new ArrayList<>(jobIds.size());
		JobQueue jobQueue = getJobQueue();
		for (ScheduledJob job : jobQueue.getAllJobs()) {
			if (jobIds.contains(job.getId())) {
				jobsToDelete.add(job);
				seenJobIds.add(job.getId());
			}
		}

		Set<Long> missingJobIds = CollectionUtils.differenceSet(jobIds, seenJobIds);
		if (!missingJobIds.isEmpty()) {
			throw new NotFoundException("Unable to find jobs with IDs: " + StringUtils.concat(missingJobIds, ", "));
		}

		// Jobs are handled one at a time. If discarding pre-announcements fails, jobs handled
		// earlier stay deleted, and the current job is already removed, before the 500 is thrown.
		for (ScheduledJob job : jobsToDelete) {
			jobQueue.removeJob(job);
			if (discardPreAnnouncements) {
				try {
					jobQueue.discardPreAnnouncements(job);
				} catch (TriggerCompilationException e) {
					throw new InternalServerErrorException("Trigger compilation error while discarding pre-announcements. " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Builds a JobQueue from the same indexes and collaborators as generateDump, but turns trigger
	 * compilation errors into HTTP 500 instead of partial output.
	 */
	private JobQueue getJobQueue() throws StorageException {
		try {
			InternalProjectId projectId = serviceInfo.getInternalId();
			AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(), projectId);
			CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(), projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
			return new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
					new RateLimitingSupport(), CDI.current().select(PrivilegedTriggerWriteStoreOracle.class).get());
		} catch (TriggerCompilationException e) {
			throw new InternalServerErrorException("Error while compiling triggers: " + e.getMessage(), e);
		}
	}

}
