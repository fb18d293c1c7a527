package com.melnevo.service.commits;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods to resolve commits to concrete {@link RepositoryLogEntry}s.
 */
public class RepositoryLogIndexUtils {

	/**
	 * Groups parameters needed for querying the repository log index.
	 */
	public static class RepositoryLogIndexQueryParameters {

		private final RepositoryLogIndex index;

		private final RepositoryLogFilter repositoryLogFilter;

		private final CommitDescriptorIndex commitDescriptorIndex;

		private final LogEntryResolver logEntryResolver;

		public RepositoryLogIndexQueryParameters(RepositoryLogIndex index, RepositoryLogFilter repositoryLogFilter,
				CommitDescriptorIndex commitDescriptorIndex, LogEntryResolver logEntryResolver) {
			this.index = index;
			this.repositoryLogFilter = repositoryLogFilter;
			this.commitDescriptorIndex = commitDescriptorIndex;
			this.logEntryResolver = logEntryResolver;
		}
	}

	/**
	 * Accumulates {@link RepositoryLogEntry}s for {@code numberOfCommits} entries to
	 * be returned and consumes the underlying commit history.
	 */
	private static class FilteredRepositoryLogEntriesCollector {

		/**
		 * Caps the preallocated capacity so a huge numberOfCommits does not reserve a large array
		 * up front.
		 */
		private static final int MAX_INITIAL_RESULT_ARRAY_SIZE = 1000;

		private final RepositoryLogIndex repositoryLogIndex;

		private final RepositoryLogFilter repositoryLogFilter;

		/**
		 * List of commits to be transformed to {@link RepositoryLogEntry}.
		 */
		private final List<ParentedCommitDescriptor> openCommits;

		private final List<ExtendedRepositoryLogEntry> result;

		private final CommitDescriptorIndex.CommitHistoryScanner commitHistoryScanner;

		/**
		 * Timestamp of the oldest commit in the index. Beyond this historical limit we
		 * have no data in the index.
		 */
		private final long commitHistoryStart;

		private final int numberOfCommits;

		private final LogEntryResolver logEntryResolver;

		private FilteredRepositoryLogEntriesCollector(int numberOfCommits, long endTimestamp, CommitDescriptor commit,
				RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
			this.repositoryLogIndex = queryParameters.index;
			this.logEntryResolver = queryParameters.logEntryResolver;
			this.repositoryLogFilter = queryParameters.repositoryLogFilter;
			// openCommits holds scanned commits that have not yet been resolved and filtered; it
			// is cleared after each resolution.
			this.openCommits = new ArrayList<>(Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE));
			this.result = new ArrayList<>(Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE));
			this.numberOfCommits = numberOfCommits;
			this.commitHistoryStart = repositoryLogIndex.getOldestTimestamp();
			CommitDescriptor queriedCommit = commit;
			// A head commit has no fixed timestamp, so it is pinned to the newest indexed
			// timestamp to give the scanner a concrete starting point.
			if (queriedCommit.isHeadCommit()) {
				long newestRepositoryTimestamp = repositoryLogIndex.getNewestTimestamp();
				// A zero timestamp means the index holds no commits, so the current time is used
				// instead.
				if (newestRepositoryTimestamp == 0) {
					// If the index is not initialized
					newestRepositoryTimestamp = System.currentTimeMillis();
				}
				queriedCommit = new CommitDescriptor(commit.getBranchName(), newestRepositoryTimestamp);
			}
			this.commitHistoryScanner = queryParameters.commitDescriptorIndex.getCommitHistoryCollector(queriedCommit);

