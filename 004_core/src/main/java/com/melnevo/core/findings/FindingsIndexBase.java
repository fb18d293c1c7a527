package com.melnevo.core.findings;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for findings index reading and writing operations.
 */
public abstract class FindingsIndexBase extends IndexBase {

	/**
	 * Pseudo path under which the partition list is stored in the same store, so key scans have to
	 * skip its abbreviated prefix to avoid treating it as a findings entry.
	 */
	private static final String PARTITION_MARKER_PATH = "#-#partition-list#-#";

	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Store the given list of findings for the given location path.
	 */
	public void setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings,
			FindingsSchema findingsSchema) throws StorageException {
		// Every finding must be located at the given path, otherwise an assertion fails before
		// anything is written.
		checkValidLocation(uniformPath, findings);
		setFindings(partition, PairList.from(uniformPath, adaptFindings(findings, findingsSchema, null)));
	}

	/** Store the given list of findings for the given locations. */
	protected void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> uniformPathsAndValues)
			throws StorageException {
		// Partition and paths are abbreviated in one batch so that each string maps to a single
		// int used in the key.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.unionSet(Collections.singletonList(partition), uniformPathsAndValues.extractFirstList()));

		// The partition is registered before the put, so a failing put can leave a registered
		// partition without findings.
		addPartitions(Set.of(partition));

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); ++i) {
			// Key is eight bytes: four for the abbreviated partition, then four for the
			// abbreviated path.
			byte[] key = makeAbbreviatedKey(abbreviationMap.get(partition),
					abbreviationMap.get(uniformPathsAndValues.getFirst(i)));

			// An empty list is serialized and stored as well, so the key exists with no findings
			// rather than being absent.
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));

			keysValues.add(key, value);
		}
		store.put(keysValues);
	}

	/** Registers the given partitions as stored partitions. */
	private void addPartitions(Set<String> partitionsToAdd) throws StorageException {
		PartitionIndexUtils.addStoredPartitions(store, partitionsToAdd);
	}

	/** Creates the key from the abbreviated partition and the abbreviated uniform path. */
	private static byte[] makeAbbreviatedKey(int abbreviatedPartition, int abbreviatedUniformPath) {
		// Layout is partition int followed by path int, which lets a scan over the partition
		// prefix find all paths of that partition.
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviatedPartition),
				ByteArrayUtils.intsToByteArray(new int[] { abbreviatedUniformPath }));
	}

	/**
	 * Store the given list of findings for the given locations. Can be used for mixed code scopes, in which case the
	 * map uniformPathToCodeScopeMapping should be not null. Otherwise, this method can be used for a single scope
	 * where the code scope can be deduced from using the default code scope as a fallback value. Note that the
	 * caller is responsible for checking the compatibility between code scopes and the findings schema. To allow
	 * a clear error handling, this is not checked silently in this method.
	 */
	public CodeScopeAware<CounterSet<String>> setFindings(String partition,
			PairList<String, ? extends List<IndexFinding>> findings,
			Map<CodeScopeName, FindingsSchema> codeScopeToFindingsSchemaMapping,
			@Nullable Map<String, CodeScopeName> uniformPathToCodeScopeMapping) throws StorageException {
		// Preserves the order of the input pairs; duplicate paths produce duplicate puts and the
		// last one wins.
		PairList<String, ArrayList<IndexFinding>> adaptedFindings = new PairList<>(findings.size());
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = CodeScopeAware.empty();
		for (int i = 0; i < findings.size(); i++) {
			String uniformPath = findings.getFirst(i);
			// Empty lists skip schema adaptation and the location check, and no dropped-type
			// counter is created for their scope.
			if (findings.getSecond(i).isEmpty()) {
				// An empty findings list is stored as is for the uniform path.
				adaptedFindings.add(uniformPath, new ArrayList<>());
			} else {
				// Stays null when no mapping is given or the path is unmapped, which selects the
				// default scope schema below.
				CodeScopeName codeScopeName = null;
				if (uniformPathToCodeScopeMapping != null) {
					codeScopeName = uniformPathToCodeScopeMapping.get(uniformPath);
				}
				checkValidLocation(uniformPath, findings.getSecond(i));

				// deduce the correct findings schema. In case no code scope name was returned from the code scope
				// mapping, the schema stored for the default code scope is used.
				FindingsSchema findingsSchema = codeScopeToFindingsSchemaMapping.get(CodeScopeAware.DEFAULT_CODE_SCOPE);

				if (codeScopeName != null) {
					// A mapped scope missing from the schema map yields null, so its findings are
					// stored unadapted rather than rejected.
					findingsSchema = codeScopeToFindingsSchemaMapping.get(codeScopeName);
				}

				// Counters are keyed by the possibly null scope name, so unmapped paths count
				// under the null key, not the default scope.
				CounterSet<String> droppedInCodeScope = droppedFindingTypes.getOrComputeValue(codeScopeName,
						scopeName -> new CounterSet<>());
				adaptedFindings.add(uniformPath,
						adaptFindings(findings.getSecond(i), findingsSchema, droppedInCodeScope));
			}
		}
		setFindings(partition, adaptedFindings);

		return droppedFindingTypes;
	}

	/**
	 * Store the given list of findings for the given locations, using the given findings schema for the default code
	 * scope. Returns the counts of dropped finding types.
	 */
	@Deprecated
	public CounterSet<String> setFindings(String partition,
			PairList<String, ? extends List<IndexFinding>> findings, @Nullable FindingsSchema findingsSchema)
			throws StorageException {
		// HashMap is used because the schema may be null, which Map.of would reject.
		Map<CodeScopeName, FindingsSchema> codeScopeToFindingsSchemaMapping = new HashMap<>();
		codeScopeToFindingsSchemaMapping.put(CodeScopeAware.DEFAULT_CODE_SCOPE, findingsSchema);

		CodeScopeAware<CounterSet<String>> droppedFindingTypes = setFindings(partition, findings, codeScopeToFindingsSchemaMapping, null);

		// Nothing was dropped-counted for the default scope when every list was empty, so an empty
		// counter is returned instead.
		if (!droppedFindingTypes.contains(CodeScopeAware.DEFAULT_CODE_SCOPE)) {
			return CounterSet.empty();
		}
		return droppedFindingTypes.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Store the given findings, given per partition and uniform path, and removes the findings of locations whose
	 * finding list is empty. Returns the counts of dropped finding types.
	 */
	@Deprecated
	public CounterSet<String> setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			FindingsSchema findingsSchema)
			throws StorageException {
		Map<String, Map<String, ArrayList<IndexFinding>>> adaptedFindingsWithPartition = new HashMap<>(findingsWithPartition.size());
		Set<PartitionAndPath> partitionAndPathsToRemove = new HashSet<>();
		CounterSet<String> droppedFindingTypes = new CounterSet<>();
		for (Entry<String, Map<String, ArrayList<IndexFinding>>> entry : findingsWithPartition.entrySet()) {
			String partition = entry.getKey();
			Map<String, ArrayList<IndexFinding>> findings = entry.getValue();
			Map<String, ArrayList<IndexFinding>> adaptedFindings = new HashMap<>(findings.size());
			// Findings are regrouped by their own location path, not by the map key, so a list
			// stored under one key can be split across several paths.
			Map<String, List<IndexFinding>> groupedByPaths = groupByLocationPath(findings.values());
			for (Entry<String, List<IndexFinding>> uniformPathAndFindings : groupedByPaths.entrySet()) {
				String uniformPath = uniformPathAndFindings.getKey();
				checkValidLocation(uniformPath, uniformPathAndFindings.getValue());
				adaptedFindings.put(uniformPath,
						adaptFindings(uniformPathAndFindings.getValue(), findingsSchema, droppedFindingTypes));
			}
			adaptedFindingsWithPartition.put(partition, adaptedFindings);

			// Only keys whose original list is empty are deleted; they never reach the regrouped
			// map because groupingBy sees no finding for them.
			findings.forEach((uniformPath, findingsForPath) -> {
				if (findingsForPath.isEmpty()) {
					partitionAndPathsToRemove.add(new PartitionAndPath(partition, uniformPath));
				}
			});
		}
		setFindings(adaptedFindingsWithPartition);
		// Removal runs after the put, so a path that is both in the empty set and the grouped map
		// ends up deleted.
		removeFindingsForPartitionsAndPaths(partitionAndPathsToRemove);
		return droppedFindingTypes;
	}

	/**
	 * Stores findings to the specified location paths and partitions in the index. It expects the findings to be
	 * in the format of {@code Map<String, Map<String, ArrayList<IndexFinding>>>} where the first key is the
	 * partition and the second key is the uniform path. The value is the list of findings for the uniform path.
	 * Important: This method does not remove findings from other locations or partitions,
	 * so it should always be used in combination with methods that remove findings when they become obsolete.
	 */
	private void setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> uniformPathsAndValuesWithPartition)
			throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		Set<String> partitions = uniformPathsAndValuesWithPartition.keySet();

		// Partitions and all paths share one abbreviation request so every key part resolves from
		// the same map.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.unionSet(partitions,
						uniformPathsAndValuesWithPartition.values().stream()
								.map(Map::keySet).flatMap(Set::stream).collect(Collectors.toSet())));

		for (Entry<String, Map<String, ArrayList<IndexFinding>>> uniformPathsAndValuesPerPartition : uniformPathsAndValuesWithPartition
				.entrySet()) {
			String partition = uniformPathsAndValuesPerPartition.getKey();
			Map<String, ArrayList<IndexFinding>> uniformPathsAndValues = uniformPathsAndValuesPerPartition.getValue();
			for (Entry<String, ArrayList<IndexFinding>> uniformPathAndValue : uniformPathsAndValues.entrySet()) {

				byte[] key = makeAbbreviatedKey(abbreviationMap.get(partition),
						abbreviationMap.get(uniformPathAndValue.getKey()));

				byte[] value = StorageUtils.serialize(uniformPathAndValue.getValue());
				keysValues.add(key, value);
			}
		}

		// Unlike the pair-list variant, partitions are registered only after all keys and values
		// were built, so a serialization failure registers nothing.
		addPartitions(partitions);

		store.put(keysValues);
	}

	/** Groups the findings by their location path. */
	private static Map<String, List<IndexFinding>> groupByLocationPath(
			Collection<ArrayList<IndexFinding>> findings) {
		// Keys of the result are taken from each finding's location, so empty input lists
		// contribute no entries.
		return findings.stream().flatMap(List::stream)
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));
	}

	/** Checks that all given findings concern the given location path. */
	private static void checkValidLocation(String uniformPath, Collection<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			CCSMAssert.isTrue(uniformPath.equals(finding.getLocation().getUniformPath()),
					"Expected location of finding to be " + uniformPath + ", but was: "
							+ finding.getLocation().getUniformPath());
		}
	}

	/** Applies findings schema. */
	private static ArrayList<IndexFinding> adaptFindings(List<IndexFinding> findings,
			FindingsSchema findingsSchema, CounterSet<String> droppedFindingTypes) {
		// Without a schema the caller's list is sorted in place before being copied, so the
		// argument is mutated.
		if (findingsSchema == null) {
			findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
			return new ArrayList<>(findings);
		}
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			// A null result means the type is unmapped or switched off; the finding is then
			// dropped and counted by type id if counting is requested.
			IndexFinding adaptedFinding = findingsSchema.adaptFinding(finding);
			if (adaptedFinding != null) {
				result.add(adaptedFinding);
			} else if (droppedFindingTypes != null) {
				droppedFindingTypes.inc(finding.getTypeId());
			}
		}
		// Stable ordering makes the serialized value independent of input order.
		result.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		return result;
	}

	/**
	 * Removes the findings for the given uniform paths and partition.
	 */
	public void removeFindingsForPartitionsAndPaths(String partition, List<String> uniformPaths)
			throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(
						CollectionUtils.unionSet(uniformPaths, Collections.singletonList(partition)));

		// Keys for paths without findings are still removed; removing an absent key is part of the
		// store's contract here.
		store.remove(makeKeys(abbreviationMap.get(partition),
				CollectionUtils.map(uniformPaths, abbreviationMap::get)));
	}

	/**
	 * Removes all findings for the given partitions.
	 */
	public void removeFindingsForPartitions(List<String> partitions) throws StorageException {
		List<byte[]> prefixes = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			prefixes.add(makePartitionKeyPrefix(partition));
		}

		List<byte[]> keys = new ArrayList<>();
		// Range queries are switched on the store itself and left on after this call.
		store.setAllowRangeQueries(true);
		// Each prefix is the four-byte partition int, matching every key stored for that
		// partition.
		store.scanKeys(prefixes, new KeyCollectingCallback(keys));

		store.remove(keys);
	}

	/**
	 * Removes the findings for given list of partitions and uniform paths.
	 */
	public void removeFindingsForPartitionsAndPaths(Collection<PartitionAndPath> partitionsAndUniformPaths)
			throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		Set<String> allStrings = new HashSet<>();
		partitionsAndUniformPaths.forEach(partitionAndPath -> {
			allStrings.add(partitionAndPath.getPartition());
			allStrings.add(partitionAndPath.getUniformPath());
		});
		// Partition and path strings share one set so a string used as both gets a single
		// abbreviation.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(allStrings);

		for (PartitionAndPath entry : partitionsAndUniformPaths) {
			keysToRemove.add(makeAbbreviatedKey(abbreviationMap.get(entry.getPartition()),
					abbreviationMap.get(entry.getUniformPath())));
		}

		store.remove(keysToRemove);
	}

	/**
	 * Removes the findings for the given uniform paths and all partitions
	 */
	public void removeFindingsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		List<byte[]> deletionKeys = new ArrayList<>();
		// Keys are built for every path in every stored partition, so the number of removals is
		// partitions times paths.
		List<String> partitions = PartitionIndexUtils.getStoredPartitions(store);

		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.unionSet(uniformPaths, partitions));

		for (String partition : partitions) {
			deletionKeys.addAll(makeKeys(abbreviationMap.get(partition),
					CollectionUtils.map(uniformPaths, abbreviationMap::get)));
		}
		store.remove(deletionKeys);
	}

	/** Creates the keys within the given partition for the given abbreviated paths. */
	private static List<byte[]> makeKeys(int abbreviatedPartition, List<Integer> abbreviatedUniformPaths) {
		byte[] partition = ByteArrayUtils.intToByteArray(abbreviatedPartition);
		return CollectionUtils.map(abbreviatedUniformPaths, abbreviatedPath -> {
			byte[] path = ByteArrayUtils.intToByteArray(abbreviatedPath);
			return ByteArrayUtils.concat(partition, path);
		});
	}

	/**
	 * Returns a list of tuples of all uniform paths and their associated findings.
	 */
	@VisibleForTesting
	public PairList<String, List<IndexFinding>> getAllUniformPathsAndFindings() throws StorageException {
		// Only the marker's prefix is excluded; all other keys are assumed to follow the
		// eight-byte findings layout.
		byte[] abbreviatedPartition = ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(PARTITION_MARKER_PATH));
		List<byte[]> keys = StorageUtils.listKeys(store).stream()
				.filter(key -> !ByteArrayUtils.isPrefix(abbreviatedPartition, key)).toList();

		return getUniformPathsAndFindingsForKeys(keys);
	}

	private PairList<String, List<IndexFinding>> getUniformPathsAndFindingsForKeys(List<byte[]> keys)
			throws StorageException {
		Set<Integer> allKeyAsInts = CollectionUtils.mapToSet(keys, ByteArrayUtils::readIntFromStartOfArray);
		// Offset 4 skips the partition int; the path int is the second half of the key.
		List<Integer> uniformPathsAsInts = CollectionUtils.map(keys, key -> ByteArrayUtils.getIntFromByteArray(key, 4));
		// Partition and path ints are unabbreviated in one batch, although only the paths are used
		// in the result.
		allKeyAsInts.addAll(uniformPathsAsInts);
		Map<Integer, String> unabbreviationMap = store.getAbbreviator().buildUnabbreviationMap(allKeyAsInts);

		// Values are read in key order, so index i of the value list corresponds to index i of the
		// path list.
		List<ArrayList<IndexFinding>> findingLists = StorageUtils.deserializeValues(store.get(keys));
		PairList<String, List<IndexFinding>> result = new PairList<>();
		for (int i = 0; i < uniformPathsAsInts.size(); i++) {
			result.add(unabbreviationMap.get(uniformPathsAsInts.get(i)), findingLists.get(i));
		}

		return result;
	}

	/**
	 * Returns the stored findings for the given partition and uniform path.
	 */
	public ArrayList<IndexFinding> getFindings(String partition, String uniformPath) throws StorageException {
		// A path with no stored entry yields null, as the element type of the list variant allows.
		return getFindings(partition, Collections.singletonList(uniformPath)).get(0);
	}

	/**
	 * Returns the stored findings for given partition and uniform paths.
	 */
	public List<@Nullable ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(
						CollectionUtils.unionSet(uniformPaths, Collections.singletonList(partition)));
		return StorageUtils.deserializeValues(
				store.get(makeKeys(abbreviationMap.get(partition),
						CollectionUtils.map(uniformPaths, abbreviationMap::get))));
	}

	/**
	 * Returns a list of tuples of all uniform paths and their associated findings for the given partition.
	 */
	@VisibleForTesting
	public PairList<String, List<IndexFinding>> getFindingsInPartition(String partition)
			throws StorageException {
		byte[] abbreviatedPartition = ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition));
		List<byte[]> keys = StorageUtils.listKeys(store).stream()
				.filter(key -> ByteArrayUtils.isPrefix(abbreviatedPartition, key)).toList();

		return getUniformPathsAndFindingsForKeys(keys);
	}

	private byte[] makePartitionKeyPrefix(String partition) throws StorageException {
		return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition));
	}

	/**
	 * Returns the stored findings for the given partition and uniform paths.
	 */
	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return getFindings(partition, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Gets the partition and uniform path for a given raw key.
	 *
	 * @param key the raw abbreviated key
	 * @return an array where the first element is the partition and the second one the unabbreviated path.
	 */
	private String[] unabbreviateSingleKey(byte[] key) throws StorageException {
		// Rejects keys that are not exactly eight bytes through the assertion in splitRawKey.
		int[] abbreviatedKeyParts = splitRawKey(key);
		String partition = store.getAbbreviator().unabbreviate(abbreviatedKeyParts[0]);
		String uniformPath = store.getAbbreviator().unabbreviate(abbreviatedKeyParts[1]);

		return new String[]{partition, uniformPath};
	}

	/**
	 * Splits up and abbreviated raw key/database key to retrieve the integers behind it, representing the partition
	 * and path.
	 *
	 * The layout of the abbreviated key is two four-byte integers: the first four bytes map to the partition string
	 * and the last four bytes map to the uniform path string.
	 */
	private static int[] splitRawKey(byte[] rawKey) {
		CCSMAssert.isTrue(rawKey.length == 8, "Expected key size to be exactly 8 bytes (two integers)");
		return new int[]{ByteArrayUtils.readIntFromStartOfArray(rawKey), ByteArrayUtils.getIntFromByteArray(rawKey, 4)};
	}

	/**
	 * Returns a list of PartitionAndPath objects to a given list of raw/untranslated keys from the database.
	 */
	public List<PartitionAndPath> getPartitionAndPathsForRawKeys(List<byte[]> rawKeys) throws StorageException {
		byte[] partitionMarkerPrefix = ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(PARTITION_MARKER_PATH));
		List<PartitionAndPath> result = new ArrayList<>();
		for (byte[] rawKey : rawKeys) {
			// Only a key equal to the bare marker prefix is skipped; any other key must be eight
			// bytes or the split asserts.
			if (Arrays.equals(rawKey, partitionMarkerPrefix)) {
				// This key is actually a partition file marker that has a special layout
				continue;
			}

			String[] partitionAndPath = unabbreviateSingleKey(rawKey);
			result.add(new PartitionAndPath(partitionAndPath[0], partitionAndPath[1]));
		}

		return result;
	}

	/** Creates a raw (abbreviated) key for one partition and uniform path. */
	@VisibleForTesting
	public byte[] makeRawKey(String partition, String uniformPath) throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				new HashSet<>(Arrays.asList(uniformPath, partition)));
		return makeKeys(abbreviationMap.get(partition),
				Collections.singletonList(abbreviationMap.get(uniformPath))).get(0);
	}

	/** Returns map from partitions to uniform paths.  */
	public ListMap<String, String> buildPartitionPathMapForRawKeys(List<byte[]> keys)
			throws StorageException {
		byte[] partitionKey = ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(PARTITION_MARKER_PATH));

		// Marker keys are filtered by prefix before splitting so their different layout does not
		// hit the size assertion.
		List<int[]> keysAsIntPairs = CollectionUtils.mapWithException(
				CollectionUtils.filter(keys, key -> !ByteArrayUtils.isPrefix(partitionKey, key)),
				FindingsIndexBase::splitRawKey);

		// All partition and path ints are collected so a single unabbreviation call serves every
		// key.
		Set<Integer> allKeys = keysAsIntPairs.stream().flatMapToInt(Arrays::stream).boxed().collect(Collectors.toSet());
		Map<Integer, String> intsToFullStrings = store.getAbbreviator().buildUnabbreviationMap(allKeys);

		ListMap<String, String> uniformPathsByPartitions = new ListMap<>();
		for (int[] keysAsIntPair : keysAsIntPairs) {
			uniformPathsByPartitions.add(intsToFullStrings.get(keysAsIntPair[0]),
					intsToFullStrings.get(keysAsIntPair[1]));
		}

		return uniformPathsByPartitions;
	}
}
