/*
 * Answers spec item lookups and queries at one fixed timestamp by combining two history indexes: a
 * main index and one holding the columns that the describer reports as unmanaged keys. The static
 * factories open both indexes and fix the timestamp. Each column-level call is then routed by
 * checking the column name against the unmanaged-key set. A query that touches only one kind of
 * column goes to that index alone. A mixed query is split, run against both indexes, and merged
 * per id, with value columns first and exact-value columns after them, in the caller's order.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Wraps historical spec item indexes and allows accessing them via a common interface. Note that the aggregation is
 * itself a snapshot, depending on the timestamp it has been created with: All accesses are resolved at that timestamp.
 */
public class SpecItemHistoryIndexAggregation implements IKeyedObjectIndex<SpecItem> {
	private static final IKeyedObjectDescriber<SpecItem> DESCRIBER = SpecItemHistoryIndex.DESCRIBER;
	private final SpecItemHistoryIndex specItemHistoryIndex;
	private final SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex;
	/**
	 * Used as the read time by getById, getAllIds and the two-argument query; the three-argument
	 * query takes its own timestamp instead.
	 */
	private final long timestamp;

	/**
	 * Filled once in the constructor from the describer. Membership in this set decides which
	 * index answers for a column.
	 */
	private final Set<String> unmanagedKeys = new HashSet<>();

