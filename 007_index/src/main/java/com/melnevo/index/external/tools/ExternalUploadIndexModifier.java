package com.melnevo.index.external.tools;

import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.ExternalUploadIndexUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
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

/**
 * Offers methods to modify existing external upload indices using a temporary
 * {@link IStorageSystem}. Copies the contents of existing commits to a
 * temporary store and replays commits on top of that.
 */
public class ExternalUploadIndexModifier<COMMIT extends Serializable> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ProjectStorageSystem projectStorageSystem;
	private final TransactionalStorageSystem transactionalStorageSystem;
	private final SchemaAwareStorageSystem modificationStorageSystem;

	private final IStore inputResultStore;
	private final CommitLayeringBranchingLayer inputBranchingLayer;

	private final IStore outputResultStore;
	private final CommitLayeringBranchingLayer outputBranchingLayer;

	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	private final String indexName;
	private final Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass;

	public ExternalUploadIndexModifier(IStorageSystem rawProjectStorageSystem,
									   StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
									   IFactory<IStore, StorageException> tempStoreCreator, String indexName,
									   Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass) throws StorageException {
		// Input is read through the plain project storage, while all writes go through the
		// transactional system, so nothing reaches the project store until commitChanges.
		projectStorageSystem = new ProjectStorageSystem(rawProjectStorageSystem, storageSystemCacheProvider);
		transactionalStorageSystem = new TransactionalStorageSystem(rawProjectStorageSystem,
				storageSystemCacheProvider, tempStoreCreator);
		modificationStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem,
				StorageCacheRegistry.createStandaloneCacheProvider());

		this.indexName = indexName;
		this.indexClass = indexClass;

		// The input and output are the same index opened through the two storage systems, so
		// replays copy from the unchanged state into the modified one.
		inputResultStore = openRawExternalUploadIndex(projectStorageSystem);
		inputBranchingLayer = new CommitLayeringBranchingLayer(inputResultStore, new PlainCommitLayeringDataLayout());

		outputResultStore = openRawExternalUploadIndex(modificationStorageSystem);
		outputBranchingLayer = new CommitLayeringBranchingLayer(outputResultStore, new PlainCommitLayeringDataLayout());
	}

	private void commitChanges() throws StorageException {
		transactionalStorageSystem.commit();
	}

	/**
	 * Returns the {@link SchemaAwareStorageSystem} instance for obtaining all
	 * sorts of indices in the current index modifier state.
	 */
	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Deletes the given commits from the output store.
	 *
	 * The output store is rolled back to the state directly before the
	 * earliest commit to delete on each branch. Afterwards, all remaining
	 * commits are replayed while the deleted ones are filtered out and
	 * skipped as parents.
	 *
	 * @param commitsToDelete The commit descriptors identifying all commits to
	 *                        delete. Commits that do not exist are ignored.
	 */
	public void deleteCommits(Set<CommitDescriptor> commitsToDelete) throws StorageException {
		// Commits unknown to the input layer are dropped here, so they neither trigger a rollback
		// nor get filtered during replay.
		Set<CommitDescriptor> existingCommitsToDelete = filterNonExistentCommits(commitsToDelete);

		// Forces the resulting store to the state directly before the earliest
		// commit to delete
		Map<String, List<CommitDescriptor>> earliestTimestampByBranch = existingCommitsToDelete.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		// The earliest commit minus one timestamp is the last state to keep; e.g. deleting commits
		// at 100 and 150 on one branch rolls back to 99.
		List<CommitDescriptor> firstDeletedCommits = CollectionUtils.map(earliestTimestampByBranch.values(),
				commits -> ((CommitDescriptor) Collections.min(commits)).cloneWithDecrementedTimestamp());
		// The rollback is also recorded so it can later be scheduled against the live project by
		// scheduleRollbackIfNeeded.
		Map<String, Long> timestampByBranch = rollbackTo(new RollbackRequestedCommitDescriptor(firstDeletedCommits,
				"Internal in " + ExternalUploadIndexModifier.class));

		replayCommits(timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				return !existingCommitsToDelete.contains(commit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException {
				// Resolves the first parent commit to replace the commit to delete by the nearest
				// first parent commit that is not deleted.
				CommitDescriptor parent = commit.getFirstParentCommit();
				// Walks up the first-parent chain through the input layer until it finds a parent
				// that is not deleted; a chain of deleted commits is skipped in full.
				while (parent != null && existingCommitsToDelete.contains(parent)) {
					parent = HistoryUtils.resolveParentedCommit(inputBranchingLayer, parent).getFirstParentCommit();
				}

				// When every ancestor is deleted the commit becomes a root with no parents.
				if (parent == null) {
					return new ParentedCommitDescriptor(commit, Collections.emptyList());
				}
				return new ParentedCommitDescriptor(commit, parent);
			}
		});

		commitChanges();
	}

	private @NonNull Set<CommitDescriptor> filterNonExistentCommits(Set<CommitDescriptor> commits)
			throws StorageException {
		Set<CommitDescriptor> existingCommits = new HashSet<>();
		for (CommitDescriptor commit : commits) {
			if (HistoryUtils.resolveParentedCommit(inputBranchingLayer, commit) != null) {
				existingCommits.add(commit);
			}
		}
		return existingCommits;
	}

	private void replayCommits(Map<String, Long> timestampByBranch, IReplayFilter replayFilter) throws StorageException {
		// An empty map means nothing was rolled back, so no replay is needed.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		List<ParentedCommitDescriptor> allArtificialCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(inputBranchingLayer);

		// Commits are sorted before replay so parents are copied before the commits that build on
		// them.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			// Only commits removed by the rollback are replayed, and the filter can still exclude
			// some of them.
			boolean needsReplay = RollbackTrigger.shouldBeDeleted(artificialCommit, timestampByBranch) &&
					replayFilter.mayBeReplayed(artificialCommit);

			if (needsReplay) {
				replaySingleCommitWithRetry(replayFilter.adjustParent(artificialCommit));
			}
		}
	}

	private interface IReplayFilter {

		/**
		 * Whether the given commit may be replayed.
		 */
		boolean mayBeReplayed(ParentedCommitDescriptor commit);

		/**
		 * May change the first parent of an existing commit. Especially useful
		 * when deleting commits or when adding a new commit.
		 */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException;
	}

	private void replaySingleCommitWithRetry(ParentedCommitDescriptor commitToCopy) throws StorageException {
		// If the copy fails, the retry first recalculates the input head pointer of the commit's
		// branch.
		ExternalUploadIndexUtils.copyCommitWithRetry(commitToCopy,
				() -> ExternalUploadIndexUtils.copyCommit(indexName, indexClass, commitToCopy, inputResultStore,
						outputResultStore),
				() -> recalculateInputHeadCommitsForBranches(Set.of(commitToCopy.getBranchName())));
	}

	/**
	 * Auto-corrects the head pointers of all branches in the output branching
	 * layer given in the branches parameter and commits the changes.
	 */
	public void recalculateHeadCommitsForBranches(Set<String> branchNames) throws StorageException {
		for (String branchName : branchNames) {
			outputBranchingLayer.recalculateHeadCommitPointer(branchName);
		}

		commitChanges();
	}

	/**
	 * Auto-corrects the head pointers of all branches in the input branching
	 * layer given in the branches parameter.
	 */
	public void recalculateInputHeadCommitsForBranches(Set<String> branchNames) throws StorageException {
		for (String branchName : branchNames) {
			inputBranchingLayer.recalculateHeadCommitPointer(branchName);
		}
	}

	/**
	 * Rolls back to the given rollback commit and figures out which commits
	 * should be re-applied to the index.
	 *
	 * @return The result will be a map from branches to timestamps of commits
	 * to be re-applied.
	 */
	private Map<String, Long> rollbackTo(CommitDescriptor rollbackCommit) throws StorageException {
		// The rollback timestamps are worked out from the project storage but applied only to the
		// modification storage.
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit,
				projectStorageSystem);
		StoreRollbackUtils.performRollback(modificationStorageSystem, indexName, projectStorageSystem.getSchema(),
				timestampByBranch, RollbackRequestedCommitDescriptor.getRollbackId(rollbackCommit)
						.orElseGet(UUID::randomUUID));

		// A rich descriptor carries several commits as scheduling hints; those are recorded
		// instead of the descriptor itself.
		if (rollbackCommit instanceof RichCommitDescriptor) {
			rollbackCommits.addAll(((RichCommitDescriptor) rollbackCommit).getSchedulingHints());
		} else {
			rollbackCommits.add(rollbackCommit);
		}

		return timestampByBranch;
	}

	private IStore openRawExternalUploadIndex(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openStoreChecked(indexName, indexClass, projectStorageSystem, true, null);
	}

	/**
	 * Schedules a forced rollback job for all commits that were rolled back
	 * during the modification process, if there are any.
	 *
	 * @return Whether a rollback job was scheduled.
	 */
	public boolean scheduleRollbackIfNeeded(InternalProjectId internalProjectId, IndexLayer indexLayer)
			throws StorageException {
		if (rollbackCommits.isEmpty()) {
			return false;
		}

		CommitDescriptor rollbackCommit;
		// A single rollback commit is scheduled as is; several are merged into one rollback
		// request.
		if (rollbackCommits.size() == 1) {
			rollbackCommit = rollbackCommits.get(0);
		} else {
			rollbackCommit = new RollbackRequestedCommitDescriptor(rollbackCommits,
					"Internal in " + ExternalUploadIndexModifier.class);
		}
		JobDescriptor rollbackJob = new JobDescriptor(internalProjectId,
				indexLayer.resolveToPrimaryPublicProjectId(internalProjectId),
				ForceRollbackTrigger.class, rollbackCommit, "Scheduled due to external analysis data modification.",
				RollbackRequestedCommitDescriptor.getRollbackId(rollbackCommit).orElseGet(UUID::randomUUID));

		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, rollbackJob);
		return true;
	}

	/**
	 * Prepares adding the given upload commit to the index. Optionally causes
	 * rollback messages to be created.
	 *
	 * @return An rollback information object that tells which information was
	 * rolled back and what needs to be re-applied after addition is
	 * completed.
	 * @see #completeAddition(AdditionInfo)
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor uploadCommit) throws StorageException {
		// Avoid causing an unnecessary rollback.
		CommitDescriptor lastCommit = getLastCommitOnBranch(inputBranchingLayer, uploadCommit.getBranchName());

		LOGGER.trace("prepareForAddition: start - uploadCommit={}, lastCommit={}", uploadCommit, lastCommit);

		Map<String, Long> timestampByBranch = Collections.emptyMap();
		List<CommitDescriptor> parentCommits = new ArrayList<>();

		// A branch with no commits yet takes its parent from the project history, or becomes a
		// root if none is found.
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
			LOGGER.trace("prepareForAddition: rollback required");

			// The upload is not after the head, so the branch is rolled back to just before the
			// upload's timestamp and the head is read again from the rolled-back output layer.
			timestampByBranch = rollbackTo(uploadCommit.cloneWithDecrementedTimestamp());
			lastCommit = getLastCommitOnBranch(outputBranchingLayer, uploadCommit.getBranchName());
			if (lastCommit == null) {
				findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
			} else {
				parentCommits.add(lastCommit);
			}

			// A copy of the variable that is effectively final, so it can be used in the trace
			// lambda.
			Map<String, Long> timestampByBranchForTrace = timestampByBranch;
			LOGGER.trace(
					"prepareForAddition: rolled back - timestampByBranch=[{}], parentCommits=[{}]",
					() -> timestampByBranchForTrace.entrySet().stream().sorted(Map.Entry.comparingByKey())
							.map(e -> e.getKey() + "@" + e.getValue()).collect(Collectors.joining(", ")),
					() -> parentCommits.stream().sorted(Comparator.comparing(CommitDescriptor::getBranchName))
							.map(CommitDescriptor::toString).collect(Collectors.joining(", ")));
		}

		LOGGER.trace("prepareForAddition: finished - uploadCommit={}", uploadCommit);

		// An empty timestamp map here means completeAddition has nothing to replay.
		return new AdditionInfo(timestampByBranch, new ParentedCommitDescriptor(uploadCommit, parentCommits));
	}

	/**
	 * Returns the most recent known commit on the given branch, or <code>null</code> if
	 * no commits have been registered for that branch so far.
	 */
	public static CommitDescriptor getLastCommitOnBranch(IBranchingLayer branchingLayer, String branchName)
			throws StorageException {
		IBranchCommitInfo headCommit = branchingLayer.readHeadCommit(branchName);
		if (headCommit == null) {
			return null;
		}

		return new CommitDescriptor(headCommit.getBranchName(), headCommit.getTimestamp());
	}

	/**
	 * Looks for the latest commit that appears both in the project's first-parent history before
	 * the write commit and in the upload index. Returns empty if there is none.
	 */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		// Finds the latest commit in the stored history that is also known to the upload index
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(writeCommit.cloneWithDecrementedTimestamp(), 0);
		if (existingCommit.isPresent()) {
			List<ParentedCommitDescriptor> storedHistory = commitDescriptorIndex
					.getCommitHistoryWithFirstParentCommits(existingCommit.get(), 0);
			List<ParentedCommitDescriptor> knownCommits = HistoryUtils
					.extractCommitDescriptorsFromRawBranchedStore(inputBranchingLayer);
			Set<ParentedCommitDescriptor> intersection = CollectionUtils.intersectionSet(storedHistory, knownCommits);
			if (!intersection.isEmpty()) {
				return Optional.of(Collections.max(intersection));
			}
		}

		return Optional.empty();
	}

	/**
	 * Completes the partial addition process that was started with
	 * {@link #prepareForAddition(CommitDescriptor)} and replays all changes
	 * rolled back
	 */
	public void completeAddition(AdditionInfo rollbackInformation) throws StorageException {
		LOGGER.trace("completeAddition: rollbackInformation={}", rollbackInformation);
		replayCommits(rollbackInformation.timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
				// The upload commit being added is skipped, because the caller writes it itself.
				return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
				// The artificial commit is already prepared for insertion so when a commit with the
				// same parent is copied, it needs to share the artificial commit as parent.
				CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
				CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit.getFirstParentCommit();

				// Replayed commits that used to share the upload's parent are hooked onto the
				// upload commit, so it sits in the chain between them.
				if (commitParent != null && commitParent.equals(writeParent)) {
					return new ParentedCommitDescriptor(artificialCommit,
							Collections.singletonList(rollbackInformation.artificialWriteCommit));
				}
				return artificialCommit;
			}
		});
		// The transaction is committed only after the replay, so a failed replay leaves the
		// project store unchanged.
		commitChanges();
	}

	/**
	 * Information about a currently executed addition process which must be
	 * finished using {@link #completeAddition(AdditionInfo)}.
	 */
	public static final class AdditionInfo {

		private final Map<String, Long> timestampByBranch;
		private final ParentedCommitDescriptor artificialWriteCommit;

		private AdditionInfo(Map<String, Long> timestampByBranch, ParentedCommitDescriptor writeCommit) {
			this.timestampByBranch = timestampByBranch;
			artificialWriteCommit = writeCommit;
		}

		/**
		 * Returns the artificial commit that is being inserted.
		 */
		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}

		@Override
		public String toString() {
			return "AdditionInfo[" + "timestampByBranch=" +
					timestampByBranch.entrySet().stream()
							.sorted(Map.Entry.comparingByKey())
							.map(e -> e.getKey() + "@" + e.getValue())
							.collect(Collectors.joining(", "))
					+ "artificialWriteCommit=" + artificialWriteCommit.toStringWithParents() + "]";
		}
	}
}
