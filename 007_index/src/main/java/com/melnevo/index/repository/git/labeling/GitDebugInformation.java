package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/** Repository debug information required for visualization of the commit graph. */
public class GitDebugInformation {

	/** List of commit graph nodes. */
	@JsonProperty("commitNodes")
	public final List<TestCommitGraphNode> commitNodes;

	/** Pairs of commit name to commit info. */
	@JsonProperty("gitCommitInfos")
	public final PairList<String, String> gitCommitInfos;

	/** Pairs of branch name to commit name. */
	@JsonProperty("gitBranchPointers")
	public final PairList<String, String> gitBranchPointers;

	/** Name of the default branch. */
	@JsonProperty("defaultBranch")
	public final String defaultBranch;

	/**
	 * Constructor used by Jackson when deserializing; each parameter is bound to the JSON property
	 * of the same name.
	 */
	@JsonCreator
	public GitDebugInformation(@JsonProperty("commitNodes") List<TestCommitGraphNode> commitNodes,
			@JsonProperty("gitCommitInfos") PairList<String, String> gitCommitInfos,
			@JsonProperty("gitBranchPointers") PairList<String, String> gitBranchPointers,
			@JsonProperty("defaultBranch") String defaultBranch) {
		this.commitNodes = commitNodes;
		this.gitCommitInfos = gitCommitInfos;
		this.gitBranchPointers = gitBranchPointers;
		this.defaultBranch = defaultBranch;
	}

}
