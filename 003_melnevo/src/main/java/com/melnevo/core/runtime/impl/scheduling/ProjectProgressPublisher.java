/*
 * After each completed job, this publisher collects every commit still queued or assigned, lets
 * the shared progress object work out which commits are now finished, and resolves those to
 * parented descriptors. It then updates the project-wide analysis state and, for branches whose
 * commit sets changed, the per-branch analysis states. The previous unfinished and first
 * pre-announced commit sets are kept between calls so that unchanged branches are skipped. As a
 * state-change listener it also moves every branch still in rollback to live once the project
 * leaves rollback for a live state.
 */
package com.melnevo.core.runtime.impl.scheduling;

import static com.melnevo.core.runtime.api.progress.EAnalysisState.INITIAL_ANALYSIS;
import static com.melnevo.core.runtime.api.progress.EAnalysisState.LIVE_ANALYSIS;
import static com.melnevo.core.runtime.api.progress.EAnalysisState.ROLLBACK_ANALYSIS;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisStateChangeListener;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateTransition;
import com.melnevo.core.runtime.impl.progress.CompletedRevision;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.progress.WorkUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Finds out what jobs have been finished and updates the back-end through
 * {@link PerformanceMetricsIndex.CompletedRevisionSupport} if so. Also takes care updating the
 * project analysis state.
 */
public class ProjectProgressPublisher implements IProjectAnalysisStateChangeListener {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;
	private final AssignedJobs assignedJobs;
	private final JobQueue jobQueue;
	private final ProjectAnalysisProgress progress;
	private final CommitDescriptorIndex commitDescriptorIndex;
	/**
	 * Snapshots from the previous publishProgress call, compared against the current sets to find
	 * changed branches; both are replaced on every call that reaches calculateChangedBranches.
	 */
	private Set<CommitDescriptor> previousUnfinishedCommits = new HashSet<>();
	private Set<CommitDescriptor> previousFirstPreAnnouncedCommits = new HashSet<>();

	/**
	 * Set by the first non-maintenance completion that finds both queues empty during initial
	 * analysis; the next such completion switches the project to live.
	 */
	private boolean emptyJobQueuesInInitialAnalysisReached = false;

	public ProjectProgressPublisher(
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport, BranchAnalysisStateIndex branchAnalysisStateIndex,
			CommitDescriptorIndex commitDescriptorIndex, AssignedJobs assignedJobs,
			JobQueue jobQueue, ProjectAnalysisProgress progress) {
		this.completedRevisionSupport = completedRevisionSupport;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.progress = progress;

		// Registering here routes state changes made on this same progress object to
		// onProjectAnalysisStateChange.
		progress.registerProjectAnalysisStateChangeListener(this);
	}

	/**
	 * Publishes or hides commits as done, if appropriate. Also updates the project analysis state.
	 */
	public List<CompletedRevision> publishProgress(ScheduledJob completedJob) throws StorageException {
		// Everything queued or currently assigned counts as unfinished; any commit outside this
		// union is treated as done by the progress update.
		Set<CommitDescriptor> unfinishedCommits =
				CollectionUtils.unionSet(assignedJobs.getAllNonNullSchedulingCommits(), jobQueue.getAllNonNullSchedulingCommits());

		WorkUpdate workUpdate = progress.updateOpenAndDoneWork(unfinishedCommits, completedRevisionSupport);

		// Finished commits are resolved before the state updates because the branch index needs
		// parent information, not just bare descriptors.
		Set<ParentedCommitDescriptor> finishedCommitsParented = getParentedCommits(workUpdate.finishedCommits(), completedJob);

		updateProjectAnalysisState(completedJob);
		updateBranchAnalysisStates(finishedCommitsParented, unfinishedCommits, completedJob);

		return workUpdate.completedRevisions();
	}

	private Set<ParentedCommitDescriptor> getParentedCommits(Collection<CommitDescriptor> commits,
															 ScheduledJob completedJob) throws StorageException {
		Set<ParentedCommitDescriptor> parentedCommits = HashSet.newHashSet(commits.size());
		// The zip assumes getCommits returns one entry per input commit in the same order; a null
		// second element means the index does not know that commit.
		for (Pair<CommitDescriptor, @Nullable ParentedCommitDescriptor> pair : CollectionUtils.zip(commits,
				commitDescriptorIndex.getCommits(commits))) {
			ParentedCommitDescriptor parentedCommit = resolveParentedCommit(pair.getFirst(), pair.getSecond(),
					completedJob);
			if (parentedCommit != null) {
				parentedCommits.add(parentedCommit);
			}
		}
		return parentedCommits;
	}

