package com.melnevo.core.findings;

import static org.solmerio.lib.commons.io.ByteArrayUtils.concat;
import static org.solmerio.lib.commons.io.ByteArrayUtils.getIntFromByteArray;
import static org.solmerio.lib.commons.io.ByteArrayUtils.intToByteArray;
import static org.solmerio.lib.commons.io.ByteArrayUtils.intsToByteArray;
import static org.solmerio.lib.commons.io.ByteArrayUtils.readIntFromStartOfArray;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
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
 * <p>FindingsIndexBase implements the basic index operations for reading and writing findings to an {@link IStore}.</p>
 * <p>
 * It uses a KEY-VALUE relation - key: partition + uniformPath / value: {@link List}&lt;{@link IndexFinding}&gt;.
 */
public abstract class FindingsIndexBase extends IndexBase {

	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Sets the list of {@link IndexFinding} for one file path in one partition. If present, previously set elements are
	 * replaced.
	 * <p>
	 * Pre-condition: Every {@link IndexFinding} in the list must have a location with equivalent uniformPath as the
	 * given uniformPath.
	 */
	public void setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings, FindingsSchema findingsSchema) throws StorageException {
		checkValidLocation(uniformPath, findings);
		CodeScopeAware<FindingsSchema> findingsSchemasByCodeScopeName = CodeScopeAware.empty();
		if (findingsSchema != null) {
			findingsSchemasByCodeScopeName = CodeScopeAware.defaultCodeScopeWithValue(findingsSchema);
		}
		setFindings(partition, PairList.from(uniformPath,
				adaptFindings(findings, findingsSchemasByCodeScopeName, null, CodeScopeName.DEFAULT)));
	}

	protected void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> uniformPathsAndValues) throws StorageException {
		// Partition and paths are abbreviated in one batch; if a path string equals the partition
		// string they share one int, which the map lookups below tolerate.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(CollectionUtils
				.unionSet(Collections.singletonList(partition), uniformPathsAndValues.extractFirstList()));
		// The partition is registered before writing, so prefix scans over stored partitions also
		// see this one.
		addPartitions(Set.of(partition));

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// A path with an empty list is still written, storing an empty serialized list that
			// replaces earlier findings rather than deleting the key.
			byte[] key = makeAbbreviatedKey(abbreviationMap.get(partition), abbreviationMap.get(uniformPathsAndValues.getFirst(i)));
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		store.put(keysValues);
	}

	private void addPartitions(Set<String> partitionsToAdd) throws StorageException {
		PartitionIndexUtils.addStoredPartitions(store, partitionsToAdd);
	}

	private static byte[] makeAbbreviatedKey(int abbreviatedPartition, int abbreviatedUniformPath) {
		// The key is the partition int followed by the path int, 8 bytes in all; every read and
		// remove method rebuilds keys in this same layout, so changing it here means changing
		// makeKeys and splitRawKey too.
		return concat(intToByteArray(abbreviatedPartition), intsToByteArray(abbreviatedUniformPath));
	}

	/**
	 * Sets the list of {@link IndexFinding}s for a partition and associates them with their
	 * {@link IndexFinding#getLocation() location's} path. If present, previously set elements are replaced.
	 * If a uniform path is associated with an empty list of findings, all previous findings for that path are
	 * removed.
	 * You can use {@link #removeFindingsForPartitions(List)} to delete all findings of a partition.
	 * You can use {@link #removeFindingsForPartitionsAndPaths(Collection)} to delete all findings for a uniform path
	 * in a partition.
	 * <p>
	 * If a non-null {@link FindingsSchema} is provided, the schema will be used to {@link FindingsSchema#adaptFinding(IndexFinding)
	 * adapt} the findings. Freeing the list of {@link IndexFinding}s from {@code null}-fields and adapting the
	 * findings according to the {@link FindingsSchema}.
	 *
	 * @param findingsSchema could be <code>null</code>, which results in no adaptation of the findings with a
	 *                       {@link FindingsSchema}.
	 * @return a {@link CounterSet} containing how often which {@link IndexFinding#getTypeId() findingTypeId} was
	 * dropped while adapting the findings according to the provided {@link FindingsSchema}.
	 * @deprecated prefer {@link #setFindings(String, PairList, CodeScopeAware, Map)}.
	 */
	@Deprecated
	public CounterSet<String> setFindings(String partition, PairList<String, ? extends List<IndexFinding>> findings, @Nullable FindingsSchema findingsSchema) throws StorageException {
		CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping = CodeScopeAware.empty();
		if (findingsSchema != null) {
			codeScopeToFindingsSchemaMapping = CodeScopeAware.defaultCodeScopeWithValue(findingsSchema);
		}
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = setFindings(partition, findings, codeScopeToFindingsSchemaMapping, null);
		// The result holds only scopes where a finding was dropped; with nothing dropped the
		// default scope is absent, so an empty set is returned instead of failing the lookup.
		if (!droppedFindingTypes.contains(CodeScopeAware.DEFAULT_CODE_SCOPE)) {
			return CounterSet.empty();
		}
		return droppedFindingTypes.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Sets the list of {@link IndexFinding}s for a partition and associates them with their {@link
	 * IndexFinding#getLocation() location's} path. If present, previously set elements are replaced.
	 * If a uniform path is associated with an empty list of findings, all previous findings for that path are removed.
	 * You can use {@link #removeFindingsForPartitions(List)} to delete all findings of a partition.
	 * You can use {@link #removeFindingsForPartitionsAndPaths(Collection)} to delete all findings for a uniform path in a
	 * partition.
	 * <p>
	 * Every {@link FindingsSchema} in a map entry from the given findings is used to {@link
	 * FindingsSchema#adaptFinding(IndexFinding) adapt} the findings of that entry's key. Freeing the list of {@link
	 * IndexFinding}s from {@code null}-fields and adapting the findings according to the {@link FindingsSchema}
	 * provided for the key. If no {@link FindingsSchema} is provided for the key, findings are simply stored without
	 * performing any adaptations.
	 * <p>
	 * In certain cases (e.g. using Jacoco to analyse coverage of tests) the uniform path and the path of the respective
	 * finding can
	 * differ (e.g. a Jacoco exec file (= the uniform path) contains coverage information for source files (= the
	 * finding's location's uniform path). Thus, to handle findings in their respective code scope, you can use the
	 * <code>uniformPathsToCodeScopeMapping</code>. This mapping will be used to find a code scope associated with the
	 * <code>uniformPath</code> of each entry in the given findings. If no mapping
	 * for a <code>uniformPath</code> is found, the code scope of its respective {@link IndexFinding} is used to
	 * handle the finding accordingly (see explanation above).
	 *
	 * @param codeScopeToFindingsSchemaMapping findings of code scopes without a {@link FindingsSchema} in this mapping
	 *                                are not adapted.
	 * @param uniformPathToCodeScopeMapping    only needed in exceptional cases if findings are e.g. reported in code
	 *                                         scopes which differ from the code scope of the uniform path. Maps from the uniform path to the
	 *                                         common code scope name. If no mapping is present, the code scope name of the respective {@link
	 *                                         IndexFinding}, or the {@link CodeScopeName#DEFAULT} if no code scope name is defined for the
	 *                                         finding, is used.
	 * @return a map with {@link CodeScopeName code scopes} as keys, containing {@link CounterSet}s. The {@link
	 * CounterSet}s contains how often which {@link IndexFinding#getTypeId() findingTypeId} was dropped while adapting
	 * the findings according to the provided {@link FindingsSchema}.
	 */
	public CodeScopeAware<CounterSet<String>> setFindings(String partition, PairList<String, ? extends List<IndexFinding>> findings, CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping, @Nullable Map<String, CodeScopeName> uniformPathToCodeScopeMapping) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> adaptedFindings = new PairList<>(findings.size());
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = CodeScopeAware.empty();
		for (int i = 0; i < findings.size(); i++) {
			String uniformPath = findings.getFirst(i);

			// Empty lists skip validation and adaptation but are still stored, which is how an
			// empty list clears a path's previous findings.
			if (findings.getSecond(i).isEmpty()) {
				adaptedFindings.add(uniformPath, new ArrayList<>());
			} else {
				CodeScopeName codeScopeNameOfFindingLocationPath = null;
				// A null mapping, or a path without an entry, leaves the scope null, so
				// adaptFindings falls back to each finding's own scope and then DEFAULT.
				if (uniformPathToCodeScopeMapping != null) {
					codeScopeNameOfFindingLocationPath = uniformPathToCodeScopeMapping.get(uniformPath);
				}				
				checkValidLocation(uniformPath, findings.getSecond(i));
				adaptedFindings.add(uniformPath, adaptFindings(findings.getSecond(i), codeScopeToFindingsSchemaMapping, droppedFindingTypes, codeScopeNameOfFindingLocationPath));
			}
		}
		setFindings(partition, adaptedFindings);
		return droppedFindingTypes;
	}

	/**
	 * Sets the list of {@link IndexFinding}s for a partition and associates them with their {@link
	 * IndexFinding#getLocation() location's} path. If present, previously set elements are replaced.
	 * If a uniform path is associated with an empty list of findings, all previous findings for that path are removed.
	 * <p>
	 * If a non-null {@link FindingsSchema} is provided, the schema will be used to {@link
	 * FindingsSchema#adaptFinding(IndexFinding) adapt} the findings. Freeing the list of {@link
	 * IndexFinding}s from {@code null}-fields and adapting the findings according to the {@link FindingsSchema}.
	 *
	 * @param findingsSchema could be <code>null</code>, which will store findings without changing it.
	 * @return a {@link CounterSet} containing how often which {@link IndexFinding#getTypeId() findingTypeId} was
	 * dropped while adapting the findings.
	 * @deprecated prefer {@link #setFindings(String, PairList, CodeScopeAware, Map)}
	 */
	@Deprecated
	public CounterSet<String> setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition, FindingsSchema findingsSchema) throws StorageException {
		Map<String, Map<String, ArrayList<IndexFinding>>> adaptedFindingsWithPartition = new HashMap<>(findingsWithPartition.size());
		Set<PartitionAndPath> partitionAndPathsToRemove = new HashSet<>();
		CounterSet<String> droppedFindingTypes = new CounterSet<>();

		for (Map.Entry<String, Map<String, ArrayList<IndexFinding>>> entry : findingsWithPartition.entrySet()) {
			String partition = entry.getKey();
			Map<String, ArrayList<IndexFinding>> findings = entry.getValue();
			Map<String, ArrayList<IndexFinding>> adaptedFindings = new HashMap<>(findings.size());

			// Findings are regrouped by their own location path, ignoring the outer map keys, so a
			// finding stored under the wrong key moves to its real path, and checkValidLocation
			// below cannot fail.
			for (Map.Entry<String, List<IndexFinding>> uniformPathAndFindings : groupByLocationPath(findings.values())
					.entrySet()) {
				String uniformPath = uniformPathAndFindings.getKey();
				checkValidLocation(uniformPath, uniformPathAndFindings.getValue());

				// The schema wrapper is rebuilt for each path though it depends only on
				// findingsSchema; it could be hoisted with no change in behavior.
				CodeScopeAware<FindingsSchema> findingsSchemasByCodeScopeName = CodeScopeAware.empty();
				if (findingsSchema != null) {
					findingsSchemasByCodeScopeName = CodeScopeAware.defaultCodeScopeWithValue(findingsSchema);
				}

				adaptedFindings.put(uniformPath,
						adaptFindings(uniformPathAndFindings.getValue(), findingsSchemasByCodeScopeName,
								CodeScopeAware.defaultCodeScopeWithValue(droppedFindingTypes), CodeScopeName.DEFAULT));
			}

			adaptedFindingsWithPartition.put(partition, adaptedFindings);

			// Paths mapped to empty lists produce no groups above and so would never be written;
			// they are collected here and removed explicitly after the write.
			findings.forEach((uniformPath, findingsForPath) -> {
				if (findingsForPath.isEmpty()) {
					partitionAndPathsToRemove.add(new PartitionAndPath(partition, uniformPath));
				}
			});
		}

		// Writing comes before removing; a path is removed only if its list is empty, and it then
		// has no group from the regrouping, so the two steps never touch the same key.
		setFindings(adaptedFindingsWithPartition);
		removeFindingsForPartitionsAndPaths(partitionAndPathsToRemove);
		return droppedFindingTypes;
	}

	/**
	 * Sets the list of {@link IndexFinding}s for a partition and associates them with their {@link
	 * IndexFinding#getLocation() location's} path. If present, previously set elements are replaced.
	 * If a uniform path is associated with an empty list of findings, all previous findings for that path are removed.
	 * You can use {@link #removeFindingsForPartitions(List)} to delete all findings of a partition.
	 * You can use {@link #removeFindingsForPartitionsAndPaths(Collection)} to delete all findings for a uniform path
	 * in a partition.
	 *
	 * @param uniformPathsAndValuesWithPartition a map from partitions to a map containing the lists of {@link IndexFinding}s to
	 *                                           be saved.
	 */
	private void setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> uniformPathsAndValuesWithPartition) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		Set<String> partitions = uniformPathsAndValuesWithPartition.keySet();

		// Every partition and path in all partitions is abbreviated in a single call before any
		// keys are built.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(CollectionUtils
				.unionSet(partitions, uniformPathsAndValuesWithPartition.values().stream().map(Map::keySet).flatMap(
						Collection::stream).collect(Collectors.toSet())));

		for (Map.Entry<String, Map<String, ArrayList<IndexFinding>>> uniformPathsAndValuesPerPartition : uniformPathsAndValuesWithPartition
				.entrySet()) {
			String partition = uniformPathsAndValuesPerPartition.getKey();
			Map<String, ArrayList<IndexFinding>> uniformPathsAndValues = uniformPathsAndValuesPerPartition.getValue();

			for (Map.Entry<String, ArrayList<IndexFinding>> uniformPathAndValue : uniformPathsAndValues.entrySet()) {
				byte[] key = makeAbbreviatedKey(abbreviationMap.get(partition), abbreviationMap.get(uniformPathAndValue.getKey()));
				byte[] value = StorageUtils.serialize(uniformPathAndValue.getValue());
				keysValues.add(key, value);
			}
		}

		// Partitions are registered only after all values are serialized, so a serialization
		// failure leaves the partition list unchanged.
		addPartitions(partitions);
		store.put(keysValues);
	}

	/**
	 * Groups the findings by the uniform path of their location.
	 */
	private static Map<String, List<IndexFinding>> groupByLocationPath(Collection<ArrayList<IndexFinding>> findings) {
		return findings.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));
	}

	private static void checkValidLocation(String uniformPath, Collection<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			CCSMAssert.isTrue(uniformPath.equals(finding.getLocation().getUniformPath()),
					"Expected location of finding to be " + uniformPath + ", but was: " + finding.getLocation().getUniformPath());
		}
	}

	/**
	 * Adapt {@link IndexFinding}s using the {@link FindingsSchema} associated with the code scope of each finding
	 * (if present).
	 *
	 * @param findings                         all {@link IndexFinding}s associated with a location path.
	 * @param codeScopeToFindingsSchemaMapping prescribes how to adapt the findings.
	 * @param droppedFindingTypes              if non-null, will be updated with all findings, that could not successfully be
	 *                                         adapted.
	 * @param codeScopeNameOfFindingLocationPath will be used as code scope name, if the finding itself has not code
	 *                                         scope name associated with it. If <code>null</code> the
	 *                                         {@link CodeScopeName#DEFAULT} is used.
	 */
	private static ArrayList<IndexFinding> adaptFindings(
			List<IndexFinding> findings,
			CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping,
			CodeScopeAware<CounterSet<String>> droppedFindingTypes,
			CodeScopeName codeScopeNameOfFindingLocationPath) {
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			CodeScopeName codeScopeName = finding.getCodeScopeName();
			// Scope precedence is the finding's own scope, then the scope given for its location
			// path, then DEFAULT.
			if (codeScopeName == null) {
				codeScopeName = codeScopeNameOfFindingLocationPath;
			}
			
			if (codeScopeName == null) {
				// default code scope is used, if the finding itself has no code scope associated
				codeScopeName = CodeScopeName.DEFAULT;
			}
			
			FindingsSchema findingsSchema = codeScopeToFindingsSchemaMapping.getValueOrNull(codeScopeName); 
			if (findingsSchema == null) {
				// save findings as they are, if no FindingsSchema is present
				result.add(finding);
			} else {
				IndexFinding adaptedFinding = findingsSchema.adaptFinding(finding);
				// A null result from the schema drops the finding; it is counted per scope only
				// when a counter holder is passed, so the single-path overload drops silently.
				if (adaptedFinding != null) {
					result.add(adaptedFinding);
				} else if (droppedFindingTypes != null) {
					CounterSet<String> droppedInCodeScope = 
							droppedFindingTypes.getOrComputeValue(codeScopeName, scopeName -> new CounterSet<>());
					droppedInCodeScope.inc(finding.getTypeId());
				}
			}
		}

		// Sorting with the stable comparator gives each path a deterministic order in storage
		// regardless of input or adaptation order.
		result.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		return result;
	}

	/**
	 * Remove all findings for the combination of uniform paths and partition from the store. After completion the
	 * combination will be deleted from the finding set.
	 */
	public void removeFindingsForPartitionsAndPaths(String partition, List<String> uniformPaths) throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(CollectionUtils
				.unionSet(uniformPaths, Collections.singletonList(partition)));

		store.remove(makeKeys(abbreviationMap.get(partition), CollectionUtils
				.map(uniformPaths, abbreviationMap::get)));
	}


	/**
	 * Removes all findings for one or more partitions.
	 */
	public void removeFindingsForPartitions(List<String> partitions)
			throws StorageException {
		List<byte[]> prefixes = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			prefixes.add(makePartitionKeyPrefix(partition));
		}

		List<byte[]> keys = new ArrayList<>();
		// Prefix scans over the 4-byte partition prefix require range queries on the store.
		store.setAllowRangeQueries(true);
		// Every key beginning with the partition abbreviation is collected, which removes every
		// path of that partition in one pass.
		store.scanKeys(prefixes, new KeyCollectingCallback(keys));
		store.remove(keys);
	}

	/**
	 * Remove all findings for the combination of partition and path from the store. After completion the combination
	 * will be deleted from the finding set.
	 */
	public void removeFindingsForPartitionsAndPaths(Collection<PartitionAndPath> partitionsAndUniformPaths) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();

		Set<String> allStrings = new HashSet<>();
		partitionsAndUniformPaths.forEach(partitionAndPath -> {
			allStrings.add(partitionAndPath.getPartition());
			allStrings.add(partitionAndPath.getUniformPath());
		});
		// Partitions and paths share one abbreviation namespace, so a single set covers both.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(allStrings);

		for (PartitionAndPath entry : partitionsAndUniformPaths) {
			keysToRemove.add(makeAbbreviatedKey(abbreviationMap.get(entry.getPartition()), abbreviationMap.get(entry.getUniformPath())));
		}

		store.remove(keysToRemove);
	}

	/**
	 * Remove all finding for the specified uniform paths from all stored partitions.
	 */
	public void removeFindingsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		List<byte[]> deletionKeys = new ArrayList<>();

		// Only partitions registered in the partition list are covered; keys in unregistered
		// partitions are left alone.
		List<String> partitions = PartitionIndexUtils.getStoredPartitions(store);

		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(CollectionUtils
				.unionSet(uniformPaths, partitions));

		for (String partition : partitions) {
			// One key is built per partition and path, so n partitions and m paths give n*m
			// removals, even for combinations that were never stored.
			deletionKeys.addAll(makeKeys(abbreviationMap.get(partition), CollectionUtils.map(uniformPaths, abbreviationMap::get)));
		}

		store.remove(deletionKeys);
	}

	private static List<byte[]> makeKeys(int abbreviatedPartition, List<Integer> abbreviatedUniformPaths) {
		// The partition bytes are built once and shared by every key; concat is relied on to
		// produce a new array per key.
		byte[] partition = intToByteArray(abbreviatedPartition);
		return CollectionUtils.map(abbreviatedUniformPaths, abbreviatedPath -> {
			byte[] path = intToByteArray(abbreviatedPath);
			return concat(partition, path);
		});
	}

	/**
	 * Returns all findings of the back-end for each possible partition and path.
	 *
	 * @return a pair list that contains a list of {@link IndexFinding}s per partition per path.
	 */
	@VisibleForTesting
	public PairList<String, List<IndexFinding>> getAllUniformPathsAndFindings() throws StorageException {
		// Keys starting with the abbreviation of the partition-list marker belong to the partition
		// registry kept in the same store, not to findings, and would otherwise be decoded as
		// finding lists.
		byte[] abbreviatedPartition = intToByteArray(store.getAbbreviator().abbreviate("#-#partition-list#-#"));
		List<byte[]> keys = StorageUtils.listKeys(store).stream()
				.filter(key -> !ByteArrayUtils.isPrefix(abbreviatedPartition, key)).toList();
		return getUniformPathsAndFindingsForKeys(keys);
	}

	private PairList<String, List<IndexFinding>> getUniformPathsAndFindingsForKeys(List<byte[]> keys) throws StorageException {
		// Partition and path ints are resolved in one batch so the abbreviator is asked only once;
		// partition names are looked up but not returned.
		Set<Integer> allKeyAsInts = CollectionUtils.mapToSet(keys, ByteArrayUtils::readIntFromStartOfArray);
		// Offset 4 skips the partition int; each key yields its path abbreviation, kept in key
		// order so index i lines up with the value list returned by store.get(keys).
		List<Integer> uniformPathsAsInts = CollectionUtils.map(keys, key -> getIntFromByteArray(key, 4));
		allKeyAsInts.addAll(uniformPathsAsInts);
		Map<Integer, String> unabbreviationMap = store.getAbbreviator().buildUnabbreviationMap(allKeyAsInts);

		List<ArrayList<IndexFinding>> findingLists = StorageUtils.deserializeValues(store.get(keys));

		PairList<String, List<IndexFinding>> result = new PairList<>();
		for (int i = 0; i < uniformPathsAsInts.size(); i++) {
			result.add(unabbreviationMap.get(uniformPathsAsInts.get(i)), findingLists.get(i));
		}
		return result;
	}

	/**
	 * Returns the findings for the given partition and path.
	 * If the path has no findings and thereby has no mapping in the backend null is returned, otherwise the actual
	 * findings.
	 */
	public ArrayList<IndexFinding> getFindings(String partition, String uniformPath) throws StorageException {
		// A single-element lookup; the element is null when no key exists for the path, as the
		// comment above says.
		return getFindings(partition, Collections.singletonList(uniformPath)).get(0);
	}

	/**
	 * Returns the findings for the given partition and paths.
	 */
	public List<@Nullable ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths) throws StorageException {
		// Abbreviating a path that was never stored can create a new abbreviation; the key then
		// just matches nothing and its value comes back null.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(CollectionUtils
				.unionSet(uniformPaths, Collections.singletonList(partition)));

		return StorageUtils.deserializeValues(store.get(makeKeys(abbreviationMap.get(partition), CollectionUtils
				.map(uniformPaths, abbreviationMap::get))));
	}

	/**
	 * Returns all findings for the given partition.
	 *
	 * @return a pair list that contains a list of {@link IndexFinding}s per path.
	 */
	@VisibleForTesting
	public PairList<String, List<IndexFinding>> getFindingsInPartition(String partition) throws StorageException {
		// Filtering lists every key in the store and keeps those beginning with the 4-byte
		// partition int; this is a full scan, fine for tests only.
		byte[] abbreviatedPartition = intToByteArray(store.getAbbreviator().abbreviate(partition));
		List<byte[]> keys = StorageUtils.listKeys(store).stream()
				.filter(key -> ByteArrayUtils.isPrefix(abbreviatedPartition, key)).toList();
		return getUniformPathsAndFindingsForKeys(keys);
	}

	/**
	 * Creates the partition prefix in the keys.
	 */
	private byte[] makePartitionKeyPrefix(String partition) throws StorageException {
		return intToByteArray(store.getAbbreviator().abbreviate(partition));
	}

	/**
	 * Returns the findings for a list of {@link UniformPath}s.
	 */
	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return getFindings(partition, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Creates an array of size two containing the partition and the uniform path from a key.
	 */
	private String[] unabbreviateSingleKey(byte[] key) throws StorageException {
		int[] abbreviatedKeyParts = splitRawKey(key);
		// Index 0 is the partition and index 1 the path, matching the key layout built by
		// makeAbbreviatedKey.
		String partition = store.getAbbreviator().unabbreviate(abbreviatedKeyParts[0]);
		String uniformPath = store.getAbbreviator().unabbreviate(abbreviatedKeyParts[1]);
		return new String[]{partition, uniformPath};
	}

	private static int[] splitRawKey(byte[] rawKey) {
		// Keys are exactly two big-endian ints: partition abbreviation in bytes 0-3, path
		// abbreviation in bytes 4-7. A raw key of any other length, such as the 4-byte partition
		// marker, fails this assertion, so callers must filter markers first.
		CCSMAssert.isTrue(rawKey.length == 8, "Expected key size to be exactly 8 bytes (two integers)");
		return new int[]{readIntFromStartOfArray(rawKey), getIntFromByteArray(rawKey, 4)};
	}

	/**
	 * Returns a list of {@link PartitionAndPath} containing all partitions and uniform paths from the raw keys.
	 */
	public List<PartitionAndPath> getPartitionAndPathsForRawKeys(List<byte[]> rawKeys) throws StorageException {
		byte[] partitionMarkerPrefix = intToByteArray(store.getAbbreviator().abbreviate("#-#partition-list#-#"));
		List<PartitionAndPath> result = new ArrayList<>();
		for (byte[] rawKey : rawKeys) {
			// skip partition marker
			if (Arrays.equals(rawKey, partitionMarkerPrefix)) {
				continue;
			}
			String[] partitionAndPath = unabbreviateSingleKey(rawKey);
			result.add(new PartitionAndPath(partitionAndPath[0], partitionAndPath[1]));
		}
		return result;
	}

	/**
	 * Creates a key for storage from the abbreviations of the given strings. For testing purpose
	 */
	@VisibleForTesting
	public byte[] makeRawKey(String partition, String uniformPath) throws StorageException {
		// Using a set means a partition equal to the path is abbreviated once; both lookups still
		// resolve to the same int.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(new HashSet<>(Arrays
				.asList(uniformPath, partition)));
		return makeKeys(abbreviationMap.get(partition), Collections.singletonList(abbreviationMap.get(uniformPath)))
				.get(0);
	}

	/**
	 * Maps each uniform path in the given keys to its partition
	 */
	public ListMap<String, String> buildPartitionPathMapForRawKeys(List<byte[]> keys) throws StorageException {
		// The marker filter runs before splitRawKey, since marker keys are not 8 bytes and would
		// trip its assertion.
		byte[] partitionKey = intToByteArray(store.getAbbreviator().abbreviate("#-#partition-list#-#"));
		List<int[]> keysAsIntPairs = CollectionUtils
				.mapWithException(
						CollectionUtils.filter(keys, key -> !ByteArrayUtils.isPrefix(partitionKey, key)),
						rawKey -> splitRawKey((byte[]) rawKey));

		// All partition and path ints go into one set so they are resolved in a single
		// unabbreviation call.
		Set<Integer> allKeys = keysAsIntPairs.stream()
				.flatMapToInt(Arrays::stream).boxed().collect(Collectors.toSet());
		Map<Integer, String> intsToFullStrings = store.getAbbreviator().buildUnabbreviationMap(allKeys);

		ListMap<String, String> uniformPathsByPartitions = new ListMap<>();
		for (int[] keysAsIntPair : keysAsIntPairs) {
			uniformPathsByPartitions
					.add(intsToFullStrings.get(keysAsIntPair[0]), intsToFullStrings.get(keysAsIntPair[1]));
		}
		return uniformPathsByPartitions;
	}

}
