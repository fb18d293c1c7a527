/*
 * Captures a commit graph node as a JSON-serializable snapshot for debug dumps. The public
 * constructor dumps the given node as the root and adds its direct parents and successors as
 * nested dumps. Those nested dumps are built with isRoot false, so their own parents and
 * successors stay null and the result is at most two levels deep. The Jackson creator constructor
 * restores a dump from JSON exactly as it was stored.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.time.ZonedDateTime;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Dump of a commit graph node, including its direct parents and successors (only for the root node). */
public class CommitGraphNodeDump {

	@JsonProperty
	public final String name;

	@JsonProperty
	public final String message;

	@JsonProperty
	public final long commitTimestamp;

	@JsonProperty
	public final ZonedDateTime authorTime;

	@JsonProperty
	public final String branchName;

	/**
	 * Null for nested nodes, since only the root dump fills its neighbors.
	 */
	@JsonProperty
	public final @Nullable List<CommitGraphNodeDump> parents;

	/**
	 * Null for nested nodes, like parents.
	 */
	@JsonProperty
	public final @Nullable List<CommitGraphNodeDump> successors;

	@JsonCreator
	public CommitGraphNodeDump(@JsonProperty("name") String name, @JsonProperty("message") String message,
			@JsonProperty("commitTimestamp") long commitTimestamp, @JsonProperty("authorTime") ZonedDateTime authorTime,
			@JsonProperty("branchName") String branchName, @JsonProperty("parents") List<CommitGraphNodeDump> parents,
			@JsonProperty("successors") @Nullable List<CommitGraphNodeDump> successors) {
		this.name = name;
		this.message = message;
		this.commitTimestamp = commitTimestamp;
		this.authorTime = authorTime;
		this.branchName = branchName;
		this.parents = parents;
		this.successors = successors;
	}

	public CommitGraphNodeDump(CommitGraphNode commitGraphNode) {
		this(commitGraphNode, true);
	}

	/**
	 * Passing false to the nested constructor calls stops the recursion after one step, so the
	 * dump never walks the rest of the graph.
	 */
	private CommitGraphNodeDump(CommitGraphNode commitGraphNode, boolean isRoot) {
		this.name = commitGraphNode.getName();
		this.branchName = commitGraphNode.getBranchName();
		this.message = commitGraphNode.getCommitMessage();
		this.commitTimestamp = commitGraphNode.getCommitTimestamp();
		this.authorTime = commitGraphNode.getAuthorTime();
		if (isRoot) {
			this.parents = CollectionUtils.map(commitGraphNode.getParents(),
					node -> new CommitGraphNodeDump(node, false));
			this.successors = CollectionUtils.map(commitGraphNode.getSuccessors(),
					node -> new CommitGraphNodeDump(node, false));
		} else {
			this.parents = null;
			this.successors = null;
		}
	}
}
