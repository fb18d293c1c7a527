package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.BranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * History index for all Spec Item IDs and how often they are referenced by code/test code.
 */
@Index(name = SpecItemUnmanagedKeysHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { byte[].class })
public class SpecItemUnmanagedKeysHistoryIndex extends BranchedKeyedObjectIndexBase<SpecItem>
		implements IProjectIndex {

	/**
	 * Unique index name.
	 */
	public static final String INDEX_NAME = "spec-item-unmanaged-keys";

	/** Describer for the index. */
	private static final IKeyedObjectDescriber<SpecItem> DESCRIBER = new SpecItemDescriber();
	// Count stored when a spec item has no references, and also the value used for ids with no
	// stored entry when "0" is queried.
	private static final String CODE_REFERENCES_DEFAULT_VALUE = "0";

	/** Creates the index. */
	public SpecItemUnmanagedKeysHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/** Deletes all entries from the index. */
	@VisibleForTesting
	/* package */ void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/**
	 * Adds updated data about how often a spec item is referenced by code and test code into the store.
	 *
	 * @param timestamp
	 *            time reference updates were inserted into the index.
	 * @param removedIds
	 *            spec items that no longer appear in the specification document.
	 */
	public void updateSpecItemCodeReferences(Map<String, ArrayList<SpecItemCodeReference>> updatedEntries,
			Long timestamp, Set<String> removedIds) throws StorageException {
		PairList<Long, UnmanagedKeyUpdate> objects = new PairList<>();
		for (String id : updatedEntries.keySet()) {
			if (removedIds.contains(id)) {
				continue;
			}
			// Each reference counts either as code or as test, so the two counts add up to the
			// list size.
			Long codeReferences = updatedEntries.get(id).stream()
					.filter(Predicate.not(SpecItemCodeReference::isTestReference)).count();
			Long testReferences = updatedEntries.get(id).stream()
					.filter(SpecItemCodeReference::isTestReference).count();
			// Always true here because removed ids were skipped above.
			if (!removedIds.contains(id)) {
				addEntries(objects, timestamp, id, codeReferences, testReferences);
			}
		}
		// Removed ids get both counts set to "0" instead of being deleted, so queries for a zero
		// count still match them.
		removedIds.forEach(removedId -> addEntries(objects, timestamp, removedId));
		storeUnmanagedKeys(objects);
	}

	/**
	 * Queries the cached unmanaged keys (code references) for the given list of Spec Item IDs, keys, and timestamp.
	 * This method checks for Spec Item IDs whether they do not have any cached unmanaged keys (typically: all new
	 * Spec Items). If exactValue = 0 is queried for a key, it returns the default value "0" for all Spec Item
	 * IDs with no key stored in the cache (typically: newly added Spec Items).
	 */
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueMatches,
										long timestamp, Map<String, Long> allSpecItemIdsAndTimestamps) throws StorageException {
		List<TimedShallowObjectState> result = query(valueColumns, exactValueMatches, timestamp);
		// Stored entries for ids not in the given map are dropped, so only the listed spec items
		// come back.
		result = CollectionUtils.filter(result, objectState -> allSpecItemIdsAndTimestamps.containsKey(objectState.getId()));
		Map<String, TimedShallowObjectState> idToObjectState = mergeResultsAndIdsWithNoEntry(result, allSpecItemIdsAndTimestamps,
				valueColumns, exactValueMatches, timestamp);
		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}

	/**
	 * Merges the {@code result} with Spec Item IDs that do not have any cached unmanaged keys.
	 */
	private Map<String, TimedShallowObjectState> mergeResultsAndIdsWithNoEntry(List<TimedShallowObjectState> results,
																			   Map<String, Long> allSpecItemIdsAndTimestamps, List<String> valueColumns,
																			   PairList<String, String> exactValueColumns, Long timestamp) throws StorageException {
		Set<String> idsNotInResult = getIdsNotInResult(results, allSpecItemIdsAndTimestamps);
		// Value columns come first, then the exact-match columns, and new object states are sized
		// for all of them.
		int numberOfColumns = valueColumns.size() + exactValueColumns.size();
		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		results.forEach(result ->  idToObjectState.put(result.getId(), result));

		for (int i = 0; i < valueColumns.size(); i++) {
			// Ids missing from the result have no entry in any column, so they get the default in
			// every value column.
			List<String> idsToBeUpdated = getIdsWithNoEntry(results, idsNotInResult, i);
			updateWithDefaultValues(idToObjectState, idsToBeUpdated, i, numberOfColumns, allSpecItemIdsAndTimestamps);
		}

		for (int i = 0; i < exactValueColumns.size(); i++) {
			String columnName = exactValueColumns.getFirst(i);
			String exactValue = exactValueColumns.getSecond(i);
			// Defaults are added only when the query asks for exactly "0". A query for any other
			// value cannot match an id that has no stored entry.
			if (exactValue.equals(CODE_REFERENCES_DEFAULT_VALUE)) {
				// Only ids with no stored entry at all are checked here, and each check scans the
				// store once per id. Ids that are in the result but have a null column are not
				// filled for exact-match columns.
				List<String> idsWithNoEntry = getIdsWithNoEntry(idsNotInResult, columnName, timestamp);
				// Exact-match columns come after the value columns in each object state, so their
				// index is shifted by the number of value columns.
				updateWithDefaultValues(idToObjectState, idsWithNoEntry, valueColumns.size() + i, numberOfColumns, allSpecItemIdsAndTimestamps);
			}
		}
		return idToObjectState;
	}

	private static Set<String> getIdsNotInResult(List<TimedShallowObjectState> result, Map<String, Long> allSpecItemIdsAndTimestamps) {
		Set<String> idsInResult = CollectionUtils.mapToSet(result, TimedShallowObjectState::getId);
		Set<String> allSpecItemIds = allSpecItemIdsAndTimestamps.keySet();
		return CollectionUtils.differenceSet(allSpecItemIds, idsInResult);
	}

	/**
	 * Inserts the {@link #CODE_REFERENCES_DEFAULT_VALUE} at column {@code columnIndex} for all
	 * {@code idsToBeUpdated}.
	 */
	private static void updateWithDefaultValues(Map<String, TimedShallowObjectState> idToObjectState,
												List<String> idsToBeUpdated, int columnIndex, int numberOfColumns, Map<String, Long> allSpecItemIdsAndTimestamps) {
		for (String idToBeUpdated : idsToBeUpdated) {
			// Fills the default into an existing state at the time from the given map. For ids not
			// in the map that time is null.
			idToObjectState.computeIfPresent(idToBeUpdated, (id, objectState) -> {
				objectState.insert(columnIndex, allSpecItemIdsAndTimestamps.get(id), CODE_REFERENCES_DEFAULT_VALUE);
				return objectState;
			});
			// Runs after the computeIfPresent above, so it creates a new state only for ids that
			// had none.
			idToObjectState.computeIfAbsent(idToBeUpdated, id -> {
				TimedShallowObjectState objectState = new TimedShallowObjectState(id, numberOfColumns);
				objectState.insert(columnIndex, allSpecItemIdsAndTimestamps.get(id), CODE_REFERENCES_DEFAULT_VALUE);
				return objectState;
			});
		}
	}

	/**
	 * Identifies the spec items whose {@code values} have no entry at {@code columnIndex} either because they are not contained
	 * in the {@code result} or the entry at {@code columnIndex} is null.
	 */
	private static List<String> getIdsWithNoEntry(List<TimedShallowObjectState> result, Set<String> idsNotInResult, int columnIndex) {
		// Ids are selected whose value at this column is null. The list can contain duplicates
		// only if the result repeats an id.
		List<String> idsWithNoEntry = CollectionUtils
				.filterAndMap(result, objectState -> objectState.getValuesOverTime()[columnIndex] == null,
						TimedShallowObjectState::getId);
		idsWithNoEntry.addAll(idsNotInResult);
		return idsWithNoEntry;
	}

	private List<String> getIdsWithNoEntry(Set<String> allSpecItemIds, String key, Long timestamp) throws StorageException {
		return CollectionUtils.filterWithException(allSpecItemIds, id -> getColumnValue(id, key, timestamp) == null);
	}

	private static void addEntries(PairList<Long, UnmanagedKeyUpdate> timestampsAndUpdates, Long timestamp, String id) {
		// Writes "0" for both code and test references.
		addEntries(timestampsAndUpdates, timestamp, id, 0L, 0L);
	}

	private static void addEntries(PairList<Long, UnmanagedKeyUpdate> timestampsAndUpdates, Long timestamp, String id,
								   Long codeReferences, Long testReferences) {
		// The key names "codeReferences" and "testReferences" are the column keys that queries
		// filter on.
		timestampsAndUpdates.add(timestamp, new UnmanagedKeyUpdate(id, String.valueOf(codeReferences), "codeReferences"));
		timestampsAndUpdates.add(timestamp, new UnmanagedKeyUpdate(id, String.valueOf(testReferences), "testReferences"));
	}

	private String getColumnValue(String id, String key, long timestamp) throws StorageException {
		// Scans this column from timestamp 0 up to one past the given timestamp, so an entry
		// written exactly at that time is still included.
		NewestValueExtractor collector = new NewestValueExtractor(StringUtils.stringToBytes(key).length, id);
		store.scan(createColumnKey(key, 0, ""), createColumnKey(key, incrementTimestamp(timestamp), ""), collector);
		return collector.getNewestValue();
	}

	@VisibleForTesting
	/* package */ void storeUnmanagedKeys(PairList<Long, UnmanagedKeyUpdate> timestampAndUnmanagedKeyUpdate) throws StorageException {
		KeyedObjectIndexBase.UpdateHelper updateHelper = new KeyedObjectIndexBase.UpdateHelper(this);
		for (int i = 0; i < timestampAndUnmanagedKeyUpdate.size(); i++) {
			Long timestamp = timestampAndUnmanagedKeyUpdate.getFirst(i);
			UnmanagedKeyUpdate update = timestampAndUnmanagedKeyUpdate.getSecond(i);
			String id = update.getId();
			String key = update.getKey();
			String newValue = update.getValue();
			// The old value is read as of this update's own timestamp, so updates for the same id
			// and key at later timestamps compare against history up to that point.
			String oldValue = getColumnValue(id, key, timestamp);
			updateHelper.addKey(key);
			if (oldValue == null) {
				updateHelper.insertNewKeyValue(id, key, newValue, timestamp);
			} else if (!newValue.equalsIgnoreCase(oldValue)) {
				// The old value is deregistered before the new one is inserted at the same
				// timestamp.
				updateHelper.deregisterValue(id, key, oldValue, timestamp);
				updateHelper.insertNewKeyValue(id, key, newValue, timestamp);
			}
		}
		// Metadata is stored for every key touched, even when no value changed.
		storeMetaInformation(updateHelper.getAllKeys(), new HashSet<>());
		store.put(updateHelper.getKeysValues());
	}

	/**
	 * Callback that extracts the newest value from column range scans.
	 */
	@ThreadSafe
	private static final class NewestValueExtractor implements IKeyValueCallback {

		/** Timestamp of the newest seen value. */
		private long newestTimestamp = 0L;

		/** Newest seen value. */
		private byte[] newestValue = null;

		/** Size of key of the column used for scanning. */
		private final int keySize;

		/** Id of the processed element. */
		private final byte[] id;

		/** Creates the extractor. */
		private NewestValueExtractor(int keySize, String id) {
			this.keySize = keySize;
			this.id = StringUtils.stringToBytes(id);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			// extract timestamp of current entry
			int timestampStartIndex = COLUMN_PREFIX.length + SEPARATOR.length + keySize;
			// The timestamp sits right after the column prefix, a separator and the key bytes, and
			// takes 8 bytes. For a 14-byte key like "codeReferences" it starts at prefix length +
			// separator length + 14.
			byte[] timestampPart = Arrays.copyOfRange(key, timestampStartIndex, timestampStartIndex + 8);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);

			// extract ID of current entry
			byte[] idPart = Arrays.copyOfRange(key, timestampStartIndex + 8 + SEPARATOR.length, key.length);

			// this is the case if the current entry is newer than any entry we have seen so far and matches
			// the requested id
			if (timestamp > newestTimestamp && Arrays.equals(idPart, id)) {
				newestTimestamp = timestamp;
				newestValue = value;
			}
		}

		/** Returns the newest value. */
		public String getNewestValue() {
			if (newestValue == null) {
				return null;
			}
			return StringUtils.bytesToString(newestValue);
		}
	}

	@VisibleForTesting
	/* package */ static class UnmanagedKeyUpdate {

		private final String id;
		private final String value;
		private final String key;

		public UnmanagedKeyUpdate(String id, String value, String key) {
			this.id = id;
			this.value = value;
			this.key = key;
		}

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public String getKey() {
			return key;
		}
	}
}
