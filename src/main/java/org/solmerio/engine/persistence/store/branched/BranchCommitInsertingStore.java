package org.solmerio.engine.persistence.store.branched;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes into one commit of a branched store and reads the state at that commit. Creating the store creates the commit
 * on top of the given parent if it does not exist yet, seals the parent (its data can no longer change, as the new
 * commit reads through it) and moves the head pointer of the branch if the commit is its newest. Removals are recorded
 * as tombstones, so that the keys of older layers are hidden.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** Constructor. The parent is only used when the commit is created. */
	public BranchCommitInsertingStore(IStore store, ICommitLayeringDataLayout dataLayout, byte[] commitName,
			byte @Nullable [] parentCommitName) throws StorageException {
		super(store, dataLayout, prepareCommit(store, dataLayout, commitName, parentCommitName));
	}

	/**
	 * Creates the commit if needed and returns the names of the commit and its ancestors. Fails for a sealed commit.
	 */
	private static List<byte[]> prepareCommit(IStore store, ICommitLayeringDataLayout dataLayout, byte[] commitName,
			byte @Nullable [] parentCommitName) throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(store, dataLayout);
		BranchCommitInfo commit = branchingLayer.readCommit(commitName);
		if (commit != null) {
			if (commit.getStatus() == ECommitStatus.SEALED) {
				throw new StorageException("Cannot write into sealed commit " + commit);
			}
			return determineCommitHierarchy(store, dataLayout, commitName);
		}

		if (parentCommitName != null) {
			BranchCommitInfo parentCommit = branchingLayer.readCommit(parentCommitName);
			if (parentCommit == null) {
				throw new StorageException(
						"Parent commit " + CommitLayeringBranchingLayer.parseCommitName(parentCommitName) + " not found");
			}
			if (parentCommit.getStatus() != ECommitStatus.SEALED) {
				branchingLayer.writeCommitInfo(parentCommit.withStatus(ECommitStatus.SEALED));
			}
		}
		commit = new BranchCommitInfo(commitName, parentCommitName, ECommitStatus.WRITEABLE);
		branchingLayer.writeCommitInfo(commit);

		IBranchCommitInfo head = branchingLayer.readHeadCommit(commit.getBranchName());
		if (head == null || head.getTimestamp() < commit.getTimestamp()) {
			store.put(dataLayout.createBranchHeadKey(commit.getBranchName()), dataLayout.serializeCommitInfo(commit));
		}
		return determineCommitHierarchy(store, dataLayout, commitName);
	}

	/** Returns the name of the written commit. */
	private byte[] getCommitName() {
		return commitNames.getFirst();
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
				byte[] reference = CommitLayeringBranchingLayer.createReferenceKey(value);
				entries.add(dataLayout.createDataKey(reference), value);
				value = reference;
			}
			entries.add(dataLayout.createCommitEntryKey(getCommitName(), keysValues.getFirst(i)), value);
		}
		store.put(entries);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		store.put(dataLayout.createCommitEntryKey(getCommitName(), key), TOMB_STONE_MARKER);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		PairList<byte[], byte[]> tombStones = new PairList<>();
		for (byte[] key : keys) {
			tombStones.add(dataLayout.createCommitEntryKey(getCommitName(), key), TOMB_STONE_MARKER);
		}
		store.put(tombStones);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		remove(StorageUtils.listKeysStartingWith(prefix, this));
	}
}