	@VisibleForTesting
	SpecItemHistoryIndexAggregation(SpecItemHistoryIndex specItemHistoryIndex, SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex,
									long timestamp) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.specItemUnmanagedKeysHistoryIndex = specItemUnmanagedKeysHistoryIndex;
		this.timestamp = timestamp;
		this.unmanagedKeys.addAll(DESCRIBER.getUnmanagedKeys());
	}


	public static SpecItemHistoryIndexAggregation of(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit) throws StorageException {
		return of(projectStorageSystem, HistoryAccessOption.readCommit(commit));
	}

	public static SpecItemHistoryIndexAggregation of(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// The main index is opened with a null access option, while the unmanaged-keys index gets
		// the caller's option. Reads later resolve at the timestamp taken from that option.
		SpecItemHistoryIndex historyIndex =
				(SpecItemHistoryIndex) projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
		SpecItemUnmanagedKeysHistoryIndex unmanagedKeysHistoryIndex =
				(SpecItemUnmanagedKeysHistoryIndex) projectStorageSystem
				.openProjectIndex(SpecItemUnmanagedKeysHistoryIndex.class, historyAccessOption);
		return new SpecItemHistoryIndexAggregation(historyIndex,
				unmanagedKeysHistoryIndex, historyAccessOption.getTimestampOrNow());
	}

	@Override
	public IKeyedObjectDescriber<SpecItem> getDescriber() {
		return DESCRIBER;
	}

	@Override
	public SpecItem getById(String id) throws StorageException {
		return specItemHistoryIndex.getById(id, timestamp);
	}


	/**
	 * Returns the SpecItem for the given id, or null if there is none.
	 */
	public @Nullable SpecItem getById(MelnevoIssueId id) throws StorageException {
		return this.getById(id.getInternalId());
	}


	/**
	 * The result has one entry per id, in the order of the input collection. Duplicate ids are
	 * looked up again, and each entry is whatever the single-id lookup returns.
	 */
	public List<SpecItem> getByIds(Collection<MelnevoIssueId> ids) throws StorageException {
		List<SpecItem> result = new ArrayList<>(ids.size());
		for (MelnevoIssueId id : ids) {
			result.add(this.getById(id.getInternalId()));
		}
		return result;
	}

	@Override
	public Set<String> getAllIds() throws StorageException {
		// Only the id keys of the id-to-timestamp map are used. They are copied into a new set, so
		// changes the caller makes don't reach the index's map.
		return new HashSet<>(specItemHistoryIndex.getAllIdsAndTimestamps(timestamp).keySet());
	}

	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> knownColumns = new PairList<>();
		// Unmanaged keys come first, typed by the describer, followed by the main index's columns.
		// No de-duplication happens between the two.
		unmanagedKeys.forEach((key) -> knownColumns.add(key, DESCRIBER.getType(key)));
		knownColumns.addAll(specItemHistoryIndex.getKnownColumns());
		return knownColumns;
	}

	/**
	 * Get the type of the column based on the column name.
	 */
	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		// Unmanaged keys go to the unmanaged-keys index and every other name goes to the main
		// index; getKnownValues routes the same way.
		if (unmanagedKeys.contains(columnName)) {
			return specItemUnmanagedKeysHistoryIndex.getColumnType(columnName);
		}
		return specItemHistoryIndex.getColumnType(columnName);
	}

	public List<String> getKnownValues(String key) throws StorageException {
		if (unmanagedKeys.contains(key)) {
			return specItemUnmanagedKeysHistoryIndex.getKnownValues(key);
		}
		return specItemHistoryIndex.getKnownValues(key);
	}


	public List<TimedShallowObjectState> query(List<String> valueColumns,
											   PairList<String, String> exactValueColumns) throws StorageException {
		return query(valueColumns, exactValueColumns, timestamp);
	}


	public List<TimedShallowObjectState> query(List<String> valueColumns,
											   PairList<String, String> exactValueColumns,
											   long timestamp) throws StorageException {
		// Splits both column lists into the part for the main index and the part for the
		// unmanaged-keys index, keeping the relative order within each part.
		ColumnExtractor columnExtractor = new ColumnExtractor(valueColumns, exactValueColumns, unmanagedKeys);

		// With no unmanaged columns, the whole query goes to the main index with the original
		// lists, and no merge is needed.
		if (columnExtractor.unmanagedKeysValuesColumns.isEmpty()
			&& columnExtractor.unmanagedKeysExactValueColumns.isEmpty()) {
			return specItemHistoryIndex.query(valueColumns, exactValueColumns, timestamp);
		}

		// The ids and last-updated timestamps of all spec items at this time are fetched only when
		// the unmanaged-keys index takes part. They are passed along with its query.
		Map<String, Long> allSpecItemIdsAndLastUpdatedTimestamps =
				specItemHistoryIndex.getAllIdsAndTimestamps(timestamp);

		// With only unmanaged columns, the original lists go straight to the unmanaged-keys index,
		// again without a merge.
		if (columnExtractor.historyValueColumns.isEmpty() && columnExtractor.historyExactValueColumns.isEmpty()) {
			return specItemUnmanagedKeysHistoryIndex.query(valueColumns, exactValueColumns, timestamp,
					allSpecItemIdsAndLastUpdatedTimestamps);
		}

		List<TimedShallowObjectState> historyResults =
				specItemHistoryIndex.query(columnExtractor.historyValueColumns,
						columnExtractor.historyExactValueColumns, timestamp);

		List<TimedShallowObjectState> unmanagedKeysResults =
				specItemUnmanagedKeysHistoryIndex.query(columnExtractor.unmanagedKeysValuesColumns,
						columnExtractor.unmanagedKeysExactValueColumns,
						timestamp, allSpecItemIdsAndLastUpdatedTimestamps);

		// Maps each column name to its slot in the merged state. For example, value columns [a, u]
		// with exact pair (b, x) give a→0, u→1 and b→2.
		Map<String, Integer> valueColumnToIndexMapping =
				createColumnToIndexMapping(valueColumns, exactValueColumns.getFirstList());
		return mergeResults(historyResults, unmanagedKeysResults, columnExtractor, valueColumnToIndexMapping);
	}

	/**
	 * Holds the two partitions of the requested columns. The order within each list drives how
	 * mergeResults reads the per-index result arrays.
	 */
	private static class ColumnExtractor {
		private final List<String> historyValueColumns;
		private final List<String> unmanagedKeysValuesColumns;
		private final PairList<String, String> historyExactValueColumns;
		private final PairList<String, String> unmanagedKeysExactValueColumns;

		private ColumnExtractor(List<String> valueColumns, PairList<String, String> exactValueColumns,
								Set<String> unmanagedKeys) {
			historyValueColumns =
					CollectionUtils.filter(valueColumns, Predicate.not(unmanagedKeys::contains));
			unmanagedKeysValuesColumns =
					CollectionUtils.filter(valueColumns, unmanagedKeys::contains);

			historyExactValueColumns = new PairList<>();
			unmanagedKeysExactValueColumns = new PairList<>();
			// Each exact-value pair keeps its value and is sent to the index that owns its key.
			for (int i = 0; i < exactValueColumns.size(); i++) {
				String keyName = exactValueColumns.getFirst(i);
				String exactValue = exactValueColumns.getSecond(i);
				if (unmanagedKeys.contains(keyName)) {
					unmanagedKeysExactValueColumns.add(keyName, exactValue);
				} else {
					historyExactValueColumns.add(keyName, exactValue);
				}
			}
		}
	}


	private static List<TimedShallowObjectState> mergeResults(List<TimedShallowObjectState> historyResults,
															  List<TimedShallowObjectState> unmanagedKeysResults,
															  ColumnExtractor columnExtractor,
															  Map<String, Integer> valueColumnToIndexMapping) {
		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		// The slot count is the total number of requested columns, so it matches the index range
		// produced by createColumnToIndexMapping.
		Integer numberOfColumns = columnExtractor.historyValueColumns.size()
								  + columnExtractor.historyExactValueColumns.size()
								  + columnExtractor.unmanagedKeysValuesColumns.size()
								  + columnExtractor.unmanagedKeysExactValueColumns.size();

		// Main-index results are applied first, then unmanaged results. A merged state is created
		// by whichever side first reports an id, so an id found by only one index still appears,
		// with the other side's slots left unfilled.
		historyResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping,
				columnExtractor.historyValueColumns,
				columnExtractor.historyExactValueColumns, numberOfColumns));
		unmanagedKeysResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping,
				columnExtractor.unmanagedKeysValuesColumns,
				columnExtractor.unmanagedKeysExactValueColumns, numberOfColumns));

		// The output order follows HashMap iteration, not the order of either index's results.
		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}


	private static Map<String, Integer> createColumnToIndexMapping(List<String> valueColumns,
																   List<String> exactValueColumns) {
		Map<String, Integer> mapping = new HashMap<>();
		// If a name appears twice across the two lists, the later position overwrites the earlier
		// one in the mapping.
		for (int i =
			 0; i < valueColumns.size(); i++) {
			mapping.put(valueColumns.get(i), i);
		}
		for (int i = 0 ; i < exactValueColumns.size(); i++) {
			mapping.put(exactValueColumns.get(i), valueColumns.size() + i);
		}
		return mapping;
	}

	private static void updateValues(Map<String, TimedShallowObjectState> idToObjectState,
									 TimedShallowObjectState objectState,
									 Map<String, Integer> valueColumnToIndexMapping,
									 List<String> valueColumns,
									 PairList<String, String> exactValueColumns,
									 Integer numberOfColumns) {
		// The partial result holds its value columns first and then its exact columns, in
		// partition order. With history value [a] and exact (b, x), position 0 goes to slot 0 and
		// position 1 goes to slot 2.
		SortedMap<Long, String>[] valuesOverTime = objectState.getValuesOverTime();
		String id = objectState.getId();

		// A state for this id may already exist from the other index's results; the new values are
		// added into that same object.
		TimedShallowObjectState object = idToObjectState.computeIfAbsent(id, (newId) -> new TimedShallowObjectState(newId, numberOfColumns));

		for (int i = 0; i < valueColumns.size(); i++) {
			Integer valueColumnIndex =
					valueColumnToIndexMapping.get(valueColumns.get(i));
			object.insertValues(valueColumnIndex, valuesOverTime[i]);
		}

		for (int i = 0; i < exactValueColumns.size(); i++) {
			Integer valueColumnIndex =
					valueColumnToIndexMapping.get(exactValueColumns.getFirst(i));
			object.insertValues(valueColumnIndex, valuesOverTime[valueColumns.size() + i]);
		}
	}

}
