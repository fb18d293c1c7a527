package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Extension of {@link CommitGraphNode} to be used only in tests because it
 * allows setting all fields directly.
 */
public class TestCommitGraphNode extends CommitGraphNode {

	@JsonProperty("commitMessage")
	private String commitMessage;
	@JsonProperty("commitTimestamp")
	private long commitTimestamp;
	/**
	 * Holds parent names separately from the parents list so that nodes read from JSON can be
	 * linked later through resolveParentNodes.
	 */
	@JsonProperty("parentIds")
	private final List<String> parentIds = new ArrayList<>();

	/** Creates a new instance. */
	@JsonCreator
	public TestCommitGraphNode(@JsonProperty("name") String name,
							   @JsonProperty("commitMessage") String commitMessage,
							   @JsonProperty("commitTimestamp") long commitTimestamp) {
		super(name);
		this.commitMessage = commitMessage;
		this.commitTimestamp = commitTimestamp;
	}

	@Override
	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		return commitMessage;
	}

	/** Sets the commit message. */
	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}

	/** Sets the commit timestamp. */
	public void setCommitTimestamp(long commitTimestamp) {
		this.commitTimestamp = commitTimestamp;
	}

	/** Sets the successors. */
	public void setSuccessors(List<CommitGraphNode> successors) {
		// Replaces the list reference instead of copying it, so later changes to the caller's list
		// show through.
		this.successors = successors;
	}

	@Override
	public RevCommit getCommit() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public ZonedDateTime getAuthorTime() {
		// Epoch milliseconds are read in the JVM default zone, so the wall-clock value depends on
		// the machine while the instant stays the same.
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(commitTimestamp), ZoneId.systemDefault());
	}

	@Override
	public AnyObjectId getCommitId() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/** Returns the parent ids of this node. */
	public List<String> getParentIds() {
		return parentIds;
	}

	/** Adds a parent to this node. */
	public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
		// Links both directions at once: this node gains the parent and the parent gains this node
		// as a successor.
		parents.add(parent);
		parentIds.add(parent.getName());

		parent.successors.add(this);

		return this;
	}

	/**
	 * Resolves the parent nodes of this node. The method accepts a map from commit
	 * hashes to corresponding commit graph nodes and resolves the parents of this
	 * node according to their names.
	 */
	@VisibleForTesting
	void resolveParentNodes(Map<String, CommitGraphNode> commitToNode) {
		// Each id must be a key in the map. An id with no entry yields a null parent, and the
		// addSuccessor call on it then throws a NullPointerException. Calling this on a node built
		// with addParent adds its parents a second time.
		for (String parentId : parentIds) {
			CommitGraphNode parentNode = commitToNode.get(parentId);
			parents.add(parentNode);

			parentNode.addSuccessor(this);
		}
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String toString() {
		return "TestCommitGraphNode [name=" + getName() + ", commitMessage=" + commitMessage + ", commitTimestamp="
				+ commitTimestamp + ", branchName=" + branchName + ", parents="
				+ CollectionUtils.map(parents, CommitGraphNode::getName) + ", successors="
				+ CollectionUtils.map(successors, CommitGraphNode::getName) + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Equality also compares the message, timestamp and parent ids, so two nodes with the same
		// name but different content are not equal. The parent and successor node lists are not
		// compared, which avoids recursing through the graph.
		if (!super.equals(o))
			return false;
		TestCommitGraphNode node = (TestCommitGraphNode) o;
		return commitTimestamp == node.commitTimestamp && Objects.equals(commitMessage,
				node.commitMessage) && Objects.equals(parentIds, node.parentIds);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), commitMessage, commitTimestamp, parentIds);
	}
}
