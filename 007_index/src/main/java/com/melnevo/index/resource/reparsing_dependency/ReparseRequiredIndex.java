/*
 * Records, per commit, which uniform paths must be reparsed, storing each as a key made of the
 * commit's branch-timestamp bytes, a one-byte sentinel and the path bytes, with an empty value.
 * Writers add a set of paths for one commit, and readers fetch them again by a prefix scan on
 * commit bytes plus sentinel. Rollback scans all keys on the rolled-back branches, recovers each
 * key's commit by cutting at the first sentinel, and deletes keys whose timestamp lies after that
 * branch's rollback timestamp or whose commit cannot be recovered.
 */
package com.melnevo.index.resource.reparsing_dependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store whether files need reparsing as the reparsing of other files may have changed the preprocessor includes.
 */
@Index(name = "reparsing-required", options = {
		EStorageOption.COMPRESSED
}, valueClasses = { String.class })
public class ReparseRequiredIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of this index. */
	public static final String INDEX_NAME = "reparsing-required";

	/** Sentinel used to separate the commit part from the uniform path part of the key. */
	private static final byte[] COMMIT_PATH_SENTINEL = {(byte) 0xFE};

	/** Constructor. */
	public ReparseRequiredIndex(IStore store) {
		super(store);
	}

	/** Adds the {@code uniformPaths} to be analyzed as a new value of this index. */
	public void storeAdditionalUniformPathsForReparsing(CommitDescriptor commit, Set<String> uniformPaths) throws StorageException {
		// Computed once and reused as the leading part of every key written for this commit.
		byte[] commitRepresentation = commit.toBranchTimestampKeyWithSeparator();
		PairList<byte[], byte[]> newEntries = new PairList<>();

		for (String uniformPath : uniformPaths) {
			// The path is carried entirely by the key, so the value stays empty; adding the same
			// path twice for a commit produces the same key.
			newEntries.add(buildKey(commitRepresentation, uniformPath), new byte[0]);
		}
		// An empty set results in an empty batch being put.
		store.put(newEntries);
	}

	private static byte[] buildKey(byte[] commitRepresentation, String uniformPath) {
		return ByteArrayUtils.concat(new byte[][]{
				commitRepresentation,
				COMMIT_PATH_SENTINEL,
				StringUtils.stringToBytes(uniformPath)
		});
	}

	/** Reads and returns all paths that require reparsing at the given commit descriptor. */
	public List<String> getAdditionalReparsingRequiredPaths(CommitDescriptor commit) throws StorageException {
		byte[] commitRepresentation = commit.toBranchTimestampKeyWithSeparator();
		// The prefix ends with the sentinel, matching the layout that buildKey writes.
		byte[] keyPrefix = ByteArrayUtils.concat(new byte[][]{
				commitRepresentation,
				COMMIT_PATH_SENTINEL
		});
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(keyPrefix);
		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : entries.extractFirstList()) {
			// The path is whatever follows the prefix; for example, a 20-byte key with a 12-byte
			// prefix yields the 8 bytes from offset 12 to 20.
			int pathLength = key.length - keyPrefix.length;
			uniformPaths.add(StringUtils.bytesToString(
					Arrays.copyOfRange(key, keyPrefix.length, keyPrefix.length + pathLength)));
		}
		return uniformPaths;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// An empty map names no branch to roll back, so no scan is run.
		if (timestampByBranch.isEmpty()) {
			return;
		}
		List<byte[]> prefixesForRollbackBranches = new ArrayList<>();
		// Branch name plus separator restricts the scan to keys written for commits on these
		// branches.
		for (String branchName : timestampByBranch.keySet()) {
			prefixesForRollbackBranches.add(ByteArrayUtils.concat(new byte[][]{
					StringUtils.stringToBytes(branchName),
					CommitDescriptor.SEPARATOR
			}));
		}

		List<byte[]> allKeysOnRollbackBranches = new ArrayList<>();
		store.scanKeys(prefixesForRollbackBranches, new KeyCollectingCallback(allKeysOnRollbackBranches));

		List<byte[]> invalidKeys = new ArrayList<>();
		for (byte[] key : allKeysOnRollbackBranches) {
			CommitDescriptor commit = extractCommitFromKey(key);
			// Keys whose commit cannot be recovered are logged and removed as well.
			if (commit == null) {
				String keyString = StringUtils.bytesToString(key);
				LOGGER.fatal("No commit found for key {}.", keyString);
				invalidKeys.add(key);
				continue;
			}
			Long newestValidTimestampForBranch = timestampByBranch.get(commit.getBranchName());
			// Keys at or before the newest valid timestamp stay; for example, with 100 as the
			// valid timestamp, a key at 150 is removed and one at 100 is kept.
			if (newestValidTimestampForBranch == null || commit.getTimestamp() <= newestValidTimestampForBranch) {
				continue;
			}
			// the timestamp is after the rollback timestamp and hence needs to be removed
			invalidKeys.add(key);
		}
		store.remove(invalidKeys);
	}

	private static CommitDescriptor extractCommitFromKey(byte[] key) {
		// The first sentinel byte marks where the commit bytes end; everything before it is handed
		// to the parser.
		int sentinelIndex = ByteArrayUtils.indexOf(COMMIT_PATH_SENTINEL, key, 0);
		if (sentinelIndex == -1) {
			return null;
		}
		try {
			return CommitDescriptor.fromBranchTimestampKeyWithSeparator(Arrays.copyOf(key, sentinelIndex));
		} catch (NegativeArraySizeException | NullPointerException e) {
			// Parse failures are handled like a missing sentinel, so rollback removes such keys.
			LOGGER.fatal("Could not extract commit from key whose entry was previously added {}.", key, e);
			return null;
		}
	}
}
