/*
 * Presents a work item history index and a separate history index for unmanaged keys as one
 * IKeyedObjectIndex, pinned to one timestamp. The static factories open both indices from the
 * project storage system and fix the timestamp from the access option. Item lookups read from the
 * history index, then overwrite each item's unmanaged custom fields from the second index, or use
 * defaults when it has no data. Column metadata and queries are routed by whether a key is in the
 * unmanaged key set. Queries that mix both kinds of key run against both indices and merge the
 * results per id into the column layout the caller asked for.
 */
package com.melnevo.index.issues;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;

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
import org.jspecify.annotations.Nullable;

/**
 * Aggregates access to a {@link IIssueHistoryIndex} and to the customisable part of keyedObjectState, represented by
 * {@link WorkItemUnmanagedKeysHistoryIndex}.
 */
public class WorkItemHistoryIndexAggregation<T extends MelnevoIssue> implements IKeyedObjectIndex<T> {

	private final IIssueHistoryIndex<T> workItemHistoryIndex;
	private final WorkItemUnmanagedKeysHistoryIndex<T,?> workItemUnmanagedKeysHistoryIndex;
	/**
	 * Used by every read that does not take an explicit timestamp, so all lookups through one
	 * instance see the same point in history.
	 */
	private final long timestamp;
	/**
	 * Filled once from the describer at construction and never changed afterwards; membership in
	 * this set decides which index serves a key.
	 */
	private final Set<String> unmanagedKeys = new HashSet<>();

	/**
	 * The unmanaged key set is copied here, so later changes to the describer's unmanaged keys are
	 * not reflected in this instance.
	 */
	@VisibleForTesting
	WorkItemHistoryIndexAggregation(IIssueHistoryIndex<T> workItemHistoryIndex, WorkItemUnmanagedKeysHistoryIndex<T, ?> workItemUnmanagedKeysHistoryIndex, long timestamp) {
		this.workItemHistoryIndex = workItemHistoryIndex;
		this.workItemUnmanagedKeysHistoryIndex = workItemUnmanagedKeysHistoryIndex;
		this.timestamp = timestamp;
		this.unmanagedKeys.addAll(workItemHistoryIndex.getDescriber().getUnmanagedKeys());
	}

	/** Open the SpecItem index for the given commit. */
	public static WorkItemHistoryIndexAggregation<SpecItem> forSpecItems(
			ProjectStorageSystem projectStorageSystem, CommitDescriptor commit) throws StorageException {
		return forSpecItems(projectStorageSystem, HistoryAccessOption.readCommit(commit));
	}

	/** Open the SpecItem index with the given history access option. */
	public static WorkItemHistoryIndexAggregation<SpecItem> forSpecItems(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		return of(projectStorageSystem, SpecItemHistoryIndex.class, SpecItemUnmanagedKeysHistoryIndex.class,
				historyAccessOption);
	}

	/** Open the Issue index for the given commit. */
	public static WorkItemHistoryIndexAggregation<MelnevoIssue> forIssues(
			ProjectStorageSystem projectStorageSystem, CommitDescriptor commit) throws StorageException {
		return forIssues(projectStorageSystem, HistoryAccessOption.readCommit(commit));
	}

	/** Open the Issue index with the given history access option. */
	public static WorkItemHistoryIndexAggregation<MelnevoIssue> forIssues(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		return of(projectStorageSystem, IssueHistoryIndex.class, IssueUnmanagedKeysHistoryIndex.class,
				historyAccessOption);
	}

