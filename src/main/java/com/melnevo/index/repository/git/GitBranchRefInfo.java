package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jspecify.annotations.Nullable;

/**
 * The branches of a git repository as listed by its refs (from the local ref database or from {@code ls-remote}),
 * together with what the HEAD ref points to. Used to validate the default branch of a connector and to suggest one.
 */
public class GitBranchRefInfo {

	/** The object ids of the branch heads by branch name (without the {@code refs/heads/} prefix), sorted by name. */
	private final Map<String, @Nullable ObjectId> branchHeadIdsByName;

	/** The name of the ref HEAD points to if HEAD is symbolic (e.g. {@code refs/heads/main}), or null. */
	private final @Nullable String headTargetName;

	/** The object id HEAD resolves to, or null if there is no HEAD ref or it does not resolve. */
	private final @Nullable ObjectId headObjectId;

	private GitBranchRefInfo(Map<String, @Nullable ObjectId> branchHeadIdsByName, @Nullable String headTargetName,
			@Nullable ObjectId headObjectId) {
		this.branchHeadIdsByName = branchHeadIdsByName;
		this.headTargetName = headTargetName;
		this.headObjectId = headObjectId;
	}

	/** Creates the info from the given refs of a repository. */
	public static GitBranchRefInfo create(Collection<Ref> refs) {
		Map<String, @Nullable ObjectId> branchHeadIdsByName = new TreeMap<>();
		String headTargetName = null;
		ObjectId headObjectId = null;
		for (Ref ref : refs) {
			if (GitUtils.isHeadRef(ref)) {
				if (ref.isSymbolic()) {
					headTargetName = ref.getTarget().getName();
				}
				headObjectId = ref.getObjectId();
				continue;
			}
			Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
			branchName.ifPresent(name -> branchHeadIdsByName.put(name, ref.getObjectId()));
		}
		return new GitBranchRefInfo(branchHeadIdsByName, headTargetName, headObjectId);
	}

	/** Whether the repository has a branch of the given name (without the {@code refs/heads/} prefix). */
	public boolean containsRefForBranchName(String branchName) {
		return branchHeadIdsByName.containsKey(branchName);
	}

	/**
	 * Returns the names of the branches HEAD points to: the target branch of a symbolic HEAD, else all branches whose
	 * head is the commit HEAD resolves to (as {@code ls-remote} reports HEAD without its target). Empty if HEAD is
	 * missing or matches no branch.
	 */
	public List<String> getBranchNamesMatchingHeadRef() {
		List<String> branchNames = new ArrayList<>();
		if (headTargetName != null && headTargetName.startsWith(Constants.R_HEADS)) {
			String targetBranch = headTargetName.substring(Constants.R_HEADS.length());
			if (branchHeadIdsByName.containsKey(targetBranch)) {
				branchNames.add(targetBranch);
				return branchNames;
			}
		}
		if (headObjectId == null) {
			return branchNames;
		}
		for (Map.Entry<String, @Nullable ObjectId> entry : branchHeadIdsByName.entrySet()) {
			if (headObjectId.equals(entry.getValue())) {
				branchNames.add(entry.getKey());
			}
		}
		return branchNames;
	}
}
