package com.melnevo.index.repository;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.issue_reference.CodeToReferenceMappingSynchronizerBase;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Base class for {@link RepositoryLogEntryAggregate} to X mappings. */
public abstract class RepositoryCommitMappingSynchronizerBase extends ChangeProcessorAnalysisStep {

	/** The used repository log index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** The delta to sync. */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	/**
	 * Method that allows sub-classes to process the {@link RepositoryLogEntryAggregate}s and to transform them in
	 * mappings that will be returned, which subsequently will be stored if present.
	 *
	 * @return A {@link SetMap} from {@link CommitDescriptor} to ids. Can be an empty map, nothing is stored in that
	 * case.
	 */
	protected abstract SetMap<CommitDescriptor, String> processLogEntries(
			List<RepositoryLogEntryAggregate> logEntries) throws SolmeRioException;

	/** {@inheritDoc} */
	@Override
	public void execute() throws org.solmerio.engine.core.core.SolmeRioException {
		List<RepositoryLogEntryAggregate> logEntries = getRelevantLogEntries();
		if (!logEntries.isEmpty()) {
			SetMap<CommitDescriptor, String> commitsToIds = processLogEntries(logEntries);
			if (!commitsToIds.isEmpty()) {
				storeMapping(commitsToIds);
			}
		}
	}

	/** Returns the new relevant log entries. */
	private @NonNull List<RepositoryLogEntryAggregate> getRelevantLogEntries()
			throws org.solmerio.engine.persistence.store.StorageException {
		// Pre-commit branches are left out, so their log entries never produce issue mappings.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta).stream()
				.filter(commit -> !PreCommitUtils.isPreCommitBranch(commit.getBranchName())).toList();
		if (commits.isEmpty()) {
			return List.of();
		}
		// Null results from the log index, for commits that have no log entry, are dropped before
		// filtering.
		return repositoryLogIndex.getEntries(commits).stream().filter(Objects::nonNull)
				.filter(RepositoryCommitMappingSynchronizerBase::shouldBeMappedToIds).toList();
	}

	/** Checks, if the given log entry should produce mappings to ids. */
	private static boolean shouldBeMappedToIds(RepositoryLogEntryAggregate entry) {
		// Filter out external import commits, as references inside the commit message
		// should not lead to a mapping
		return !entry.containsConnectorIdentifier(EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId())
				&& !entry.getAuthor().equals("Melnevo import");
	}

	/** Maps the log entries to issue ids by using be specified pattern. */
	protected SetMap<CommitDescriptor, String> mapCommitsToIssueIds(Collection<RepositoryLogEntryAggregate> logEntries,
																	Pattern pattern) throws org.solmerio.engine.core.core.SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		// An empty pattern yields an empty map instead of matching every message.
		if (pattern.pattern().isEmpty()) {
			return commitsToIds;
		}
		for (RepositoryLogEntryAggregate entry : logEntries) {
			String message = entry.getMessage();
			// Commits with a null or empty message add nothing.
			if (StringUtils.isEmpty(message)) {
				continue;
			}
			Matcher matcher = pattern.matcher(message);
			// Every distinct group match becomes an issue ID after transform. By default transform
			// uppercases it, so "abc-1" and "ABC-1" map to the same ID, and the set map keeps only
			// one.
			CodeToReferenceMappingSynchronizerBase.getGroupMatches(matcher).keySet().stream()
					.map(this::transform)
					.forEach(issueId -> commitsToIds.add(entry.getCommit(), issueId));
		}
		return commitsToIds;
	}

	/**
	 * Stores the mapping in the corresponding store.
	 *
	 * @param commitsToIds A mapping from {@link CommitDescriptor} to ids.
	 */
	protected abstract void storeMapping(SetMap<CommitDescriptor, String> commitsToIds)
			throws org.solmerio.engine.persistence.store.StorageException;

	/** Transforms the specified ID to the required format. */
	protected String transform(String id) {
		// Subclasses can override this to change the ID format. The default uses the JVM default
		// locale for uppercasing.
		return id.toUpperCase();
	}

}
