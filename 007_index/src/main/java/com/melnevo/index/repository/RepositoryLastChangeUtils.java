package com.melnevo.index.repository;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class RepositoryLastChangeUtils {

    /**
     * Returns the last change aggregate (by querying the element history index) for a given element.
     *
     * @param uniformPath the file for which the method will return the last change
     * @param endCommit the lastCommit
     * @param excludeNonCodeCommits whether changes from commits that are no code commits are skipped
     * @param projectStorageSystem used to read the elementHistory/RepositoryLogIndex to find the commits. It will be
     *        read with respect to the endCommit provided.
     */
    public static Optional<RepositoryLogEntryAggregate> findLastChangeForElement(String uniformPath,
       CommitDescriptor endCommit, boolean excludeNonCodeCommits, ProjectStorageSystem projectStorageSystem, Logger logger)
       throws StorageException {

       ElementHistoryIndex elementHistoryIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
          HistoryAccessOption.readCommit(endCommit));

       ElementHistoryEntry lastEntry = elementHistoryIndex.getHistoryEntry(uniformPath);

       if (lastEntry == null) {
          return Optional.empty();
       }

       // The log index is opened without a read commit, unlike the element history index above,
       // which is read as of endCommit.
       RepositoryLogIndex repoLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
       RepositoryLogEntryAggregate result = repoLogIndex.getEntry(lastEntry.getCommit());
       if (result == null) {
          return Optional.empty();
       }

       if (excludeNonCodeCommits) {
          // If the last change is not a code commit, the search falls back to walking the full
          // element history for the latest change that is.
          if (!result.containsRepositoryIdentifier(ExternalUploadUtils::isCodeCommit)) {
             return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
          }
       }

       return Optional.of(result);
    }

    /**
     * Given an endCommit this method will query the {@link RepositoryLogIndex} and {@link CommitDescriptorIndex} in order to find the last repository entry of the given {@link ECommitType}.
     *
     * @param endCommit - The entry can be contained in this commit as well.
     * @param commitType - Looks for an entry, which contains this particular commit type.
     * @param projectStorageSystem - used to open the {@link RepositoryLogIndex} and {@link CommitDescriptorIndex}
     * @return Optional<RepositoryLogEntryAggregate> - The last repository entry, which contains the commit type. Can be also empty, if there is no entry, which contains this commit type.
     * @throws StorageException
     */
    public static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfType(CommitDescriptor endCommit,
            ECommitType commitType, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

        RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openIndex(RepositoryLogIndex.class);
        CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openIndex(CommitDescriptorIndex.class);

        return findLastRepositoryEntryOfType(endCommit, Set.of(commitType), repositoryLogIndex, commitDescriptorIndex);
    }

    /**
     * Given an <em>endCommit</em> (which will be included in the considered history) this method will query the
     * RepositoryLogIndex and the CommitDescriptorIndex in order to find the last repository entry of one of the given
     * commitTypes.
     *
     * @param endCommit
     *            endCommit is included in the history to search for the entry
     * @param commitTypes
     *            the entry must contain one of these commit types
     */
    private static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfType(CommitDescriptor endCommit,
            Set<ECommitType> commitTypes, RepositoryLogIndex repositoryLogIndex,
            CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
        // To search for the entry we will employ a simple search algorithm, which starts by pushing the given endCommit
        // to a worklist and iterates through all commits (via the CommitDescriptorIndex) on this work list until we find
        // a commit which matches our requirement.
        LinkedList<CommitDescriptor> worklist = new LinkedList<>();
        // The worklist is used as a stack, so the search is depth-first along the most recently
        // pushed parent rather than ordered by time.
        worklist.push(endCommit);

        while (!worklist.isEmpty()) {
            CommitDescriptor work = worklist.pop();
            // we need to query the commit descriptor index, because we have to find out all parent commits
			@Nullable
			ParentedCommitDescriptor workCommitDescriptor = commitDescriptorIndex.getCommit(work);
            // A commit missing from the descriptor index ends the whole search with no result,
            // even if other branches are still on the worklist.
            if (workCommitDescriptor == null) {
                return Optional.empty();
            }

            @Nullable
            RepositoryLogEntryAggregate workCommitLog = repositoryLogIndex.getEntry(work);
            // A commit without a log entry is not a match, but its parents are still explored.
            if (workCommitLog != null
                    && CollectionUtils.containsAny(workCommitLog.getCommitTypes(), commitTypes)) {
                // we have found our entry
                return Optional.of(workCommitLog);
            }
            // No visited set is kept, so a commit reachable through several merge paths can be
            // examined more than once.
            workCommitDescriptor.getParentCommits().forEach(worklist::push);
        }

        // We have not found something. Apparently, there is no entry with the given commitType.
        return Optional.empty();
    }

	/**
	 * This method is similar to
	 * {@link RepositoryLastChangeUtils#findLastRepositoryEntryOfType(CommitDescriptor, Set, RepositoryLogIndex, CommitDescriptorIndex)}
	 * but only returns the CommitDescriptor instead
	 */
    public static Optional<CommitDescriptor> findLastCommitOfType(CommitDescriptor endCommit, ECommitType commitType,
            RepositoryLogIndex repositoryLogIndex, CommitDescriptorIndex commitDescriptorIndex)
            throws StorageException {
        return findLastCommitOfType(endCommit, Set.of(commitType), repositoryLogIndex, commitDescriptorIndex);
    }

    /**
     * This method is similar to
     * {@link RepositoryLastChangeUtils#findLastRepositoryEntryOfType} but only returns the CommitDescriptor instead
     */
    public static Optional<CommitDescriptor> findLastCommitOfType(CommitDescriptor endCommit,
            Set<ECommitType> commitTypes, RepositoryLogIndex repositoryLogIndex,
            CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
        Optional<RepositoryLogEntryAggregate> result = RepositoryLastChangeUtils
                .findLastRepositoryEntryOfType(endCommit, commitTypes, repositoryLogIndex, commitDescriptorIndex);
        return result.map(CommitAssociatedObjectBase::getCommit);
    }

    /**
     * Finds the last log entry of the given commit type by walking back from the given commit (included) along the
     * actual commits of its branch.
     */
    public static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfTypeOnBranch(
            CommitDescriptor endCommit, ECommitType commitType, CommitDescriptorIndex commitDescriptorIndex,
            RepositoryLogIndex repositoryLogIndex) throws StorageException {
        for (Optional<CommitDescriptor> candidate = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit, 0L);
                candidate.isPresent();
                candidate = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(new CommitDescriptor(
                        candidate.get().getBranchName(), candidate.get().getTimestamp() - 1), 0L)) {
            RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(candidate.get());
            if (logEntry != null && logEntry.getCommitTypes().contains(commitType)) {
                return Optional.of(logEntry);
            }
        }
        return Optional.empty();
    }

	/**
	 * Returns the last change aggregate for a given element, excluding changes that are no code commits.
	 * 
	 * @param uniformPath
	 *            the file for which the method will return the last change
	 * @param endCommit
	 *            the lastCommit
	 * @param projectStorageSystem
	 *            used to read the element history and the CommitDescriptorIndex to find the commits.
	 *            It will be read with respect to the endCommit provided.
	 */
    public static Optional<RepositoryLogEntryAggregate> findLastChangeForElementExcludingExternalUploads(
            String uniformPath, CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex,
            ProjectStorageSystem projectStorageSystem, Logger logger) throws StorageException {
        return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
    }

    /**
     * Finds the most recent commit (to endCommit) that changed the expected file. It does so by first retrieving the
     * history of all previous changes to uniformPath up to endCommit. Afterwards the log entries of these changes are
     * iterated until the first code commit is found.
     */
    private static Optional<RepositoryLogEntryAggregate> findCodeCommitInRawStore(String uniformPath,
            CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex, ProjectStorageSystem projectStorageSystem,
            Logger logger) throws StorageException {
        IBranchingLayer elementHistoryBranchingLayer = projectStorageSystem.openBranchingLayer("elementhistory",
                ElementHistoryIndex.class);
        // The history is read from timestamp 0 up to endCommit; the loop below assumes it is
        // ordered most recent first, so the first code commit found is the last change.
        List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, endCommit, 0L,
                projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null), elementHistoryBranchingLayer);
        List<CommitDescriptor> commits = elementHistoryList.stream().map(CommitAssociatedObjectBase::getCommit)
                .collect(Collectors.toList());

        // Log entries are matched to commits by position, so the returned list must have one slot
        // per commit, with null where no entry exists.
        List<RepositoryLogEntryAggregate> logEntries = repoLogIndex.getEntries(commits);
        for (int i = 0; i < commits.size(); i++) {
            if (logEntries.get(i) == null) {
                // A missing log entry is logged and skipped rather than ending the search.
                logger.error("No repository log entry found for commit " + commits.get(i));
            } else if (logEntries.get(i).containsRepositoryIdentifier(ExternalUploadUtils::isCodeCommit)) {
                return Optional.of(logEntries.get(i));
            }
        }
        // Reached when no change in the history came from a code commit, including when the
        // history is empty.
        logger.error("Did not find last change for " + uniformPath);
        return Optional.empty();
    }
}
