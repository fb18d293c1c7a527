package org.solmerio.engine.persistence.store.branched;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The key layout of a {@link CommitLayeringBranchingLayer} in its underlying store: where the entries of a commit, the
 * commit infos, the head pointers of the branches and the deduplicated values are kept, and how commit infos are
 * stored.
 */
public interface ICommitLayeringDataLayout {

	/**
	 * Returns the key of the given entry key in the given commit. A <code>null</code> key gives the prefix of all
	 * entries of the commit.
	 */
	byte[] createCommitEntryKey(byte[] commitName, byte @Nullable [] key);

	/** Returns the offset of the entry key in a key created by {@link #createCommitEntryKey(byte[], byte[])}. */
	int determineKeyOffset(byte[] commitName);

	/** Returns the key of the deduplicated value with the given reference. */
	byte[] createDataKey(byte[] reference);

	/** Returns the key of the info of the given commit; an empty commit name gives the prefix of all commit infos. */
	byte[] createCommitInfoKey(byte[] commitName);

	/** Returns the key of the head pointer of the given branch. */
	byte[] createBranchHeadKey(String branchName);

	/** Extracts the commit name from a key created by {@link #createCommitInfoKey(byte[])}. */
	byte[] extractCommitNameFromCommitInfoKey(byte[] commitInfoKey);

	/** Serializes a commit info for storing. */
	byte[] serializeCommitInfo(BranchCommitInfo commitInfo) throws StorageException;

	/** Deserializes a stored commit info; <code>null</code> for a missing value. */
	@Nullable
	BranchCommitInfo deserializeCommitInfo(byte @Nullable [] value) throws StorageException;
}
