package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.GitRefUtils;

/**
 * Contains names of branches that exist in a project repository. Not all branches are necessarily under analysis. The
 * branches info also contains an alias for the branch of the current precommit user.
 */
@Deprecated
public class Legacy64BranchesInfo {

	/** Active Branches. */
	@JsonProperty("branchNames")
	private final List<String> branchNames = new ArrayList<>();

	/** Deleted Branches. */
	@JsonProperty("deletedBranches")
	private final List<String> deletedBranches = new ArrayList<>();

	/** Anonymous branches. */
	@JsonProperty("anonymousBranches")
	private final List<String> anonymousBranches = new ArrayList<>();

	/** Aliases. */
	@JsonProperty("aliases")
	private final Map<String, String> aliases = new HashMap<>();

	/**
	 * Holds at most five branches, limited and filtered to live branches by the caller; stored as
	 * given.
	 */
	@JsonProperty("recentBranches")
	private final List<String> recentBranches = new ArrayList<>();

	@JsonProperty("mainBranchName")
	private final String mainBranchName;

	/**
	 * JSON Creator.
	 */
	public Legacy64BranchesInfo() {
		// Empty default branch name and empty lists, so deserialization starts from a valid,
		// non-null state.
		this("", Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

	/** Constructor. */
	public Legacy64BranchesInfo(String defaultBranchName, List<String> branchNames, List<String> deletedBranches,
								List<String> recentBranches) {
		this.mainBranchName = defaultBranchName;
		// Anonymous names from both lists end up together in anonymousBranches, so the active and
		// deleted lists never contain them.
		copyNonAnonymousBranches(branchNames, this.branchNames);
		copyNonAnonymousBranches(deletedBranches, this.deletedBranches);
		this.recentBranches.addAll(recentBranches);
	}

	/**
	 * Appends to the shared anonymousBranches list as a side effect, so calling it twice with
	 * overlapping input would duplicate entries.
	 */
	private void copyNonAnonymousBranches(List<String> sourceBranches, List<String> targetBranches) {
		for (String branchName : sourceBranches) {
			if (GitRefUtils.isAnonymousBranchName(branchName)) {
				anonymousBranches.add(branchName);
			} else {
				targetBranches.add(branchName);
			}
		}
	}

	/**
	 * Adds the mapping between the branch and the alias
	 */
	public void addBranchAlias(String branch, String alias) {
		aliases.put(branch, alias);
	}

	/**
	 * Returns an unmodifiable map of branch names to branch aliases.
	 */
	public Map<String, String> getAliases() {
		return Collections.unmodifiableMap(aliases);
	}

	/**
	 * Returns the default branch name.
	 */
	public String getDefaultBranchName() {
		return mainBranchName;
	}

	/**
	 * Returns the list of branch names.
	 */
	public List<String> getActiveBranchNames() {
		return branchNames;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Returns all branch names, including deleted and anonymous branches.
	 */
	public List<String> getAllBranchNames() {
		List<String> allBranchNames = new ArrayList<>(branchNames);
		// The lists are final and initialized, so these checks never fail for instances built
		// through the constructors.
		if (deletedBranches != null) {
			allBranchNames.addAll(deletedBranches);
		}
		if (anonymousBranches != null) {
			allBranchNames.addAll(anonymousBranches);
		}
		return allBranchNames;
	}

}
