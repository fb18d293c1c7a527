package com.melnevo.core.migration.store.branching;

import com.google.common.hash.Hashing;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * <p>
 * The LegacyBranchingLayer handles the branching on top of a given {@link IStore}. It allows to
 * read a commit, or to write to an existing commit if it has never been sealed before
 * </p>
 *
 * <p>
 * A commit name consists of the bytes of the branch name followed by the timestamp of the commit saved in 8 bytes.
 * </p>
 */
public class LegacyBranchingLayer {
	private final IStore store;

	/**
	 * Creates a branching layer on top of the given existing {@link IStore}
	 */
	public LegacyBranchingLayer(IStore store) {
		this.store = store;
	}

	/** Checks, whether the timestamps is newer than the currently known head commit. */
	private static void checkForOlderInsertionTimestamp(Pair<String, Long> headCommitInfo, long timestamp)
			throws StorageException {
		// Equal timestamps pass; openStore then appends to the head commit instead of creating a
		// new one.
		if (timestamp < headCommitInfo.getSecond()) {
			throw new StorageException(
					"Trying to insert older data at timestamp " + timestamp + ", which is older than current head (timestamp "
							+ headCommitInfo.getSecond() + ")");
		}
	}

	/**
	 * Creates a commitName for the given branchName and the timestamp.
	 */
	public static byte[] createCommitName(String branchName, long timestamp) {
		// Example: branch "main" at timestamp 5 gives the bytes of "main" followed by the 8 bytes
		// of 5.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branchName), ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Parses the commit name into the string and long part.
	 */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		// The last 8 bytes are always taken as the timestamp, so the commit name must be at least
		// Long.BYTES long.
		String branchName = StringUtils.bytesToString(Arrays.copyOfRange(commitName, 0, (commitName.length - Long.BYTES)));
		long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(commitName, commitName.length - Long.BYTES, commitName.length));

