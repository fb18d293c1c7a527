/*
 * Builds an ordered list of revision strings that a pre-commit analysis can use as its base, drawn
 * from an explicit revision, an optional branch and always the project's default branch. For each
 * branch it walks first-parent history back from the latest commit, mapping each commit to its
 * repository revision through the repository log. The walk stops at a commit without a log entry,
 * at the first commit, or once a set number of revisions have been counted as eligible base
 * revisions. Results keep their first-seen order and have duplicates removed.
 */
package com.melnevo.service.precommit;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.precommit.EligibleBaseRevisionsIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** For given revision and branch, determines generally usable revision hints for the pre-commit analysis. */
@NullMarked
public class PreCommitRevisionHintsSynthesizer {
	// Maximum number of eligible revision hints collected per branch.
	private static final int MAX_ELIGIBLE_HINTS_FROM_SOURCE = 10;

	private final MetaIndex metaIndex;
	private final RepositoryRevisionIndex repositoryRevisionIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;
	/**
	 * Limits eligible hints, not all hints: ineligible revisions passed on the way are still
	 * added, so one branch can yield more strings than this limit.
	 */
	private final int maxEligibleHintsFromSource;

	public PreCommitRevisionHintsSynthesizer(MetaIndex metaIndex,
											 RepositoryRevisionIndex repositoryRevisionIndex,
											 RepositoryLogIndex repositoryLogIndex,
											 CommitDescriptorIndex commitDescriptorIndex,
											 EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex) {
		// Uses the default limit of ten eligible hints per branch.
		this(metaIndex, repositoryRevisionIndex, repositoryLogIndex, commitDescriptorIndex, eligibleBaseRevisionsIndex,
				MAX_ELIGIBLE_HINTS_FROM_SOURCE);
	}

	@VisibleForTesting
	PreCommitRevisionHintsSynthesizer(MetaIndex metaIndex,
									  RepositoryRevisionIndex repositoryRevisionIndex,
									  RepositoryLogIndex repositoryLogIndex,
									  CommitDescriptorIndex commitDescriptorIndex,
									  EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex,
									  int maxEligibleHintsFromSource) {
		this.metaIndex = Objects.requireNonNull(metaIndex);
		this.repositoryRevisionIndex = Objects.requireNonNull(repositoryRevisionIndex);
		this.repositoryLogIndex = Objects.requireNonNull(repositoryLogIndex);
		this.commitDescriptorIndex = Objects.requireNonNull(commitDescriptorIndex);
		this.eligibleBaseRevisionsIndex = eligibleBaseRevisionsIndex;
		this.maxEligibleHintsFromSource = maxEligibleHintsFromSource;
	}

	public List<String> synthesizeRevisionHints(@Nullable String revision, @Nullable String branch) throws StorageException {
		// A linked set keeps the priority order of revision, then branch, then default branch,
		// while dropping revisions that appear in several sources.
		LinkedHashSet<String> revisionHints = new LinkedHashSet<>();
		if (revision != null) {
			revisionHints.addAll(getRevisionHintsForRevision(revision));
		}

		if (branch != null) {
			revisionHints.addAll(getRevisionHintsForBranch(branch));
		}

		// The default branch is always added, so callers get hints even when both arguments are
		// null.
		String defaultBranch = metaIndex.getDefaultBranchName();
		revisionHints.addAll(getRevisionHintsForBranch(defaultBranch));
		return new ArrayList<>(revisionHints);
	}

	private List<String> getRevisionHintsForRevision(String revision) throws StorageException {
		// Resolves the revision to the first commit the repository index knows for it; an unknown
		// revision adds nothing.
		CommitDescriptor commit = repositoryRevisionIndex.getFirstKnownRepositoryCommit(revision)
				.orElse(null);
		if (commit == null) {
			return List.of();
		}
		// A commit without a log entry also adds nothing; otherwise its single revision string is
		// returned.
		return Optional.ofNullable(repositoryLogIndex.getEntry(commit))
				.map(RepositoryLogEntryAggregate::getRevision)
				.stream()
				.toList();
	}

	private List<String> getRevisionHintsForBranch(String branch) throws StorageException {
		List<String> revisionHints = new ArrayList<>();

		// Counts only revisions found eligible; the loop stops when this reaches the limit.
		int eligibleRevisionHints = 0;
		ParentedCommitDescriptor branchCommit =
				commitDescriptorIndex.getLatestCommitForBranch(branch).orElse(null);
		// With a limit of 10 and eligibility alternating (ineligible, eligible, ...), the walk
		// stops after the tenth eligible revision, that is after 20 revisions in total.
		while (branchCommit != null && eligibleRevisionHints < maxEligibleHintsFromSource) {
			RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(branchCommit.getCommit());
			if (entry == null) {
				// A commit missing from the repository log ends the walk, because its revision
				// cannot be known.
				break;
			}

			String revision = entry.getRevision();
			if (eligibleBaseRevisionsIndex.isEligible(revision).isPresent()) {
				eligibleRevisionHints++;
			}
			// Every visited revision is added, eligible or not, so the hints follow the branch's
			// history without gaps.
			revisionHints.add(revision);
			// Only first parents are followed, so merged-in side branches are skipped.
			CommitDescriptor firstParent = branchCommit.getFirstParentCommit();
			if (firstParent == null) {
				break;
			}
			branchCommit = commitDescriptorIndex.getCommit(firstParent);
		}
		return revisionHints;
	}
}
