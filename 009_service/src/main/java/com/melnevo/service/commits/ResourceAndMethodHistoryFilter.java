/*
 * Narrows file history and method history entries to those whose commits match the commit types,
 * alert attribute and branch settings taken from a RepositoryLogFilter. Each entry is paired,
 * through its commit, with the commit's repository log aggregate and log file entries, which
 * buildEntriesToLogEntriesMap keeps aligned by list index. Entries whose commit has no log entry
 * are dropped. With HAS_ALERTS, only commits with at least one alert stay. Pairs whose file
 * entries share no commit type with the requested types are removed, and the remaining log entries
 * are handed to excludeCommitsOfOtherBranches. Callers get instances only from the factory, which
 * can return null.
 */
package com.melnevo.service.commits;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.testgap.method_history.MethodHistoryEntry;
import com.melnevo.service.testgap.method_history.UserResolvedMethodHistoryEntry;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Used to filter the results of the resource history and method-history endpoints based on the
 * {@link RepositoryLogFilter} query parameter.
 */
public class ResourceAndMethodHistoryFilter extends RepositoryLogFilterBase {

	/**
	 * Hidden from the generated API documentation; only read when the commit attribute is
	 * HAS_ALERTS.
	 */
	@Hidden
	protected CommitAlertIndex commitAlertIndex;

	/**
	 * Private so that instances come from createFromFilterParam; copies commit types, attribute
	 * and branch flag from the request filter.
	 */
	private ResourceAndMethodHistoryFilter(RepositoryLogFilter repositoryLogFilterParam, CommitAlertIndex commitAlertIndex,
										  String filteringBranchName) {
		super(repositoryLogFilterParam.commitTypes, repositoryLogFilterParam.commitAttribute,
				repositoryLogFilterParam.excludeOtherBranches, filteringBranchName);
		this.commitAlertIndex = commitAlertIndex;
	}

	/**
	 * Returns null when no commit types are requested and other branches are not excluded, so
	 * callers must check for null. The commit attribute is not consulted for this decision.
	 */
	public static ResourceAndMethodHistoryFilter createFromFilterParam(RepositoryLogFilter repositoryLogFilterParam,
																		CommitAlertIndex commitAlertIndex, String filteringBranchName) {
		if (CollectionUtils.isNullOrEmpty(repositoryLogFilterParam.commitTypes) && !repositoryLogFilterParam.excludeOtherBranches) {
			return null;
		}
		return new ResourceAndMethodHistoryFilter(repositoryLogFilterParam, commitAlertIndex, filteringBranchName);
	}

	public SortedSet<UserResolvedMethodHistoryEntry> filterMethodHistoryEntries(
			SortedSet<UserResolvedMethodHistoryEntry> entries, RepositoryLogIndex repositoryLogIndex,
			RepositoryLogFileIndex repositoryLogFileIndex) throws StorageException {
		// Method history always accepts code commits: CODE_COMMIT is added to this instance's
		// commit types and stays there for later calls on the same filter.
		commitTypes.add(ECommitType.CODE_COMMIT);
		// The commit list follows the sorted set's order, which is the same order as the ArrayList
		// copy below, so index i of both lists refers to the same entry.
		List<CommitDescriptor> commits = CollectionUtils.map(entries, MethodHistoryEntry::getCommit);

		Map<UserResolvedMethodHistoryEntry, LogEntryContainer> methodHistoryToLogEntries =
				buildEntriesToLogEntriesMap(commits, new ArrayList<>(entries), repositoryLogIndex,
				repositoryLogFileIndex);

		// The filtered keys come back in TreeMap order; the TreeSet restores the sorted-set type
		// the callers expect.
		return new TreeSet<>(filter(methodHistoryToLogEntries));
	}