		return new Pair<>(branchName, timestamp);
	}

	/**
	 * Creates a read only IStore for the given commit name.
	 */
	public IStore createReadingStore(byte[] commitName) throws StorageException {
		return new LegacyBranchCommitReadingStore(store, commitName);
	}

	/**
	 * Creates a writing store for the given commit name, whose parent is the given parent commit name.
	 */
	public IStore createWritingStore(byte[] commitName, byte[] parentCommitName) throws StorageException {
		return new LegacyBranchCommitInsertingStore(store, commitName, parentCommitName);
	}

	/** Creates the dedupe reference for a given value. */
	public static byte[] createReferenceKey(byte[] value) {
		byte[] result = new byte[LegacyBranchCommitReadingStore.DATA_REFERENCE_HASH_LENGTH];
		// The 128-bit murmur hash fills only 16 of the 20 bytes; the remaining 4 are copied from
		// the value below.
		Hashing.murmur3_128().hashBytes(value).writeBytesTo(result, 0, LegacyBranchCommitReadingStore.DATA_REFERENCE_HASH_LENGTH);
		// Copies the first four bytes of the value into bytes 16 to 19, so the value must be at
		// least 4 bytes long.
		System.arraycopy(value, 0, result, 16, 4);

		return result;
	}

	public IStreamWithException<LegacyBranchCommitInfo, StorageException> getCommits() throws StorageException {
		return IStreamWithException.wrap(StorageUtils
						.listKeysStartingWith(LegacyCommitLayeringDataLayout.createCommitInfoKey(new byte[0]), store)
						.stream())
				.withException(StorageException.class)
				.map(store::get)
				.map(LegacyBranchCommitInfo::deserialize);
	}

	/**
	 * Opens a writing store for the commit at the given timestamp on the given branch. An existing commit is reused
	 * unless it is sealed; otherwise a new commit is created on top of the given parent or the head commit of the
	 * branch.
	 */
	public IStore openStore(String branchName, long timestamp, @Nullable String parentBranch, long parentTimestamp)
			throws StorageException {
		byte[] commitName = createCommitName(branchName, timestamp);
		LegacyBranchCommitInfo targetCommit = readCommit(commitName);
		if (targetCommit != null) {

			// An existing commit is reused for writing with its stored parent, unless it has been
			// sealed.
			CCSMAssert.isTrue(targetCommit.getStatus() != ELegacyCommitStatus.SEALED,
					"Cannot open sealed commit for writing: " + timestamp + "@" + branchName);
			return createWritingStore(targetCommit.getCommitName(), targetCommit.getParentCommitName());
		} else if (parentBranch != null) {
			// An explicit parent takes precedence over the head of the branch.
			return createCommitWithParent(commitName, parentBranch, parentTimestamp);
		}
		LegacyBranchCommitInfo headCommit = getHeadCommit(branchName);

		/*
		 * this is the first commit to the given branch, so it has no parent, therefore
		 * it forms a new branch
		 */
		if (headCommit == null) {
			return createWritingStore(commitName, null);
		}
		Pair<String, Long> headCommitInfo = parseCommitName(headCommit.getCommitName());
		checkForOlderInsertionTimestamp(headCommitInfo, timestamp);

		/*
		 * if we insert exactly at the head's timestamp, we assume that we want to append
		 * data to the head.
		 */
		if (timestamp == headCommitInfo.getSecond()) {
			// The head commit keeps its own parent, so the commit chain stays unchanged.
			return createWritingStore(headCommit.getCommitName(), headCommit.getParentCommitName());
		} else {
			// A newer timestamp opens a new commit on top of the current head.
			return createWritingStore(commitName, headCommit.getCommitName());
		}
	}

	private IStore createCommitWithParent(byte[] commitName, String parentBranch, long parentTimestamp)
			throws StorageException, AssertionError {
		// an explicit parent has been given.
		byte[] parentCommitName = createCommitName(parentBranch, parentTimestamp);
		LegacyBranchCommitInfo parentCommit = readCommit(parentCommitName);
		CCSMAssert.isTrue(parentCommit != null, "Parent commit may never be null if given: " + parentTimestamp + "@" + parentBranch);
		return createWritingStore(commitName, parentCommitName);
	}

	/**
	 * Finds the newest commit of the branch which has a
	 * timestamp earlier than or equal to the given timestamp.
	 *
	 * @param branchName the branch name
	 * @param timestamp  the timestamp that provides an upper bound for the search
	 * @return the newest commit of the branch with timestamp less than or equal to the given
	 * timestamp or null if no commit could be found.
	 */
	private @Nullable LegacyBranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp)
			throws StorageException {
		LegacyBranchCommitInfo exactCommit = readCommit(branchName, timestamp);
		if (exactCommit != null) {
			return exactCommit;
		}

		LegacyBranchCommitInfo headCommit = readHeadCommit(branchName);
		// The stored head is used only if it is not newer than the bound; otherwise all commit
		// keys of the branch are scanned.
		if (headCommit != null && headCommit.getTimestamp() <= timestamp) {
			return headCommit;
		}

		return getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(branchName, timestamp);
	}

	/**
	 * Determines the newest commit for the branch with a commit timestamp smaller or equal to the given timestamp.
	 */
	private @Nullable LegacyBranchCommitInfo getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(String branchName, long timestamp)
			throws StorageException {
		byte[] bestKey = null;
		long bestTimestamp = Long.MAX_VALUE;

		for (byte[] commitKey : getCommitKeysForBranch(branchName)) {
			Pair<String, Long> commitInfo = parseCommitName(LegacyCommitLayeringDataLayout.extractCommitNameFromCommitInfoKey(commitKey));
			long commitTimestamp = commitInfo.getSecond();
			// bestKey == null guards the first match, since bestTimestamp starts at Long.MAX_VALUE
			// and no later timestamp could exceed it.
			if (commitTimestamp <= timestamp && (bestKey == null || commitTimestamp > bestTimestamp)) {
				bestKey = commitKey;
				bestTimestamp = commitTimestamp;
			}
		}

		if (bestKey == null) {
			return null;
		}

		return LegacyCommitLayeringDataLayout.deserializeCommitInfo(store.get(bestKey));
	}

	private List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		byte[] commonPrefix = LegacyCommitLayeringDataLayout.createCommitInfoKey(StringUtils.stringToBytes(branchName));

		// The length filter keeps only keys with exactly 8 bytes after the branch name, which
		// excludes other branches whose names start with this one.
		return CollectionUtils.filter(StorageUtils.listKeysStartingWith(commonPrefix, store), key -> key.length == commonPrefix.length + 8);
	}

	/** Read the commit for the given branch and timestamp from key space. */
	private @Nullable LegacyBranchCommitInfo readCommit(String branchName, long timestamp) throws StorageException {
		return readCommit(createCommitName(branchName, timestamp));
	}

	/** Read the commit with the given name from the key space. */
	public @Nullable LegacyBranchCommitInfo readCommit(byte[] commitName) throws StorageException {
		return LegacyCommitLayeringDataLayout.deserializeCommitInfo(store.get(LegacyCommitLayeringDataLayout.createCommitInfoKey(commitName)));
	}

	/** Determines the head commit for the given branch */
	private @Nullable LegacyBranchCommitInfo getHeadCommit(String branchName) throws StorageException {
		// Long.MAX_VALUE as the bound makes the newest commit of the branch qualify.
		return getNewestCommitBeforeOrAt(branchName, Long.MAX_VALUE);
	}

	/** Read the head commit for the given branch. */
	private @Nullable LegacyBranchCommitInfo readHeadCommit(String branchName) throws StorageException {
		return LegacyCommitLayeringDataLayout.deserializeCommitInfo(store.get(LegacyCommitLayeringDataLayout.createBranchHeadKey(branchName)));
	}
}