	/**
	 * Resolution tries three sources in order: the index entry, then the completed job's own
	 * scheduling commit if it is the same commit, then any queued or assigned job for that commit
	 * that carries a parented commit. Null means no source could supply parents.
	 */
	private @Nullable ParentedCommitDescriptor resolveParentedCommit(CommitDescriptor commit,
																	 @Nullable ParentedCommitDescriptor commitFromIndex,
																	 ScheduledJob completedJob) {
		if (commitFromIndex != null) {
			return commitFromIndex;
		}
		if (completedJob.getSchedulingCommit() instanceof ISchedulingCommit.ParentedCommit(ParentedCommitDescriptor parentedCommit) && parentedCommit.getCommit().equals(commit)) {
			return parentedCommit;
		}
		// Queued jobs are searched before assigned jobs, and the first parented commit found wins.
		return Stream.of(jobQueue.getJobsForCommit(commit), assignedJobs.getJobsForCommit(commit))
				.flatMap(Collection::stream)
				.map(ScheduledJob::getSchedulingCommit)
				.filter(ISchedulingCommit.ParentedCommit.class::isInstance)
				.map(ISchedulingCommit.ParentedCommit.class::cast)
				.map(ISchedulingCommit.ParentedCommit::parentedCommit)
				.findFirst()
				.orElse(null);
	}

	/**
	 * For each requested branch that has unfinished commits, sorts them and finds the earliest one
	 * that can be resolved. For example, with sorted commits a, b, c where a fails and b resolves,
	 * resolved holds b and unresolved holds a; if none resolve, all three end up unresolved.
	 * Requested branches without unfinished commits contribute nothing.
	 */
	private EarliestUnfinishedCommits resolveEarliestUnfinishedCommits(Set<CommitDescriptor> unfinishedCommits,
																	   Set<String> branches, ScheduledJob completedJob)
			throws StorageException {
		ListMap<String, CommitDescriptor> unfinishedCommitsByBranch = unfinishedCommits.stream().filter(commit -> branches.contains(commit.getBranchName())).collect(ListMapCollector.groupingBy(CommitDescriptor::getBranchName));

		List<List<CommitDescriptor>> sortedCommitsPerBranch = CollectionUtils.map(unfinishedCommitsByBranch.getRaw().values(),
				CollectionUtils::sort);
		// getFirst cannot fail here because grouping only creates non-empty lists.
		List<CommitDescriptor> earliestPerBranch = CollectionUtils.map(sortedCommitsPerBranch, List::getFirst);
		Set<ParentedCommitDescriptor> resolvedCommits = new HashSet<>();
		Set<CommitDescriptor> unresolvedCommits = new HashSet<>();
		List<List<CommitDescriptor>> branchesToWalk = new ArrayList<>();
		// first resolve commits available in the index and reported in jobs, walk rest of branches if necessary
		for (Pair<List<CommitDescriptor>, @Nullable ParentedCommitDescriptor> pair : CollectionUtils.zip(sortedCommitsPerBranch,
				commitDescriptorIndex.getCommits(earliestPerBranch))) {
			CommitDescriptor earliest = pair.getFirst().getFirst();
			ParentedCommitDescriptor parentedCommit = resolveParentedCommit(earliest, pair.getSecond(), completedJob);
			if (parentedCommit != null) {
				resolvedCommits.add(parentedCommit);
			} else {
				unresolvedCommits.add(earliest);
				branchesToWalk.add(pair.getFirst());
			}
		}
		for (List<CommitDescriptor> commitsOfBranch : branchesToWalk) {
			// Index 0 is skipped because the earliest commit was already tried in the batch
			// lookup.
			for (CommitDescriptor commit : commitsOfBranch.subList(1, commitsOfBranch.size())) {
				ParentedCommitDescriptor parentedCommit = resolveParentedCommit(commit,
						commitDescriptorIndex.getCommit(commit), completedJob);
				if (parentedCommit != null) {
					resolvedCommits.add(parentedCommit);
					// The walk stops at the first resolvable commit, so later commits of that
					// branch are neither resolved nor marked unresolved.
					break;
				}
				unresolvedCommits.add(commit);
			}
		}
		return new EarliestUnfinishedCommits(resolvedCommits, unresolvedCommits);
	}

	private void setAnalysisProgressLive() throws StorageException {
		progress.setAnalysisState(LIVE_ANALYSIS);
		// Clearing the flag means a later return to initial analysis again needs two empty-queue
		// observations.
		emptyJobQueuesInInitialAnalysisReached = false;
	}

	private void updateProjectAnalysisState(ScheduledJob completedJob) throws StorageException {
		// State only advances once nothing is queued or assigned.
		if (!jobQueue.isEmpty() || !assignedJobs.isEmpty()) {
			return;
		}
		// Intermediate states go live on the first empty observation, without the two-step
		// confirmation used for initial analysis.
		if (progress.getAnalysisState().isIntermediate()) {
			setAnalysisProgressLive();
		} else if (progress.getAnalysisState() == INITIAL_ANALYSIS
				&& !SchedulingConstants.isMaintenance(completedJob.getJob().getInternalProjectId())) {
			// the job queues must have been found empty twice before switching to live
			if (emptyJobQueuesInInitialAnalysisReached) {
				setAnalysisProgressLive();
			}
			// Completions of maintenance jobs never set or consume this flag.
			emptyJobQueuesInInitialAnalysisReached = true;
		}

	}

