package com.melnevo.index.backup;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.InconsistentCommitException;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexModifier;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.ECommitStatus;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Validates and repairs persisted external upload data stores. The following
 * inconsistencies are handled:
 * <ul>
 * <li>Commits with an incorrect predecessor (next older commit on the same
 * branch).
 * <li>Invalid HEADs.
 * </ul>
 */
public class ExternalAnalysisResultIndexRepairer {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String INDEX_NAME = "external-analysis-results";

	/**
	 * Determines if the given external upload store contains broken parent relations
	 * or inconsistent HEADs indicating that it would need to be repaired.
	 */
	public static ExternalUploadStoreValidationResult validateStore(
			CompressingStore externalUploadStore
	) throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch =
				getBranchToCommitsMapping(externalUploadStore);
		return new ExternalUploadStoreValidationResult(
				validateParentRelations(commitsByBranch),
				validateHeadCommits(externalUploadStore, commitsByBranch)
		);
	}

	/**
	 * Iterates through all commits in a store, verifies if each parent commit on the same
	 * branch as the current commit is the actual predecessor (next-older commit with the
	 * same branch name). If it is not the case, the first timestamp for which the
	 * inconsistency is detected is recorded in a map.
	 *
	 * @return a map from branch names to first invalid timestamps for this branch
	 */
	private static Map<String, Long> validateParentRelations(
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch
	) {
		Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();

		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			// The tracker is shared across branches and keyed by branch name, so each branch adds
			// at most one entry.
			validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch);
		}

		return earliestInconsistentCommitByBranch;
	}

	/**
	 * Verifies that all HEAD pointers are pointing to the most recent commit on their
	 * branches. All HEADs that are missing or point to outdated commits are added to a
	 * returned set with their branch names.
	 */
	private static Set<String> validateHeadCommits(
			CompressingStore externalUploadStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch
	) throws StorageException {
		Set<String> branchesWithInvalidHead = new HashSet<>();
		CommitLayeringBranchingLayer commitLayeringBranchingLayer = new CommitLayeringBranchingLayer(
				externalUploadStore,
				new PlainCommitLayeringDataLayout()
		);

		for (String branchName : commitsByBranch.keySet()) {
			validateHeadCommitOnBranch(branchName, commitLayeringBranchingLayer, branchesWithInvalidHead);
		}

		return branchesWithInvalidHead;
	}

	/**
	 * Iterates through all commits on one branch and compares their first parent to what
	 * their first parent should be (the predecessor of the commit on the same branch).
	 * If there is an inconsistency, its timestamp is recorded.<br>
	 * Note that we assume here that the list of commits contains only commits from the same branch.
	 *
	 * @param commitsOnBranch              the commits that should be validated
	 * @param earliestInconsistencyTracker a map where the first encountered timestamp for an invalid commit will be
	 *                                     recorded, with the current branch name as the key
	 */
	private static void validateCommitsOnBranch(
			List<ParentedCommitDescriptor> commitsOnBranch,
			Map<String, Long> earliestInconsistencyTracker
	) {
		CommitDescriptor expectedFirstParent = null;
		// Sorting puts commits in ascending order, so each commit's expected first parent is the
		// commit just before it on the same branch.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);

		if (!orderedCommits.isEmpty()) {
			// The oldest commit's own first parent is taken as expected, so the oldest commit on a
			// branch is never reported as inconsistent.
			expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
		}

		for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
			CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
			if (!Objects.equals(expectedFirstParent, actualFirstParent)) {
				// The recorded timestamp is that of the expected parent, not of the failing
				// commit, so the rewrite later starts one commit earlier on this branch.
				earliestInconsistencyTracker.put(commitDescriptor.getBranchName(),
						expectedFirstParent.getTimestamp()
				);
				LOGGER.warn(
						"Found inconsistency for commit " + commitDescriptor + ". Should have parent " +
								expectedFirstParent + " but has parent " + actualFirstParent + "."
				);
				// Only the first mismatch matters, because every later commit on the branch is
				// rewritten anyway.
				break;
			}
			expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(),
					commitDescriptor.getTimestamp()
			);
		}
	}

	private static void validateHeadCommitOnBranch(
			String branchName,
			CommitLayeringBranchingLayer commitLayer,
			Set<String> branchesWithInvalidHead
	) throws StorageException {
		// Long.MAX_VALUE as the upper bound asks for the newest commit on the branch, whatever its
		// timestamp.
		IBranchCommitInfo newestCommitOnBranch = commitLayer.getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(
				branchName,
				Long.MAX_VALUE
		);
		// A branch without any commit has no HEAD to validate and is never reported.
		if (newestCommitOnBranch == null) {
			return;
		}

		IBranchCommitInfo currentHeadOnBranch = commitLayer.readHeadCommit(branchName);
		// A HEAD newer than the newest commit is not flagged; only a missing HEAD or an older one
		// is.
		if (currentHeadOnBranch == null || currentHeadOnBranch.getTimestamp() <
				newestCommitOnBranch.getTimestamp()) {
			branchesWithInvalidHead.add(branchName);
			LOGGER.warn(
					getWarningMessageForInvalidHead(
							currentHeadOnBranch,
							newestCommitOnBranch,
							branchName
					)
			);
		}
	}

	private static String getWarningMessageForInvalidHead(
			@Nullable IBranchCommitInfo currentHeadOnBranch,
			@NonNull IBranchCommitInfo newestCommitOnBranch,
			String branchName
	) {
		StringBuilder builder = new StringBuilder();
		if (currentHeadOnBranch == null) {
			builder.append("Found no head commit");
		} else {
			builder.append("Found invalid head with timestamp '" + currentHeadOnBranch.getTimestamp() + "'");
		}
		builder.append(" on branch '" + branchName + "'. Head commit should have timestamp '" +
				newestCommitOnBranch.getTimestamp() + "'.");
		return builder.toString();
	}

	/**
	 * Recalculates the HEAD pointers of the given branches.
	 */
	public static void recalculateHeadForBranchesIfNeeded(
			Set<String> branches,
			CommitLayeringBranchingLayer commitLayeringBranchingLayer
	) throws StorageException {
		for (String branch : branches) {
			commitLayeringBranchingLayer.recalculateHeadCommitPointer(branch);
		}
	}

	/**
	 * Rolls back each of the given branches to the commit right before its first
	 * inconsistent commit.
	 */
	public static void performRollbackForInconsistentBranches(
			CompressingStore compressingMergedStore,
			Map<String, Long> inconsistentCommitByBranch
	) throws StorageException {
		Map<String, Long> rollbackMap = new HashMap<>();
		for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
			// roll back to the point right before the first inconsistent commit
			rollbackMap.put(entry.getKey(), entry.getValue() - 1);
		}

		LOGGER.debug(
				"performRollbackForInconsistentBranches: inconsistentCommitByBranch=[{}]",
				() -> inconsistentCommitByBranch.entrySet().stream().sorted(Map.Entry.comparingByKey())
						.map(e -> e.getKey() + "@" + e.getValue()).collect(Collectors.joining(", "))
		);

		// The rollback runs only once, after the map for all branches is complete.
		new CommitLayeringBranchingLayer(compressingMergedStore, new PlainCommitLayeringDataLayout()).performRollback(rollbackMap);
	}

	private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(
			IStore store
	) throws StorageException {
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
						new CommitLayeringBranchingLayer(store, new PlainCommitLayeringDataLayout())
				).stream()
				.collect(Collectors.groupingBy(ParentedCommitDescriptor::getBranchName));
	}

	/**
	 * Repairs the given broken index by recreating all commits with broken parent relations.
	 * It iterates through all commits that need to be rewritten (see {@link
	 * #determineCommitsToWrite(Map, CompressingStore)}), rewrites them and corrects the HEAD pointers.
	 *
	 * @param validationResult        the validation result of the index to be repaired
	 * @param inputStore              input store reference
	 * @param rawProjectStorageSystem storage system used by the {@linkplain ExternalAnalysisResultIndexModifier}.
	 * @param indexLayer              used to schedule a trigger for the change retriever
	 * @param projectName             Reference to the project under repair.
	 * @param projectIsExpectedToExist is {@code true} if the project given by projectName is expected to exist,
	 *                                in which case a rollback or change retrieval is scheduled.
	 * @param cancelable              used to cancel the repair.
	 * @param progressUpdate          used to report the current progress
	 * @param storeFactory            factory for stores used by the {@linkplain ExternalAnalysisResultIndexModifier}
	 */
	public static void repair(
			ExternalUploadStoreValidationResult validationResult,
			final CompressingStore inputStore,
			IStorageSystem rawProjectStorageSystem,
			IndexLayer indexLayer,
			InternalProjectId projectName,
			boolean projectIsExpectedToExist,
			ICancelable cancelable,
			Consumer<String> progressUpdate,
			IFactory<IStore, StorageException> storeFactory
	) throws StorageException, ExecutionCanceledException {
		LOGGER.trace(
				"repair: start - projectID='{}', indexName='{}'",
				projectName, INDEX_NAME
		);

		ExternalAnalysisResultIndexModifier modifier =
				new ExternalAnalysisResultIndexModifier(
						rawProjectStorageSystem,
						indexLayer.getStorageCacheProvider().getCacheProvider(projectName.toString()),
						storeFactory
				);

		final SchemaAwareStorageSystem modificationStorageSystem = modifier.getModificationStorageSystem();
		CompressingStore outputStore = new CompressingStore(
				modificationStorageSystem.openStore(INDEX_NAME)
		);

		List<ParentedCommitDescriptor> orderedCommitsToWrite =
				determineCommitsToWrite(validationResult.invalidParentRelations(), inputStore);
		// HEADs on the input store are only recalculated when commits will be copied, because
		// copying reads from the input store.
		if (!validationResult.branchesWithInvalidHead().isEmpty() && !orderedCommitsToWrite.isEmpty()) {
			// fix the inconsistent HEADs on the input store only if we actually have commits to write.
			LOGGER.debug(
					"Fixing invalid HEADs on input store for branches: {}",
					() -> validationResult.branchesWithInvalidHead().stream().sorted().collect(Collectors.joining(", "))
			);
			modifier.recalculateInputHeadCommitsForBranches(validationResult.branchesWithInvalidHead());
		}

		LOGGER.warn(
				"Rewriting {} commits on {} branches ({})",
				orderedCommitsToWrite::size,
				validationResult.invalidParentRelations::size,
				() -> validationResult.invalidParentRelations.keySet().stream().sorted().collect(Collectors.joining(", "))
		);
		LOGGER.trace("repair: orderedCommitsToWrite={}", orderedCommitsToWrite::toString);

		// Checking every commit in the output store costs a store lookup per commit, so it runs
		// only at verbose log levels.
		if (LOGGER.getLevel().isLessSpecificThan(Level.DEBUG)) {
			debugLogExistingCommitsInOutputStore(outputStore, orderedCommitsToWrite);
		}

		int currentCommitNumber = 0;
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			// Cancellation is checked before each commit, so a cancel leaves the commits already
			// completed in place.
			cancelable.verifyNotCanceled();
			// The counter is incremented before formatting, so progress counts from 1 up to the
			// list size.
			progressUpdate.accept("Repairing commit %d/%d in '%s' ...".formatted(++currentCommitNumber,
					orderedCommitsToWrite.size(), INDEX_NAME
			));
			ExternalAnalysisResultIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit.getCommit());
			ParentedCommitDescriptor rewriteCommit = addition.getArtificialWriteCommit();
			try {
				LOGGER.trace(
						"repair: processing - commit={}, rewriteCommit={}",
						commit, rewriteCommit
				);
				// The artificial write commit from the modifier is copied, not the original
				// descriptor.
				ExternalAnalysisResultIndexUtils.copyCommit(rewriteCommit, inputStore, outputStore);
			} catch (InconsistentCommitException e) {
				// Inconsistent commits are wrapped so callers only deal with StorageException.
				throw new StorageException("Commit rewrite failed.", e);
			} catch (Throwable th) {
				LOGGER.error(
						"Unexpected exception during repair of '{}' - commit={}, rewriteCommit={}\n" +
								"Increase the logging level to DEBUG or TRACE for the components involved in backup imports to obtain more detailed information.",
						INDEX_NAME, commit, rewriteCommit, th
				);
				// Any other failure is logged with its context and then rethrown unchanged.
				throw th;
			}
			// completeAddition runs only after a successful copy; a thrown exception skips it.
			modifier.completeAddition(addition);
		}

		// HEADs are recalculated after all commits are rewritten, so they point at the new newest
		// commits.
		if (!validationResult.branchesWithInvalidHead().isEmpty()) {
			modifier.recalculateHeadCommitsForBranches(validationResult.branchesWithInvalidHead());
		}

		// The change retriever is triggered only when no rollback was scheduled.
		if (projectIsExpectedToExist && !modifier.scheduleRollbackIfNeeded(projectName, indexLayer)) {
			// trigger the change retriever for the repaired data
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(
					indexLayer,
					projectName,
					ExternalAnalysisResultsChangeRetriever.class
			);
		}

		LOGGER.trace(
				"repair: finished - projectID='{}', indexName='{}'",
				projectName, INDEX_NAME
		);
	}

	/**
	 * Creates an ordered list of all commits that needs to be rewritten. The Commits that need to be rewritten
	 * are all commits that have at least one broken parent, and all commits that follow that commit on their
	 * branch.
	 */
	private static List<ParentedCommitDescriptor> determineCommitsToWrite(
			Map<String, Long> inconsistentCommitsByBranch,
			CompressingStore inputStore
	) throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranchName =
				getBranchToCommitsMapping(inputStore);

		// Branches without an inconsistency give no commits; the commits of the others are merged
		// and sorted across branches into one write order.
		return commitsByBranchName.entrySet().stream()
				.flatMap(entry -> {
					String branchName = entry.getKey();
					if (inconsistentCommitsByBranch.containsKey(branchName)) {
						long firstInConsistentCommitOnBranch =
								inconsistentCommitsByBranch.get(branchName);
						return entry.getValue().stream()
								.filter(commit -> commit
										.getTimestamp() >= firstInConsistentCommitOnBranch);
					}
					return Stream.empty();
				})
				.distinct()
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * The result of validating a {@link CompressingStore}
	 *
	 * @param invalidParentRelations   a mapping of inconsistent branches to their first inconsistent commit.
	 *                                 This is an empty map if there are no inconsistent commits in this store.
	 * @param branchesWithInvalidHead any branches within that store that have invalid HEADs.
	 *                                 Ideally, this set is empty.
	 */
	public record ExternalUploadStoreValidationResult(
			Map<String, Long> invalidParentRelations,
			Set<String> branchesWithInvalidHead
	) {
		/**
		 * A store needs repair if it has a broken parent relation or an invalid HEAD.
		 */
		public boolean needsRepair() {
			return !invalidParentRelations.isEmpty() || !branchesWithInvalidHead.isEmpty();
		}
	}

	private static void debugLogExistingCommitsInOutputStore(
			CompressingStore outputStore,
			List<ParentedCommitDescriptor> orderedCommitsToWrite
	) throws StorageException {
		CommitLayeringBranchingLayer outputBranchingLayer =
				new CommitLayeringBranchingLayer(outputStore, new PlainCommitLayeringDataLayout());
		List<ParentedCommitDescriptor> existingCommitsInOutput =
				new ArrayList<>(orderedCommitsToWrite.size());
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			if (outputBranchingLayer.commitExists(commit.getBranchName(), commit.getTimestamp())) {
				existingCommitsInOutput.add(commit);
			}
		}
		if (existingCommitsInOutput.isEmpty()) {
			return;
		}
		LOGGER.debug(
				"repair: {} of {} commits to re-write already exist in outputStore",
				existingCommitsInOutput.size(), orderedCommitsToWrite.size()
		);
		LOGGER.trace(
				"repair: existingCommitsInOutput={}",
				existingCommitsInOutput::toString
		);

		debugLogWritableAndUnwritableCommitsInOutputStore(existingCommitsInOutput, outputBranchingLayer);
	}

	private static void debugLogWritableAndUnwritableCommitsInOutputStore(
			List<ParentedCommitDescriptor> existingCommitsInOutput,
			CommitLayeringBranchingLayer outputBranchingLayer
	) throws StorageException {
		List<ParentedCommitDescriptor> unwritableCommits = new ArrayList<>();
		for (ParentedCommitDescriptor commit : existingCommitsInOutput) {
			IBranchCommitInfo commitInfo =
					outputBranchingLayer.readCommit(
							commit.getBranchName(),
							commit.getTimestamp()
					);
			if (commitInfo == null) {
				LOGGER.error(
						"Inconsistency in output store: commit info is null even though commit info should exist - commit={}",
						commit
				);
				continue;
			}

			// Any status other than WRITEABLE counts as unwritable, for example sealed commits.
			if (commitInfo.getStatus() != ECommitStatus.WRITEABLE) {
				unwritableCommits.add(commit);
			}
		}

		if (unwritableCommits.isEmpty()) {
			return;
		}

		HashSet<ParentedCommitDescriptor> writableCommits =
				CollectionUtils.differenceSet(existingCommitsInOutput, unwritableCommits);
		LOGGER.debug(
				"repair: {} of {} commits that exist in the output store are NOT writable. {} of {} of the commits are writable. All but the HEAD commits for each branch should NOT be writable.",
				unwritableCommits.size(),
				existingCommitsInOutput.size(),
				writableCommits.size(),
				existingCommitsInOutput.size()
		);
		LOGGER.trace(
				"repair: un-writeable existing commits in output store: {}",
				unwritableCommits::toString
		);
		LOGGER.trace(
				"repair: writeable existing commits in output store: {}",
				writableCommits::toString
		);
	}
}
