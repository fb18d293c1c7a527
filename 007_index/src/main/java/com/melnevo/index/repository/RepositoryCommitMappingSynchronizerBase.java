package com.melnevo.index.repository;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.issue_reference.CodeToReferenceMappingSynchronizerBase;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for steps that synchronize a mapping from commits to identifiers
 * based on the commit messages. This base class supports filtering for relevant
 * log entries and converting IDs before returning them.
 * <p>
 * Concrete subclasses need to provide the actual {@link #processLogEntries(List)}
 * implementation, which converts the log entries into the final commit-id
 * mapping, as well as a {@link #storeMapping(SetMap)} implementation, which
 * stores the mapping in an appropriate index.
 */
public abstract class RepositoryCommitMappingSynchronizerBase extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	/**
	 * Converts the filtered log entries into a commit-id mapping.
	 */
	protected abstract SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries)
			throws SolmeRioException;

	@Override
	public void execute() throws SolmeRioException {
		// Entries come only from the commits in the current delta, so each run maps just the newly
		// indexed commits.
		List<RepositoryLogEntryAggregate> logEntries = getRelevantLogEntries();
		// Nothing is mapped or stored when no entry survives the filters.
		if (!logEntries.isEmpty()) {
			SetMap<CommitDescriptor, String> commitsToIds = processLogEntries(logEntries);
			// An empty mapping is never passed to storeMapping, so subclasses need not handle it.
			if (!commitsToIds.isEmpty()) {
				storeMapping(commitsToIds);
			}
		}
	}

	private @NonNull List<RepositoryLogEntryAggregate> getRelevantLogEntries() throws StorageException {
		// Pre-commit branches are dropped before the log index is read, so they never get an id
		// mapping.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta)
				.stream()
				.filter(commit -> !PreCommitUtils.isPreCommitBranch(commit.getBranchName()))
				.toList();
		// Returns early so the log index is not queried for an empty commit list.
		if (commits.isEmpty()) {
			return List.of();
		}

		return repositoryLogIndex.getEntries(commits)
				.stream()
				.filter(Objects::nonNull)
				.filter(RepositoryCommitMappingSynchronizerBase::shouldBeMappedToIds)
				.toList();
	}

	/**
	 * Entries whose revision starts with "EA:" or whose author is exactly "Melnevo import" are
	 * excluded from mapping.
	 */
	private static boolean shouldBeMappedToIds(RepositoryLogEntryAggregate entry) {
		// Skips EA revisions and entries created by the Melnevo import.
		return !entry.getRevision().startsWith("EA:") && !entry.getAuthor().equals("Melnevo import");
	}

	/**
	 * Searches the given log entries for ids where the contained commit
	 * messages match the given ticket id pattern.
	 */
	protected SetMap<CommitDescriptor, String> mapCommitsToIssueIds(Collection<RepositoryLogEntryAggregate> logEntries, Pattern pattern) throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		// An empty pattern would match at every position, so it yields an empty mapping instead.
		if (pattern.pattern().isEmpty()) {
			return commitsToIds;
		}

		for (RepositoryLogEntryAggregate entry : logEntries) {
			String message = entry.getMessage();
			// Commits with a null or empty message contribute no ids.
			if (StringUtils.isEmpty(message)) {
				continue;
			}
			Matcher matcher = pattern.matcher(message);
			// Only the matched group values (the key set) are used; a SetMap keeps one copy of
			// each id per commit, so repeats in a message collapse.
			CodeToReferenceMappingSynchronizerBase.getGroupMatches(matcher).keySet().stream()
					.map(this::transform)
					.forEach(issueId -> commitsToIds.add(entry.getCommit(), issueId));
		}
		return commitsToIds;
	}

	/**
	 * Store the created commit-id mapping in a suitable index.
	 */
	protected abstract void storeMapping(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException;

	/**
	 * Allows subclasses to modify found IDs before returning them.
	 */
	protected String transform(String id) {
		// Makes ids case-insensitive by default, e.g. "abc-12" is stored as "ABC-12".
		return id.toUpperCase();
	}
}
