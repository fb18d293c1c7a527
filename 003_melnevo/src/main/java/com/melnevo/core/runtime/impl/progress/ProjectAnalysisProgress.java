package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IBranchAnalysisStateChangeListener;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisStateChangeListener;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.JobQueue;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.spi.MelnevoServiceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Maintains information about the progress of the scheduling.
 * <p>
 * There are two concepts of progress:
 * <ul>
 * <li>Progress based on <em>work</em>, which refers to the cost of open and
 * finished analysis jobs per commit.</li>
 * <li><em>Progress</em> based on written stores and the timestamps of analyzed
 * revisions.</li>
 * </ul>
 */
public class ProjectAnalysisProgress {

	/** The progress state of the analysis. */
	private EAnalysisState analysisState;

	/** Information about work done per commit. */
	private final DurableCounterSet<CommitDescriptor> workDone;

	/**
	 * Information about open work per commit. The value is decremented by the
	 * expected overall cost of a trigger once its job completes.
	 */
	private final DurableCounterSet<CommitDescriptor> workOpen;

	/**
	 * Scheduling commits of jobs whose cost is ignored.
	 */
	private final Set<CommitDescriptor> openCostIgnoredCommits;

	/**
	 * The analysis states of the different branches. This maps branch names to
	 * the analysis state of the branch.
	 */
	private final Map<String, BranchAnalysisStateBase<?>> branchAnalysisStates;

	/** The ID of this progress state revision. */
	private final String progressRevisionId = UUID.randomUUID().toString();

	/** Revision counter, incremented whenever the analysis states of branches change. */
	private long branchAnalysisStatesRevision = 0;

	/** Performance index of the project. */
	private final PerformanceIndexBase performanceIndex;

	/** Progress index of the project. */
	private final AnalysisProgressIndexBase progressIndex;

	/**
	 * The project's storage system, initialized in
	 * {@link #initializeFieldsForListeners(InternalProjectId, IndexLayer)}.
	 */
	private @Nullable ProjectStorageSystem projectStorageSystem;

	/**
	 * The current primary Id of this project, initialized in
	 * {@link #initializeFieldsForListeners(InternalProjectId, IndexLayer)}.
	 */
	private @Nullable PublicProjectId primaryProjectId;

	/**
	 * The context of the project holding this state, initialized in
	 * {@link #initializeFieldsForListeners(InternalProjectId, IndexLayer)}.
	 */
	private IBranchAnalysisStateChangeListener.@Nullable ProjectContext stateChangeListenerContext;

	/**
	 * The list of progress listeners that are informed about completed
	 * revisions.
	 */
	private final List<IProjectAnalysisProgressListener> progressListeners;

	/** The listeners that are informed on {@link EAnalysisState} changes. */
	private final Set<IProjectAnalysisStateChangeListener> projectAnalysisStateChangeListeners =
			new LinkedHashSet<>();

