/*
 * Stores the impacted tests of a branch, each keyed by its partition and uniform path in
 * abbreviated form, with its ImpactReason packed into a compact byte value. Writes first gather
 * every string that needs an abbreviation, build one abbreviation map, and then encode keys and
 * values with it. Reads scan raw entries, gather every abbreviated id found in both keys and
 * values, resolve them in one call, and only then decode. Both directions depend on the same fixed
 * layout: an 8-byte key, and a value made of a 12-byte header followed by 16-byte method records.
 */
package com.melnevo.index.testimpact;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Index for a commit's impacted tests. The index maps impacted tests onto their impact reason. */
@Index(name = ImpactedTestsIndex.INDEX_NAME,
		options = {EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = {String.class, ImpactReason.class, MethodId.class})
public class ImpactedTestsIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "impacted-tests";

	/** Constructor. */
	public ImpactedTestsIndex(IStore store) {
		super(store);
	}

	// The stored value for each key is built only from the given ImpactReason, so any merging with
	// earlier reasons must already have happened. One abbreviation map is built up front because
	// both makeKey and serializeImpactReason look up strings in it, so every string they use has
	// to be in it.
	void insertOrReplaceImpactedTests(
			Map<PartitionAndPath, ImpactReason> impactedTests) throws StorageException {
		var uniformPaths = collectUniformPaths(impactedTests);
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(uniformPaths);

		PairList<byte[], byte[]> entries = new PairList<>();
		for (var impactedTestEntry : impactedTests.entrySet()) {
			PartitionAndPath test = impactedTestEntry.getKey();
			byte[] serializedImpactReason = serializeImpactReason(impactedTestEntry.getValue(), abbreviationMap);
			entries.add(makeKey(test.getPartition(), test.getUniformPath(), abbreviationMap), serializedImpactReason);
		}
		store.put(entries);
	}

	// Besides the partition and test path used in the key, it also takes the uniform path of every
	// changed method, because serializeImpactReason abbreviates those paths as well.
	private static Set<String> collectUniformPaths(Map<PartitionAndPath, ImpactReason> impactedTests) {
		Set<String> uniformPathsAndPartitions = new HashSet<>();
		for (var entry : impactedTests.entrySet()) {
			uniformPathsAndPartitions.add(entry.getKey().getUniformPath());
			uniformPathsAndPartitions.add(entry.getKey().getPartition());

			HashMap<MethodId, Long> changedMethods = entry.getValue().getChangedMethods();
			for (MethodId reason : changedMethods.keySet()) {
				uniformPathsAndPartitions.add(reason.getUniformPath());
			}
		}
		return uniformPathsAndPartitions;
	}

	// The key is 8 bytes: the 4-byte partition id, then the 4-byte uniform path id. Putting the
	// partition first gives all tests of one partition the same leading 4 bytes.
	private static byte[] makeKey(String partition, String uniformPath, Map<String, Integer> abbreviationMap) {
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviationMap.get(partition)),
				ByteArrayUtils.intToByteArray(abbreviationMap.get(uniformPath)));
	}

	/**
	 * Retrieves all impacted tests and their impact reasons for the given partitions.
	 */
	public Map<PartitionAndPath, ImpactReason> getAllImpactedTestsOnPartitions(List<String> partitions)
			throws StorageException {
		// Each partition is abbreviated to a 4-byte id, which matches the first half of every key
		// that makeKey writes for that partition.
		PairList<byte[], byte[]> scannedResults = new PairList<>();
		store.setAllowRangeQueries(true);
		store.scan(
				store.getAbbreviator().abbreviate(partitions).stream().map(ByteArrayUtils::intToByteArray).toList(),
				new KeyValueCollectingCallback(scannedResults));
		return deserializeRawResults(scannedResults);
	}

	private @NonNull Map<PartitionAndPath, ImpactReason> deserializeRawResults(PairList<byte[], byte[]> scannedResults) throws StorageException {
		// All ids are resolved in one batch before decoding, so each entry can then be decoded by
		// plain map lookups.
		Map<Integer, String> unabbreviationMap = createUnabbreviationMap(scannedResults, store.getAbbreviator());
		Map<PartitionAndPath, ImpactReason> result = new HashMap<>();
		for (var keyAndValue : scannedResults) {
			// Key bytes 0 to 3 hold the partition id and bytes 4 to 7 hold the uniform path id,
			// mirroring makeKey.
			result.put(new PartitionAndPath(
					unabbreviationMap.get(ByteArrayUtils.readIntFromStartOfArray(keyAndValue.getFirst())),
					unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(keyAndValue.getFirst(), 4))), deserializeImpactReason(keyAndValue.getSecond(), unabbreviationMap));
		}
		return result;
	}

	public Map<PartitionAndPath, ImpactReason> getAllImpactedTests() throws StorageException {
		PairList<byte[], byte[]> scannedResults = new PairList<>();
		store.setAllowRangeQueries(true);
		// Scanning with an empty key covers the whole index, unlike the per-partition scan above.
		store.scan(new byte[0], new KeyValueCollectingCallback(scannedResults));
		return deserializeRawResults(scannedResults);
	}

	// Reverses serializeImpactReason, turning the -1 markers back into null. For example, a
	// 44-byte value has a 12-byte header plus two 16-byte records, so the loop reads offsets 12
	// and 28 and yields two changed methods.
	private static ImpactReason deserializeImpactReason(byte[] value, Map<Integer, String> unabbreviationMap) {
		int currentOffSet = 0;
		Long timestampOfLastChange = ByteArrayUtils.getLongFromByteArray(value, currentOffSet);
		if (timestampOfLastChange == -1L) {
			timestampOfLastChange = null;
		}

		currentOffSet += 8;
		ETestExecutionResult lastTestExecutionResult = null;
		int ordinal = ByteArrayUtils.getIntFromByteArray(value, currentOffSet);
		if (ordinal != -1) {
			// The stored ordinal indexes values() directly, so the order of ETestExecutionResult
			// constants must be the same when reading as when the value was written.
			lastTestExecutionResult = ETestExecutionResult.values()[ordinal];
		}

		currentOffSet += 4;
		HashMap<MethodId, Long> changedMethods = new HashMap<>();
		for (int i = currentOffSet; i < value.length; i += 16) {
			String uniformPath = unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(value, i));
			int methodId = ByteArrayUtils.getIntFromByteArray(value, i + 4);
			long timestamp = ByteArrayUtils.getLongFromByteArray(value, i + 8);
			changedMethods.put(new MethodId(uniformPath, methodId), timestamp);
		}
		return new ImpactReason(timestampOfLastChange, changedMethods, lastTestExecutionResult);
	}

	private static Map<Integer, String> createUnabbreviationMap(PairList<byte[], byte[]> serializedEntries,
															   StorageStringAbbreviator abbreviator)
			throws StorageException {
		Set<Integer> ids = new HashSet<>();
		for (var entry : serializedEntries) {
			var partitionId = ByteArrayUtils.readIntFromStartOfArray(entry.getFirst());
			var uniformPathId = ByteArrayUtils.getIntFromByteArray(entry.getFirst(), 4);
			ids.add(partitionId);
			ids.add(uniformPathId);
			// Starts at 12 to skip the 8-byte timestamp and the 4-byte ordinal. The first 4 bytes
			// of each 16-byte record are the abbreviated uniform path, and these ids must be
			// resolved together with the key ids.
			for (int i = 12; i < entry.getSecond().length; i += 16) {
				ids.add(ByteArrayUtils.getIntFromByteArray(entry.getSecond(), i));
			}
		}

		return abbreviator.buildUnabbreviationMap(ids);
	}

	// Only keys are encoded here, so the abbreviation map needs just partitions and test paths,
	// with no method paths.
	public void removeCoverageUnits(Collection<PartitionAndPath> tests) throws StorageException {
		Map<String, Integer> abbreviationMap = store
				.getAbbreviator()
				.buildAbbreviationMap(collectUniformPaths(tests));

		List<byte[]> keysToRemove = new ArrayList<>();
		for (var test : tests) {
			keysToRemove.add(makeKey(test.getPartition(), test.getUniformPath(), abbreviationMap));
		}
		store.remove(keysToRemove);
	}

	// This overload gathers only the strings a key needs, unlike the map-based one used when
	// writing values.
	private static Set<String> collectUniformPaths(Collection<PartitionAndPath> tests) {
		Set<String> uniformPathsAndPartitions = new HashSet<>();
		for (var partitionAndPath : tests) {
			uniformPathsAndPartitions.add(partitionAndPath.getUniformPath());
			uniformPathsAndPartitions.add(partitionAndPath.getPartition());
		}
		return uniformPathsAndPartitions;
	}

	/**
	 * Layout: timestamp of last change (8 bytes, -1 for none), result ordinal (4 bytes, -1 for none), then per changed
	 * method its abbreviated uniform path (4 bytes), method id (4 bytes) and timestamp (8 bytes).
	 */
	private static byte[] serializeImpactReason(ImpactReason impactReason, Map<String, Integer> abbreviationMap) {
		// Writes the fields in the order that deserializeImpactReason and createUnabbreviationMap
		// read them. A reason from testResultOf, with no timestamp and no methods, yields exactly
		// 12 bytes: a long -1 followed by the result ordinal.
		var outputStream = new ByteArrayOutputStream();
		Long timestampOfLastChange = impactReason.getTimestampOfLastChange();
		if (timestampOfLastChange == null) {
			timestampOfLastChange = -1L;
		}
		outputStream.writeBytes(ByteArrayUtils.longToByteArray(timestampOfLastChange));

		ETestExecutionResult lastTestExecutionResult = impactReason.getLastTestExecutionResult();
		int ordinal = -1;
		if (lastTestExecutionResult != null) {
			ordinal = lastTestExecutionResult.ordinal();
		}
		outputStream.writeBytes(ByteArrayUtils.intToByteArray(ordinal));

		HashMap<MethodId, Long> methods = impactReason.getChangedMethods();
		for (var entry : methods.entrySet()) {
			// Method paths must be in abbreviationMap, which collectUniformPaths ensures by adding
			// every changed method's uniform path.
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(abbreviationMap.get(entry.getKey().getUniformPath())));
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(entry.getKey().getId()));
			outputStream.writeBytes(ByteArrayUtils.longToByteArray(entry.getValue()));
		}

		return outputStream.toByteArray();
	}
}
