/*
 * Periodically walks the test suggestion jobs of every project and ages them by their start
 * timestamp. Jobs that are not DONE after two days are removed together with their options and
 * ranking results. DONE jobs keep their entry but lose their ranking results after thirty days.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.time.Duration;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;

/** Removes old test suggestion jobs and their results from the index. Runs every four hours. */
@PeriodicMaintenanceJob(cronExpression = "0 */4 * * *")
public class TestMinimizationCleanupTrigger extends MaintenanceTriggerBase {

	private static final Duration CLEANUP_RESULTS_AFTER = Duration.ofDays(30);
	private static final Duration DISCARD_UNFINISHED_JOBS_AFTER = Duration.ofDays(2);

	@Override
	public void execute() throws Exception {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			CommitResolvingStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectInfo);
			TestSuggestionJobsIndex jobsIndex = storageSystem.openProjectIndex(TestSuggestionJobsIndex.class,
					null);
			for (Pair<String, ? extends TestSuggestionJobRun<?>> entry : jobsIndex.getAllJobs()) {
				TestSuggestionJobRun<?> job = entry.getSecond();
				// Every status other than DONE counts, so any unfinished job started three days
				// ago is removed.
				boolean removeJob = job.getStatus() != AsyncServiceJobRun.EJobStatus.DONE
						&& DurationUtils.hasElapsed(DISCARD_UNFINISHED_JOBS_AFTER, job.getStartTimestamp());
				// && binds tighter than ||, so this reads removeJob || (DONE && older than 30
				// days). For example, a DONE job started 31 days ago only loses its results, while
				// a removed job always loses them too.
				boolean clearJobResults = removeJob || job.getStatus() == AsyncServiceJobRun.EJobStatus.DONE
						&& DurationUtils.hasElapsed(CLEANUP_RESULTS_AFTER, job.getStartTimestamp());

				if (removeJob) {
					TestSuggestionJobOptionsIndex optionsIndex = storageSystem.openProjectIndex(
							TestSuggestionJobOptionsIndex.class, null);
					// The options entry is removed first, then the job itself.
					optionsIndex.removeJobOptions(job.getId());
					jobsIndex.removeJob(job.getId());
				}

				if (clearJobResults) {
					// The results index is opened only for jobs whose results are cleared.
					PrioritizedTestListIndex resultsIndex = storageSystem.openProjectIndex(
							PrioritizedTestListIndex.class, null);
					resultsIndex.clearRankingResult(job.getId());
				}
			}
		}
	}
}