	/**
	 * Maps each entry to the repository log entry and log file entries of its commit.
	 */
	private <T extends Comparable<? super T>> Map<T, LogEntryContainer> buildEntriesToLogEntriesMap(
			List<CommitDescriptor> commits, List<T> entries,
			RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex) throws StorageException {
		// A TreeMap keyed by the entries themselves, so entries that compare as equal collapse
		// into one key.
		Map<T, LogEntryContainer> entriesToLogEntries = new TreeMap<>();
		if (commitAttribute != null && commitAttribute == ECommitAttribute.HAS_ALERTS) {
			List<CommitDescriptor> commitsWithAlerts = filterCommitsByAlerts(commits);
			// Keep the entries aligned with the remaining commits
			List<T> entriesWithAlerts = new ArrayList<>();
			// commitsWithAlerts is an ordered subsequence of commits, so one pass keeps entries
			// aligned. Example: commits [a, b, c] with alerts on a and c gives [a, c]. Index 0
			// matches a, index 1 skips b and index 2 matches c, leaving entries [e0, e2].
			int alertIndex = 0;
			for (int i = 0; i < commits.size() && alertIndex < commitsWithAlerts.size(); i++) {
				if (commits.get(i).equals(commitsWithAlerts.get(alertIndex))) {
					entriesWithAlerts.add(entries.get(i));
					alertIndex++;
				}
			}
			commits = commitsWithAlerts;
			entries = entriesWithAlerts;
		}
		// The lookups are used index by index, so repoLogEntries.get(i) must belong to
		// entries.get(i).
		List<RepositoryLogEntryAggregate> repoLogEntries = repositoryLogIndex.getEntries(commits);
		// File entries are fetched once for all commits and later matched to each log entry by
		// comparing commits.
		List<RepositoryLogFileEntry> repoLogFileEntries = repositoryLogFileIndex.getEntriesByCommits(commits);
		for (int i = 0; i < repoLogEntries.size(); i++) {
			RepositoryLogEntryAggregate logEntry = repoLogEntries.get(i);
			// A commit without a log entry drops its history entry from the map, so it never
			// appears in the result.
			if (logEntry == null) {
				continue;
			}

			List<RepositoryLogFileEntry> logFileEntries =
					repoLogFileEntries.stream().filter(entry -> entry.getCommit().equals(logEntry.getCommit())).toList();
			entriesToLogEntries.put(entries.get(i), new LogEntryContainer(logEntry, logFileEntries));
		}
		return entriesToLogEntries;
	}

	/**
	 * Unlike the method history variant, code commits are not added here; only the requested
	 * commit types count.
	 */
	public List<RepositoryLogFileHistoryEntry> filterLogFileHistoryEntries(
			List<RepositoryLogFileHistoryEntry> entries, RepositoryLogIndex repositoryLogIndex,
			RepositoryLogFileIndex repositoryLogFileIndex) throws StorageException {
		List<CommitDescriptor> commits = CollectionUtils.map(entries, CommitAssociatedObjectBase::getCommit);

		Map<RepositoryLogFileHistoryEntry, LogEntryContainer> fileHistoryToLogEntries =
				buildEntriesToLogEntriesMap(commits, entries, repositoryLogIndex, repositoryLogFileIndex);

		return filter(fileHistoryToLogEntries);
	}

	/**
	 * Removal through the values view deletes the whole mapping, so a rejected pair also removes
	 * its history entry from the returned keys.
	 */
	private <T> List<T> filter(Map<T, LogEntryContainer> fileHistoryToLogEntries) {
		fileHistoryToLogEntries.values().removeIf(logEntryAndLogFileEntry -> logEntryAndLogFileEntry.logEntry != null &&
				!hasMatchingCommitTypes(logEntryAndLogFileEntry));
		excludeCommitsOfOtherBranches(fileHistoryToLogEntries.values().stream().map(LogEntryContainer::logEntry).toList());
		// Returns the surviving history entries in the TreeMap's sorted order.
		return new ArrayList<>(fileHistoryToLogEntries.keySet());
	}

	/**
	 * True when at least one of the commit's file entries has a requested commit type; a pair with
	 * no file entries has an empty intersection and is removed.
	 */
	private boolean hasMatchingCommitTypes(LogEntryContainer logEntryAndLogFileEntry) {
		return !CollectionUtils.intersectionSet(this.commitTypes, new Collection[]{logEntryAndLogFileEntry.fileEntries.stream().map(RepositoryLogFileEntry::getCommitType).toList()}).isEmpty();
	}

	/**
	 * Alert records are indexed like the commits; a null record or a zero alert count excludes the
	 * commit, and the surviving commits keep their original order, which the alignment loop above
	 * relies on.
	 */
	private List<CommitDescriptor> filterCommitsByAlerts(List<CommitDescriptor> commits) throws StorageException {
		List<CommitDescriptor> filteredCommits = new ArrayList<>();
		List<CommitAlerts> commitAlerts = commitAlertIndex.getEntries(commits);
		for (int i = 0; i < commitAlerts.size(); i++) {
			if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
				filteredCommits.add(commits.get(i));
			}
		}
		return filteredCommits;
	}

	/**
	 * Pairs a commit's log entry aggregate with the log file entries of the same commit.
	 */
	private record LogEntryContainer(RepositoryLogEntryAggregate logEntry, List<RepositoryLogFileEntry> fileEntries) {

	}
}
