package org.solmerio.engine.persistence.store.branched;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The plain key layout of branched stores:
 * <ul>
 * <li>{@code <commit name>#-#<key>}: the entry of a commit, an inline value, a tombstone or a data reference,</li>
 * <li>{@code #-#COMMIT#-#<commit name>}: the serialized {@link BranchCommitInfo} of a commit,</li>
 * <li>{@code #-#HEAD#-#<branch>}: the serialized {@link BranchCommitInfo} of the head commit of a branch,</li>
 * <li>{@code #-#DATA#-#<reference>}: a deduplicated value.</li>
 * </ul>
 * The record kinds other than entries start with the separator, so each occupies its own key range.
 */
public class PlainCommitLayeringDataLayout implements ICommitLayeringDataLayout {

	/** Separator between commit name and entry key. */
	private static final byte[] COMMIT_KEY_SEPARATOR = StringUtils.stringToBytes("#-#");

	/** Prefix of the commit infos. */
	private static final byte[] COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	/** Prefix of the deduplicated values. */
	private static final byte[] DATA_KEY_PREFIX = StringUtils.stringToBytes("#-#DATA#-#");

	/** Prefix of the head pointers. */
	private static final byte[] HEAD_COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#HEAD#-#");

	/** {@inheritDoc} */
	@Override
	public byte[] createCommitEntryKey(byte[] commitName, byte @Nullable [] key) {
		if (key == null) {
			return ByteArrayUtils.concat(commitName, COMMIT_KEY_SEPARATOR);
		}
		return ByteArrayUtils.concat(commitName, COMMIT_KEY_SEPARATOR, key);
	}

	/** {@inheritDoc} */
	@Override
	public int determineKeyOffset(byte[] commitName) {
		return commitName.length + COMMIT_KEY_SEPARATOR.length;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createDataKey(byte[] reference) {
		return ByteArrayUtils.concat(DATA_KEY_PREFIX, reference);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createCommitInfoKey(byte[] commitName) {
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commitName);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createBranchHeadKey(String branchName) {
		return ByteArrayUtils.concat(HEAD_COMMIT_KEY_PREFIX, StringUtils.stringToBytes(branchName));
	}

	/** {@inheritDoc} */
	@Override
	public byte[] extractCommitNameFromCommitInfoKey(byte[] commitInfoKey) {
		return Arrays.copyOfRange(commitInfoKey, COMMIT_KEY_PREFIX.length, commitInfoKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] serializeCommitInfo(BranchCommitInfo commitInfo) throws StorageException {
		return StorageUtils.serialize(commitInfo);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable BranchCommitInfo deserializeCommitInfo(byte @Nullable [] value) throws StorageException {
		return (BranchCommitInfo) StorageUtils.deserialize(value);
	}
}
