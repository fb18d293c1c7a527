package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.UnbranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** The {@link IIssueHistoryIndex} for storing spec items */
@Index(name = SpecItemHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class SpecItemHistoryIndex extends UnbranchedKeyedObjectIndexBase<SpecItem> implements
		IIssueHistoryIndex<SpecItem> {

	/** Name of the index in the index layer */
	public static final String INDEX_NAME = "spec-item-history";

	// Shared by all instances and by SpecItemDescriberInitializer, so link role mappings added
	// anywhere are visible to every index.
	static final SpecItemDescriber DESCRIBER = new SpecItemDescriber();

	/** Creates an instance based on the given store. */
	public SpecItemHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	@Override
	public void remove(Collection<MelnevoIssueId> ids, long removalTimestamp) throws StorageException {
		removeIds(removalTimestamp, ids.stream().map(IssueDescriber::getId).toList());
	}

	/** Clears this index */
	void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	// The bound is incremented, presumably so entries written exactly at the given timestamp are
	// still counted.
	public Map<String, Long> getAllIdsAndTimestamps(long timestamp) throws StorageException {
		AllIdsExtractor collector = new AllIdsExtractor(incrementTimestamp(timestamp));
		store.scan(OBJECT_PREFIX, collector);
		return collector.getAllIdsAndTimestamps();
	}

	/** A callback for retrieving all keys and values from storage. */
	@ThreadSafe
	private static final class AllIdsExtractor implements IKeyValueCallback {

		/** Maps all issue IDs to whether they still exist. */
		private final Map<String, Boolean> idToExists = new HashMap<>();
		/** Maps all issue IDs to the newest timestamp we encountered them under. */
		private final Map<String, Long> idToNewestTimestamp = new HashMap<>();
		/** The point in time from which on to ignore keys. */
		private final Long endTimestamp;

		private AllIdsExtractor(Long endTimestamp) {
			this.endTimestamp = endTimestamp;
		}

		/**
		 * Synchronized because store scans may invoke the callback from several threads.
		 */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			/* extract timestamp */
			byte[] timestampPart = Arrays.copyOfRange(key, key.length - 8, key.length);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);
			if (timestamp > endTimestamp) {
				return;
			}
			/* extract ID */
			byte[] idPart = Arrays.copyOfRange(key, OBJECT_PREFIX.length,
					key.length - (8 /* timestamp */ + SEPARATOR.length));
			String id = StringUtils.bytesToString(idPart);
			// Keeps only the newest version at or before the bound; older versions seen later in
			// the scan are ignored regardless of order.
			if (idToNewestTimestamp.containsKey(id)) {
				Long currentTimestamp = idToNewestTimestamp.get(id);
				if (timestamp > currentTimestamp) {
					updateValuesForId(id, timestamp, value);
				}
			} else {
				updateValuesForId(id, timestamp, value);
			}
		}

		private void updateValuesForId(String id, Long timestamp, byte[] value) {
			idToNewestTimestamp.put(id, timestamp);
			// A REMOVED_VALUE marker as the newest version means the item counts as deleted.
			idToExists.put(id, !Arrays.equals(value, SpecItemHistoryIndex.REMOVED_VALUE));
		}

		/** Returns the mapping of all ids that have not been deleted to their corresponding timestamps. */
		private Map<String, Long> getAllIdsAndTimestamps() {
			// IDs whose newest version is a removal are dropped; the result maps surviving IDs to
			// their latest timestamp.
			return idToNewestTimestamp.entrySet()
					.stream()
					.filter(entry -> idToExists.get(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}
	}
}
