/*
 * A JSON view of one commit tree node for debug output. It copies the node's revision, timestamps,
 * branch, state and parent revisions into plain fields at construction time.
 */
package com.melnevo.service.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Data definition of a commit tree node for debug dumps. */
public class CommitTreeNodeData {
	@JsonProperty("adjustedTimestamp")
	private final long adjustedTimestamp;
	@JsonProperty("originalTimestamp")
	private final long originalTimestamp;
	@JsonProperty("branch")
	private final String branch;
	/**
	 * Package-visible because CommitTreeNodesService reads it to sort nodes in descending commit
	 * order.
	 */
	@JsonProperty("commit")
	final CommitDescriptor commit;
	@JsonProperty("revision")
	private final String revision;
	@JsonProperty("state")
	private final String state;
	@JsonProperty("parents")
	private final List<String> parents = new ArrayList<>();

	/** Constructor. */
	public CommitTreeNodeData(ICommitTreeNode node) {
		revision = node.getRevision().getRevision();
		// A node without an adjusted timestamp gets -1, and that value also ends up in commit
		// below.
		adjustedTimestamp = node.getAdjustedTimestamp().orElse(-1L);
		originalTimestamp = node.getOriginalTimestamp();
		branch = node.getBranchName();
		// Built from the branch and the adjusted timestamp, so it must come after both are
		// assigned.
		this.commit = new CommitDescriptor(branch, adjustedTimestamp);
		state = node.getState().toString();
		node.getParentRevisions().forEach(parent -> parents.add(parent.getRevision()));
	}
}
