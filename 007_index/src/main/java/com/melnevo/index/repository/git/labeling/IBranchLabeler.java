package com.melnevo.index.repository.git.labeling;

import org.solmerio.engine.index.shared.RepositoryException;

@FunctionalInterface
public interface IBranchLabeler {

	/** Labels the commits with branch names. */
	void setBranchLabelsForCommits() throws RepositoryException;

	/**
	 * Returns the branch name for the given Git ref -- may be overridden to apply post-processing, e.g. removing fully
	 * qualified refs prefixes, or "HEAD/origin/" for remote branch names, etc.
	 */
	default String lookupBranchName(String branchName) {
		// By default the name is returned unchanged.
		return branchName;
	}

}
