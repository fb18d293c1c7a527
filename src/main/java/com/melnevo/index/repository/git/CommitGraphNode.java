package com.melnevo.index.repository.git;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.Nullable;

/**
 * A node of the commit graph built from a git repository for branch labeling. Each node knows its parents (in git
 * order, the first parent first) and its successors, and carries the branch name it is labeled with (null while
 * unlabeled). Nodes are identified by their name, the commit hash.
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	/** Orders nodes by commit timestamp, then by name. */
	private static final Comparator<CommitGraphNode> COMPARATOR = Comparator
			.comparingLong(CommitGraphNode::getCommitTimestamp).thenComparing(CommitGraphNode::getName);

	/** The name (commit hash) of this node. */
	private final String name;

	/** The branch this node is labeled with, or null if not labeled yet. */
	protected @Nullable String branchName;

	/** The parents of this node, the first parent first. */
	protected final List<CommitGraphNode> parents = new ArrayList<>();

	/** The nodes that have this node as a parent. */
	protected List<CommitGraphNode> successors = new ArrayList<>();

	/** Constructor. */
	protected CommitGraphNode(String name) {
		this.name = name;
	}

	/** Returns the name (commit hash) of this node. */
	public String getName() {
		return name;
	}

	/** Returns the branch this node is labeled with, or null if not labeled yet. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Sets the branch this node is labeled with (null to remove the label). */
	public void setBranchName(@Nullable String branchName) {
		this.branchName = branchName;
	}

	/** Whether this node is labeled with a branch. */
	public boolean hasBranchNameSet() {
		return branchName != null;
	}

	/** Whether this node is unlabeled or labeled with the given branch. */
	public boolean isBranchNameUnsetOrEqualTo(String branchName) {
		return this.branchName == null || this.branchName.equals(branchName);
	}

	/** Returns the parents of this node, the first parent first. */
	public UnmodifiableList<CommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Returns the nodes that have this node as a parent. */
	public UnmodifiableList<CommitGraphNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Returns the first parent of this node, or null if it has no parents. */
	public @Nullable CommitGraphNode getFirstParent() {
		if (parents.isEmpty()) {
			return null;
		}
		return parents.get(0);
	}

	/** Whether this node has no parents. */
	public boolean isRoot() {
		return parents.isEmpty();
	}

	/** Whether this node has no successors, i.e. it is the head of a line of history. */
	public boolean isHead() {
		return successors.isEmpty();
	}

	/**
	 * Whether this node forks off another branch, i.e. its first parent is labeled with a different branch than this
	 * node.
	 */
	public boolean isFork() {
		CommitGraphNode firstParent = getFirstParent();
		return firstParent != null && !Objects.equals(firstParent.getBranchName(), branchName);
	}

	/** Adds the given node as a successor of this node. */
	public void addSuccessor(CommitGraphNode successor) {
		successors.add(successor);
	}

	/** Adds the given node as the new first parent of this node (and this node as its successor). */
	public void addAsFirstParent(CommitGraphNode parent) {
		parents.add(0, parent);
		parent.addSuccessor(this);
	}

	/** Removes this node from the graph by unlinking it from its parents and successors. */
	public void remove() {
		for (CommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		for (CommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		parents.clear();
		successors.clear();
	}

	/** Returns the timestamp of the commit (milliseconds since 1970). */
	public abstract long getCommitTimestamp();

	/** Returns the full message of the commit. */
	public abstract String getCommitMessage();

	/** Returns the git commit of this node. */
	public abstract RevCommit getCommit();

	/** Returns the author time of the commit. */
	public abstract ZonedDateTime getAuthorTime();

	/** Returns the id of the commit. */
	public abstract AnyObjectId getCommitId();

	/** Links this node to its parents (and the parents to this node) looked up by name in the given map. */
	public abstract void resolve(Map<String, CommitGraphNode> nodesByName);

	/** Sorts the given nodes topologically: every node comes after its parents (parents outside the nodes are ignored). */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> nodes) {
		return CollectionUtils.topSortNoCyclesExpected(nodes, CommitGraphNode::getParents);
	}

	@Override
	public int compareTo(CommitGraphNode other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return name.equals(((CommitGraphNode) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + "@" + branchName;
	}
}
