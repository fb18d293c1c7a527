package com.melnevo.index.repository.git;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Index for storing infos about the state of a git repository as required for continuous updates: the branch labels
 * of the commits, the state of the last commit tree expansion, the default branch and failed fetches.
 */
@Index(name = "(dynamic)", options = EStorageOption.COMPRESSED, valueClasses = { String.class, HashMap.class,
		HashSet.class })
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase {

	/** The base name for the actual index names. */
	public static final String BASE_NAME = "git-repository-infos";

	/** Key of the map from commit name to branch name. */
	private static final String BRANCH_NAMES_BY_COMMIT_NAME_KEY = "branch-names-by-commit-name";

	/** Key of the head of the default branch at the initial analysis. */
	private static final String INITIAL_DEFAULT_BRANCH_ROOT_REVISION_KEY = "initial-default-branch-root-revision";

	/** Key of the flag whether the commit tree needs to be expanded. */
	private static final String COMMIT_TREE_EXPANSION_NEEDED_KEY = "commit-tree-expansion-needed";

	/** Key of the flag whether a debug dump was requested. */
	private static final String DEBUG_DUMP_REQUESTED_KEY = "debug-dump-requested";

	/** Key of the default branch name of the last analysis. */
	private static final String PREVIOUS_DEFAULT_BRANCH_NAME_KEY = "previous-default-branch-name";

	/** Key of the hash of all refs at the last expansion. */
	private static final String REFS_HASH_KEY = "refs-hash";

	/** Key of the time of the last commit tree expansion. */
	private static final String LAST_COMMIT_TREE_EXPANSION_KEY = "last-commit-tree-expansion";

	/** Key of the set of commits that were checked and are safe to process. */
	private static final String NODES_SAFE_TO_PROCESS_KEY = "nodes-safe-to-process";

	/** Prefix of the keys counting the failed fetches per ref. */
	private static final String FAILED_FETCH_PREFIX = "failed-fetch:";

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Convenience method to construct index names, e.g. "abc-git-repository-infos" for identifier "abc". */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/** Returns a (modifiable) copy of the stored map from commit name to branch name (empty if none is stored). */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		HashMap<String, String> branchNames = StorageUtils.deserialize(store.getWithString(BRANCH_NAMES_BY_COMMIT_NAME_KEY));
		if (branchNames == null) {
			return new HashMap<>();
		}
		return branchNames;
	}

	/** Stores the map from commit name to branch name, replacing the stored one. */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		store.putWithString(BRANCH_NAMES_BY_COMMIT_NAME_KEY, StorageUtils.serialize(new HashMap<>(branchNamesByCommitName)));
	}

	/** Stores the head of the default branch at the initial analysis, so this commit is kept as root. */
	public void storeInitialDefaultBranchRootRevision(String revision) throws StorageException {
		putString(INITIAL_DEFAULT_BRANCH_ROOT_REVISION_KEY, revision);
	}

	/** Returns the head of the default branch at the initial analysis, if stored. */
	public Optional<String> getInitialDefaultBranchRootRevision() throws StorageException {
		return getString(INITIAL_DEFAULT_BRANCH_ROOT_REVISION_KEY);
	}

	/** Removes the stored head of the default branch at the initial analysis. */
	public void resetInitialDefaultBranchRootRevision() throws StorageException {
		store.removeWithString(INITIAL_DEFAULT_BRANCH_ROOT_REVISION_KEY);
	}

	/** Whether the commit tree needs to be expanded. Without a stored flag, it is needed. */
	public boolean isCommitTreeExpansionNeeded() throws StorageException {
		return getFlag(COMMIT_TREE_EXPANSION_NEEDED_KEY, true);
	}

	/** Sets whether the commit tree needs to be expanded. */
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		setFlag(COMMIT_TREE_EXPANSION_NEEDED_KEY, expansionNeeded);
	}

	/** Whether a debug dump of the repository was requested. */
	public boolean isDebugDumpRequested() throws StorageException {
		return getFlag(DEBUG_DUMP_REQUESTED_KEY, false);
	}

	/** Sets whether a debug dump of the repository is requested. */
	public void setDebugDumpRequested(boolean debugDumpRequested) throws StorageException {
		setFlag(DEBUG_DUMP_REQUESTED_KEY, debugDumpRequested);
	}

	/** Returns the default branch name of the last analysis, if stored. */
	public Optional<String> getPreviousDefaultBranchName() throws StorageException {
		return getString(PREVIOUS_DEFAULT_BRANCH_NAME_KEY);
	}

	/** Stores the default branch name of the current analysis. */
	public void setPreviousDefaultBranchName(String defaultBranchName) throws StorageException {
		putString(PREVIOUS_DEFAULT_BRANCH_NAME_KEY, defaultBranchName);
	}

	/** Removes all entries of this index. */
	public void clearStore() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Returns the hash of all refs at the last expansion, or null if none is stored. */
	public byte @Nullable [] getRefsHash() throws StorageException {
		return store.getWithString(REFS_HASH_KEY);
	}

	/** Stores the hash of all refs. */
	public void setRefsHash(byte[] refsHash) throws StorageException {
		store.putWithString(REFS_HASH_KEY, refsHash);
	}

	/** Returns the time of the last commit tree expansion, if stored. */
	public Optional<Instant> getLastCommitTreeExpansion() throws StorageException {
		return Optional.ofNullable(store.getWithString(LAST_COMMIT_TREE_EXPANSION_KEY))
				.map(value -> Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(value)));
	}

	/** Stores the time of the last commit tree expansion. */
	public void setLastCommitTreeExpansion(Instant expansionTime) throws StorageException {
		store.putWithString(LAST_COMMIT_TREE_EXPANSION_KEY, ByteArrayUtils.longToByteArray(expansionTime.toEpochMilli()));
	}

	/** Counts one more failed fetch of the given ref. */
	public void storeFailedFetch(String ref) throws StorageException {
		String key = FAILED_FETCH_PREFIX + ref;
		store.performWithLock(() -> store.putWithString(key, ByteArrayUtils.intToByteArray(getFailedFetchCount(ref) + 1)),
				key);
	}

	/** Returns how often fetching the given ref failed. */
	public int getFailedFetchCount(String ref) throws StorageException {
		byte[] value = store.getWithString(FAILED_FETCH_PREFIX + ref);
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/** Returns a (modifiable) copy of the commits that were checked and are safe to process (empty if none). */
	public HashSet<String> getNodesSafeToProcess() throws StorageException {
		HashSet<String> nodes = StorageUtils.deserialize(store.getWithString(NODES_SAFE_TO_PROCESS_KEY));
		if (nodes == null) {
			return new HashSet<>();
		}
		return nodes;
	}

	/** Stores the commits that were checked and are safe to process, replacing the stored ones. */
	public void setNodesSafeToProcess(Set<String> nodes) throws StorageException {
		store.putWithString(NODES_SAFE_TO_PROCESS_KEY, StorageUtils.serialize(new HashSet<>(nodes)));
	}

	private Optional<String> getString(String key) throws StorageException {
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(key)));
	}

	private void putString(String key, String value) throws StorageException {
		store.putWithString(key, StringUtils.stringToBytes(value));
	}

	private boolean getFlag(String key, boolean defaultValue) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return defaultValue;
		}
		return value.length > 0 && value[0] != 0;
	}

	private void setFlag(String key, boolean value) throws StorageException {
		store.putWithString(key, new byte[] { (byte) (value ? 1 : 0) });
	}
}
