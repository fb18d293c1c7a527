/*
 * Holds a cross repository merge request's remote ref, source identifier and remote source branch,
 * and derives a local branch name by joining identifier and branch with a slash, such as
 * "fork/feature", then normalizing it with JGit.
 */
package com.melnevo.index.repository.git.cross_repo_merge_requests;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.eclipse.jgit.lib.Repository;

@IndexValueClass
public record CrossRepositoryMergeRequestSourceBranch(String remoteRef, String sourceIdentifier,
		String remoteSourceBranch) implements Serializable {

	private static final long serialVersionUID = 1;

	public String localBranchName() {
		return asGitRef(sourceIdentifier + "/" + remoteSourceBranch);
	}

	private String asGitRef(String branchName) {
		return Repository.normalizeBranchName(branchName);
	}
}
