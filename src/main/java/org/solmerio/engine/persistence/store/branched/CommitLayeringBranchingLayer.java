package org.solmerio.engine.persistence.store.branched;

import com.google.common.hash.Hashing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Branching layer keeping each commit as a layer of entries in the underlying store, in the key layout of an
 * {@link ICommitLayeringDataLayout}. A commit name is the UTF-8 branch name followed by the 8-byte big-endian
 * timestamp. A new commit on a branch builds on the head of the branch (or an explicitly given parent commit, e.g. on
 * the parent branch at the branch point) and seals it.
 */
public class CommitLayeringBranchingLayer implements IBranchingLayer {

	/** The underlying store. */
	private final IStore store;

	/** The key layout. */
	private final ICommitLayeringDataLayout dataLayout;

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore store, ICommitLayeringDataLayout dataLayout) {
		this.store = store;
		this.dataLayout = dataLayout;
	}

	/** Returns the name of the commit at the given branch and timestamp. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branchName), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Returns branch name and timestamp of a commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		String branchName = StringUtils.bytesToString(Arrays.copyOf(commitName, commitName.length - Long.BYTES));
		return new Pair<>(branchName, ByteArrayUtils.getLongFromByteArray(commitName, commitName.length - Long.BYTES));
	}

	/**
	 * Returns the data reference of a value: the 16 bytes of its 128-bit murmur3 hash followed by its first 4 bytes.
	 * Only values of at least 20 bytes are stored by reference.
	 */
	public static byte[] createReferenceKey(byte[] value) {
		byte[] result = new byte[BranchCommitReadingStore.DATA_REFERENCE_HASH_LENGTH];
		int hashLength = Hashing.murmur3_128().hashBytes(value).writeBytesTo(result, 0, result.length);
		System.arraycopy(value, 0, result, hashLength, result.length - hashLength);
		return result;
	}

	/** Returns branch name and timestamp of the commit of a commit info key (see {@link #getCommitKeys()}). */
	public Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(dataLayout.extractCommitNameFromCommitInfoKey(commitKey));
	}

	/** Returns the commit info keys of all commits. */
	public List<byte[]> getCommitKeys() throws StorageException {
		return StorageUtils.listKeysStartingWith(dataLayout.createCommitInfoKey(new byte[0]), store);
	}

	/** Returns the commit info keys of the commits of the given branch. */
	private List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		byte[] prefix = dataLayout.createCommitInfoKey(StringUtils.stringToBytes(branchName));
		// Keys of branches whose name starts with this branch's name are longer.
		List<byte[]> keys = StorageUtils.listKeysStartingWith(prefix, store);
		keys.removeIf(key -> key.length != prefix.length + Long.BYTES);
		return keys;
	}

	/** Returns the commit with the given name, or <code>null</code>. */
	public @Nullable BranchCommitInfo readCommit(byte[] commitName) throws StorageException {
		return dataLayout.deserializeCommitInfo(store.get(dataLayout.createCommitInfoKey(commitName)));
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable BranchCommitInfo readCommit(String branchName, long timestamp) throws StorageException {
		return readCommit(createCommitName(branchName, timestamp));
	}

	/** Stores the given commit info. */
	/* package */ void writeCommitInfo(BranchCommitInfo commitInfo) throws StorageException {
		store.put(dataLayout.createCommitInfoKey(commitInfo.getCommitName()), dataLayout.serializeCommitInfo(commitInfo));
	}

	/** {@inheritDoc} */
	@Override
	public boolean commitExists(String branchName, long timestamp) throws StorageException {
		return store.get(dataLayout.createCommitInfoKey(createCommitName(branchName, timestamp))) != null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasBranch(String branchName) throws StorageException {
		return !getCommitKeysForBranch(branchName).isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() throws StorageException {
		return getCommitKeys().isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable BranchCommitInfo readHeadCommit(String branchName) throws StorageException {
		BranchCommitInfo head = dataLayout.deserializeCommitInfo(store.get(dataLayout.createBranchHeadKey(branchName)));
		if (head == null) {
			return null;
		}
		// The head pointer holds a copy; the commit info itself has the current status.
		return readCommit(head.getCommitName());
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp)
			throws StorageException {
		BranchCommitInfo exactCommit = readCommit(branchName, timestamp);
		if (exactCommit != null) {
			return exactCommit;
		}
		BranchCommitInfo head = readHeadCommit(branchName);
		if (head != null && head.getTimestamp() <= timestamp) {
			return head;
		}
		return getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(branchName, timestamp);
	}

	/**
	 * Returns the newest commit of the branch at or before the timestamp, found from the commit keys only (without the
	 * head pointer), or <code>null</code>.
	 */
	public @Nullable BranchCommitInfo getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(String branchName,
			long timestamp) throws StorageException {
		byte[] bestKey = null;
		long bestTimestamp = Long.MIN_VALUE;
		for (byte[] commitKey : getCommitKeysForBranch(branchName)) {
			long commitTimestamp = parseCommitKey(commitKey).getSecond();
			if (commitTimestamp <= timestamp && (bestKey == null || commitTimestamp > bestTimestamp)) {
				bestKey = commitKey;
				bestTimestamp = commitTimestamp;
			}
		}
		if (bestKey == null) {
			return null;
		}
		return dataLayout.deserializeCommitInfo(store.get(bestKey));
	}

	/** Returns the timestamps of all commits of the branch, ascending. */
	public List<Long> getAllTimestampsForBranch(String branchName) throws StorageException {
		List<Long> timestamps = new ArrayList<>();
		for (byte[] commitKey : getCommitKeysForBranch(branchName)) {
			timestamps.add(parseCommitKey(commitKey).getSecond());
		}
		Collections.sort(timestamps);
		return timestamps;
	}

	/** {@inheritDoc} */
	@Override
	public List<IBranchCommitInfo> getCommitInfos() throws StorageException {
		return readCommitInfos(getCommitKeys());
	}

	/** {@inheritDoc} */
	@Override
	public List<IBranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException {
		return readCommitInfos(getCommitKeysForBranch(branchName));
	}

	/** Reads the commit infos stored under the given keys. */
	private List<IBranchCommitInfo> readCommitInfos(List<byte[]> commitKeys) throws StorageException {
		List<IBranchCommitInfo> result = new ArrayList<>(commitKeys.size());
		for (byte[] value : store.get(commitKeys)) {
			result.add(dataLayout.deserializeCommitInfo(value));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Long> getAllBranchNamesAndTimestamps() throws StorageException {
		PairList<String, Long> result = new PairList<>();
		for (byte[] commitKey : getCommitKeys()) {
			Pair<String, Long> branchAndTimestamp = parseCommitKey(commitKey);
			result.add(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> getValues(PairList<String, Long> branchNamesAndTimestamps, byte[] key)
			throws StorageException {
		List<byte[]> values = new ArrayList<>(branchNamesAndTimestamps.size());
		for (int i = 0; i < branchNamesAndTimestamps.size(); i++) {
			BranchCommitInfo commit = getNewestCommitBeforeOrAt(branchNamesAndTimestamps.getFirst(i),
					branchNamesAndTimestamps.getSecond(i));
			if (commit == null) {
				values.add(null);
				continue;
			}
			byte[] value = createReadingStore(commit.getCommitName()).getRawValue(key);
			if (value != null) {
				value = BranchCommitReadingStore.resolveDataReference(value, store, dataLayout);
			}
			values.add(value);
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException {
		String branchName = StringUtils.emptyIfNull(historyAccessOption.getBranchName());
		Long writeTimestamp = historyAccessOption.getWriteTimestamp();
		if (writeTimestamp != null) {
			return openWritingStore(branchName, writeTimestamp, historyAccessOption.getExplicitParentCommit());
		}
		BranchCommitInfo commit = getNewestCommitBeforeOrAt(branchName, historyAccessOption.getTimestamp());
		if (commit == null) {
			return new BranchCommitReadingStore(store, dataLayout, Collections.emptyList());
		}
		return createReadingStore(commit.getCommitName());
	}

	/**
	 * Opens the store writing the commit at the given branch and timestamp. An existing commit is written again; a new
	 * commit builds on the explicit parent or else on the head of the branch, which must not be newer.
	 */
	private IStore openWritingStore(String branchName, long timestamp, @Nullable CommitDescriptor explicitParent)
			throws StorageException {
		byte[] commitName = createCommitName(branchName, timestamp);
		BranchCommitInfo existingCommit = readCommit(commitName);
		if (existingCommit != null) {
			return new BranchCommitInsertingStore(store, dataLayout, commitName, existingCommit.getParentCommitName());
		}
		if (explicitParent != null) {
			byte[] parentCommitName = createCommitName(StringUtils.emptyIfNull(explicitParent.getBranchName()),
					explicitParent.getTimestamp());
			return new BranchCommitInsertingStore(store, dataLayout, commitName, parentCommitName);
		}
		BranchCommitInfo head = getNewestCommitBeforeOrAt(branchName, Long.MAX_VALUE);
		if (head == null) {
			return new BranchCommitInsertingStore(store, dataLayout, commitName, null);
		}
		if (head.getTimestamp() > timestamp) {
			throw new StorageException("Trying to insert data at timestamp " + timestamp + " on branch " + branchName
					+ ", which is older than the head at " + head.getTimestamp());
		}
		return new BranchCommitInsertingStore(store, dataLayout, commitName, head.getCommitName());
	}

	/** Returns the reading store of the given commit and its ancestors. */
	private BranchCommitReadingStore createReadingStore(byte[] commitName) throws StorageException {
		return new BranchCommitReadingStore(store, dataLayout, commitName);
	}

	/** Returns a read-only store with only the entries written in exactly the given commit. */
	public IStore createExactCommitReadingStore(byte[] commitName) {
		return new BranchCommitReadingStore(store, dataLayout, List.of(commitName));
	}

	/** Deletes the commit with the given commit info key and its entries. Head pointers are not updated. */
	public void deleteCommit(byte[] commitKey) throws StorageException {
		byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
		store.removeByPrefix(dataLayout.createCommitEntryKey(commitName, null));
		store.remove(commitKey);
	}

	/** Makes the commit with the given commit info key writeable again. */
	public void unsealCommit(byte[] commitKey) throws StorageException {
		BranchCommitInfo commit = dataLayout.deserializeCommitInfo(store.get(commitKey));
		if (commit != null && commit.getStatus() != ECommitStatus.WRITEABLE) {
			writeCommitInfo(commit.withStatus(ECommitStatus.WRITEABLE));
		}
	}

	/** Points the head of the branch to its newest commit, or removes the head pointer if it has none. */
	public void recalculateHeadCommitPointer(String branchName) throws StorageException {
		BranchCommitInfo newest = getNewestCommitBeforeOrAtBasedOnCommitKeysForBranch(branchName, Long.MAX_VALUE);
		byte[] headKey = dataLayout.createBranchHeadKey(branchName);
		if (newest == null) {
			store.remove(headKey);
		} else {
			store.put(headKey, dataLayout.serializeCommitInfo(newest));
		}
	}

	/** Recalculates the head pointers of all branches having commits. */
	public void recalculateHeadCommitPointers() throws StorageException {
		Set<String> branchNames = new TreeSet<>();
		for (byte[] commitKey : getCommitKeys()) {
			branchNames.add(parseCommitKey(commitKey).getFirst());
		}
		for (String branchName : branchNames) {
			recalculateHeadCommitPointer(branchName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branchName = branchAndTimestamp.getKey();
			for (byte[] commitKey : getCommitKeysForBranch(branchName)) {
				if (parseCommitKey(commitKey).getSecond() > branchAndTimestamp.getValue()) {
					deleteCommit(commitKey);
				}
			}
			recalculateHeadCommitPointer(branchName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanAllKeysInAllCommits(Consumer<byte[]> keyConsumer) throws StorageException {
		for (byte[] commitKey : getCommitKeys()) {
			byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
			int offset = dataLayout.determineKeyOffset(commitName);
			store.scan(dataLayout.createCommitEntryKey(commitName, null), (key, value) -> {
				if (!BranchCommitReadingStore.isTombStone(value)) {
					keyConsumer.accept(Arrays.copyOfRange(key, offset, key.length));
				}
			});
		}
	}

	/** {@inheritDoc} */
	@Override
	public long removeOrphanedDataEntries(ICancelable cancelable) throws StorageException, ExecutionCanceledException {
		Set<ByteBuffer> referencedData = Collections.synchronizedSet(new HashSet<>());
		for (byte[] commitKey : getCommitKeys()) {
			cancelable.verifyNotCanceled();
			byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
			store.scan(dataLayout.createCommitEntryKey(commitName, null), (key, value) -> {
				if (!BranchCommitReadingStore.isActualValueOrTombStone(value)) {
					referencedData.add(ByteBuffer.wrap(value));
				}
			});
		}
		cancelable.verifyNotCanceled();
		byte[] dataKeyPrefix = dataLayout.createDataKey(new byte[0]);
		List<byte[]> orphanedDataKeys = new ArrayList<>();
		for (byte[] dataKey : StorageUtils.listKeysStartingWith(dataKeyPrefix, store)) {
			byte[] reference = Arrays.copyOfRange(dataKey, dataKeyPrefix.length, dataKey.length);
			if (!referencedData.contains(ByteBuffer.wrap(reference))) {
				orphanedDataKeys.add(dataKey);
			}
		}
		store.remove(orphanedDataKeys);
		return orphanedDataKeys.size();
	}
}