			performInitialCommitHistoryScan(endTimestamp, queriedCommit);
		}

		/**
		 * Collects information for all commits of one day.
		 */
		private void performInitialCommitHistoryScan(long endTimestamp, CommitDescriptor commit)
				throws StorageException {
			// An endTimestamp of -1 means there is no upper bound other than the queried commit,
			// whose own timestamp is included by adding 1.
			long commitHistoryEnd;
			if (endTimestamp != -1) {
				commitHistoryEnd = endTimestamp;
			} else {
				commitHistoryEnd = commit.getTimestamp() + 1;
			}
			// The range spans from the queried commit down to one day (86,400,000 ms) below
			// commitHistoryEnd. For example, a commit at 10,000,000 with end 4,000,000 gives
			// 6,000,000 + 86,400,000.
			long initialRange = commit.getTimestamp() - commitHistoryEnd + 24 * 60 * 60 * 1000;

			commitHistoryScanner.scanTimeRange(initialRange, parentedCommit -> {
				// The scan starts at the queried commit, so commits at or after commitHistoryEnd
				// are skipped here.
				if (parentedCommit.getTimestamp() < commitHistoryEnd) {
					openCommits.add(parentedCommit);
				}
			});

			addLogEntriesForCommits();
		}

		private void addLogEntriesForCommits() throws StorageException {
			if (openCommits.isEmpty()) {
				return;
			}
			// Resolution and filtering run per batch, so result only grows by entries that pass
			// the filter.
			List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntries = logEntryResolver
					.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(repositoryLogIndex.getEntries(openCommits),
							null);
			result.addAll(repositoryLogFilter.filter(extendedRepositoryLogEntries));
			openCommits.clear();
		}

		/**
		 * Widens the scanned range by doubling it (two days, four days, and so on) until enough
		 * unfiltered commits are pending, then filters them. This repeats because filtering can
		 * discard many of them.
		 */
		public List<ExtendedRepositoryLogEntry> getLogEntries() throws StorageException {
			long timeRange = 24 * 60 * 60 * 1000;
			while (!finishedCommitHistoryScan()) {
				// Ensure we have scanned a sufficient range of commits to deliver
				// commit count
				while (!scannedSufficientCommitHistory()) {
					timeRange *= 2;
					commitHistoryScanner.scanTimeRange(timeRange, openCommits::add);
				}
				// Resolve
				addLogEntriesForCommits();
			}
			return result;
		}

		/**
		 * Returns true if the number of collected elements reaches
		 * {@code numberOfCommits} or the timestamp range reached the beginning of the
		 * index.
		 */
		private boolean finishedCommitHistoryScan() {
			// Stops once enough filtered entries exist, or once the scanner's lower bound is older
			// than the oldest indexed commit, beyond which no data exists.
			return result.size() >= numberOfCommits
					|| commitHistoryScanner.getLowerTimestampBoundary() < commitHistoryStart;
		}

		/**
		 * Returns true if the open commits suffice to fill the remaining number of
		 * results or the scan is finished.
		 */
		private boolean scannedSufficientCommitHistory() {
			// Compares against the remaining demand. This is a lower bound, since filtering may
			// still reject some of the pending commits.
			return openCommits.size() >= numberOfCommits - result.size() || finishedCommitHistoryScan();
		}

	}

	/**
	 * Obtains a list of at most {@code numberOfCommits} older log entries from the
	 * history of {@code commit}.
	 * <p>
	 * History look-back is limited by the oldest entry in the index. If fewer
	 * commits are present between the oldest timestamp in the index and
	 * {@code commit}, only that amount of commits is returned. The same applies if
	 * the filter returns fewer commits.
	 * <p>
	 * Scans the commit history starting from a time range and widens that range
	 * exponentially as long as the filter returns fewer than
	 * {@code numberOfCommits} entries and the beginning of the index has not been
	 * reached.
	 */
	public static List<ExtendedRepositoryLogEntry> obtainEntriesOlder(int numberOfCommits, long endTimestamp,
			CommitDescriptor commit, RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
		FilteredRepositoryLogEntriesCollector logEntriesCollector = new FilteredRepositoryLogEntriesCollector(
				numberOfCommits, endTimestamp, commit, queryParameters);

		// The collector may overshoot numberOfCommits by a whole batch, so the newest entries are
		// kept.
		return sortAndTruncateResult(logEntriesCollector.getLogEntries(), numberOfCommits, true);
	}

	/**
	 * Obtains a list of {@code RepositoryLogEntry} records from the history of
	 * {@code historyOriginCommit} starting at {@code startTimestamp}, limited to
	 * {@code numResults} entries. If there are more, the older entries are kept.
	 *
	 * @param numResults
	 *            the number of entries to return if there are enough results.
	 * @param startTimestamp
	 *            Start scanning from this timestamp
	 * @param historyOriginCommit
	 *            the {@link CommitDescriptor} record to be used as origin to obtain
	 *            a history of entries.
	 * @return a list containing a maximum of {@code numResults} entries.
	 */
	public static List<ExtendedRepositoryLogEntry> obtainEntriesNewer(int numResults, long startTimestamp,
			CommitDescriptor historyOriginCommit, RepositoryLogIndexQueryParameters queryParameters)
			throws StorageException {
		List<ParentedCommitDescriptor> relevantCommits = queryParameters.commitDescriptorIndex
				.getCommitHistory(historyOriginCommit, startTimestamp);
		List<ExtendedRepositoryLogEntry> fullResult = queryParameters.repositoryLogFilter
				.filter(queryParameters.logEntryResolver.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(
						queryParameters.index.getEntries(relevantCommits), null));

		// Keeps the oldest entries, those closest to startTimestamp.
		return sortAndTruncateResult(fullResult, numResults, false);
	}

	/**
	 * Obtains a list of {@code RepositoryLogEntry} records from the history of
	 * {@code historyOriginCommit} starting at {@code startTimestamp} and before
	 * {@code endTimestamp}.
	 *
	 * @param startTimestamp
	 *            the timestamp to start scanning the history from.
	 * @param endTimestamp
	 *            commits at or after this timestamp are excluded.
	 * @param historyOriginCommit
	 *            the {@link CommitDescriptor} record to be used as origin to obtain
	 *            a history of entries.
	 * @return a list containing all commits between {@code startTimestamp} and
	 *         {@code endTimestamp}.
	 */
	public static List<ExtendedRepositoryLogEntry> obtainEntriesBetween(long startTimestamp, long endTimestamp,
			CommitDescriptor historyOriginCommit, RepositoryLogIndexQueryParameters queryParameters)
			throws StorageException {
		List<ParentedCommitDescriptor> commits = queryParameters.commitDescriptorIndex
				.getCommitHistory(historyOriginCommit, startTimestamp);
		// Makes endTimestamp exclusive.
		commits.removeIf((commit) -> commit.getTimestamp() >= endTimestamp);

		return sortAndTruncateResult(queryParameters.repositoryLogFilter
				.filter(queryParameters.logEntryResolver.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(
						queryParameters.index.getEntries(commits), null)),
				Integer.MAX_VALUE, true);
	}

	/**
	 * Sorts and then truncates the result.
	 *
	 * @param preserveNewer
	 *            if a truncation is needed and this is true, the newer entries will
	 *            be preserved. Otherwise, the older entries are preserved.
	 */
	private static List<ExtendedRepositoryLogEntry> sortAndTruncateResult(List<ExtendedRepositoryLogEntry> input,
			int numResults, boolean preserveNewer) {
		// Truncation assumes ascending order (oldest first), so newer entries sit at the end.
		List<ExtendedRepositoryLogEntry> result = CollectionUtils.sort(input);
		if (result.size() <= numResults) {
			// Copies the list so callers get an independent list in this case; the truncated
			// branches return subList views.
			return new ArrayList<>(result);
		}
		if (preserveNewer) {
			return result.subList(result.size() - numResults, result.size());
		}
		return result.subList(0, numResults);
	}

}
