package com.melnevo.index.backup;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.ExternalUploadIndexUtils;
import com.melnevo.index.external.InconsistentCommitException;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.io.Serializable;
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * Validates external upload stores and repairs invalid ones.
 */
public class ExternalUploadIndexRepairer {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns a validation result for the given {@code externalUploadStore}
     */
    public static ExternalUploadStoreValidationResult validateStore(CompressingStore externalUploadStore) throws StorageException {
        // Commits are grouped by branch here once, so the parent-relation check and the head check
        // both work from the same view of the store.
        Map<String, List<ParentedCommitDescriptor>> commitsByBranch = getBranchToCommitsMapping(externalUploadStore);
        return new ExternalUploadStoreValidationResult(
                validateParentRelations(commitsByBranch),
                validateHeadCommits(externalUploadStore, commitsByBranch)
        );
    }

    /**
     * Collects all commits grouped by branch name and arranged in an ascending, time based manner. for each commit in
     * that list, it is checked that the commit is the direct child of the previous commit.
     *
     * @return a mapping containing the time stamp of the first commit with an invalid parent relation for each branch
     * where at least one invalid relation was found.
     */
    private static Map<String, Long> validateParentRelations(Map<String, List<ParentedCommitDescriptor>> commitsByBranch) {
        Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();
        for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
            validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch);
        }
        return earliestInconsistentCommitByBranch;
    }

    /**
     * Collects all commits grouped by branch name and arranged in an ascending, time based manner.
     * The most recent commit on each branch is evaluated to contain the latest timestamp on the respective branch.
     *
     * @return a set of the branches with missing or invalid head commit.
     */
    private static Set<String> validateHeadCommits(CompressingStore externalUploadStore,
                                                   Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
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

    private static void validateCommitsOnBranch(
            List<ParentedCommitDescriptor> commitsOnBranch,
            Map<String, Long> earliestInconsistentCommitsByBranch
    ) {
        CommitDescriptor expectedFirstParent = null;
        // The list is sorted before it is walked. Each commit is compared against the commit just
        // before it in this order, so checking the grouped list unsorted would report false breaks
        // in the chain.
        List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);
        if (!orderedCommits.isEmpty()) {
            // the parent of the earliest commit is taken as the starting point of the chain
            expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
        }
        for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
            CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
            // Objects.equals is used so that a null first parent matches a null expected parent.
            // This lets a chain whose earliest commit has no parent pass.
            if (!Objects.equals(expectedFirstParent, actualFirstParent)) {
                // The value stored is the timestamp of the expected parent, that is, the previous
                // commit in the chain. It is not the timestamp of the offending commit. For a
                // chain 10, 20, 30 where commit 30 names parent 15, the stored value is 20. When
                // this check runs for the first commit, expectedFirstParent was set from that same
                // commit, so the two match. By the time a mismatch is found, expectedFirstParent
                // is therefore non-null.
                earliestInconsistentCommitsByBranch.put(commitDescriptor.getBranchName(), expectedFirstParent.getTimestamp());

                LOGGER.warn("Found inconsistency for commit " + commitDescriptor + ". Should have parent " + expectedFirstParent + " but has parent " + actualFirstParent + ".");
                // Only the earliest break on each branch is recorded. Every later commit is
                // rewritten from that point anyway.
                break;
            }
            // The expected parent of the next commit is identified only by branch and timestamp. A
            // recorded parent on any other branch counts as a mismatch.
            expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
        }
    }

    private static void validateHeadCommitOnBranch(
            String branchName,
            CommitLayeringBranchingLayer commitLayer,
            Set<String> branchesWithInvalidHead
    ) throws StorageException {
        IBranchCommitInfo newestCommitOnBranch = commitLayer
                .getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(branchName, Long.MAX_VALUE);
        if (newestCommitOnBranch == null) {
            // if the branch contains no commits, there is no head commit in the index either
            return;
        }
        IBranchCommitInfo currentHeadOnBranch = commitLayer.readHeadCommit(branchName);
        // A head that is newer than the newest commit key is accepted. Only a head that is missing
        // or older than that commit is flagged.
        if (currentHeadOnBranch == null || currentHeadOnBranch.getTimestamp() < newestCommitOnBranch.getTimestamp()) {
            branchesWithInvalidHead.add(branchName);
            LOGGER.warn(getWarningMessageForInvalidHead(
                    currentHeadOnBranch, newestCommitOnBranch, branchName
            ));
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
        builder.append(" on branch '" + branchName + "'. Head commit should have timestamp '"
                + newestCommitOnBranch.getTimestamp() + "'.");
        return builder.toString();
    }

    /**
     * Recalculates the head commit for the given branches.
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
     * For each branch in the {@code inconsistentCommitByBranch} map, removes all commits from the
     * {@code compressingMergedStore} starting at the given timestamp by rolling the branch back to just before it.
     */
    public static void performRollbackForInconsistentBranches(
            CompressingStore compressingMergedStore,
            Map<String, Long> inconsistentCommitByBranch
    ) throws StorageException {
        Map<String, Long> rollbackMap = new HashMap<>();
        for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
            // The value is reduced by one so that the rollback keeps everything strictly before
            // the stored timestamp. A stored value of 20 rolls the branch back to 19, which
            // removes the commit at 20.
            rollbackMap.put(entry.getKey(), entry.getValue() - 1);
        }
        LOGGER.debug("performRollbackForInconsistentBranches: inconsistentCommitByBranch=[{}]",
                () -> inconsistentCommitByBranch.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(e -> e.getKey() + "@" + e.getValue())
                        .collect(Collectors.joining(", "))
        );
        new CommitLayeringBranchingLayer(
                compressingMergedStore,
                new PlainCommitLayeringDataLayout()
        ).performRollback(rollbackMap);
    }

    private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(
            IStore store
    ) throws StorageException {
        return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
                new CommitLayeringBranchingLayer(store, new PlainCommitLayeringDataLayout())
        ).stream().collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
    }

    /**
     * Copies all commits with commit timestamps as large as the respective lowest timestamp provided by the invalid
     * parent relations of {@code validationResult} from the {@code inputStore} to the {@code indexName} in the {@code
     * rawProjectStorageSystem}.
     *
     * @param validationResult           a validation result of an input store that does not pass validation
     * @param indexName                  the index to repair. For example {@code external-analysis-results} for {@code
     *                                   ExternalAnalysisResultsIndex}
     * @param indexClass                 the index to repair as a subclass of {@link ExternalUploadIndexBase}.
     */
    public static <COMMIT extends Serializable> void repair(
            ExternalUploadStoreValidationResult validationResult,
            CompressingStore inputStore,
            IStorageSystem rawProjectStorageSystem,
            IndexLayer indexLayer,
            InternalProjectId projectName,
            boolean projectIsExpectedToExist,
            String indexName,
            Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass,
            ICancelable cancelable,
            Consumer<String> progressUpdate,
            IFactory<IStore, StorageException> storeFactory
    ) throws StorageException, ExecutionCanceledException {
        LOGGER.trace("repair: start - projectID='{}', indexName='{}'", projectName, indexName);
        ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(
                rawProjectStorageSystem,
                indexLayer.getStorageCacheProvider().getCacheProvider(projectName.toString()),
                storeFactory,
                indexName,
                indexClass
        );

        SchemaAwareStorageSystem modificationStorageSystem = modifier.getModificationStorageSystem();
        CompressingStore outputStore = new CompressingStore(modificationStorageSystem.openStore(indexName));
        List<ParentedCommitDescriptor> orderedCommitsToWrite =
                determineCommitsToWrite(validationResult.invalidParentRelations(), inputStore);
        // The input heads are recalculated only when there is something to copy. When no parent
        // relation is broken, no commits are written, and the heads of the output are fixed
        // further down instead.
        if (!validationResult.branchesWithInvalidHead().isEmpty() && !orderedCommitsToWrite.isEmpty()) {
            LOGGER.debug("Fixing invalid HEADs on input store for branches: {}",
                    () -> validationResult.branchesWithInvalidHead().stream().sorted().collect(Collectors.joining(", "))
            );
            modifier.recalculateInputHeadCommitsForBranches(validationResult.branchesWithInvalidHead());
        }

        LOGGER.warn("Rewriting {} commits on {} branches ({})",
                orderedCommitsToWrite::size,
                validationResult.invalidParentRelations::size,
                () -> validationResult.invalidParentRelations.keySet().stream().sorted().collect(Collectors.joining(", "))
        );
        LOGGER.trace("repair: orderedCommitsToWrite={}", orderedCommitsToWrite::toString);

        // getLevel() is the level configured on this logger. Going by this check, the extra scan
        // of the output store runs only at DEBUG or a more verbose level, and only for this one
        // index.
        if (LOGGER.getLevel().isLessSpecificThan(Level.DEBUG)) {
            if (indexName.equals("external-analysis-results")) {
                debugLogExistingCommitsInOutputStore(outputStore, orderedCommitsToWrite);
            }
        }

        int currentCommitNumber = 0;
        for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
            // Cancellation is checked between commits. A commit that has already been copied and
            // completed stays in the output.
            cancelable.verifyNotCanceled();
            progressUpdate.accept("Repairing commit %d/%d in '%s' ..."
                    .formatted(++currentCommitNumber, orderedCommitsToWrite.size(), indexName));

            // Each commit is copied under an artificial write commit taken from the modifier.
            // prepareForAddition and completeAddition must bracket every copy, in this order.
            ExternalUploadIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit);
            ParentedCommitDescriptor rewriteCommit = addition.getArtificialWriteCommit();

            try {
                // rewrite commits to output store with artificial commit time
                LOGGER.trace("repair: processing - commit={}, rewriteCommit={}",
                        commit.toStringWithParents(), rewriteCommit.toStringWithParents()
                );
                ExternalUploadIndexUtils.copyCommit(indexName, indexClass, rewriteCommit, inputStore, outputStore);
            } catch (InconsistentCommitException e) {
                // An inconsistent commit is turned into a StorageException, and the repair is
                // aborted. Any other throwable is logged with both commit descriptors and then
                // rethrown unchanged.
                throw new StorageException("Commit rewrite failed.", e);
            } catch (Throwable th) {
                LOGGER.error("""
                                Unexpected exception during repair of '{}' - commit={}, rewriteCommit={}
                                Increase the logging level to DEBUG or TRACE for the components involved in backup imports to obtain more detailed information.""",
                        indexName, commit.toStringWithParents(), rewriteCommit.toStringWithParents(), th
                );
                throw th;
            }

            modifier.completeAddition(addition);
        }

        // Heads are recalculated after all commits have been written. This is so they can point at
        // the newest rewritten commit.
        if (!validationResult.branchesWithInvalidHead().isEmpty()) {
            modifier.recalculateHeadCommitsForBranches(validationResult.branchesWithInvalidHead());
        }
        // If no rollback was scheduled, a trigger for external analysis results is scheduled
        // instead. This step is skipped when the project is not expected to exist.
        if (projectIsExpectedToExist && !modifier.scheduleRollbackIfNeeded(projectName, indexLayer)) {
            ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer, projectName,
                    ExternalAnalysisResultsChangeRetriever.class);
        }
        LOGGER.trace("repair: finished - projectID='{}', indexName='{}'", projectName, indexName);
    }

    /**
     * Reads all commits on all branches of the {@code inputStore}. Returns a sorted list of all commits whose timestamp
     * is equal or exceeds the smallest timestamp provided by {@code inconsistentCommitsByBranch} for the commit's
     * branch.
     */
    private static List<ParentedCommitDescriptor> determineCommitsToWrite(
            Map<String, Long> inconsistentCommitsByBranch,
            CompressingStore inputStore
    ) throws StorageException {
        Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);
        return commitsByBranchName.entrySet().stream()
                .flatMap(entry -> {
                    String branchName = entry.getKey();
                    if (inconsistentCommitsByBranch.containsKey(branchName)) {
                        // inconsistentCommitsByBranch holds at most one timestamp per branch,
                        // which comes from the parent check. Commits at or after that timestamp
                        // are selected.
                        long firstInConsistentCommitOnBranch = inconsistentCommitsByBranch.get(branchName);
                        return entry.getValue().stream()
                                .filter(commit -> commit.getTimestamp() >= firstInConsistentCommitOnBranch);
                    }
                    return Stream.empty();
                })
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Validation result of the external upload.
     *
     * @param invalidParentRelations a mapping containing the time stamp of the first commit with an invalid parent
     *                               relation for each branch where at least one invalid relation was found. Expected to
     *                               be empty if the import is valid.
     * @param branchesWithInvalidHead a set of the branches with missing or invalid head commit.
     */
    public record ExternalUploadStoreValidationResult(Map<String, Long> invalidParentRelations, Set<String> branchesWithInvalidHead) {

        /**
         * Whether this validation result identified an invalid upload store.
         */
        public boolean needsRepair() {
            // The store needs repair if it has either kind of finding. Empty collections for both
            // mean the store is valid.
            return !invalidParentRelations.isEmpty() || !branchesWithInvalidHead.isEmpty();
        }

    }

    /**
     * Scans all commits of {@code orderedCommitsToWrite} for their existence in the {@code outputStore} and logs
     * the existing ones together with their writability.
     * No effect on outcome.
     */
    private static void debugLogExistingCommitsInOutputStore(
            CompressingStore outputStore,
            List<ParentedCommitDescriptor> orderedCommitsToWrite
    ) throws StorageException {
        CommitLayeringBranchingLayer outputBranchingLayer =
                new CommitLayeringBranchingLayer(outputStore, new PlainCommitLayeringDataLayout());
        List<ParentedCommitDescriptor> existingCommitsInOutput = new ArrayList<>(orderedCommitsToWrite.size());
        for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
            // Only commits that already exist in the output are collected. This scan reads the
            // store and writes nothing.
            if (outputBranchingLayer.commitExists(commit.getBranchName(), commit.getTimestamp())) {
                existingCommitsInOutput.add(commit);
            }
        }

        if (existingCommitsInOutput.isEmpty()) {
            return;
        }
        LOGGER.debug("repair: {} of {} commits to re-write already exist in outputStore",
                existingCommitsInOutput.size(), orderedCommitsToWrite.size()
        );
        LOGGER.trace("repair: existingCommitsInOutput={}", existingCommitsInOutput::toString);

        debugLogWritableAndUnwritableCommitsInOutputStore(existingCommitsInOutput, outputBranchingLayer);
    }

    private static void debugLogWritableAndUnwritableCommitsInOutputStore(
            List<ParentedCommitDescriptor> existingCommitsInOutput,
            CommitLayeringBranchingLayer outputBranchingLayer
    ) throws StorageException {
        List<ParentedCommitDescriptor> unwritableCommits = new ArrayList<>();
        for (ParentedCommitDescriptor commit : existingCommitsInOutput) {
            IBranchCommitInfo commitInfo = outputBranchingLayer.readCommit(commit.getBranchName(), commit.getTimestamp());
            // If a commit was reported by commitExists but cannot be read, it is logged and
            // skipped. The scan is not aborted.
            if (commitInfo == null) {
                LOGGER.error(
                        "Inconsistency in output store: commit info is null even though commit info should exist - commit={}",
                        commit.toStringWithParents()
                );
                continue;
            }
            if (commitInfo.getStatus() != ECommitStatus.WRITEABLE) {
                unwritableCommits.add(commit);
            }
        }
        if (unwritableCommits.isEmpty()) {
            return;
        }
        // Writable commits are the existing ones minus the unwritable ones. Commits skipped above
        // for unreadable info count as writable here.
        HashSet<ParentedCommitDescriptor> writableCommits = CollectionUtils.differenceSet(
                existingCommitsInOutput, unwritableCommits
        );
        LOGGER.debug("""
                        repair: {} of {} commits that exist in the output store are NOT writable. \
                        {} of {} of the commits are writable. \
                        All but the HEAD commits for each branch should NOT be writable.""",
                unwritableCommits.size(), existingCommitsInOutput.size(),
                writableCommits.size(), existingCommitsInOutput.size()
        );
        LOGGER.trace("repair: un-writeable existing commits in output store: {}", unwritableCommits::toString);
        LOGGER.trace("repair: writeable existing commits in output store: {}", writableCommits::toString);
    }

}
