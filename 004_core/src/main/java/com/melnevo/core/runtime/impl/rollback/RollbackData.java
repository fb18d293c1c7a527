package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSequencedSet;
import org.jetbrains.annotations.TestOnly;

/**
 * Utility for storing data necessary for performing a rollback.
 */
public final class RollbackData {

	/**
	 * The commit descriptors that will be deleted during rollback.
	 */
	private final SequencedSet<CommitDescriptor> commits;
	/**
	 * Maps branch names to the timestamp just before the earliest commit that will be rolled back on this branch.
	 */
	private final Map<String, Long> timestampByBranch;

	private RollbackData(SequencedSet<CommitDescriptor> commits) {
		Objects.requireNonNull(commits, "commits");
		// The set is copied so later changes to the caller's set do not change what gets deleted.
		// Iteration order is kept for getCommits().
		this.commits = new LinkedHashSet<>(commits);
		// Each branch maps to its earliest rolled-back timestamp minus one, so commits after that
		// value are deleted. Example: commits at 100 and 250 on one branch give 99.
		this.timestampByBranch = calculateMinTimestampByBranch(commits);
	}

	@TestOnly
	public static RollbackData forTesting(SequencedSet<CommitDescriptor> commits) {
		return new RollbackData(commits);
	}

	/**
	 * Compute the {@link RollbackData} for {@link ProjectStorageSystem}.
	 *
	 * @param rollbackRequest The rollback command specifying which commits should be rolled back.
	 * @param projectStorage The storage providing access to all commits available for deletion.
	 *
	 * @throws StorageException when accessing the storage fails.
	 */
	public static RollbackData compute(RollbackRequest rollbackRequest, ProjectStorageSystem projectStorage)
			throws StorageException {
		return new RollbackData(RollbackDataComputationUtils.resolveDeletedCommits(rollbackRequest, projectStorage));
	}

	/**
	 * Compute the {@link RollbackData} for a given collection of all {@link ParentedCommitDescriptor}
	 * within the {@link ProjectStorageSystem}.
	 *
	 * @param rollbackRequest The rollback command specifying which commits should be rolled back.
	 * @param allCommits All commits contained within the {@link ProjectStorageSystem}.
	 */
	public static RollbackData compute(RollbackRequest rollbackRequest, Collection<ParentedCommitDescriptor> allCommits) {
		return new RollbackData(RollbackDataComputationUtils.resolveDeletedCommits(rollbackRequest, allCommits));
	}

	/**
	 * Calculate the minimum rollback timestamps for each branch
	 */
	private static Map<String, Long> calculateMinTimestampByBranch(SequencedSet<CommitDescriptor> commits) {
		// Long.MAX_VALUE is only the identity for the reduction. groupingBy creates a branch key
		// only when a commit exists, so the minus one never applies to it.
		return commits.stream().collect(
				Collectors.groupingBy(CommitDescriptor::getBranchName,
						Collectors.mapping(CommitDescriptor::getTimestamp, Collectors.collectingAndThen(
								Collectors.reducing(Long.MAX_VALUE, Math::min),
								value -> value - 1))));
	}

	/**
	 * Returns true when there are no commits to roll back.
	 */
	public boolean isEmpty() {
		return commits.isEmpty();
	}

	/**
	 * Returns the timestamp for each branch to be used during deletion.
	 */
	public UnmodifiableMap<String, Long> getTimestampByBranch() {
		return CollectionUtils.asUnmodifiable(timestampByBranch);
	}

	/**
	 * Returns an unmodifiable view of all commits that should be deleted.
	 */
	public UnmodifiableSequencedSet<CommitDescriptor> getCommits() {
		return CollectionUtils.asUnmodifiable(commits);
	}

	/**
	 * Determine if an arbitrary commit should be rolled back.
	 */
	public boolean shouldBeDeleted(CommitDescriptor commit) {
		// Exact membership is checked first. The timestamp rule then also catches commits on an
		// affected branch that are newer than its earliest deleted commit, even when they are not
		// in the set.
		return commits.contains(commit) || shouldBeDeleted(commit, timestampByBranch);
	}

	/**
	 * Determine if an arbitrary commit should be deleted by using a map of commit timestamps by branch manual
	 * aggregated.
	 */
	static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		// A branch with no entry falls back to Long.MAX_VALUE, and no timestamp exceeds that, so
		// commits on unaffected branches are never selected by this rule.
		return commit.getTimestamp() > timestampByBranch.getOrDefault(commit.getBranchName(), Long.MAX_VALUE);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses only the commits, because timestampByBranch is derived from them.
		return obj == this || (obj instanceof RollbackData that && this.commits.equals(that.commits));
	}

	@Override
	public int hashCode() {
		return Objects.hash(commits);
	}

	@Override
	public String toString() {
		return "RollbackData{" +
				"commits=" + commits +
				", timestampByBranch=" + timestampByBranch +
				'}';
	}
}
