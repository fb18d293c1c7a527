package com.melnevo.service.commit_trees.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Contains the necessary commit information. */
public class CommitTreeNodeData {

	/** The adjusted timestamp of the commit, or -1 if there is none. */
	@JsonProperty("adjustedTimestamp")
	private final long adjustedTimestamp;
	/** The original timestamp of the commit. */
	@JsonProperty("originalTimestamp")
	private final long originalTimestamp;
	/** The commit branch name. */
	@JsonProperty("branch")
	private final String branch;
	/** The commit descriptor built from branch and adjusted timestamp. */
	@JsonProperty("commit")
	final CommitDescriptor commit;

	/** The commit revision. */
	@JsonProperty("revision")
	private final String revision;
	/** The state of the commit. */
	@JsonProperty("state")
	private final String state;
	/** The parent commits of this commit. */
	@JsonProperty("parents")
	private final List<String> parents = new ArrayList<>();

	/** Initializes the {@link CommitTreeNodeData} object from the given {@link ICommitTreeNode} object. */
	public CommitTreeNodeData(ICommitTreeNode node) {
		// Serialized node of a commit tree; the commit field is package visible so the nodes
		// service can sort by it.
		revision = node.getRevision().getRevision();
		// A node without an adjusted timestamp gets -1, which also ends up in the commit
		// descriptor below.
		adjustedTimestamp = node.getAdjustedTimestamp().orElse(-1L);
		originalTimestamp = node.getOriginalTimestamp();
		branch = node.getBranchName();
		// Built from the adjusted timestamp, so nodes lacking one all share timestamp -1 on their
		// branch.
		commit = new CommitDescriptor(branch, adjustedTimestamp);
		state = node.getState().toString();
		// Only parent revision strings are kept, which keeps the JSON flat instead of nesting
		// parent nodes.
		node.getParentRevisions().forEach(parent -> parents.add(parent.getRevision()));
	}
}
