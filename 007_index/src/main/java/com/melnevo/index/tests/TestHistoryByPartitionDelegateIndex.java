/*
 * Presents the test history index as one entry per test path and partition instead of one per
 * path. Compound IDs join path and partition with a group-separator character. Lookups split such
 * an ID back, fetch the path-level entry from the wrapped index and narrow it to that partition.
 * Query rows are expanded by splitting the comma-separated "partition=value" strings of
 * partitioned columns into one row per partition, and each unpartitioned value is copied into
 * every such row. Column metadata comes straight from the wrapped index.
 */
package com.melnevo.index.tests;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Wrapper around the {@link TestHistoryIndex} that provides one value per {@linkplain TestHistoryEntry test} and
 * partition.
 */
public class TestHistoryByPartitionDelegateIndex
		implements IQueryableTestHistoryIndex, IUtilityIndex {

	/** Names of columns that are partitioned by their keys. */
	private static final Set<String> PARTITIONED_COLUMNS = Set.of("duration", "result", "partitions");

	/**
	 * Separator used in compound identifiers, i.e. to join test implementation path and partition.
	 * <p>
	 * The ASCII group separator character is used to avoid that the path's name would look the same when just
	 * printed.
	 */
	private static final String PATH_PARTITION_SEPARATOR = "\u001d";

	/** Test history index to delegate non-partition-aware operations to */
	private final TestHistoryIndex testHistoryIndex;

	/** Constructor */
	public TestHistoryByPartitionDelegateIndex(TestHistoryIndex testHistoryIndex) {
		this.testHistoryIndex = testHistoryIndex;
	}

	@Override
	public List<TestHistoryEntry> getAllObjects() throws StorageException {
		// Each stored entry becomes one copy per partition key found in its durations or results.
		// An entry with neither still yields a single copy with empty maps.
		return testHistoryIndex.getAllObjects().stream()
				.map(TestHistoryEntry::expandToOnePerPartition)
				.flatMap(Collection::stream)
				.toList();
	}

	@Override
	public Set<String> getAllIds() throws StorageException {
		// IDs are built only from the partitions of each entry's results, so a path with no
		// results adds no ID here. Duplicates collapse in the set.
		return testHistoryIndex.mapAllObjects(pair -> {
			List<String> result = new ArrayList<>();
			for (String partition : pair.getSecond().getPartitions()) {
				result.add(composeId(pair.getFirst(), partition));
			}
			return result;
		}).stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	@Override
	public IKeyedObjectDescriber<TestHistoryEntry> getDescriber() {
		return testHistoryIndex.getDescriber();
	}

	@Override
	public TestHistoryEntry getById(String id) throws StorageException {
		// An ID without the separator decomposes to the whole string as the path and "" as the
		// partition. The copy keeps only the map entries whose key equals that partition.
		PartitionAndPath pathAndPartition = decomposeId(id);
		String path = pathAndPartition.getUniformPath();
		String partition = pathAndPartition.getPartition();
		return testHistoryIndex.getById(path).copyWithDataForPartitionOnly(partition);
	}

	@Override
	public List<TestHistoryEntry> getByIds(List<String> ids) throws StorageException {
		// Several IDs on the same path produce repeated path IDs. Paths missing from the wrapped
		// index come back as null and are dropped on the next line.
		List<String> pathLevelIds = ids.stream().map(TestHistoryByPartitionDelegateIndex::extractPathPart).toList();
		List<TestHistoryEntry> historyEntriesById = testHistoryIndex.getByIds(pathLevelIds).stream().filter(Objects::nonNull).toList();
		List<TestHistoryEntry> pathLevelTestEntries = historyEntriesById.stream()
				.map(TestHistoryEntry::expandToOnePerPartition)
				.flatMap(Collection::stream)
				.toList();
		// Pairs each per-partition copy with its partition and keys it by the compound ID, so path
		// "a" with partitions x and y gives keys "a␝x" and "a␝y". A duplicate key keeps the first
		// entry. A copy with no partition produces no pair and so cannot be matched.
		Map<String, TestHistoryEntry> composedIdToEntryMap = pathLevelTestEntries.stream()
				.map(TestHistoryEntry::expandToOnePerPartitionPaired)
				.flatMap(Collection::stream)
				.map(pair -> Map.entry(composeId(pair.getValue().getUniformPath(), pair.getKey()), pair.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o, o2) -> o, HashMap::new));
		// The result keeps the order and length of the requested IDs. An ID with no match maps to
		// null.
		return ids.stream()
				.map(composedIdToEntryMap::get)
				.collect(Collectors.toList());
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns)
			throws StorageException {
		// Uses the fixed upper bound Long.MAX_VALUE - 1 as the timestamp of the three-argument
		// overload.
		return query(valueColumns, exactValueColumns, Long.MAX_VALUE - 1);
	}

	/**
	 * Works in two passes. The first routes partitioned values into per-partition states and
	 * collects all other values into one partition-independent state. allColumnNames is indexed by
	 * column position, so it must follow the state's column order.
	 */
	private Collection<TimedShallowObjectState> expandToPartitionLevel(TimedShallowObjectState testLevelResult,
																	   List<String> allColumnNames) {
		Map<String, TimedShallowObjectState> partitionLevelResults = new HashMap<>();
		TimedShallowObjectState partitionIndependentObjectState = new TimedShallowObjectState(testLevelResult.getId(), testLevelResult.columnCount());
		for (int columnIndex = 0; columnIndex < testLevelResult.columnCount(); columnIndex++) {
			int finalColumnIndex = columnIndex;
			String columnName = allColumnNames.get(columnIndex);
			boolean isPartitioned = PARTITIONED_COLUMNS.contains(columnName);
			testLevelResult.iterateValues(columnIndex, (timestamp, valueAtTimestamp) -> {
				if (isPartitioned) {
					// For example, "x=PASSED,y=FAILED" becomes "x=PASSED" and "y=FAILED". The
					// partition is the text before the first '=', or the whole piece if it has
					// none. The full piece, not only the part after '=', is what gets inserted.
					String[] valueList = valueAtTimestamp.split(",");
					for (String value : valueList) {
						String[] partitionAndItsValue = value.split("=", 2);
						String partition = partitionAndItsValue[0];
						TimedShallowObjectState partitionLevelResult = partitionLevelResults.get(partition);
						if (partitionLevelResult == null) {
							// A new partition state gets the test ID joined with the partition as
							// its ID, and the same column count.
							partitionLevelResult = new TimedShallowObjectState(composeId(testLevelResult.getId(), partition),
									testLevelResult.columnCount());
							partitionLevelResults.put(partition, partitionLevelResult);
						}
						partitionLevelResult.insert(finalColumnIndex, timestamp, value);
					}
				} else {
					partitionIndependentObjectState.insert(finalColumnIndex, timestamp, valueAtTimestamp);
				}
			});
		}
		// When no partitioned value was seen, the single state keeps the plain test-level ID.
		if (partitionLevelResults.isEmpty()) {
			return List.of(partitionIndependentObjectState);
		}
		// This second pass is needed because the full set of partitions is known only after the
		// first pass has covered every column. From here on, the partition-independent state is
		// not used.
		for (int columnIndex = 0; columnIndex < testLevelResult.columnCount(); columnIndex++) {
			int finalColumnIndex = columnIndex;
			String columnName = allColumnNames.get(columnIndex);
			boolean isPartitioned = PARTITIONED_COLUMNS.contains(columnName);
			testLevelResult.iterateValues(columnIndex, (value, valueAtTimestamp) -> {
				if (isPartitioned) {
					return;
				}
				for (Map.Entry<String, TimedShallowObjectState> partitionEntry : partitionLevelResults.entrySet()) {
					partitionEntry.getValue().insert(finalColumnIndex, value, valueAtTimestamp);
				}
			});
		}
		return partitionLevelResults.values();
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
											   long timestamp) throws StorageException {
		// The column order is valueColumns first, then the exact-match column names, with
		// duplicates dropped. This list is what expandToPartitionLevel indexes by column position.
		List<TimedShallowObjectState> testLevelResults = testHistoryIndex.query(valueColumns, exactValueColumns, timestamp);
		Set<String> allColumnNamesOrderedSet = new LinkedHashSet<>();
		allColumnNamesOrderedSet.addAll(valueColumns);
		allColumnNamesOrderedSet.addAll(exactValueColumns.extractFirstList());
		List<String> allColumnNames = List.copyOf(allColumnNamesOrderedSet);
		List<TimedShallowObjectState> partitionLevelResults = new ArrayList<>(testLevelResults.size());
		for (TimedShallowObjectState testLevelResult : testLevelResults) {
			Collection<TimedShallowObjectState> expandedResult = expandToPartitionLevel(testLevelResult, allColumnNames);
			partitionLevelResults.addAll(expandedResult);
		}
		return partitionLevelResults;
	}

	public Collection<String> getAlwaysQueryColumns() {
		// The "partitions" column is one of the partitioned columns that get split per partition.
		return Collections.singleton("partitions");
	}

	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		return testHistoryIndex.getKnownColumns();
	}

	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		return testHistoryIndex.getColumnType(columnName);
	}

	public List<String> getKnownValues(String key) throws StorageException {
		// Stored values are split at commas and deduplicated, so "x=1,y=2" yields "x=1" and "y=2".
		// The order comes from the set, not from storage.
		return List.copyOf(testHistoryIndex
				.getKnownValues(key)
				.stream()
				.map(s -> Lists.newArrayList(s.split(",")))
				.flatMap(Collection::stream)
				.collect(Collectors.toSet()));
	}

	/**
	 * Composes compound identifier for an entry on implementation-path level. The partition name may be the empty
	 * string if no partitions are actually present.
	 */
	@VisibleForTesting
	public static String composeId(String path, String partition) {
		// For example, path "a/B" and partition "x" give "a/B", the separator, then "x". An empty
		// partition leaves the separator at the end.
		return path + PATH_PARTITION_SEPARATOR + partition;
	}

	/** See {@link #composeId(String, String)}. Inverse operation. */
	private static PartitionAndPath decomposeId(String identifier) {
		String partition = "";
		// The separator is not a regex metacharacter, so it splits literally. Trailing empty parts
		// are dropped, so "a␝" gives one part and the partition stays "". With more than two
		// parts, the partition also stays "" and only the first part is the path.
		String[] separated = identifier.split(PATH_PARTITION_SEPARATOR);
		String path = separated[0];
		if (separated.length == 2) {
			partition = separated[1];
		}
		return new PartitionAndPath(partition, path);
	}

	/** Extracts the uniform path from a composed identifier. */
	private static String extractPathPart(String identifier) {
		return decomposeId(identifier).getUniformPath();
	}

}
