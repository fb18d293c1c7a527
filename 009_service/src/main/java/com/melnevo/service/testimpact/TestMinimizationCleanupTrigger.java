/*
 * Deletes aged test minimization data, run by the maintenance scheduler from the cron expression
 * at minute 0 of every fourth hour. For every project it walks all jobs in the project's jobs
 * index and judges each job's age by its start timestamp. A job not in DONE state that is older
 * than two days has its options, its job entry and its ranking result removed. A DONE job older
 * than thirty days keeps its job entry and options, but its ranking result is cleared.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;

import java.time.Duration;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Removes old test minimization results and job executions that went into a
 * non-finishable state.
 */
@PeriodicMaintenanceJob(cronExpression = "0 */4 * * *")
public class TestMinimizationCleanupTrigger extends MaintenanceTriggerBase {

	/** The amount of time to keep results for before cleaning them up */
	private static final Duration CLEANUP_RESULTS_AFTER = Duration.ofDays(30);

	/**
	 * The age limit for jobs that never reached DONE. This covers FAILED jobs as well as jobs
	 * stuck in SCHEDULED or RUNNING.
	 */
	private static final Duration DISCARD_UNFINISHED_JOBS_AFTER = Duration.ofDays(2);

	@Override
	public void execute() throws Exception {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			CommitResolvingStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectInfo);
			TestMinimizationJobsIndex jobsIndex = storageSystem.openProjectIndex(TestMinimizationJobsIndex.class, null);
			for (Pair<String, TestMinimizationJobRun> entry : jobsIndex.getAllJobs()) {
				TestMinimizationJobRun job = entry.getSecond();
				// Example: a RUNNING job started three days ago has removeJob true, and so
				// clearJobResults true. A DONE job started ten days ago gets neither flag, and one
				// started forty days ago gets only clearJobResults.
				boolean removeJob = job.getStatus() != EJobStatus.DONE
						&& DurationUtils.elapsed(DISCARD_UNFINISHED_JOBS_AFTER, job.getStartTimestamp());
				// Any removed job also has its results cleared, so a ranking result never outlives
				// its job entry.
				boolean clearJobResults = removeJob || (job.getStatus() == EJobStatus.DONE
						&& DurationUtils.elapsed(CLEANUP_RESULTS_AFTER, job.getStartTimestamp()));

				if (removeJob) {
					// This index is only opened when a job is actually removed.
					TestMinimizationJobOptionsIndex optionsIndex = storageSystem
							.openProjectIndex(TestMinimizationJobOptionsIndex.class, null);
					optionsIndex.removeJobOptions(job.getId());
					jobsIndex.removeJob(job.getId());
				}

				if (clearJobResults) {
					PrioritizedTestListIndex resultsIndex = storageSystem.openProjectIndex(PrioritizedTestListIndex.class,
							null);
					resultsIndex.clearRankingResult(job.getId());
				}
			}
		}
	}
}
