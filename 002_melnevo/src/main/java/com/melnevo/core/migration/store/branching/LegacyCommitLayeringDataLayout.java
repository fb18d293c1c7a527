package com.melnevo.core.migration.store.branching;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Utility class to handle the low-level key-value stuff for branch-commit overlay complexity.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class LegacyCommitLayeringDataLayout {

	/** Separator to separate commit-name and key */
	private static final byte[] COMMIT_KEY_SEPARATOR = StringUtils.stringToBytes("#-#");

	/**
	 * All these prefixes start with the separator, so each record kind occupies its own key range.
	 */
	private static final byte[] COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	private static final byte[] DATA_KEY_PREFIX = StringUtils.stringToBytes("#-#DATA#-#");

	private static final byte[] HEAD_COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#HEAD#-#");

	/** Returns the key for the given commit-hash and actual value key */
	public static byte[] createCommitEntryKey(byte[] commitBinaryName, byte @Nullable [] key) {
		// A null key yields "commit#-#", the prefix that covers every entry of that commit.
		if (key == null) {
			return ByteArrayUtils.concat(commitBinaryName, COMMIT_KEY_SEPARATOR);
		}
		return ByteArrayUtils.concat(commitBinaryName, COMMIT_KEY_SEPARATOR, key);
	}

	public static byte[] createDataKey(byte[] referenceHash) {
		return ByteArrayUtils.concat(DATA_KEY_PREFIX, referenceHash);
	}

	/**
	 * Returns the offset to apply to a key created by {@link #createCommitEntryKey(byte[], byte[])} to be able to
	 * extract the actual key.
	 */
	public static int determineKeyOffset(byte[] commitName) {
		// For a commit name of 5 bytes the offset is 5 + 3 = 8, the start of the actual key.
		return commitName.length + COMMIT_KEY_SEPARATOR.length;
	}

	public static byte[] createCommitInfoKey(byte[] commitName) {
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commitName);
	}

	public static byte[] createBranchHeadKey(String branchName) {
		return ByteArrayUtils.concat(HEAD_COMMIT_KEY_PREFIX, StringUtils.stringToBytes(branchName));
	}

	/**
	 * Extracts the commit-name from the raw key stored in the database.
	 */
	public static byte[] extractCommitNameFromCommitInfoKey(byte[] commitKey) {
		// Drops the 12-byte "#-#COMMIT#-#" prefix; keys without that prefix give a wrong result.
		return Arrays.copyOfRange(commitKey, LegacyCommitLayeringDataLayout.COMMIT_KEY_PREFIX.length,
				commitKey.length);
	}

	/**
	 * Deserializes the given bytes into a {@link LegacyBranchCommitInfo} object.
	 */
	public static LegacyBranchCommitInfo deserializeCommitInfo(byte[] bytes) throws StorageException {
		return LegacyBranchCommitInfo.deserialize(bytes);
	}

	/**
	 * Creates a new branch-commit info for a commit without parent.
	 */
	public static LegacyBranchCommitInfo createInitialBranchCommitInfo(byte[] commitName) {
		// A root commit has no parent and no delta hierarchy and starts at depth 1.
		return new LegacyBranchCommitInfo(commitName, null, null, 1, ELegacyCommitStatus.WRITEABLE);
	}

	/**
	 * Creates a new branch-commit info for a commit with parent.
	 */
	public static LegacyBranchCommitInfo createParentedBranchCommitInfo(byte[] commitName,
			LegacyBranchCommitInfo parentCommit, List<byte[]> deltaHierarchyCommitNamesForKeys) {
		// The list order is kept in the array.
		byte[][] deltaHierarchyCommitNames = org.solmerio.lib.commons.collections.CollectionUtils.toArray(
				deltaHierarchyCommitNamesForKeys,
				byte[].class);
		// Depth is the parent's depth plus one, so a child of a root has depth 2.
		return new LegacyBranchCommitInfo(commitName, parentCommit.getCommitName(),
				deltaHierarchyCommitNames, parentCommit.getDepth() + 1, ELegacyCommitStatus.WRITEABLE);
	}

}
