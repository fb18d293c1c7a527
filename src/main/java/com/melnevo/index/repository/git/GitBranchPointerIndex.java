package com.melnevo.index.repository.git;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Index of the branch pointers of a git repository: the head commit (hash) of each branch as of the last update from
 * the repository. The index is branched so that the pointers can be read as of a point in time; all pointers are kept
 * in the one branch {@link #HISTORY_BRANCH_NAME}.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class GitBranchPointerIndex extends ProjectIndexWithDynamicNameBase {

	/** The base name for the actual index names. */
	public static final String BASE_NAME = "git-branch-pointers";

	/** The branch of the branching layer under which the history of the pointers is stored. */
	public static final String HISTORY_BRANCH_NAME = "d";

	/** Constructor. */
	public GitBranchPointerIndex(IStore store) {
		super(store);
	}

	/** Convenience method to construct index names, e.g. "abc-git-branch-pointers" for identifier "abc". */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/**
	 * Replaces the stored pointers with the given map from branch name to head commit hash: branches missing in the
	 * map are removed, changed pointers are written.
	 */
	public void storeBranchPointerLookup(Map<String, String> commitsByBranchName) throws StorageException {
		Set<String> removedBranches = new HashSet<>();
		PairList<String, byte[]> changedPointers = new PairList<>();
		Set<String> storedBranches = new HashSet<>();
		store.scan("", (key, value) -> {
			String branchName = new String(key, StandardCharsets.UTF_8);
			storedBranches.add(branchName);
			String newCommit = commitsByBranchName.get(branchName);
			if (newCommit == null) {
				removedBranches.add(branchName);
			} else if (!newCommit.equals(new String(value, StandardCharsets.UTF_8))) {
				changedPointers.add(branchName, newCommit.getBytes(StandardCharsets.UTF_8));
			}
		});
		for (Map.Entry<String, String> entry : commitsByBranchName.entrySet()) {
			if (!storedBranches.contains(entry.getKey())) {
				changedPointers.add(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		if (!removedBranches.isEmpty()) {
			store.removeWithStrings(removedBranches);
		}
		if (!changedPointers.isEmpty()) {
			store.putWithStrings(changedPointers);
		}
	}

	/** Returns the head commit hash stored for the given branch, or null if the branch has no pointer. */
	public @Nullable String getCommitForBranchPointer(String branchName) throws StorageException {
		byte[] commit = store.getWithString(branchName);
		if (commit == null) {
			return null;
		}
		return new String(commit, StandardCharsets.UTF_8);
	}
}
