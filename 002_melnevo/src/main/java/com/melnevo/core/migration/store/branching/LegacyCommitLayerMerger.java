package com.melnevo.core.migration.store.branching;

import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Small helper class to merge together individual commit-layer queries into a new
 * composite query. Hides the merge implementation details and done in a generic way.
 */
final class LegacyCommitLayerMerger {

	/**
	 * Keys compare as unsigned bytes, so 0x80 sorts after 0x7F; this must match the order in which
	 * the store returns keys for the merge to stay sorted.
	 */
	private static final Comparator<byte[]> BYTE_ARRAY_COMPARATOR = UnsignedBytes.lexicographicalComparator();

	/**
	 * Orders queues by the key of their head entry; only applied to non-empty queues, since peek
	 * on an empty queue yields null.
	 */
	private static final Comparator<Queue<Pair<byte[], byte[]>>> QUEUE_COMPARATOR = Comparator
			.comparing(q -> q.peek().getFirst(), BYTE_ARRAY_COMPARATOR);

	/**
	 * One FIFO per commit layer, indexed by commit index; each queue holds that layer's entries in
	 * ascending key order.
	 */
	private final List<Queue<Pair<byte[], byte[]>>> queuedEntries;

	/**
	 * Key of the most recently polled entry, kept even when that entry was a tombstone so lower
	 * layers cannot resurrect the key.
	 */
	private byte @Nullable [] lastProcessedKey;

	/** Whether the values (also deduplicated) should be preserved or not. */
	private final boolean preserveValue;

	private final List<byte[]> keys = new ArrayList<>();

	private final List<byte[]> values = new ArrayList<>();

	/**
	 * Positions in values whose bytes are neither an actual value nor a tombstone; callers resolve
	 * them through getValue and setValue.
	 */
	private final List<Integer> valueIndexesThatNeedDeduplication = new ArrayList<>();


	/**
	 * Creates one empty queue per commit; commitIndex passed to appendEntry must be in 0 to
	 * numberOfCommits - 1.
	 */
	LegacyCommitLayerMerger(int numberOfCommits, boolean preserveValue) {
		this.queuedEntries = org.solmerio.lib.commons.collections.CollectionUtils.repeat(integer -> new LinkedList<>(),
				numberOfCommits);
		this.preserveValue = preserveValue;
	}

	/**
	 * Public method to signal that no new entries are coming for this merge.
	 */
	public synchronized void flush() {
		// With the end of the scan signalled, empty queues no longer block, so everything still
		// queued is drained.
		emitEntries(true);
	}

	/**
	 * Registers the given entry on the given layer. Subsequent calls to
	 * {@link #invokeCallback(IKeyValueCallback)} will see the entries merged so far.
	 */
	public synchronized void appendEntry(int commitIndex, byte[] key, byte[] value) {
		// Appending may release entries from other layers that were waiting for this queue to
		// become non-empty.
		queuedEntries.get(commitIndex).add(new Pair<>(key, value));
		emitEntries(false);
	}

	/**
	 * Repeatedly emits the smallest queued key across all layers. Before the end of the scan,
	 * nothing is emitted while any queue is empty, because a later entry there could still be
	 * smaller.
	 */
	private void emitEntries(boolean endOfScanReached) {
		while (true) {
			Queue<Pair<byte[], byte[]>> queueWithSmallestEntry = getQueueWithSmallestEntry(endOfScanReached);
			if (queueWithSmallestEntry == null) {
				// Nothing available, merge step is not complete
				return;
			}

			Pair<byte[], byte[]> smallestEntry = queueWithSmallestEntry.poll();
			// Equal keys from several layers come out back to back; the first one wins and the
			// rest are dropped.
			if (lastProcessedKey != null && BYTE_ARRAY_COMPARATOR.compare(lastProcessedKey, smallestEntry.getFirst()) == 0) {
				// Skip since the key has already been processed on an overlay commit
				continue;
			}
			lastProcessedKey = smallestEntry.getFirst();

			// A tombstone hides the key entirely, but only after lastProcessedKey was set, so
			// older layers stay shadowed.
			if (LegacyBranchCommitReadingStore.isTombStone(smallestEntry.getSecond())) {
				// Skip, if tombstone
				continue;
			}

			keys.add(smallestEntry.getFirst());
			if (!preserveValue) {
				// A null placeholder keeps values aligned with keys by index.
				values.add(null);
			} else {
				values.add(smallestEntry.getSecond());
				if (!LegacyBranchCommitReadingStore.isActualValueOrTombStone(smallestEntry.getSecond())) {
					valueIndexesThatNeedDeduplication.add(values.size() - 1);
				}
			}
		}
	}

	private @Nullable Queue<Pair<byte[], byte[]>> getQueueWithSmallestEntry(boolean endOfScanReached) {
		Queue<Pair<byte[], byte[]>> queueWithSmallestEntry = null;
		for (Queue<Pair<byte[], byte[]>> queuedEntry : queuedEntries) {
			if (queuedEntry.isEmpty()) {
				if (!endOfScanReached) {
					// One queue is empty, so we cannot make a decision yet
					return null;
				}
				continue;
			}

			// With "<= 0" the earlier queue wins ties, so for equal keys the lowest commit index
			// is emitted first and shadows the others.
			if (queueWithSmallestEntry != null && QUEUE_COMPARATOR.compare(queueWithSmallestEntry, queuedEntry) <= 0) {
				continue;
			}

			queueWithSmallestEntry = queuedEntry;
		}

		return queueWithSmallestEntry;
	}

	/**
	 * Invokes the callback function with the current state of the merge.
	 */
	public void invokeCallback(IKeyValueCallback callback) {
		// Reads without synchronization and sees only entries emitted so far.
		for (int i = 0; i < values.size(); i++) {
			callback.callback(keys.get(i), values.get(i));
		}
	}

	/**
	 * Returns the value at the given index.
	 */
	public byte[] getValue(int index) {
		return values.get(index);
	}

	/**
	 * Sets the value at the given index to the given value.
	 */
	public void setValue(int index, byte[] value) {
		values.set(index, value);
	}

	/**
	 * Returns the indexes of the values that need deduplication.
	 */
	public List<Integer> getValueIndexesThatNeedDeduplication() {
		return valueIndexesThatNeedDeduplication;
	}

}
