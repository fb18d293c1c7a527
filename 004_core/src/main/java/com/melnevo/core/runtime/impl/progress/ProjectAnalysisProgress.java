package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Tracks the open and done work per commit as well as the analysis state of each branch.
 */
public class ProjectAnalysisProgress {

	/**
	 * Persisted through the progress index whenever it changes, so a restarted instance resumes in
	 * the same phase.
	 */
	private EAnalysisState analysisState;
	
	/**
	 * Both counters are keyed by scheduling commit. A commit leaves both only in
	 * updateOpenAndDoneWork, once it is no longer unfinished.
	 */
	private final DurableCounterSet<CommitDescriptor> workDone;
	private final DurableCounterSet<CommitDescriptor> workOpen;
	/**
	 * Stores commits whose completed jobs were ignored for costs. They are removed and reported as
	 * finished once they are no longer among the unfinished commits.
	 */
	private final Set<CommitDescriptor> openCostIgnoredCommits;
	
	/**
	 * Keyed by branch name. Entries are created lazily by getBranchAnalysisState and written back
	 * to the index only when a mutation reports a change.
	 */
	private final Map<String, BranchAnalysisStateBase<?>> branchAnalysisStates;

	private final PerformanceIndexBase performanceIndex;

	private final AnalysisProgressIndexBase progressIndex;

	private @Nullable ProjectStorageSystem projectStorageSystem;

	private @Nullable PublicProjectId primaryProjectId;

