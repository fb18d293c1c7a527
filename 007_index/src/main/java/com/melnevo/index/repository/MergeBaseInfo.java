package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Data class containing information about the merge base and the source commit. */
@IndexValueClass
public class MergeBaseInfo implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The merge base of source and target. */
	@JsonProperty("mergeBase")
	private final CommitDescriptor mergeBase;

	/** The first commit on the source branch after the merge base. */
	@JsonProperty("branchPoint")
	private final CommitDescriptor branchPoint;

	/**
	 * The oldest ancestor of the source that is not a merge commit; may be null.
	 */
	@JsonProperty("oldestNonMergeAncestorOfSource")
	private final ParentedCommitDescriptor oldestNonMergeAncestorOfSource;

	/** The ancestors of the source commit, sorted by timestamp. */
	@JsonProperty("ancestorsOfSource")
	private final List<ParentedCommitDescriptor> ancestorsOfSource;

	@JsonCreator
	public MergeBaseInfo(
			@JsonProperty("mergeBase") CommitDescriptor mergeBase,
			@JsonProperty("branchPoint") CommitDescriptor branchPoint,
			@JsonProperty("oldestNonMergeAncestorOfSource") ParentedCommitDescriptor oldestNonMergeAncestorOfSource,
			@JsonProperty("ancestorsOfSource") Collection<ParentedCommitDescriptor> ancestorsOfSource) {
		// Only the merge base is mandatory; the branch point and oldest non-merge ancestor may be
		// null and are exposed as optionals.
		this.mergeBase = Preconditions.checkNotNull(mergeBase);
		this.branchPoint = branchPoint;
		this.oldestNonMergeAncestorOfSource = oldestNonMergeAncestorOfSource;
		// Sorted by timestamp once at construction, so getRelevantCommits and getAncestorsOfSource
		// keep that order.
		this.ancestorsOfSource = ancestorsOfSource.stream()
				.sorted(CommitDescriptor.BY_TIMESTAMP_COMPARATOR)
				.collect(Collectors.toList());
	}

	/** Returns the commit that is the base of the source and target branch. */
	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/**
	 * Returns the branch point of the source commit, if any.
	 */
	public Optional<CommitDescriptor> getBranchPoint() {
		return Optional.ofNullable(branchPoint);
	}

	/** Returns the ordered list of ancestors of the source commit. */
	public List<ParentedCommitDescriptor> getAncestorsOfSource() {
		// The view is read-only; callers cannot reorder the stored list.
		return Collections.unmodifiableList(ancestorsOfSource);
	}

	/**
	 * Returns the oldest ancestor that is not a merge commit, if any.
	 */
	public Optional<ParentedCommitDescriptor> getOldestNonMergeAncestorOfSource() {
		return Optional.ofNullable(oldestNonMergeAncestorOfSource);
	}

	/**
	 * Returns all the ordered relevant ancestors, i.e. all commits that are not merges and all merge commits whose
	 * parents are all contained in the ancestors of the source.
	 */
	public List<CommitDescriptor> getRelevantCommits() {
		// The set gives constant-time membership checks for the parents of each merge commit.
		Set<CommitDescriptor> ancestorSet = new HashSet<>(ancestorsOfSource);
		return ancestorsOfSource.stream()
				.filter(commit -> isRelevantCommit(commit, ancestorSet))
				.collect(Collectors.toList());
	}

	private static boolean isRelevantCommit(ParentedCommitDescriptor commit,
											Set<CommitDescriptor> ancestorSet) {
		// A merge commit is relevant only if every parent is itself an ancestor of the source; a
		// merge that pulls in an outside parent is dropped.
		return !commit.isMergeCommit()
				|| ancestorSet.containsAll(commit.getParentCommits());
	}

}