	private static <T extends MelnevoIssue> WorkItemHistoryIndexAggregation<T> of(ProjectStorageSystem projectStorageSystem,
																				   Class<? extends IIssueHistoryIndex<T>> historyIndexType,
																				   Class<? extends WorkItemUnmanagedKeysHistoryIndex<T, ?>> unmanagedKeysHistoryIndexType,
																				   HistoryAccessOption historyAccessOption) throws StorageException {
		// The history index is opened without an access option, while the unmanaged keys index
		// gets the caller's option; reads against the history index pass the pinned timestamp
		// explicitly instead.
		IIssueHistoryIndex<T> historyIndex = projectStorageSystem.openProjectIndex(historyIndexType, null);
		WorkItemUnmanagedKeysHistoryIndex<T, ?> unmanagedKeysHistoryIndex =
				projectStorageSystem.openProjectIndex(unmanagedKeysHistoryIndexType, historyAccessOption);
		return new WorkItemHistoryIndexAggregation<>(historyIndex, unmanagedKeysHistoryIndex, historyAccessOption.getTimestampOrNow());
	}

	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		return workItemHistoryIndex.getDescriber();
	}

	/**
	 * See {@link IIssueHistoryIndex#getByIds(Collection, long)}
	 */
	public List<T> getByIds(Collection<String> ids) throws StorageException {
		// Returns the history index's own list, with the same positions as its result; any null
		// entries stay null and are only skipped during augmentation.
		return augmentUnmanagedKeys(workItemHistoryIndex.getByIds(ids, timestamp));
	}

	public List<T> getByIssueIds(Collection<MelnevoIssueId> ids) throws StorageException {
		return augmentUnmanagedKeys(workItemHistoryIndex.getByIssueIds(ids, timestamp));
	}

	@Override
	public T getById(String id) throws StorageException {
		// A null result from the history index becomes a one-element list holding null;
		// augmentation skips it, so getFirst returns null rather than failing.
		return augmentUnmanagedKeys(Collections.singletonList(workItemHistoryIndex.getById(id, timestamp))).getFirst();
	}

	public @Nullable T getById(MelnevoIssueId id) throws StorageException {
		return getById(id.getInternalId());
	}

	private List<T> augmentUnmanagedKeys(List<T> items) throws StorageException {
		// Nulls are dropped so that the unmanaged keys index is asked only for ids of items that
		// exist.
		List<T> existingItems = items.stream().filter(Objects::nonNull).toList();
		// The pairing below matches each item with the update at the same position, so this lookup
		// must answer in the order of the ids given.
		List<WorkItemUnmanagedKeysHistoryIndex.UnmanagedKeyUpdate> unmanagedKeyData =
				workItemUnmanagedKeysHistoryIndex.getByIds(
						existingItems.stream().map(MelnevoIssue::getIdAsString).toList());
		CollectionUtils.forEach(existingItems, unmanagedKeyData, (item, data) -> {
			// With no stored update for an item, every unmanaged key is set to its default value,
			// so the item does not keep whatever value the history index loaded.
			if (data == null) {
				// If the unmanagedKeyUpdate does not have a value at all, we assign the default value
				for (String unmanagedKey : unmanagedKeys) {
					item.setCustomField(unmanagedKey, workItemUnmanagedKeysHistoryIndex.getDefaultValue(unmanagedKey));
				}
			} else {
				// Only the keys present in the update are written; other unmanaged fields keep
				// their current values.
				data.values().forEach(item::setCustomField);
			}
		});
		// Items were changed in place, so the input list is returned, including any null entries.
		return items;
	}

	@Override
	public Set<String> getAllIds() throws StorageException {
		// Copied into a new HashSet, so the caller gets a set it can change without affecting the
		// index.
		return new HashSet<>(workItemHistoryIndex.getAllIds(timestamp));
	}

	@Override
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> knownColumns = new PairList<>();
		// Unmanaged keys come first, with their types taken from the describer; the history
		// index's columns are appended after them.
		unmanagedKeys.forEach(key -> knownColumns.add(key, getDescriber().getType(key)));
		knownColumns.addAll(workItemHistoryIndex.getKnownColumns());
		return knownColumns;
	}

	@Override
	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		// Unmanaged keys are answered by the unmanaged keys index and every other name by the
		// history index; getKnownValues below routes the same way.
		if (unmanagedKeys.contains(columnName)) {
			return workItemUnmanagedKeysHistoryIndex.getColumnType(columnName);
		}
		return workItemHistoryIndex.getColumnType(columnName);
	}

	@Override
	public List<String> getKnownValues(String key) throws StorageException {
		if (unmanagedKeys.contains(key)) {
			return workItemUnmanagedKeysHistoryIndex.getKnownValues(key);
		}
		return workItemHistoryIndex.getKnownValues(key);
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns) throws StorageException {
		// Uses the timestamp pinned at construction.
		return query(valueColumns, exactValueColumns, timestamp);
	}

	/**
	 * Query both underlying indices for the given keys, as the {@link WorkItemUnmanagedKeysHistoryIndex} can store
	 * history aware data for keyed objects from other indices.
	 * <p>
	 * Therefore, this method returns a {@link IIssueHistoryIndex#query(List, PairList, long) historyIndex.query}
	 * if <b>none</b> of the given keys are unmanaged keys.<br>
	 * If the keys <b>only</b> contain unmanaged keys,
	 * returns {@link WorkItemUnmanagedKeysHistoryIndex#query(List, PairList, long, Map) unmanagedKeysHistoryIndex.query}
	 * <p>
	 * If the keys contain <b>both</b> unmanaged keys and non unmanaged keys, both methods get called and the results are
	 * merged.
	 */
	@Override
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
											   long timestamp) throws StorageException {
		ColumnExtractor columnExtractor = new ColumnExtractor(valueColumns, exactValueColumns, unmanagedKeys);
		// With no unmanaged columns, the history index answers alone and no merging is needed.
		if (columnExtractor.unmanagedKeysValuesColumns.isEmpty() && columnExtractor.unmanagedKeysExactValueColumns.isEmpty()) {
			return workItemHistoryIndex.query(valueColumns, exactValueColumns, timestamp);
		}
		// Fetched only when unmanaged columns are involved, because the unmanaged keys index needs
		// the ids and last-update times of all work items at this timestamp.
		Map<String, Long> allWorkItemIdsAndLastUpdatedTimestamps =
				workItemHistoryIndex.getAllIdsAndTimestamps(timestamp);
		// With only unmanaged columns, the caller's lists are passed through unchanged, so the
		// result's column layout already matches the request.
		if (columnExtractor.historyValueColumns.isEmpty() && columnExtractor.historyExactValueColumns.isEmpty()) {
			return workItemUnmanagedKeysHistoryIndex.query(valueColumns, exactValueColumns, timestamp, allWorkItemIdsAndLastUpdatedTimestamps);
		}
		// Mixed case: each index is queried only for its own columns, and each result is laid out
		// in that sub-query's column order.
		List<TimedShallowObjectState> historyResults =
				workItemHistoryIndex.query(columnExtractor.historyValueColumns, columnExtractor.historyExactValueColumns, timestamp);
		List<TimedShallowObjectState> unmanagedKeysResults =
				workItemUnmanagedKeysHistoryIndex.query(columnExtractor.unmanagedKeysValuesColumns, columnExtractor.unmanagedKeysExactValueColumns, timestamp, allWorkItemIdsAndLastUpdatedTimestamps);

		// Example: value columns [a, b] and exact columns [(c, x)] give a→0, b→1, c→2, the
		// positions in the merged result.
		Map<String, Integer> valueColumnToIndexMapping = createColumnToIndexMapping(valueColumns, exactValueColumns.getFirstList());
		return mergeResults(historyResults, unmanagedKeysResults, columnExtractor, valueColumnToIndexMapping);
	}

	private static List<TimedShallowObjectState> mergeResults(List<TimedShallowObjectState> historyResults,
															  List<TimedShallowObjectState> unmanagedKeysResults, ColumnExtractor columnExtractor,
															  Map<String, Integer> valueColumnToIndexMapping) {
		// Keyed by id, so the states from both indices for the same item combine into one; the
		// result order follows the HashMap, not the input order.
		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		// The extractor puts each requested column into exactly one of these four lists, so this
		// sum equals the number of columns the caller asked for.
		Integer numberOfColumns = columnExtractor.historyValueColumns.size() + columnExtractor.historyExactValueColumns.size() +
				columnExtractor.unmanagedKeysValuesColumns.size() + columnExtractor.unmanagedKeysExactValueColumns.size();

		// History results are merged first, then unmanaged results. An id found by only one index
		// still gets an entry; its other columns are left as a new state holds them.
		historyResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping, columnExtractor.historyValueColumns,
				columnExtractor.historyExactValueColumns, numberOfColumns));
		unmanagedKeysResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping, columnExtractor.unmanagedKeysValuesColumns,
				columnExtractor.unmanagedKeysExactValueColumns, numberOfColumns));
		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}

	private static Map<String, Integer> createColumnToIndexMapping(List<String> valueColumns, List<String> exactValueColumns) {
		// Returns a mapping from ColumnName -> Index, where the values are the order of the keys in the values and exactValues array
		Map<String, Integer> mapping = new HashMap<>();
		// Value columns take positions 0 to n-1 and exact columns follow from n. A column name
		// requested twice keeps its last position.
		for (int i = 0; i < valueColumns.size(); i++) {
			mapping.put(valueColumns.get(i), i);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			mapping.put(exactValueColumns.get(i), i + valueColumns.size());
		}
		return mapping;
	}

	private static void updateValues(Map<String, TimedShallowObjectState> idToObjectState, TimedShallowObjectState objectState,
									 Map<String, Integer> valueColumnToIndexMapping, List<String> valueColumns,
									 PairList<String, String> exactValueColumns, Integer numberOfColumns) {
		// The arrays of a sub-result follow that sub-query's order: its value columns first, then
		// its exact columns.
		SortedMap<Long, String>[] valuesOverTime = objectState.getValuesOverTime();
		String id = objectState.getId();
		// The merged state is created with the full column width the first time an id is seen, so
		// inserts from either index fit into it.
		TimedShallowObjectState object = idToObjectState.computeIfAbsent(id, newId -> new TimedShallowObjectState(newId, numberOfColumns));
		for (int i = 0; i < valueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(valueColumns.get(i));
			// Position i in the sub-result is moved to the caller's position. Example: the caller
			// asks for [a, u, b] with u unmanaged; the history sub-result is [a, b], so b at i=1
			// goes to position 2.
			object.insertValues(valueColumnIndex, valuesOverTime[i]);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(exactValueColumns.getFirst(i));
			// Exact columns sit after the sub-query's value columns, hence the offset by
			// valueColumns.size().
			object.insertValues(valueColumnIndex, valuesOverTime[i + valueColumns.size()]);
		}
	}

	/**
	 * Separates the given columns into columns of the history index and columns of the unmanaged keys index.
	 */
	private static class ColumnExtractor {
		private final List<String> historyValueColumns;
		private final List<String> unmanagedKeysValuesColumns;
		private final PairList<String, String> historyExactValueColumns;
		private final PairList<String, String> unmanagedKeysExactValueColumns;

		private ColumnExtractor(List<String> valueColumns, PairList<String, String> exactValueColumns, Set<String> unmanagedKeys) {
			// Each value column goes to exactly one of the two lists, and both lists keep the
			// input order.
			historyValueColumns = CollectionUtils.filter(valueColumns, Predicate.not(unmanagedKeys::contains));
			unmanagedKeysValuesColumns = CollectionUtils.filter(valueColumns, unmanagedKeys::contains);
			historyExactValueColumns = new PairList<>();
			unmanagedKeysExactValueColumns = new PairList<>();
			// Exact-value pairs are split the same way, keeping each value with its key and the
			// pairs in their original order.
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
}
