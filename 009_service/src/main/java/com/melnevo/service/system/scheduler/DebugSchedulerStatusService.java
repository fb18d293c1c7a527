/*
 * Serves a plain-text dump of one project's scheduler state for debugging: the jobs currently
 * assigned, the jobs held in the queue, the first pre-announced commits, and the job the finder
 * would pick next, together with its trace messages. generateDump builds the queue and the finder
 * over the same progress index, commit descriptor index, trigger cache and AssignedJobs instance,
 * so they work from the same inputs as the printed sections. The finder gets the assigned jobs of
 * all projects through a supplier that loads them lazily and keeps them. A
 * TriggerCompilationException ends the dump with its stack trace instead of failing the request.
 */
package com.melnevo.service.system.scheduler;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.BestAssignableJobFinder;
import com.melnevo.core.runtime.impl.scheduling.EJobSelectionMode;
import com.melnevo.core.runtime.impl.scheduling.JobQueue;
import com.melnevo.core.runtime.impl.scheduling.RateLimitingSupport;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.service.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.SupplierWithException;

@Path("api/projects/{project}/debug/scheduler-status")
public class DebugSchedulerStatusService extends DebugDumpServiceBase {

	@GET
	@Operation(summary = "Get a texttual representation of the scheduler status for a single project.", description = "Returns a textual representation of the scheduler status for a single project to help with debugging seemingly stuck scheduling.", tags = {
			"Debugging" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getSchedulerStatus() throws StorageException {
		// The text is produced through the base class, which calls back into generateDump below.
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		try {
			InternalProjectId projectId = serviceInfo.getInternalId();
			AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(),
					projectId);

			writer.println("Assigned Jobs:");
			// One AssignedJobs instance is listed here and then handed to both the queue and the
			// finder, so all sections are built from the same object.
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
			assignedJobs.getAllJobs()
					.forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Scheduled Jobs:");
			CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(),
					projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());

			// A fresh RateLimitingSupport is used, so the queue is built without state from any
			// running scheduler.
			JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
					new RateLimitingSupport());
			jobQueue.getAllJobs()
					.forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Pre-Announcements:");
			jobQueue.getFirstPreAnnouncedCommits()
					.forEach(commit -> writer.println("  " + commit));
			writer.println();

			writer.println("Next Scheduled Job:");
			BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobQueue, triggerCache,
					commitDescriptorIndex, EJobSelectionMode.ALL_JOBS, allAssignedJobsSupplier(getIndexLayer()));
			// String.indent(2) prefixes every line with two spaces and ends the text with a line
			// break, which is why print is used rather than println.
			jobFinder.setTraceWriter(message -> writer.print(message.indent(2)));
			// Trace messages are written while findBestAssignableJob runs, so they appear before
			// the result line.
			writer.println("  Result: " + jobFinder.findBestAssignableJob());
		} catch (TriggerCompilationException e) {
			// Sections already written stay in the output; the stack trace is appended and the
			// exception is not rethrown.
			writer.println("\n\nFurther output failed due to exception: ");
			e.printStackTrace(writer);
		}
	}

	/**
	 * Each call creates a separate cache, so one dump reads the assigned jobs of all projects at
	 * most once, and not at all if the finder never calls get.
	 */
	private static SupplierWithException<Collection<JobDescriptor>, StorageException> allAssignedJobsSupplier(
			IndexLayer indexLayer) {
		return new SupplierWithException<>() {

			private Collection<JobDescriptor> retrieved = null;

			@Override
			public Collection<JobDescriptor> get() throws StorageException {
				// A null field means nothing has been loaded yet; the assertion makes sure a
				// loaded value is never null, so later calls cannot trigger a reload.
				if (retrieved == null) {
					retrieved = getAllAssignedJobs(indexLayer);
					CCSMAssert.isNotNull(retrieved);
				}

				return retrieved;
			}

			// Opens the progress index of every project in the project index and gathers the
			// assigned jobs of each one, then maps them to their JobDescriptors; Collectors.toSet
			// keeps only one of any descriptors that are equal.
			private static Set<JobDescriptor> getAllAssignedJobs(IndexLayer indexLayer) throws StorageException {
				List<ScheduledJob> assignedJobs = new ArrayList<>();
				ProjectIndex projectIndex = indexLayer.openProjectIndex();

				for (InternalProjectId project : projectIndex.getAllInternalProjectIds()) {
					AnalysisProgressIndexBase projectProgressIndex = AnalysisProgressIndexBase.open(indexLayer,
							project);
					Set<ScheduledJob> allProjectJobs = new AssignedJobs(projectProgressIndex).getAllJobs();
					assignedJobs.addAll(allProjectJobs);
				}
				return assignedJobs.stream().map(ScheduledJob::getJob).collect(Collectors.toSet());
			}
		};
	}

}
