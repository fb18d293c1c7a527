/*
 * Reads the external analysis result store through a plain project storage view and writes changes
 * through a transactional view of the same raw storage, with a commit-layering branching layer
 * over each side. Deleting commits and inserting an upload both roll the write side back to just
 * before the earliest affected commit, replay the later commits from the read side (skipping or
 * re-parenting some), and then commit the transaction. prepareForAddition and completeAddition
 * form a pair: the AdditionInfo returned by the first is passed to the second. Every rollback's
 * requested commits are collected so that scheduleRollbackIfNeeded can later queue a forced
 * rollback job at the index layer.
 */
package com.melnevo.index.external.tools;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.RollbackData;
import com.melnevo.core.runtime.impl.rollback.StoreRollbackUtils;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides access methods for modifying an uploaded raw external analysis result store.
 */
public class ExternalAnalysisResultIndexModifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Store name and index class used to open both views of the store and to address it when
	 * computing and performing rollbacks.
	 */
	private static final String INDEX_NAME = "external-analysis-results";
	private static final Class<ExternalAnalysisResultIndex> INDEX_CLASS = ExternalAnalysisResultIndex.class;

	/**
	 * Read-side view: supplies the input store, the project commit index, the schema, and the
	 * commit infos that rollback data is computed from.
	 */
	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * {@link TransactionalStorageSystem} used to start/commit/rollback a transaction when performing modifications.
	 */
	private final TransactionalStorageSystem transactionalStorageSystem;

	/**
	 * Write-side view over the transactional system; all rollbacks and replayed copies go here, so
	 * they persist only when commitChanges runs.
	 */
	private final SchemaAwareStorageSystem modificationStorageSystem;

	/**
	 * Opened on projectStorageSystem rather than the transactional view, so replays copy commits
	 * from here into outputResultStore.
	 */
	private final IStore inputResultStore;
	private final CommitLayeringBranchingLayer inputBranchingLayer;

	/**
	 * Same store opened through modificationStorageSystem; head pointers on this layer reflect
	 * pending rollbacks and replays.
	 */
	private final IStore outputResultStore;
	private final CommitLayeringBranchingLayer outputBranchingLayer;

	/**
	 * Commits requested by every rollbackTo call on this instance, kept for
	 * scheduleRollbackIfNeeded.
	 */
	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	/**
	 * Initializes a modifier for the given {@link IStorageSystem} which contains an
	 * {@link ExternalAnalysisResultIndex}. Multiple modification steps will be performed within the same transaction
	 * and will thus only be persisted once {@linkplain #commitChanges()} is called.
	 */
	public ExternalAnalysisResultIndexModifier(IStorageSystem rawProjectStorageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			IFactory<IStore, StorageException> tempStoreCreator) throws StorageException {
		this.projectStorageSystem = new ProjectStorageSystem(rawProjectStorageSystem, storageSystemCacheProvider);

		this.transactionalStorageSystem =
				new TransactionalStorageSystem(rawProjectStorageSystem, storageSystemCacheProvider, tempStoreCreator);

		// Gets its own standalone cache provider instead of the storageSystemCacheProvider passed
		// in, which only the two wrappers over the raw storage share.
		modificationStorageSystem =
				new SchemaAwareStorageSystem(transactionalStorageSystem,
						StorageCacheRegistry.createStandaloneCacheProvider());

		inputResultStore = openRawExternalUploadIndex(projectStorageSystem);
		inputBranchingLayer = new CommitLayeringBranchingLayer(inputResultStore, new PlainCommitLayeringDataLayout());

		outputResultStore = openRawExternalUploadIndex(modificationStorageSystem);
		outputBranchingLayer = new CommitLayeringBranchingLayer(outputResultStore, new PlainCommitLayeringDataLayout());
	}

	/** Commits all changes to the store since the modifier was created. */
	private void commitChanges() throws StorageException {
		transactionalStorageSystem.commit();
	}

	/**
	 * Deletes all specified commits from the external report store if they exist.
	 */
	public void deleteCommits(Set<CommitDescriptor> commitsToDelete) throws StorageException {
		// Commits the input layer cannot resolve are dropped; if none remain, nothing is rolled
		// back and no transaction is committed.
		var existingCommitsToDelete = filterNonExistentCommits(commitsToDelete);
		if (existingCommitsToDelete.isEmpty()) {
			return;
		}

		// Despite its name, this maps each branch name to all of that branch's commits that are to
		// be deleted.
		Map<String, List<CommitDescriptor>> earliestTimestampByBranch =
				existingCommitsToDelete.stream().collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		// For each branch, the smallest commit by natural order is given a decremented timestamp,
		// so the rollback also removes that commit itself; deleting commits at 100 and 250 on one
		// branch gives a single target just before 100.
		List<CommitDescriptor> firstDeletedCommits = CollectionUtils.map(earliestTimestampByBranch.values(),
				toBeDeleted -> Collections.min(toBeDeleted).cloneWithDecrementedTimestamp());

		RollbackData rollbackData = rollbackTo(
				new RollbackRequest(firstDeletedCommits, "Internal in " + ExternalAnalysisResultIndexModifier.class));

		// Rolled-back commits are copied back unless they are being deleted, with parents rewired
		// around the deleted ones.
		replayCommits(rollbackData, new IReplayFilter() {
			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				return !existingCommitsToDelete.contains(commit.getCommit());
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException {
				CommitDescriptor parent = commit.getFirstParentCommit();
				// Walks up first parents in the input layer past every deleted commit; for history
				// A <- B <- C with B deleted, C is replayed with parent A.
				while (parent != null && existingCommitsToDelete.contains(parent)) {
					parent = HistoryUtils.resolveParentedCommit(inputBranchingLayer, parent).getFirstParentCommit();
				}
				// Every ancestor on the first-parent chain was deleted, so the commit is replayed
				// as a root without parents.
				if (parent == null) {
					return new ParentedCommitDescriptor(commit.getCommit());
				}
				return new ParentedCommitDescriptor(commit.getCommit(), parent);
			}
		});

		commitChanges();
	}

	/**
	 * Returns all given commits which exist in the store (touched or not).
	 */
	private @NonNull Set<CommitDescriptor> filterNonExistentCommits(Set<CommitDescriptor> commits)
			throws StorageException {
		Set<CommitDescriptor> existingCommits = new HashSet<>();
		for (CommitDescriptor commit : commits) {
			// A commit counts as existing when the input branching layer can resolve it to a
			// parented commit.
			if (HistoryUtils.resolveParentedCommit(inputBranchingLayer, commit) != null) {
				existingCommits.add(commit);
			}
		}
		return existingCommits;
	}

	/**
	 * Replays all given commits which match the given rollback data and replay filter replays them to the
	 * {@link #outputBranchingLayer}.
	 */
	private void replayCommits(RollbackData rollbackData, IReplayFilter replayFilter) throws StorageException {
		// rollbackData is null when prepareForAddition needed no rollback; an empty rollback has
		// nothing to replay either.
		if (rollbackData == null || rollbackData.isEmpty()) {
			return;
		}

		List<ParentedCommitDescriptor> allArtificialCommits =
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(inputBranchingLayer);
		// All commits of the input store are sorted by their natural order, and only those the
		// rollback removed and the filter allows are copied, after their parents are adjusted.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			boolean needsReplay = rollbackData.shouldBeDeleted(artificialCommit.getCommit())
					&& replayFilter.mayBeReplayed(artificialCommit);

			if (needsReplay) {
				replaySingleCommitWithRetry(replayFilter.adjustParent(artificialCommit));
			}
		}
	}

	/**
	 * Replays a single commit from {@link #inputResultStore} to {@link #outputResultStore}
	 */
	private void replaySingleCommitWithRetry(ParentedCommitDescriptor commitToCopy) throws StorageException {
		// The copy action and a recovery action are handed to the retry helper; the recovery
		// recalculates the input layer's head pointer for the copied commit's branch.
		ExternalUploadIndexUtils.copyCommitWithRetry(commitToCopy,
				() -> ExternalAnalysisResultIndexUtils.copyCommit(commitToCopy, inputResultStore, outputResultStore),
				() -> recalculateInputHeadCommitsForBranches(Set.of(commitToCopy.getBranchName())));
	}

	/**
	 * Recalculate the output head commit pointer for the provided branchNames.
	 */
	public void recalculateHeadCommitsForBranches(Set<String> branchNames) throws StorageException {
		// Recalculates on the write side and then commits the transaction, so any pending
		// modifications are persisted with it.
		for (String branchName : branchNames) {
			outputBranchingLayer.recalculateHeadCommitPointer(branchName);
		}
		commitChanges();
	}

	/**
	 * Works on the read-side layer and, unlike recalculateHeadCommitsForBranches, does not commit
	 * the transaction.
	 */
	public void recalculateInputHeadCommitsForBranches(Set<String> branchNames) throws StorageException {
		for (String branchName : branchNames) {
			inputBranchingLayer.recalculateHeadCommitPointer(branchName);
		}
	}

	/**
	 * Rolls back the modification store to contain only data earlier than the rollback request and remembers the
	 * rolled back commits for a later scheduled rollback.
	 */
	private RollbackData rollbackTo(RollbackRequest rollbackRequest) throws StorageException {
		// Commit infos are read from the project view, so the rollback is computed against the
		// stored commits rather than the pending write side.
		IBranchingLayer branchingLayer = projectStorageSystem.openBranchingLayer(INDEX_NAME, INDEX_CLASS);
		List<ParentedCommitDescriptor> allCommits =
				branchingLayer.getCommitInfos().stream().map(IBranchCommitInfo::toBranchingLayerSpecificParentedCommitDescriptor).toList();

		RollbackData rollbackData = RollbackData.compute(rollbackRequest, allCommits);
		// The rollback is applied to the write-side view and stays pending until commitChanges.
		StoreRollbackUtils.performRollback(modificationStorageSystem, INDEX_NAME, projectStorageSystem.getSchema(),
				rollbackData, rollbackRequest.id());

		// Only the requested commits are recorded, not the full set the rollback removed.
		rollbackCommits.addAll(rollbackRequest.rollbackCommits());

		return rollbackData;
	}

	/**
	 * Opens the store containing all uploaded external reports. Note that this does not load the indices for the store.
	 */
	private IStore openRawExternalUploadIndex(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The given storage system is both the receiver and an argument of openStoreChecked; the
		// parameter shadows the projectStorageSystem field.
		return projectStorageSystem.openStoreChecked(INDEX_NAME, INDEX_CLASS, projectStorageSystem, true, null);
	}

	/**
	 * Schedules a rollback at the given {@link InternalProjectId} at the index layer if data has been deleted /
	 * modified.
	 *
	 * @return {@code true} if a rollback was scheduled, otherwise {@code false}
	 */
	public boolean scheduleRollbackIfNeeded(InternalProjectId internalProjectId, IndexLayer indexLayer)
			throws StorageException {
		// No rollback happened through this modifier, so downstream data needs no rollback.
		if (rollbackCommits.isEmpty()) {
			return false;
		}

		RollbackRequest rollbackRequest =
				new RollbackRequest(rollbackCommits, "Scheduled due to external analysis data modification");

		// The job carries a ForceRollbackTrigger and a descriptor holding an immutable copy of the
		// requested commits; reason and id are taken from the same request, so job and descriptor
		// match.
		JobDescriptor rollbackJob = new JobDescriptor(internalProjectId,
				indexLayer.resolveToPrimaryPublicProjectId(internalProjectId), ForceRollbackTrigger.class,
				new RollbackRequestedCommitDescriptor(List.copyOf(rollbackRequest.rollbackCommits()), rollbackRequest.reason(),
						rollbackRequest.id()), rollbackRequest.reason(), rollbackRequest.id());
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, rollbackJob);

		return true;
	}

	/**
	 * Prepares the indexer to allow uploading a report on the given commit. Removes this commit if it exists.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor uploadCommit) throws StorageException {
		// The head of the upload's branch in the input store decides which of three cases applies.
		CommitDescriptor lastCommit = getLastCommitOnBranch(inputBranchingLayer, uploadCommit.getBranchName());

		LOGGER.trace("prepareForAddition: start - uploadCommit={}, lastCommit={}", uploadCommit, lastCommit);

		RollbackData rollbackData = null;
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		// Empty branch: the parent is taken from the project's commit history, or the write commit
		// has no parent at all.
		if (lastCommit == null) {
			Optional<CommitDescriptor> bestParentCommit = findBestParentCommit(uploadCommit);
			bestParentCommit.ifPresent(parentCommits::add);
			if (bestParentCommit.isPresent()) {
				LOGGER.trace("prepareForAddition: last commit was null, found: bestParentCommit={}",
						bestParentCommit.get());
			} else {
				LOGGER.debug("prepareForAddition: last commit was null and no bestParentCommit found");
			}
		} else if (lastCommit.getTimestamp() < uploadCommit.getTimestamp()) {
			parentCommits.add(lastCommit);
			LOGGER.trace("prepareForAddition: last commit was not null, using: lastCommit={}", lastCommit);
		} else {
			// Upload at or before the head: roll back to just before the upload, which removes any
			// old version of it and every later commit; e.g. head 300 and upload 200 removes 200
			// through 300.
			LOGGER.trace("prepareForAddition: rollback required");
			rollbackData =
					rollbackTo(new RollbackRequest(uploadCommit.cloneWithDecrementedTimestamp(), "prepare for addition"));
			// After the rollback, the parent is the new head of the write side, falling back to
			// the project history if the branch is now empty.
			lastCommit = getLastCommitOnBranch(outputBranchingLayer, uploadCommit.getBranchName());
			if (lastCommit == null) {
				findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
			} else {
				parentCommits.add(lastCommit);
			}
			// Effectively final copy needed because rollbackData is reassigned and the lazy log
			// supplier captures it.
			RollbackData rollbackDataForTrace = rollbackData;
			LOGGER.trace("prepareForAddition: rolled back - rollbackData=[{}], parentCommits=[{}]", () -> rollbackDataForTrace,
					() -> parentCommits.stream().sorted(Comparator.comparing(CommitDescriptor::getBranchName))
							.map(CommitDescriptor::toString).collect(Collectors.joining(", ")));
		}

		LOGGER.trace("prepareForAddition: finished - uploadCommit={}", uploadCommit);

		// Write commit for the upload, with zero or one parent taken from the cases above.
		ParentedCommitDescriptor artificialWriteCommit = new ParentedCommitDescriptor(uploadCommit, parentCommits);
		return new AdditionInfo(rollbackData, artificialWriteCommit);
	}

	public static CommitDescriptor getLastCommitOnBranch(IBranchingLayer branchingLayer, String branchName)
			throws StorageException {
		// Returns null when the branch has no head commit in the given layer.
		IBranchCommitInfo headCommit = branchingLayer.readHeadCommit(branchName);
		if (headCommit == null) {
			return null;
		}
		return headCommit.toCommitDescriptor();
	}

	/**
	 * Finds the latest commit in commit history of the project associated with {@link #projectStorageSystem} which is
	 * not after the provided commit and also {@link #inputBranchingLayer} currently contains. If this exists it is the
	 * best parent commit for the given {@code writeCommit}. If this does not exist it returns {@link Optional#empty()}.
	 */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The decremented timestamp makes the search strictly before the write commit.
		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
				writeCommit.cloneWithDecrementedTimestamp(), 0);
		if (existingCommit.isPresent()) {
			// First-parent history of that commit, taken from the project's commit descriptor
			// index.
			Set<CommitDescriptor> storedHistory =
					commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(existingCommit.get(), 0).stream()
							.map(ParentedCommitDescriptor::getCommit).collect(Collectors.toSet());
			// Commits actually present in the raw input store, so the chosen parent is one the
			// store can link to.
			Set<CommitDescriptor> knownCommits =
					HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(inputBranchingLayer).stream()
							.map(ParentedCommitDescriptor::getCommit).collect(Collectors.toSet());
			Set<CommitDescriptor> intersection =
					CollectionUtils.intersectionSet(storedHistory, knownCommits);

			if (!intersection.isEmpty()) {
				// Latest commit, by natural order, that is both in the history and in the store;
				// empty if they share none.
				return Optional.of(Collections.max(intersection));
			}
		}
		return Optional.empty();
	}

	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Completes the addition of commits by replaying all deleted commits.
	 */
	public void completeAddition(AdditionInfo rollbackInformation) throws StorageException {
		LOGGER.trace("completeAddition: rollbackInformation={}", rollbackInformation);

		// With null rollback data no commits are replayed, and only the transaction is committed.
		replayCommits(rollbackInformation.rollbackData, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
				// Skips the input commit equal to the new write commit so it is not copied over
				// the upload.
				return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
				CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
				CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit.getFirstParentCommit();
				// Commits that shared the write commit's first parent are re-parented onto the
				// write commit; with P <- X and upload U on P, X is replayed with parent U.
				if (commitParent != null && commitParent.equals(writeParent)) {
					// The rebuilt descriptor keeps only the write commit as parent, dropping any
					// further parents of the replayed commit.
					return new ParentedCommitDescriptor(artificialCommit.getCommit(),
							rollbackInformation.artificialWriteCommit.getCommit());
				} else {
					return artificialCommit;
				}
			}
		});

		commitChanges();
	}

	/** Result of {@link #prepareForAddition(CommitDescriptor)}. */
	public static final class AdditionInfo {
		/**
		 * Null when prepareForAddition needed no rollback, in which case completeAddition replays
		 * nothing.
		 */
		private final @Nullable RollbackData rollbackData;
		private final ParentedCommitDescriptor artificialWriteCommit;

		private AdditionInfo(@Nullable RollbackData rollbackData, ParentedCommitDescriptor writeCommit) {
			this.rollbackData = rollbackData;
			this.artificialWriteCommit = writeCommit;
		}

		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}

		@Override
		public String toString() {
			return "AdditionInfo[" + "rollbackData=" + rollbackData + ", " + "artificialWriteCommit="
					+ artificialWriteCommit + ']';
		}
	}

	/**
	 * Lets deleteCommits and completeAddition share replayCommits while choosing which rolled-back
	 * commits come back and with what parents.
	 */
	private interface IReplayFilter {
		boolean mayBeReplayed(ParentedCommitDescriptor commit);

		/**
		 * Called only for commits that mayBeReplayed accepted; its result is what gets copied to
		 * the output store.
		 */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException;
	}

}
