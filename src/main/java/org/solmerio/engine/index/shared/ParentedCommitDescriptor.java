package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A commit together with its direct parent commits, the first parent first. The parents are plain
 * {@link CommitDescriptor}s, i.e. they carry no parents of their own. Equality and ordering are those of the commit
 * alone (see {@link CommitDescriptor}).
 */
@IndexValueClass(containedInBackup = true)
public class ParentedCommitDescriptor extends CommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** The JSON property for the parent commits. */
	private static final String PARENT_COMMITS_PROPERTY = "parentCommits";

	/** The direct parent commits, the first parent first. Empty for a root commit. */
	@JsonProperty(PARENT_COMMITS_PROPERTY)
	private final List<CommitDescriptor> parentCommits = new ArrayList<>();

	/** Constructor. The parents are stored as plain descriptors, without their own parents. */
	public ParentedCommitDescriptor(CommitDescriptor commit, List<? extends CommitDescriptor> parentCommits) {
		this(commit.getBranchName(), commit.getTimestamp(), parentCommits);
	}

	/** Constructor. The parents are stored as plain descriptors, without their own parents. */
	public ParentedCommitDescriptor(CommitDescriptor commit, CommitDescriptor... parentCommits) {
		this(commit.getBranchName(), commit.getTimestamp(), Arrays.asList(parentCommits));
	}

	/** Constructor. The parents are stored as plain descriptors, without their own parents. */
	public ParentedCommitDescriptor(@Nullable String branchName, long timestamp, CommitDescriptor... parentCommits) {
		this(branchName, timestamp, Arrays.asList(parentCommits));
	}

	/** Constructor, also for JSON deserialization. */
	@JsonCreator
	private ParentedCommitDescriptor(@JsonProperty("branchName") @Nullable String branchName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty(PARENT_COMMITS_PROPERTY) List<? extends CommitDescriptor> parentCommits) {
		super(branchName, timestamp);
		for (CommitDescriptor parent : parentCommits) {
			this.parentCommits.add(new CommitDescriptor(parent));
		}
	}

	/**
	 * Returns a plain {@link ParentedCommitDescriptor} with the commit and parents of the given one, dropping any data
	 * a subclass adds.
	 */
	public static ParentedCommitDescriptor cleanCopyOf(ParentedCommitDescriptor commit) {
		return new ParentedCommitDescriptor(commit, commit.parentCommits);
	}

	/** Returns the commit without its parents as plain {@link CommitDescriptor}. */
	public CommitDescriptor getCommit() {
		return new CommitDescriptor(this);
	}

	/** Returns the direct parent commits, the first parent first. */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/** Returns the first parent, or null for a commit without parents. */
	public @Nullable CommitDescriptor getFirstParentCommit() {
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.getFirst();
	}

	/** Returns the parents after the first one, i.e. the merged commits; empty unless this is a merge commit. */
	public UnmodifiableList<CommitDescriptor> getOtherParentCommits() {
		int firstOtherIndex = Math.min(1, parentCommits.size());
		return CollectionUtils.asUnmodifiable(parentCommits.subList(firstOtherIndex, parentCommits.size()));
	}

	/** Returns the parents that are on another branch than this commit, in parent order. */
	public UnmodifiableList<CommitDescriptor> getParentCommitsOnOtherBranches() {
		return CollectionUtils
				.asUnmodifiable(CollectionUtils.filter(parentCommits, parent -> !parent.isOnSameBranchAs(this)));
	}

	/** Returns whether this is the start of a history, i.e. has no parents. */
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Returns whether this commit has exactly one parent, on its own branch (no start, merge or fork commit). */
	public boolean isSimpleCommit() {
		return parentCommits.size() == 1 && parentCommits.getFirst().isOnSameBranchAs(this);
	}

	/**
	 * Returns whether this is a fork commit, i.e. the first commit of a branch forked from another one: it has parents,
	 * but none on its own branch.
	 */
	public boolean isForkCommit() {
		return !parentCommits.isEmpty()
				&& CollectionUtils.allMatch(parentCommits, parent -> !parent.isOnSameBranchAs(this));
	}

	/** Returns whether this is a merge commit, i.e. has more than one parent. */
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** Returns the commit followed by its parents, e.g. {@code main@5 (parents: main@3, feature@4)}. */
	public String toStringWithParents() {
		return this + " (parents: " + StringUtils.concat(parentCommits, ", ") + ")";
	}
}