	private final List<IProjectAnalysisProgressListener> progressListeners;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Create an instance that is not associated with a project. */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex,
			AnalysisProgressIndexBase progressIndex) throws StorageException {
		this(performanceIndex, progressIndex, null, null);
	}

	/**
	 * Create an instance that is associated with a project and a persistent index.
	 */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex,
			AnalysisProgressIndexBase progressIndex, @Nullable InternalProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		initializeFieldsForProgressListeners(projectId, indexLayer);

		this.performanceIndex = performanceIndex;
		this.progressIndex = progressIndex;

		analysisState = progressIndex.getAnalysisState();

		// Records the state change again when an instance starts in the initial phase, because
		// setAnalysisState only records it on a forward transition.
		if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
		}

		openCostIgnoredCommits = progressIndex.createOpenCostIgnoredCommitsSet();
		workDone = progressIndex.createWorkDoneSet();
		workOpen = progressIndex.createWorkOpenSet();

		branchAnalysisStates = progressIndex.loadAllBranchAnalysisStates();

		progressListeners = MelnevoServiceLoader.loadAll(IProjectAnalysisProgressListener.class)
				.toList();
	}

	/**
	 * Initializes {@link #projectStorageSystem} and {@link #primaryProjectId} based on the given
	 * arguments.
	 */
	private void initializeFieldsForProgressListeners(@Nullable InternalProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		// Maintenance projects and instances without a project leave both fields null, and
		// listeners then receive nulls.
		if (projectId != null && !SchedulingConstants.isMaintenance(projectId)) {
			projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
			primaryProjectId = indexLayer.resolveToPrimaryPublicProjectId(projectId);
		}
	}

	/**
	 * Returns the current state of the overall analysis.
	 */
	public EAnalysisState getAnalysisState() {
		return analysisState;
	}

	/**
	 * Sets the current state of the overall analysis. This is persisted in the index and a state
	 * change is recorded in the performance index when the analysis advances.
	 */
	public void setAnalysisState(EAnalysisState analysisState) throws StorageException {
		// Only forward moves by enum ordinal are recorded as state changes. A move backwards is
		// still persisted but not recorded.
		if (analysisState.ordinal() > this.analysisState.ordinal()) {
			performanceIndex.setStateChange(analysisState);
		}
		if (this.analysisState != analysisState) {
			this.analysisState = analysisState;
			progressIndex.setAnalysisState(analysisState);
		}
	}

	/**
	 * Updates the public visible progress of this project and potentially also an internal
	 * analysis state
	 */
	public void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger,
			JobQueue jobQueue, AssignedJobs assignedJobs) throws StorageException {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();

		// Periodic jobs and jobs without a scheduling commit are not counted. A commit is
		// remembered here only so it can still be reported as finished later.
		if (isJobIgnoredForCost(job, trigger)) {
			if (schedulingCommit != null) {
				openCostIgnoredCommits.add(schedulingCommit);
			}
		} else {
			// Done work grows by this job's own cost. Open work shrinks by the overall cost that
			// updateProgress added when the job was scheduled, so both calls must use the same
			// trigger.
			workDone.inc(schedulingCommit, trigger.getExpectedCost().getCost());
			workOpen.inc(schedulingCommit, -trigger.getExpectedOverallCost());
		}

		// Runs for ignored jobs as well, so timestamp cleanup does not depend on cost tracking.
		discardUnusedTimestampsForCompletedJob(job, trigger, jobQueue, assignedJobs);
	}

	/**
	 * When a job finishes, the timestamps used by the remaining assigned and queued jobs are
	 * collected and all other timestamps are discarded from the branch analysis states.
	 */
	private void discardUnusedTimestampsForCompletedJob(JobDescriptor job, ITrigger trigger,
			JobQueue jobQueue, AssignedJobs assignedJobs) throws StorageException {
		// Only timestamps of commits that are still assigned or queued are kept. For example, if
		// jobs remain for master at 100 and 200, every other master timestamp is discarded.
		SetMap<String, Long> usedTimestamps = new SetMap<>();
		insertCommits(assignedJobs.getAllNonNullSchedulingCommits(), usedTimestamps);
		insertCommits(jobQueue.getAllNonNullSchedulingCommits(), usedTimestamps);

		for (Map.Entry<String, BranchAnalysisStateBase<?>> entry : branchAnalysisStates.entrySet()) {
			BranchAnalysisStateBase<?> branchAnalysisState = entry.getValue();
			String branchName = entry.getKey();
			if (branchAnalysisState != null && branchAnalysisState.discardUnusedTimestampsAndMarkStoresWritten(
					usedTimestamps.getCollectionOrEmpty(branchName), job, trigger, branchName)) {
				progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
			}
		}
	}

	private static void insertCommits(Collection<CommitDescriptor> commits,
			SetMap<String, Long> usedTimestamps) {
		for (CommitDescriptor commit : commits) {
			usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
	}

	/**
	 * Returns <code>true</code> in case the given job is ignored for cost tracking.
	 */
	private static boolean isJobIgnoredForCost(JobDescriptor job, ITrigger trigger) {
		// Must match the check in updateProgress, or the open work never returns to the value it
		// had before.
		return job.getSchedulingCommit() == null || trigger.isPeriodic();
	}

	/**
	 * Updates the public visible progress of this project by adding the expected cost of the
	 * given trigger to the open work of the scheduling commit.
	 */
	public void updateProgress(JobDescriptor job, ITrigger trigger,
			CommitDescriptor schedulingCommit) {
		if (!isJobIgnoredForCost(job, trigger)) {
			workOpen.inc(schedulingCommit, trigger.getExpectedOverallCost());
		}
	}

	/**
	 * Removes open and done work for revisions that have been finished in this analysis run. Each
	 * finished revision is reported. Updates the current {@link EAnalysisState} to indicate the
	 * analysis has reached the next analysis phase.
	 *
	 * @param unfinishedCommits
	 *            the commits that are not finished yet and must be kept
	 * @param completedRevisionSupport
	 *            the {@link PerformanceMetricsIndex.CompletedRevisionSupport} for reporting
	 *            completed revisions
	 * @return List of finished revisions
	 */
	public List<CommitDescriptor> updateOpenAndDoneWork(Set<CommitDescriptor> unfinishedCommits,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport) throws StorageException {
		List<CommitDescriptor> finishedCommits = new ArrayList<>();
		// Iterates over a copy because keys are removed from workOpen inside the loop.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			if (unfinishedCommits.contains(commit)) {
				continue;
			}

			workOpen.remove(commit);
			workDone.remove(commit);

			// Reports before the state change below, so listeners for the first finished commit
			// still see INITIAL_ANALYSIS.
			completedRevisionSupport.reportCompletedRevision();
			reportCompletedRevisionToListener(commit);

			// once one commit is done with "initial analysis" we move on to "history analysis"
			if (getAnalysisState() == EAnalysisState.INITIAL_ANALYSIS) {
				setAnalysisState(EAnalysisState.HISTORY_ANALYSIS);
			}

			finishedCommits.add(commit);
		}

		// Cost-ignored commits are returned as finished but are not reported to the
		// completed-revision support or to the listeners.
		openCostIgnoredCommits.removeIf(commit -> {
			if (unfinishedCommits.contains(commit)) {
				return false;
			}
			finishedCommits.add(commit);
			return true;
		});

		publishProgressToIndex();

		return finishedCommits;
	}

	/**
	 * Notifies all progress listeners about the completed revision. Failures of single listeners
	 * are logged.
	 */
	private void reportCompletedRevisionToListener(CommitDescriptor commitDescriptor) {
		for (IProjectAnalysisProgressListener progressListener : progressListeners) {
			try {
				progressListener.reportCompletedRevision(getAnalysisState(), commitDescriptor,
						projectStorageSystem, primaryProjectId);
			} catch (RuntimeException e) {
				LOGGER.error("Progress listener (%s) failed unexpectedly"
						.formatted(progressListener.getClass()), e);
			}
		}
	}

	/** Persist the latest analysis progress. */
	private void publishProgressToIndex() throws StorageException {
		// Only commits that still have open work are published. Finished commits were removed
		// above.
		List<RevisionAnalysisProgress> progressForOpenCommits = CollectionUtils.map(
				workOpen.getKeys(),
				commit -> new RevisionAnalysisProgress(commit, workDone.getValue(commit),
						workOpen.getValue(commit)));

		progressIndex.setProgress(progressForOpenCommits, branchAnalysisStates.toString());
	}

	/**
	 * Any timestamp after the given timestamp is considered to be obsoleted in the given branch.
	 */
	public void discardFutureProgress(String branchName, long timestamp) throws StorageException {
		BranchAnalysisStateBase<?> branchAnalysisState = getBranchAnalysisState(branchName);

		if (branchAnalysisState.discardFutureProgress(timestamp)) {
			progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
		}
	}

	/**
	 * Informs the progress manager that the given stores have been written for the given commit.
	 */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores,
			ScheduledJob nextJob) throws StorageException {
		if (commit == null) {
			return;
		}

		BranchAnalysisStateBase<?> branchAnalysisState = getBranchAnalysisState(commit);

		if (branchAnalysisState.updateWrittenStores(commit.getTimestamp(), writeStores, nextJob)) {
			progressIndex.storeBranchAnalysisState(commit.getBranchName(), branchAnalysisState);
		}
	}

	/**
	 * Returns the analysis state of the branch of the given commit, creating it if absent.
	 */
	private BranchAnalysisStateBase<?> getBranchAnalysisState(CommitDescriptor commit) {
		return getBranchAnalysisState(commit.getBranchName());
	}

	private BranchAnalysisStateBase<?> getBranchAnalysisState(String branchName) {
		if (EFeatureToggle.ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG.isEnabled()) {
			// The toggle only affects newly created states. Existing or loaded entries keep their
			// type.
			return branchAnalysisStates.computeIfAbsent(branchName,
					x -> new BranchAnalysisStateWithDebugInfo());
		}
		return branchAnalysisStates.computeIfAbsent(branchName, x -> new BranchAnalysisState());
	}

	/**
	 * Returns an optional containing a potential conflict or an empty optional. A potential
	 * conflict is when writes to the same store happen from out-of-order Commits on the same
	 * branch.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(
			CommitDescriptor schedulingCommit, Set<String> transitiveWriteStores,
			boolean isPrivilegedTrigger, @Nullable UUID rollbackId,
			CommitChildrenIndex commitChildrenIndex)
			throws StorageException {
		if (schedulingCommit == null) {
			return Optional.empty();
		}

		Optional<ConflictInfo> conflictInfo = getBranchAnalysisState(schedulingCommit)
				.getConflictInfo(schedulingCommit, transitiveWriteStores, isPrivilegedTrigger,
						rollbackId, schedulingCommit.getTimestamp());
		if (conflictInfo.isPresent()) {
			return conflictInfo;
		}

		for (CommitDescriptor childCommit : commitChildrenIndex.getChildCommits(schedulingCommit)) {
			if (childCommit.getBranchName().equals(schedulingCommit.getBranchName())) {
				// only child commits on other branches are checked here
				continue;
			}
			// check the child's branch at the timestamp right before the child commit
			conflictInfo = getBranchAnalysisState(childCommit).getConflictInfo(
					schedulingCommit, transitiveWriteStores, isPrivilegedTrigger, rollbackId,
					childCommit.getTimestamp() - 1);
			if (conflictInfo.isPresent()) {
				return conflictInfo;
			}
		}
		return Optional.empty();
	}

	public static class ConflictInfo {

		private final CommitDescriptor conflictCommit;

		private final String conflictDetails;

		private final UUID rollbackId;

		public ConflictInfo(CommitDescriptor conflictCommit, String conflictDetails,
				@Nullable UUID rollbackId) {
			this.conflictCommit = conflictCommit;
			this.conflictDetails = conflictDetails;
			// Without a given id a fresh random one is generated, so every conflict always carries
			// a rollback id.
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
