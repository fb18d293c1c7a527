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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Find last changes for a specific element.
 */
public final class RepositoryLastChangeUtils {

	/**
	 * Looks up the element's latest history entry and returns an empty optional if there is none. Otherwise finds
	 * the latest RepositoryLogEntry using {@link RepositoryLogIndex}. If the entry doesn't contain a code commit
	 * and this flag is set, looks at the RepositoryLogEntries of the element's history to get the latest code
	 * commit.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElement(String uniformPath,
			CommitDescriptor endCommit, boolean excludeNonCodeCommits, ProjectStorageSystem projectStorageSystem,
			Logger logger) throws StorageException {

		ElementHistoryIndex elementHistoryIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readCommit(endCommit));

		ElementHistoryEntry lastEntry = elementHistoryIndex.getHistoryEntry(uniformPath);
		// An element with no history entry at endCommit has no last change.
		if (lastEntry == null) {
			return Optional.empty();
		}
		RepositoryLogIndex repoLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		RepositoryLogEntryAggregate result = repoLogIndex.getEntry(lastEntry.getCommit());
		// A commit with no log entry yields an empty result, even when excludeNonCodeCommits is
		// set.
		if (result == null) {
			return Optional.empty();
		}

		// When the latest change is not a code commit, the element's full history is searched for
		// the newest code commit.
		if (excludeNonCodeCommits
				&& !result.containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit)) {
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
		}

		return Optional.of(result);
	}

	/**
	 * Finds the last repository log entry of the given commit type starting at the given commit.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfType(CommitDescriptor endCommit,
			ECommitType commitType,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openIndex(RepositoryLogIndex.class);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openIndex(CommitDescriptorIndex.class);

		return findLastRepositoryEntryOfType(endCommit, Set.of(commitType), repositoryLogIndex, commitDescriptorIndex);
	}

	/**
	 * Finds the last commit of a list of commit types. If e.g. TEST_EXECUTION and EXTERNAL_METRICS were provided
	 * as commit types, a commit for either log type would be a result.
	 */
	private static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfType(CommitDescriptor endCommit,
			Set<ECommitType> commitTypes, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The worklist is used as a stack, so this is a depth-first search into parents rather
		// than a walk ordered by timestamp. A commit reached through several paths may be visited
		// more than once.
		LinkedList<CommitDescriptor> worklist = new LinkedList<>();
		worklist.push(endCommit);

		while (!worklist.isEmpty()) {
			CommitDescriptor work = worklist.pop();
			@Nullable ParentedCommitDescriptor workCommitDescriptor = commitDescriptorIndex.getCommit(work);
			if (workCommitDescriptor == null) {
				// A commit missing from the descriptor index stops the whole search with an empty
				// result, even if other branches are still pending.
				return Optional.empty();
			}
			@Nullable RepositoryLogEntryAggregate workCommitLog = repositoryLogIndex.getEntry(work);
			if (workCommitLog != null && CollectionUtils.containsAny(workCommitLog.getCommitTypes(), commitTypes)) {
				return Optional.of(workCommitLog);
			}

			workCommitDescriptor.getParentCommits().forEach(worklist::push);
		}
		return Optional.empty();
	}

	/**
	 * Finds the last log entry of the given commit type by walking back from the given commit along its branch.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfTypeOnBranch(
			CommitDescriptor endCommit, ECommitType commitType, CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {
		// Only first-parent actual commits are visited, walking from endCommit back to timestamp 0
		// and including endCommit itself.
		for (Optional<CommitDescriptor> candidate = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit,
				0L);
			 candidate.isPresent();
			 candidate = commitDescriptorIndex.getFirstActualCommitBefore(candidate.get(), 0L)) {
			CommitDescriptor commit = candidate.get();

			@Nullable RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
			if (logEntry != null && logEntry.getCommitTypes().contains(commitType)) {
				return Optional.of(logEntry);
			}
		}

		return Optional.empty();
	}

	/**
	 * Finds the last commit that contains a log entry with the given {@link ECommitType}.
	 */
	public static Optional<CommitDescriptor> findLastCommitOfType(CommitDescriptor endCommit, ECommitType commitType,
			RepositoryLogIndex repositoryLogIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		return findLastCommitOfType(endCommit, Set.of(commitType), repositoryLogIndex, commitDescriptorIndex);
	}

	/**
	 * Finds the last commit that contains a log entry with one of the given {@link ECommitType}s.
	 */
	public static Optional<CommitDescriptor> findLastCommitOfType(CommitDescriptor endCommit,
			Set<ECommitType> commitTypes, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		Optional<RepositoryLogEntryAggregate> result = findLastRepositoryEntryOfType(endCommit, commitTypes,
				repositoryLogIndex, commitDescriptorIndex);
		return result.map(CommitAssociatedObjectBase::getCommit);
	}

	/**
	 * Finds the last code commit for an element excluding external uploads.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElementExcludingExternalUploads(
			String uniformPath, CommitDescriptor endCommit,
			RepositoryLogIndex repoLogIndex, ProjectStorageSystem projectStorageSystem, Logger logger)
			throws StorageException {
		return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
	}

	/**
	 * Finds the latest code commit for a specific element by walking through the element's history. Returns an
	 * empty optional if no code commit is found.
	 */
	private static Optional<RepositoryLogEntryAggregate> findCodeCommitInRawStore(String uniformPath,
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex,
			ProjectStorageSystem projectStorageSystem, Logger logger) throws StorageException {
		IBranchingLayer elementHistoryBranchingLayer = projectStorageSystem.openBranchingLayer(
				"elementhistory", ElementHistoryIndex.class);
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath,
				endCommit, 0L,
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null),
				elementHistoryBranchingLayer);
		List<CommitDescriptor> commits = elementHistoryList
				.stream()
				.map(CommitAssociatedObjectBase::getCommit)
				.collect(Collectors.toList());
		List<RepositoryLogEntryAggregate> logEntries = repoLogIndex
				.getEntries(commits);
		// This relies on getEntries returning one result per commit in the same order, with null
		// marking a missing entry. A missing entry is logged and the loop continues.
		for (int i = 0; i < commits.size(); i++) {
			if (logEntries.get(i) == null) {
				// The loop returns the first code commit in history order, presumably the newest;
				// that ordering depends on getEntryHistory.
				logger.error("No repository log entry found for commit " + commits.get(i));
			} else if (logEntries.get(i).containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit)) {
				return Optional.of(logEntries.get(i));
			}
		}

		logger.error("Did not find last change for " + uniformPath);
		return Optional.empty();
	}

	private RepositoryLastChangeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
