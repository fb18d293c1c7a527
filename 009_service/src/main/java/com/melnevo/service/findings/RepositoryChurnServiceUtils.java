/*
 * Turns a list of commits into sorted, filtered log entries with extra resolved details. It opens
 * the project's repository log index and fetches one aggregate per commit, skipping any that are
 * missing. The remaining entries are resolved into extended entries, passed through the caller's
 * filter and sorted in their natural order.
 */
package com.melnevo.service.findings;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.commits.RepositoryLogFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

public class RepositoryChurnServiceUtils {

	/** Get repository log entries for the provided {@code relevantCommits}. */
	public static List<ExtendedRepositoryLogEntry> getRepositoryLogEntriesForCommits(RepositoryLogFilter filter,
			List<? extends CommitDescriptor> relevantCommits, CommitResolvingStorageSystem projectStorageSystem,
			LogEntryResolver logEntryResolver, Logger logger) throws StorageException {
		// Suppliers are passed so that the storage ID and the joined, quoted commit list are only
		// built when trace logging is enabled.
		logger.traceEntry("Storage system ID: {}, Relevant commits: {}",
				projectStorageSystem::getStorageSystemId,
				() -> relevantCommits.stream().map(CommitDescriptor::toString).map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(", ")));

		RepositoryLogIndex index = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		List<@NonNull RepositoryLogEntry> repositoryLogEntries = new ArrayList<>();
		// The result lines up with relevantCommits by position, with null where a commit has no
		// entry, so index i also identifies the commit.
		List<@Nullable RepositoryLogEntryAggregate> entries = index.getEntries(relevantCommits);
		for (int i = 0; i < entries.size(); i++) {
			RepositoryLogEntryAggregate entry = entries.get(i);
			if (entry == null) {
				// A missing entry is logged and skipped instead of failing the request, so the
				// result can hold fewer entries than there are commits.
				logger.warn("Repository log entry not found for relevant commit '{}'.", relevantCommits.get(i));
			} else {
				repositoryLogEntries.add(entry.toAggregateLogEntryWithPrimaryRepository());
			}
		}

		List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntry =
				logEntryResolver.resolveExtendedRepositoryLogEntry(repositoryLogEntries, null);

		List<ExtendedRepositoryLogEntry> filteredLogEntries = filter.filter(extendedRepositoryLogEntry);
		// Sorting happens in place, so the list returned by filter() must be modifiable.
		Collections.sort(filteredLogEntries);
		// traceExit logs the list and returns the same list unchanged.
		return logger.traceExit(filteredLogEntries);
	}
}
