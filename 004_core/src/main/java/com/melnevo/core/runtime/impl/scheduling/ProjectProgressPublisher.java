/*
 * Recomputes a project's analysis progress after a job completes and pushes the changes to the
 * progress object and the branch state index. publishProgress gathers the unfinished commits from
 * assigned and queued jobs and lets the progress record which commits finished. It then moves the
 * project toward live analysis and refreshes only the branches whose finished, unfinished or first
 * pre-announced commits changed. Snapshots from the previous call and an initial-analysis flag are
 * kept on the instance, so each call's outcome depends on the calls before it.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ProjectProgressPublisher {

	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;
	private final AssignedJobs assignedJobs;
	private final JobQueue jobQueue;
	private final ProjectAnalysisProgress progress;

	/**
	 * Snapshot from the previous call; it starts empty, so on the first call every branch with
	 * unfinished commits counts as changed.
	 */
	private Set<CommitDescriptor> previousUnfinishedCommits = new HashSet<>();
	private List<CommitDescriptor> previousFirstPreAnnouncedCommits = new ArrayList<>();
	/**
	 * Set when both queues are seen empty during initial analysis; a later empty sighting switches
	 * the project to live.
	 */
	private boolean emptyJobQueuesInInitialAnalysisReached = false;

	public ProjectProgressPublisher(PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			BranchAnalysisStateIndex branchAnalysisStateIndex, AssignedJobs assignedJobs, JobQueue jobQueue,
			ProjectAnalysisProgress progress) {
		this.completedRevisionSupport = completedRevisionSupport;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.progress = progress;
	}

	/** Updates the analysis progress of a project. */
	public void publishProgress(ScheduledJob completedJob) throws StorageException {
		// Open work is the union of commits still assigned or queued, leaving out jobs that have
		// no scheduling commit.
		Set<CommitDescriptor> unfinishedCommits = CollectionUtils.unionSet(
				assignedJobs.getAllNonNullSchedulingCommits(),
				jobQueue.getAllNonNullSchedulingCommits()
		);

		List<CommitDescriptor> finishedCommits = progress.updateOpenAndDoneWork(
				unfinishedCommits, completedRevisionSupport);

		updateProjectAnalysisState(completedJob);
		updateBranchAnalysisStates(finishedCommits, unfinishedCommits, completedJob);
	}

	/** Change to live analysis state and reset {@link ProjectProgressPublisher#emptyJobQueuesInInitialAnalysisReached}. */
	private void setAnalysisProgressLive() throws StorageException {
		progress.setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
		emptyJobQueuesInInitialAnalysisReached = false;
	}

	/**
	 * Transitions to the LIVE_ANALYSIS state if we are done with any of the INTERMEDIATE_ANALYSIS_STATES.
	 */
	private void updateProjectAnalysisState(ScheduledJob completedJob) throws StorageException {
		// Any queued or assigned job means work remains, so the project state is left as it is.
		if (!jobQueue.isEmpty() || !assignedJobs.isEmpty()) {
			return;
		}
		if (EAnalysisState.INTERMEDIATE_ANALYSIS_STATES.contains(progress.getAnalysisState())) {
			setAnalysisProgressLive();
		} else if (progress.getAnalysisState() == EAnalysisState.INITIAL_ANALYSIS &&
			// Jobs of the maintenance project do not end the initial analysis
			!completedJob.getJob().getPublicProjectId().toString().equals("##maintenance##")) {
			// We only assume that we are live if we see an empty job queue for the second
			// time at the end of the initial analysis.
			if (emptyJobQueuesInInitialAnalysisReached) {
				setAnalysisProgressLive();
			}
			// Example: the first empty sighting only sets this flag; at the next non-maintenance
			// completion with empty queues the flag is already set, so the state becomes live.
			emptyJobQueuesInInitialAnalysisReached = true;
		}
	}

	/**
	 * Triggers the {@link BranchAnalysisStateIndex} to update state info for any branches and revisions that experienced
	 * a pre-announcement or analysis progress change.
	 */
	private void updateBranchAnalysisStates(List<CommitDescriptor> finishedRevisions,
			Set<CommitDescriptor> unfinishedCommits, ScheduledJob completedJob) throws StorageException {
		List<CommitDescriptor> firstPreAnnouncedCommits = jobQueue.getFirstPreAnnouncedCommits();
		// Only branches that changed since the last call are passed on; when none changed, the
		// index is not called.
		Set<String> branchesToUpdateState = calculateChangedBranches(
				finishedRevisions, unfinishedCommits, firstPreAnnouncedCommits);
		if (!branchesToUpdateState.isEmpty()) {
			branchAnalysisStateIndex.updateBranchAnalysisStates(
					branchesToUpdateState,
					finishedRevisions,
					unfinishedCommits,
					firstPreAnnouncedCommits,
					completedJob
			);
		}
	}

	private Set<String> calculateChangedBranches(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits) {
		Set<String> branchesToUpdate = new HashSet<>();
		// Every branch with a newly finished commit needs its state refreshed.
		branchesToUpdate.addAll(CollectionUtils.map(finishedCommits, CommitDescriptor::getBranchName));
		branchesToUpdate.addAll(getBranchesOfDifferenceSet(
				firstPreAnnouncedCommits,
				previousFirstPreAnnouncedCommits
		));
		branchesToUpdate.addAll(getBranchesOfDifferenceSet(
				unfinishedCommits,
				previousUnfinishedCommits
		));
		// Stored only after both differences are taken, so the next call compares against this
		// call's commits.
		previousFirstPreAnnouncedCommits = firstPreAnnouncedCommits;
		previousUnfinishedCommits = unfinishedCommits;
		return branchesToUpdate;
	}

	private static List<String> getBranchesOfDifferenceSet(Collection<CommitDescriptor> currentCommits,
			Collection<CommitDescriptor> previousCommits) {
		// Maps the difference of current against previous commits to branch names; a branch can
		// appear several times here, and the caller's set removes the duplicates.
		return CollectionUtils.map(
				CollectionUtils.differenceSet(currentCommits, previousCommits),
				CommitDescriptor::getBranchName
		);
	}

}