	private void updateBranchAnalysisStates(Set<ParentedCommitDescriptor> finishedCommits,
											Set<CommitDescriptor> unfinishedCommits,
											ScheduledJob completedJob) throws StorageException {
		// Taken once and used both for change detection and for the branch index, so both see the
		// same set.
		Set<CommitDescriptor> firstPreAnnouncedCommits = jobQueue.getFirstPreAnnouncedCommits();
		Set<String> branchesToUpdateState = calculateChangedBranches(CollectionUtils.mapToSet(finishedCommits,
						ParentedCommitDescriptor::getCommit), unfinishedCommits,
				firstPreAnnouncedCommits);
		// Without finished commits or new entries in either tracked set, no branch state can have
		// changed and the index is left untouched.
		if (branchesToUpdateState.isEmpty()) {
			return;
		}

		EarliestUnfinishedCommits earliestUnfinishedCommits = resolveEarliestUnfinishedCommits(unfinishedCommits,
				branchesToUpdateState, completedJob);

		// Removing unresolved commits from the snapshot makes them look new on the next call, so
		// their branches are re-evaluated then while they remain unfinished.
		forgetUnresolvedCommits(earliestUnfinishedCommits.unresolved());

		// The index receives finished commits, the resolved earliest unfinished commit per branch
		// and the pre-announced commits, and returns the transitions it applied.
		List<BranchAnalysisStateTransition> transitions = branchAnalysisStateIndex.updateBranchAnalysisStates(
				branchesToUpdateState, finishedCommits, earliestUnfinishedCommits.resolved(), firstPreAnnouncedCommits,
				completedJob);

		progress.notifyBranchAnalysisStateChangeListeners(transitions);
	}

	private void forgetUnresolvedCommits(Set<CommitDescriptor> unresolvedCommits) {
		if (!unresolvedCommits.isEmpty()) {
			previousUnfinishedCommits = CollectionUtils.differenceSet(previousUnfinishedCommits, unresolvedCommits);
		}
	}

	/**
	 * Checks for each commit if it was in the previous run and returns the branches of the commits that are different
	 */
	private Set<String> calculateChangedBranches(Collection<CommitDescriptor> finishedCommits, Set<CommitDescriptor> unfinishedCommits,
												 Set<CommitDescriptor> firstPreAnnouncedCommits) {
		// A branch is selected if it has a finished commit or a commit that newly appears in
		// either current set. A commit that merely disappears from a set does not select its
		// branch here unless it is also among the finished commits.
		Set<String> branchesToUpdate = new HashSet<>();
		for (CommitDescriptor commit : finishedCommits) {
			branchesToUpdate.add(commit.getBranchName());
		}

		addBranchesOfDifference(branchesToUpdate, firstPreAnnouncedCommits, previousFirstPreAnnouncedCommits);
		addBranchesOfDifference(branchesToUpdate, unfinishedCommits, previousUnfinishedCommits);

		// The current sets themselves become the new snapshots.
		previousFirstPreAnnouncedCommits = firstPreAnnouncedCommits;
		previousUnfinishedCommits = unfinishedCommits;
		return branchesToUpdate;
	}

	private static void addBranchesOfDifference(Set<String> branches, Collection<CommitDescriptor> currentCommits, Collection<CommitDescriptor> previousCommits) {
		for (CommitDescriptor commit : currentCommits) {
			if (!previousCommits.contains(commit)) {
				branches.add(commit.getBranchName());
			}
		}
	}

	/**
	 * Commits that were resolved to a full {@link ParentedCommitDescriptor} and commits that couldn't be resolved and
	 * should be forgotten.
	 */
	private record EarliestUnfinishedCommits(Set<ParentedCommitDescriptor> resolved, Set<CommitDescriptor> unresolved) {
	}

	/**
	 * Invoked by the progress object on project state changes; only the move from rollback to a
	 * live state is acted on.
	 */
	@Override
	public void onProjectAnalysisStateChange(EAnalysisState previousState, EAnalysisState newState) {
		if (previousState == ROLLBACK_ANALYSIS && newState.isLive()) {
			try {
				List<BranchAnalysisStateTransition> transitions = new ArrayList<>();
				// Each rollback branch yields one transition, and all are sent together in a
				// single notification.
				for (String branch : branchAnalysisStateIndex.getBranchesInRollback()) {
					transitions.add(branchAnalysisStateIndex.setBranchToLive(branch));
				}
				progress.notifyBranchAnalysisStateChangeListeners(transitions);
			} catch (StorageException e) {
				// The listener signature cannot throw StorageException, so a failure is logged;
				// transitions collected before the failure are then never announced.
				LOGGER.error("Unable to update branches still in rollback to live state", e);
			}
		}
	}

}
