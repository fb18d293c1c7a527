package com.melnevo.index.repository.git.debug_dump.dump;

/** States of the git commit tree creation process. */
public enum EGitRepositoryDumpState {
	PRE_SYNCHRONIZE,
	POST_SYNCHRONIZE,
	PRE_LABEL,
	POST_LABEL,
	PRE_FILTER_GIT_TREE,
	POST_FILTER_GIT_TREE,
	POST_INSERT_COMMIT_TREE_NODES;

	public String getReadableName() {
		// For example, PRE_FILTER_GIT_TREE becomes "pre-filter-git-tree".
		return name().replace("_", "-").toLowerCase();
	}
}
