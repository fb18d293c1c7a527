package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.BranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * History index of per-work-item key/value updates over time, stored through the branched
 * keyed-object base. Subclasses turn their update type into a string map and give a default value
 * for each key, which stands in for items with no stored entry.
 */
public abstract class WorkItemUnmanagedKeysHistoryIndex<ISSUE_TYPE extends MelnevoIssue, UPDATE_TYPE>
		extends BranchedKeyedObjectIndexBase<WorkItemUnmanagedKeysHistoryIndex.UnmanagedKeyUpdate>
		implements IProjectIndex {

	protected WorkItemUnmanagedKeysHistoryIndex(IStore store, IKeyedObjectDescriber<ISSUE_TYPE> describer) {
		// The issue describer is wrapped so the stored objects are UnmanagedKeyUpdate records
		// while key types still come from the issue describer.
		super(store, new UnmanagedKeyUpdateDescriber(describer));
	}

	/** Converts work item updates of subclass type to the key-values map usable by this class */
	protected abstract Map<String, String> convertUpdates(@Nullable UPDATE_TYPE value);

	/** @return default value for passed key */
	protected abstract String getDefaultValue(String key);

	@TestOnly
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Updates entries and stores default values for removed ids. */
	public void updateEntries(Map<String, UPDATE_TYPE> updatedEntries, long timestamp, Set<String> removedIds)
			throws StorageException {
		// Removed ids are skipped here and appended afterwards with an empty map, so an id that is
		// both updated and removed gets exactly one update, the removal.
		List<UnmanagedKeyUpdate> updates = new ArrayList<>();
		for (Map.Entry<String, UPDATE_TYPE> updateEntry : updatedEntries.entrySet()) {
			String id = updateEntry.getKey();
			if (removedIds.contains(id)) {
				continue;
			}

			updates.add(new UnmanagedKeyUpdate(id, convertUpdates(updateEntry.getValue())));
		}

		// An empty value map marks the item as removed, so later reads fall back to the default
		// value for it.
		removedIds.forEach(removedId -> updates.add(new UnmanagedKeyUpdate(removedId, Collections.emptyMap())));
		store(timestamp, updates);
	}

	/**
	 * Returns a list of {@link TimedShallowObjectState}s for all IDs in allWorkItemIdsAndTimestamps. If a work item ID
	 * has no entry in the index, an entry will be created using the default values.
	 */
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp, Map<String, Long> allWorkItemIdsAndTimestamps) throws StorageException {

		// The base query may return ids outside the requested set; those are dropped next.
		List<TimedShallowObjectState> result = query(valueColumns, exactValueColumns, timestamp);

		// only return results for the projects ids that are in the list
		result = CollectionUtils.filter(result, objectState ->
				allWorkItemIdsAndTimestamps.containsKey(objectState.getId()));

		// Ids without stored history get their default values filled in here. The result comes
		// from a HashMap, so its order is unspecified.
		Map<String, TimedShallowObjectState> idToObjectState = mergeResultsAndIdsWithNoEntry(result,
				allWorkItemIdsAndTimestamps, valueColumns, exactValueColumns, timestamp);
		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}

	/**
	 * Merges the query results with the requested ids that have no stored value. Columns are
	 * indexed with all value columns first, then the exact value columns, so the exact column i
	 * lands at valueColumns.size() + i. For example, 2 value columns and 1 exact column give 3
	 * columns, and the exact one sits at index 2.
	 */
	private Map<String, TimedShallowObjectState> mergeResultsAndIdsWithNoEntry(
			List<TimedShallowObjectState> results, Map<String, Long> allWorkItemIdsAndTimestamps,
			List<String> valueColumns, PairList<String, String> exactValueColumns, Long timestamp) throws StorageException {

		Set<String> idsNotInResult = getIdsNotInResult(results, allWorkItemIdsAndTimestamps.keySet());
		int numberOfColumns = valueColumns.size() + exactValueColumns.size();

		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		results.forEach(result -> idToObjectState.put(result.getId(), result));

		// if the key is not an exact value column, we cannot be certain that the queried value would be the default
		// value for work item ids with no entry. Therefore check if key is an exact value column and then only search
		// for the queried value. Else search for the default values.
		for (int i = 0; i < valueColumns.size(); i++) {
			// Collects ids that are in the result but have a null in this column, plus ids missing
			// from the result entirely.
			List<String> idsToBeUpdated = getIdsWithoutEntry(results, idsNotInResult, i);
			updateWithDefaultValues(idToObjectState, idsToBeUpdated, i, numberOfColumns, allWorkItemIdsAndTimestamps,
					String.valueOf(getDefaultValue(valueColumns.get(i))));
		}

		for (int i = 0; i < exactValueColumns.size(); i++) {
			String columnName = exactValueColumns.getFirst(i);
			String exactValue = exactValueColumns.getSecond(i);

			// String.valueOf turns a null default into the text "null", so the equals check below
			// never throws.
			String defaultValue = String.valueOf(getDefaultValue(columnName));
			// in contrast to the entries that are already in the result, for the ids with no entry
			// we cannot directly query for the exact value due to the missing timestamp

			if (exactValue.equals(defaultValue)) {
				// Only ids with no stored value at the timestamp are filled in. A stored
				// non-default value must not be overwritten by the default.
				List<String> idsWithNoEntry = getIdsWithoutEntry(idsNotInResult, columnName, timestamp);
				updateWithDefaultValues(idToObjectState, idsWithNoEntry, valueColumns.size() + i, numberOfColumns,
						allWorkItemIdsAndTimestamps, defaultValue);
			}
			// if the exact value is different from the default value, then those issues where that value is not present
			// are already correctly handles since we queried for the exactly matching value.

		}
		return idToObjectState;
	}

	private static Set<String> getIdsNotInResult(List<TimedShallowObjectState> result, Set<String> allWorkItemIds) {
		Set<String> idsInResult = CollectionUtils.mapToSet(result, TimedShallowObjectState::getId);
		return CollectionUtils.differenceSet(allWorkItemIds, idsInResult);
	}

	/**
	 * Inserts defaultValue at columnIndex, using the id's own timestamp from
	 * allWorkItemIdsAndTimestamps. Objects are created with numberOfColumns slots when the id has
	 * none yet. Of the two compute calls, only one ever acts for a given id.
	 */
	private static void updateWithDefaultValues(Map<String, TimedShallowObjectState> idToObjectState,
			List<String> idsToBeUpdated, int columnIndex, int numberOfColumns,
			Map<String, Long> allWorkItemIdsAndTimestamps, String defaultValue) {
		for (String idToBeUpdated : idsToBeUpdated) {

			// update the (old) existing objects
			idToObjectState.computeIfPresent(idToBeUpdated, (id, objectState) -> {
				objectState.insert(columnIndex, allWorkItemIdsAndTimestamps.get(id), defaultValue);
				return objectState;
			});

			// create a new object if the id was not in the result
			idToObjectState.computeIfAbsent(idToBeUpdated, id -> {
				TimedShallowObjectState objectState = new TimedShallowObjectState(id, numberOfColumns);
				objectState.insert(columnIndex, allWorkItemIdsAndTimestamps.get(id), defaultValue);
				return objectState;
			});
		}
	}

	/**
	 * An id can appear twice here if it is also in idsNotInResult. The shown callers pass ids
	 * absent from result, so in practice it does not.
	 */
	private static List<String> getIdsWithoutEntry(List<TimedShallowObjectState> result, Set<String> idsNotInResult,
			int columnIndex) {
		List<String> idsWithNoEntry = CollectionUtils
				.filterAndMap(result, objectState -> objectState.getValuesOverTime()[columnIndex] == null,
						TimedShallowObjectState::getId);
		idsWithNoEntry.addAll(idsNotInResult);

		return idsWithNoEntry;
	}

	private List<String> getIdsWithoutEntry(Set<String> allWorkItemIds, String key, Long timestamp)
			throws StorageException {
		// This makes one store scan per id, so the cost grows with the number of ids without
		// entries.
		return CollectionUtils.filterWithException(allWorkItemIds, id -> getColumnValue(id, key, timestamp) == null);
	}

	/**
	 * Returns the newest value at the given timestamp. Returns null if there is no value for the given id and key or if
	 * the value has been set to removed.
	 */
	private String getColumnValue(String id, String key, long timestamp) throws StorageException {
		NewestValueExtractor collector = new NewestValueExtractor(id, key);
		// The scan runs from timestamp 0 up to the next timestamp so that entries written exactly
		// at the given timestamp are included, assuming the end key is exclusive.
		store.scan(createColumnKey(key, 0, id), createColumnKey(key, incrementTimestamp(timestamp), id), collector);
		return collector.getNewestValue();
	}

	/**
	 * Extracts the newest value at the given timestamp (or earlier) from a given set of rows corresponding to a single
	 * column.
	 */
	@ThreadSafe
	private static final class NewestValueExtractor implements IKeyValueCallback {

		private long newestTimestamp = 0;
		private byte @Nullable [] newestValue = null;
		private final int keySize;
		private final byte[] id;

		private NewestValueExtractor(String id, String key) {
			keySize = StringUtils.stringToBytes(key).length;
			this.id = StringUtils.stringToBytes(id);
		}

		/** Callback for stored rows. */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			// The row key is laid out as column prefix, separator, key bytes, an 8-byte timestamp,
			// separator, then the id bytes. keySize must match the byte length of the key used to
			// build the scan range.
			int timestampStartIndex = COLUMN_PREFIX.length + SEPARATOR.length + keySize;
			byte[] timestampPart = Arrays.copyOfRange(key, timestampStartIndex, timestampStartIndex + 8);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);
			byte[] idPart = Arrays.copyOfRange(key, timestampStartIndex + 8 + SEPARATOR.length, key.length);

			// Compares the id because the scanned range can also hold rows of other ids whose keys
			// sort between the bounds. A strict greater-than keeps the first row seen when
			// timestamps tie, and a row with timestamp 0 is never taken.
			if (timestamp > newestTimestamp && Arrays.equals(idPart, id)) {
				newestTimestamp = timestamp;
				newestValue = value;
			}
		}

		public @Nullable String getNewestValue() {
			// A REMOVED_VALUE marker is reported as null, the same as having no value at all.
			if (newestValue != null && !Arrays.equals(REMOVED_VALUE, newestValue)) {
				return StringUtils.bytesToString(newestValue);
			}
			return null;
		}
	}

	/**
	 * One stored update, mapping each key to its new value for a single element. An empty map
	 * marks a removal.
	 */
	@IndexValueClass
	public record UnmanagedKeyUpdate(String elementId, Map<String, String> values) implements Serializable {
	}

	/**
	 * Adapts UnmanagedKeyUpdate to the keyed-object index, taking key types from the wrapped issue
	 * describer.
	 */
	private static class UnmanagedKeyUpdateDescriber implements IKeyedObjectDescriber<UnmanagedKeyUpdate> {

		private final IKeyedObjectDescriber<? extends MelnevoIssue> issueDelegate;

		public UnmanagedKeyUpdateDescriber(IKeyedObjectDescriber<? extends MelnevoIssue> issueDelegate) {
			this.issueDelegate = issueDelegate;
		}

		@Override
		public String getId(UnmanagedKeyUpdate unmanagedKeyUpdate) {
			return unmanagedKeyUpdate.elementId();
		}

		public String ensureIsAbsoluteId(String objectId, String relativeId) {
			return relativeId;
		}

		@Override
		public List<String> getKeys(UnmanagedKeyUpdate unmanagedKeyUpdate) {
			// Returns a copy, so changes to the returned list do not touch the record's map.
			return new ArrayList<>(unmanagedKeyUpdate.values().keySet());
		}

		@Override
		public List<String> getUnmanagedKeys() {
			// Because this is a describer used by a sub-class, this index always knows about all keys
			return List.of();
		}

		@Override
		public Function<UnmanagedKeyUpdate, String> getValueAccessor(String key) {
			return element -> element.values().get(key);
		}

		public Comparator<UnmanagedKeyUpdate> getValueComparator(String key) {
			// Keys missing from the map compare as null and sort first.
			return Comparator.comparing(element -> element.values().get(key),
					Comparator.nullsFirst(KeyedObjectDescriberBase.getComparator(getType(key))));
		}

		@Override
		public EKeyedObjectType getType(String key) {
			return issueDelegate.getType(key);
		}

		@Override
		public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypes) {
			// Field type mappings are not supported for this describer; calling this always
			// throws.
			throw new UnsupportedOperationException("not supported");
		}

		@Override
		public byte[] serialize(UnmanagedKeyUpdate unmanagedKeyUpdate) throws StorageException {
			return StorageUtils.serialize(unmanagedKeyUpdate);
		}

		@Override
		public UnmanagedKeyUpdate deserialize(byte[] value) throws StorageException {
			return (UnmanagedKeyUpdate) StorageUtils.deserialize(value);
		}
	}

}
