package com.melnevo.core.migration.store.branching;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Writes into one commit of the legacy branching data and reads the state at that commit. Creating the store creates
 * the commit on top of the given parent if it does not exist yet, seals the parent (its data can no longer change, as
 * the new commit reads through it) and moves the head of the branch if the commit is its newest. Values of
 * {@link LegacyBranchCommitReadingStore#DATA_REFERENCE_HASH_LENGTH} bytes or more are stored once under their data
 * reference; removals are recorded as tomb stones, so that the keys of older commits are hidden.
 */
public class LegacyBranchCommitInsertingStore extends LegacyBranchCommitReadingStore {

	/** The name of the commit written to. */
	private final byte[] commitName;

	/** Constructor. The parent is only used when the commit is created. */
	public LegacyBranchCommitInsertingStore(IStore store, byte[] commitName, byte @Nullable [] parentCommitName)
			throws StorageException {
		super(store);
		this.commitName = commitName;
		prepareCommit(parentCommitName);
		this.commitNamesForDataKeys = determineDeltaHierarchyCommitNames(commitName);
	}

	/** Creates the commit if it does not exist yet. Fails for a sealed commit and for a missing parent. */
	private void prepareCommit(byte @Nullable [] parentCommitName) throws StorageException {
		LegacyBranchCommitInfo commit = readCommit(commitName);
		if (commit != null) {
			if (commit.getStatus() == ELegacyCommitStatus.SEALED) {
				throw new StorageException("Cannot write into sealed commit " + formatCommitName(commitName));
			}
			return;
		}

		if (parentCommitName == null) {
			commit = LegacyCommitLayeringDataLayout.createInitialBranchCommitInfo(commitName);
		} else {
			LegacyBranchCommitInfo parentCommit = readCommit(parentCommitName);
			if (parentCommit == null) {
				throw new StorageException("Parent commit " + formatCommitName(parentCommitName) + " not found");
			}
			if (parentCommit.getStatus() != ELegacyCommitStatus.SEALED) {
				writeCommitInfo(parentCommit.withStatus(ELegacyCommitStatus.SEALED));
			}
			commit = LegacyCommitLayeringDataLayout.createParentedBranchCommitInfo(commitName, parentCommit,
					determineDeltaHierarchyCommitNames(parentCommitName));
		}
		writeCommitInfo(commit);

		String branchName = LegacyBranchingLayer.parseCommitName(commitName).getFirst();
		byte[] headKey = LegacyCommitLayeringDataLayout.createBranchHeadKey(branchName);
		LegacyBranchCommitInfo head = LegacyCommitLayeringDataLayout.deserializeCommitInfo(store.get(headKey));
		if (head == null || head.getTimestamp() < commit.getTimestamp()) {
			store.put(headKey, commit.serialize());
		}
	}

	/** Stores the given commit info under its commit info key. */
	private void writeCommitInfo(LegacyBranchCommitInfo commit) throws StorageException {
		store.put(LegacyCommitLayeringDataLayout.createCommitInfoKey(commit.getCommitName()), commit.serialize());
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		keysValues.add(key, value);
		put(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			if (!isActualValueOrTombStone(value)) {
				byte[] reference = LegacyBranchingLayer.createReferenceKey(value);
				entries.add(LegacyCommitLayeringDataLayout.createDataKey(reference), value);
				value = reference;
			}
			entries.add(LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, keysValues.getFirst(i)), value);
		}
		store.put(entries);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		store.put(LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, key), TOMB_STONE_MARKER);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		PairList<byte[], byte[]> tombStones = new PairList<>();
		for (byte[] key : keys) {
			tombStones.add(LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, key), TOMB_STONE_MARKER);
		}
		store.put(tombStones);
	}
}