	/** The listeners that are informed on branch analysis state changes. */
	private final Set<IBranchAnalysisStateChangeListener> branchAnalysisStateChangeListeners =
			new LinkedHashSet<>();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Cretaes a new {@link ProjectAnalysisProgress} without project context for listeners.
	 *
	 * @see #ProjectAnalysisProgress(PerformanceIndexBase, AnalysisProgressIndexBase, InternalProjectId, IndexLayer)
	 */
	@TestOnly
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex, AnalysisProgressIndexBase progressIndex)
			throws StorageException {
		this(performanceIndex, progressIndex, null, null);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param projectId  The project ID for which we want to create the
	 *                   {@link ProjectAnalysisProgress}
	 * @param indexLayer The index layer for the given {@code projectId}. May be <code>null</code>, in which case
	 *                   the fields for the listeners are not initialized.
	 */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex, AnalysisProgressIndexBase progressIndex,
			@Nullable InternalProjectId projectId, @Nullable IndexLayer indexLayer) throws StorageException {
		initializeFieldsForListeners(projectId, indexLayer);

		this.performanceIndex = performanceIndex;
		this.progressIndex = progressIndex;
		analysisState = progressIndex.getAnalysisState();

		if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
		}

		openCostIgnoredCommits = progressIndex.createOpenCostIgnoredCommitsSet();
		workDone = progressIndex.createWorkDoneSet();
		workOpen = progressIndex.createWorkOpenSet();
		branchAnalysisStates = progressIndex.loadAllBranchAnalysisStates();
		progressListeners = MelnevoServiceLoader.loadAll(IProjectAnalysisProgressListener.class).toList();
		MelnevoServiceLoader.loadAll(IBranchAnalysisStateChangeListener.class)
				.forEach(branchAnalysisStateChangeListeners::add);
	}

	/** Initializes the necessary fields for the listeners, if the index layer is available. */
	private void initializeFieldsForListeners(@Nullable InternalProjectId projectId,
			@Nullable IndexLayer indexLayer) throws StorageException {
		if (projectId != null && indexLayer != null && !SchedulingConstants.isMaintenance(projectId)) {
			projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
			primaryProjectId = indexLayer.resolveToPrimaryPublicProjectId(projectId);
			stateChangeListenerContext =
					new IBranchAnalysisStateChangeListener.ProjectContext(projectId, indexLayer);
		}
	}

	/** @return the progress state of the analysis */
	public EAnalysisState getAnalysisState() {
		return analysisState;
	}

	/**
	 * @param analysisState new progress state of the analysis
	 */
	public void setAnalysisState(EAnalysisState analysisState) throws StorageException {
		// Ordinal comparison relies on EAnalysisState being declared in progression order; a move
		// back to an earlier state is persisted but not logged in the performance index.
		if (analysisState.ordinal() > this.analysisState.ordinal()) {
			// Only transitions to a higher analysis state are recorded in the performance index.
			performanceIndex.setStateChange(analysisState);
		}

		// Setting the same state again is a no-op: nothing is persisted and no listener is
		// notified.
		if (this.analysisState != analysisState) {
			EAnalysisState previousState = this.analysisState;
			this.analysisState = analysisState;
			progressIndex.setAnalysisState(analysisState);
			notifyProjectAnalysisStateChangeListeners(previousState, analysisState);
		}
	}

	/**
	 * Notify the {@link IProjectAnalysisStateChangeListener} that the
	 * {@link #getAnalysisState()} has changed.
	 */
	private void notifyProjectAnalysisStateChangeListeners(EAnalysisState previousState, EAnalysisState newState) {
		for (IProjectAnalysisStateChangeListener listener : projectAnalysisStateChangeListeners) {
			try {
				listener.onProjectAnalysisStateChange(previousState, newState);
			} catch (RuntimeException e) {
				LOGGER.error("Analysis state change listener (%s) failed unexpectedly on transition %s -> %s"
						.formatted(listener.getClass(), previousState, newState), e);
			}
		}
	}

	/**
	 * Registers the given {@link IProjectAnalysisStateChangeListener}.
	 */
	public void registerProjectAnalysisStateChangeListener(IProjectAnalysisStateChangeListener listener) {
		projectAnalysisStateChangeListeners.add(listener);
	}

	/**
	 * Register a {@link IBranchAnalysisStateChangeListener}.
	 */
	@VisibleForTesting
	public void registerBranchAnalysisStateChangeListener(IBranchAnalysisStateChangeListener listener) {
		branchAnalysisStateChangeListeners.add(listener);
	}

	/** Informs any registered {@link IBranchAnalysisStateChangeListener}s about the given state change. */
	public void notifyBranchAnalysisStateChangeListeners(List<BranchAnalysisStateTransition> transitions) {
		for (BranchAnalysisStateTransition transition : transitions) {
			for (IBranchAnalysisStateChangeListener listener : branchAnalysisStateChangeListeners) {
				try {
					listener.onBranchAnalysisStateChange(transition.branchName(), transition.previousState(),
							transition.newState(), stateChangeListenerContext);
				} catch (RuntimeException e) {
					LOGGER.error(
							"Branch analysis state change listener (%s) failed unexpectedly on transition %s -> %s"
									.formatted(listener.getClass(), transition.previousState(),
											transition.newState()), e);
				}
			}
		}

	}

	/**
	 * Called whenever a job of a trigger has been completed. Updates the work of the commit the trigger
	 * belongs to, or records the commit as cost-ignored. Additionally, discards unused timestamps from the
	 * branch analysis states.
	 *
	 * @param job                the job that was completed
	 * @param trigger            the trigger of the completed job
	 * @param jobQueue           the job queue
	 * @param assignedJobs       the jobs that are currently assigned
	 * @param mutatedWriteStores the mutated write store names of the trigger of {@code job}
	 */
	public void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger, JobQueue jobQueue,
			AssignedJobs assignedJobs, Set<String> mutatedWriteStores) throws StorageException {
		CommitDescriptor schedulingCommit = job.getSchedulingCommitDescriptor();
		// Cost-ignored jobs (no scheduling commit, or periodic triggers) never touch the work
		// counters; only their commit is remembered so it can be reported when it finishes.
		if (isJobIgnoredForCost(job, trigger)) {
			if (schedulingCommit != null) {
				openCostIgnoredCommits.add(schedulingCommit);
			}
		} else {
			workDone.inc(schedulingCommit, trigger.getExpectedCost().getCost());
			// Subtracts the overall expected cost, matching the amount added in updateProgress
			// when the job was scheduled.
			workOpen.inc(schedulingCommit, -trigger.getExpectedOverallCost());
		}
		discardUnusedTimestampsForCompletedJob(job, jobQueue, assignedJobs, mutatedWriteStores);
	}

	/**
	 * Updates the analysis progress, which may discard unused timestamps from all branch analysis states
	 */
	private void discardUnusedTimestampsForCompletedJob(JobDescriptor completedNode, JobQueue jobQueue, AssignedJobs assignedJobs, Set<String> mutatedWriteStores) throws StorageException {
		// Timestamps still referenced by assigned or queued jobs must survive; every other
		// timestamp of a branch may be discarded.
		SetMap<String, Long> usedTimestamps = new SetMap<>();

		insertCommits(assignedJobs.getAllNonNullSchedulingCommits(), usedTimestamps);
		insertCommits(jobQueue.getAllNonNullSchedulingCommits(), usedTimestamps);

		for (Map.Entry<String, BranchAnalysisStateBase<?>> entry : branchAnalysisStates.entrySet()) {
			BranchAnalysisStateBase<?> branchAnalysisState = entry.getValue();
			String branchName = entry.getKey();

			// Branches with no assigned or queued jobs get an empty set, which lets their state
			// drop every unused timestamp.
			if (branchAnalysisState != null && branchAnalysisState.discardUnusedTimestampsAndMarkStoresWritten(usedTimestamps.getCollectionOrEmpty(branchName), completedNode, mutatedWriteStores, branchName)) {
				storeBranchAnalysisState(branchName, branchAnalysisState);
			}
		}
	}

	/**
	 * Inserts all given commits into the given SetMap, mapping the branch name to the commit timestamps.
	 */
	private static void insertCommits(Collection<CommitDescriptor> commits, SetMap<String, Long> usedTimestamps) {
		for (CommitDescriptor commit : commits) {
			usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
	}

	private static boolean isJobIgnoredForCost(JobDescriptor completedNode, ITrigger trigger) {
		return completedNode.getSchedulingCommit() == null || trigger.isPeriodic();
	}

	/**
	 * Updates the open work of the given trigger.
	 */
	public void updateProgress(JobDescriptor job, ITrigger trigger) {
		if (!isJobIgnoredForCost(job, trigger)) {
			// Only reached when the scheduling commit is non-null, because isJobIgnoredForCost
			// returns true on a null commit.
			workOpen.inc(Objects.requireNonNull(job.getSchedulingCommit()).commit(),
					trigger.getExpectedOverallCost());
		}
	}

	/** Updates how much work is still open/done. Returns all commits that are now fully done. */
	public WorkUpdate updateOpenAndDoneWork(Set<CommitDescriptor> unfinishedCommits,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport) throws StorageException {
		List<CompletedRevision> completedRevisions = new ArrayList<>();
		// Iterates over a copy because matching commits are removed from workOpen inside the loop.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			if (unfinishedCommits.contains(commit)) {
				continue;
			}
			workOpen.remove(commit);
			workDone.remove(commit);
			completedRevisionSupport.reportCompletedRevision();
			completedRevisions.add(new CompletedRevision(commit, getAnalysisState()));
			// The first commit to complete ends the initial analysis; later completions in the
			// same pass are reported as history analysis.
			if (getAnalysisState() == EAnalysisState.INITIAL_ANALYSIS) {
				setAnalysisState(EAnalysisState.HISTORY_ANALYSIS);
			}
		}
		List<CommitDescriptor> finishedCostIgnoredCommits = new ArrayList<>();
		openCostIgnoredCommits.removeIf(costIgnoredCommit -> {
			if (unfinishedCommits.contains(costIgnoredCommit)) {
				return false;
			}
			finishedCostIgnoredCommits.add(costIgnoredCommit);
			return true;
		});

		publishProgressToIndex();
		return new WorkUpdate(completedRevisions, finishedCostIgnoredCommits);
	}

	/**
	 * Reports that the given {@code completedRevisions} have been completed by calling
	 * the configured {@link IProjectAnalysisProgressListener}s.
	 * <p>
	 * The given {@link CompletedRevision#analysisState()} is the analysis state in which the given revision was
	 * completed.
	 * <p>
	 * Note, that this is called separately from
	 * {@link #updateOpenAndDoneWork(Set, PerformanceMetricsIndex.CompletedRevisionSupport)}.
	 */
	public void reportCompletedRevisions(List<CompletedRevision> completedRevisions) {
		for (CompletedRevision completedRevision : completedRevisions) {
			for (IProjectAnalysisProgressListener progressListener : progressListeners) {
				try {
					progressListener.reportCompletedRevision(completedRevision.analysisState(),
							completedRevision.commit(), projectStorageSystem, primaryProjectId);
				} catch (RuntimeException e) {
					LOGGER.error("Progress listener (%s) failed unexpectedly".formatted(progressListener.getClass()), e);
				}
			}
		}
	}

	/** Publishes the progress information to the associated {@link #progressIndex}. */
	private void publishProgressToIndex() throws StorageException {
		List<RevisionAnalysisProgress> progressForOpenCommits =
				CollectionUtils.map(workOpen.getKeys(),
						commit -> new RevisionAnalysisProgress(commit, workDone.getValue(commit),
								workOpen.getValue(commit)));
		progressIndex.setProgress(progressForOpenCommits, getProgressRevision());
	}

	/** @return a representation of the current progress revision. */
	private String getProgressRevision() {
		// Combines the random per-instance ID with the change counters, so the revision string
		// differs after each change and after a restart.
		return (progressRevisionId + "-" + branchAnalysisStatesRevision) + "-"
				+ workOpen.getModificationCount() + "-"
				+ workDone.getModificationCount();
	}

	/**
	 * Removes the timestamp from the analysis state of the given branch, and all
	 * timestamps that are greater than this timestamp.
	 */
	public void discardFutureProgress(String branchName, long timestamp) throws StorageException {
		BranchAnalysisStateBase<?> branchAnalysisState = getBranchAnalysisState(branchName);
		if (branchAnalysisState.discardFutureProgress(timestamp)) {
			storeBranchAnalysisState(branchName, branchAnalysisState);
		}
	}

	/** Adds the given write stores to the analysis state of the commit's branch. */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores, ScheduledJob nextJob)
			throws StorageException {
		if (commit == null) {
			return;
		}
		BranchAnalysisStateBase<?> branchAnalysisState = getBranchAnalysisState(commit);
		if (branchAnalysisState.updateWrittenStores(commit.getTimestamp(), writeStores, nextJob)) {
			storeBranchAnalysisState(commit.getBranchName(), branchAnalysisState);
		}
	}

	/**
	 * @return the {@link BranchAnalysisState} of the branch of the given {@code commit}. If it wasn't found
	 *         as a key in {@link #branchAnalysisStates} a new {@link BranchAnalysisStateBase} for this branch is
	 *         created and stored in the mapping.
	 *         <p>
	 *         The returned {@link BranchAnalysisState} is the type matching the behavior for
	 *         stores overlap detection. I.e. if the {@link EFeatureToggle#ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG}
	 *         feature-toggle is activated the corresponded state is
	 *         {@link BranchAnalysisStateWithDebugInfo}.
	 */
	private BranchAnalysisStateBase<?> getBranchAnalysisState(CommitDescriptor commit) {
		return getBranchAnalysisState(commit.getBranchName());
	}

	/**
	 * @return the {@link BranchAnalysisState} of the branch with the given {@code branchName}.
	 **/
	private BranchAnalysisStateBase<?> getBranchAnalysisState(String branchName) {
		BranchAnalysisStateBase<?> state = branchAnalysisStates.get(branchName);
		// A stored state whose type no longer matches the debug feature toggle is converted and
		// replaced, so toggling the flag takes effect lazily per branch.
		return switch (state) {
			case null -> createNewBranchAnalysisState(branchName);
			case BranchAnalysisStateWithDebugInfo stateWithDebugInfo
					when !EFeatureToggle.ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG.isEnabled() ->
					setBranchAnalysisState(branchName, BranchAnalysisState.fromDebugState(stateWithDebugInfo));
			case BranchAnalysisState stateWithoutDebugInfo
					when EFeatureToggle.ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG.isEnabled() ->
					setBranchAnalysisState(branchName,
							BranchAnalysisStateWithDebugInfo.fromStateWithoutDebugInfo(stateWithoutDebugInfo));
			default -> state;
		};
	}

	/**
	 * Creates new {@link BranchAnalysisStateBase} matching the enabled features and sets it in
	 * {@link #branchAnalysisStates}.
	 **/
	private BranchAnalysisStateBase<?> createNewBranchAnalysisState(String branchName) {
		if (EFeatureToggle.ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG.isEnabled()) {
			return setBranchAnalysisState(branchName, new BranchAnalysisStateWithDebugInfo());
		} else {
			return setBranchAnalysisState(branchName, new BranchAnalysisState());
		}
	}

	private BranchAnalysisStateBase<?> setBranchAnalysisState(String branchName,
			BranchAnalysisStateBase<?> branchAnalysisState) {
		branchAnalysisStates.put(branchName, branchAnalysisState);
		// Replacing a state in memory also bumps the revision, although it is written to the index
		// only via storeBranchAnalysisState.
		branchAnalysisStatesRevision++;
		return branchAnalysisState;
	}

	/**
	 * Stores a given {@link BranchAnalysisState} to the {@link AnalysisProgressIndexBase} and increases the
	 * {@link #branchAnalysisStatesRevision} to reflect this change.
	 */
	private void storeBranchAnalysisState(String branchName, BranchAnalysisStateBase<?> branchAnalysisState) throws StorageException {
		branchAnalysisStatesRevision++;
		progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
	}

	/**
	 * If an analysis job for "schedulingCommit" resuming from "rollbackId" with
	 * the given trigger and parameters would conflict with the work done at
	 * timestamps greater than the allowed write boundary, returns the
	 * {@link ConflictInfo} specifying the commit where the conflict happened.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor schedulingCommit, Set<String> transitiveWriteStores, boolean isPrivilegedTrigger, @Nullable UUID rollbackId, CommitChildrenIndex commitChildrenIndex) throws StorageException {
		if (schedulingCommit == null) {
			return Optional.empty();
		}

		Optional<ConflictInfo> conflictInfo = getBranchAnalysisState(schedulingCommit).getConflictInfo(schedulingCommit,
				transitiveWriteStores, isPrivilegedTrigger, rollbackId, schedulingCommit.getTimestamp());
		if (conflictInfo.isPresent()) {
			return conflictInfo;
		}

		/*
		 * Iterate through every child branch and check whether we have to roll back to a timestamp prior to the child commit.
		 */
		for (CommitDescriptor childCommit : commitChildrenIndex.getChildCommits(schedulingCommit)) {
			if (childCommit.getBranchName().equals(schedulingCommit.getBranchName())) {
				// Only child commits on other branches are checked here
				continue;
			}
			conflictInfo = getBranchAnalysisState(childCommit).getConflictInfo(schedulingCommit, transitiveWriteStores,
					isPrivilegedTrigger, rollbackId, childCommit.getTimestamp() - 1);
			if (conflictInfo.isPresent()) {
				return conflictInfo;
			}

		}

		return Optional.empty();
	}

	/**
	 * Stores information about a conflict, i.e. the {@link CommitDescriptor} of the conflict and details about
	 * the conflict for logging and debugging purposes
	 */
	public static class ConflictInfo {

		private final CommitDescriptor conflictCommit;
		private final String conflictDetails;
		private final UUID rollbackId;

		public ConflictInfo(CommitDescriptor conflictCommit, String conflictDetails, @Nullable UUID rollbackId) {
			this.conflictCommit = conflictCommit;
			this.conflictDetails = conflictDetails;
			// Without a given rollback ID a fresh random one is used, so getRollbackId never
			// returns null.
			this.rollbackId = Objects.requireNonNullElseGet(rollbackId, UUID::randomUUID);
		}

		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}

		public String getConflictDetails() {
			return conflictDetails;
		}

		public UUID getRollbackId() {
			return rollbackId;
		}

	}
}
