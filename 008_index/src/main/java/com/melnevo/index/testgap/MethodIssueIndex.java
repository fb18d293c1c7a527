package com.melnevo.index.testgap;

import com.melnevo.index.utils.MelnevoIssueIdDeserializer;
import com.melnevo.index.utils.MelnevoIssueIdSerializer;
import com.melnevo.wia.MelnevoIssueId;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index that maintains the following mappings for all parent commits involved in a test gap computation:
 * issue id -> {methods -> timestamp of last update to the mapping}
 * method -> {issue ids -> timestamp of last update to the mapping}
 * <p>
 * Methods without any issue are stored under separate per-method keys for the {@link #NO_ISSUE} pseudo-issue.
 */
@Index(name = MethodIssueIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS
}, valueClasses = MethodLocation.class)
public class MethodIssueIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "tga-method-issue";

	/**
	 * The pseudo-internal id of a pseudo-issue that aggregates all non-issue test gap entries.
	 */
	public static final String NO_ISSUE_INTERNAL_ID = "###no-connector###|[no-issue]";

	/** Pseudo-issue id used to represent the non-issue aggregate entry. */
	public static final MelnevoIssueId NO_ISSUE = MelnevoIssueId.fromInternalId(NO_ISSUE_INTERNAL_ID);

	/** Prefix used for method-location-based keys. */
	private static final byte[] PATH_PREFIX = new byte[] { 0 };

	/** Prefix used for issue keys. */
	private static final byte[] ISSUE_PREFIX = new byte[] { 1 };

	/**
	 * Prefix used to distinguish the aggregated non-issue test gap key from per-issue path keys.
	 */
	private static final byte[] NO_ISSUE_PATH_PREFIX = new byte[] { 2 };

	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/** Updates the index based on the changed methods from a new parent commit */
	public void updateMappings(List<MethodLocation> deletedMethods,
			Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {
		// Issue-keyed mappings are updated first because finding the issues affected by deleted
		// methods reads the path-keyed mappings. Once the path update below has removed those path
		// keys, the deleted methods' issues could no longer be found.
		updateIssueBasedMappings(deletedMethods, changedMethodToTimestampMapping);
		updatePathBasedMappings(deletedMethods, changedMethodToTimestampMapping);
	}

	/**
	 * Update the mapping from issue ids to sets of changed methods.
	 * <p>
	 * Deleted methods are removed from all issue-ID-based mappings.
	 */
	private void updateIssueBasedMappings(List<MethodLocation> deletedMethods,
			Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {
		List<MelnevoIssueId> affectedIssueIds = calculateAffectedIssueIds(deletedMethods,
				changedMethodToTimestampMapping);

		// The no-issue aggregate uses a separate key space and must be updated in a dedicated step. This step needs to
		// contain the deleted methods and the changed methods without issues.
		boolean noIssueAffected = affectedIssueIds.remove(NO_ISSUE);
		if (noIssueAffected) {
			updateNoIssueMappings(deletedMethods, changedMethodToTimestampMapping);
		}

		// With no real issue affected there is nothing to read or write, and the store is not
		// touched.
		if (affectedIssueIds.isEmpty()) {
			return;
		}

		List<Map<MethodLocation, Long>> mappings = getMappingsForRealIssueIds(affectedIssueIds);

		PairList<byte[], byte[]> dataToWrite = new PairList<>();
		for (int i = 0; i < affectedIssueIds.size(); i++) {
			MelnevoIssueId issueId = affectedIssueIds.get(i);
			Map<MethodLocation, Long> methodLocationToLastChangeTimestampMapping = mappings.get(i);

			// Deletions are applied before the changed methods, so a location that is both deleted
			// and changed ends up with its new timestamp.
			for (MethodLocation deletedMethod : deletedMethods) {
				methodLocationToLastChangeTimestampMapping.remove(deletedMethod);
			}

			changedMethodToTimestampMapping.forEach((changedMethod, changedMethodMapping) -> {
				if (changedMethodMapping.containsKey(issueId)) {
					methodLocationToLastChangeTimestampMapping.put(changedMethod.getNewMethod(),
							changedMethodMapping.get(issueId));
				} else if (changedMethod.isFirstParentAddition()) {
					methodLocationToLastChangeTimestampMapping.remove(changedMethod.getNewMethod());
				}
			});

			dataToWrite.add(makeIssueKey(issueId),
					serializeMethodToLastChangeTimestampMapping(methodLocationToLastChangeTimestampMapping));
		}
		store.put(dataToWrite);
	}

	/**
	 * Updates the dedicated aggregate no-issue key with fine-grained timestamps for changed methods without issues and
	 * removes entries for deleted methods and first-parent additions without issues.
	 */
	private void updateNoIssueMappings(List<MethodLocation> deletedMethods,
			Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {
		// Serializer for all locations that are turned into keys below
		List<MethodLocation> changedNewMethods = CollectionUtils.map(changedMethodToTimestampMapping.keySet(),
				MethodInfoDelta.ChangedMethod::getNewMethod);
		List<MethodLocation> allLocations = new ArrayList<>(deletedMethods.size() + changedNewMethods.size());
		allLocations.addAll(deletedMethods);
		allLocations.addAll(changedNewMethods);
		// The serializer is built over every location that becomes a key, deleted and changed
		// alike.
		var methodLocationSerializer = new MethodLocation.MethodLocationSerializer(store.getAbbreviator(), allLocations);

		// Collect keys of deleted methods and first-parent additions without issue for removal.
		List<byte[]> keysToRemove = new ArrayList<>();
		for (MethodLocation deletedMethod : deletedMethods) {
			keysToRemove.add(makeNoIssuePathKey(methodLocationSerializer.serialize(deletedMethod)));
		}
		PairList<byte[], byte[]> dataToWrite = new PairList<>();
		changedMethodToTimestampMapping.forEach((changedMethod, changedMethodMapping) -> {
			Long noIssueTimestamp = changedMethodMapping.get(NO_ISSUE);
			if (noIssueTimestamp != null) {
				byte[] key = makeNoIssuePathKey(methodLocationSerializer.serialize(changedMethod.getNewMethod()));
				dataToWrite.add(key, ByteArrayUtils.longToByteArray(noIssueTimestamp));
			} else if (changedMethod.isFirstParentAddition()) {
				byte[] key = makeNoIssuePathKey(methodLocationSerializer.serialize(changedMethod.getNewMethod()));
				keysToRemove.add(key);
			}
		});

		// Removals happen before puts, so written entries take precedence.
		store.remove(keysToRemove);
		store.put(dataToWrite);
	}

	private byte[] serializeMethodToLastChangeTimestampMapping(
			Map<MethodLocation, Long> methodLocationToLastChangeTimestampMapping) throws StorageException {

		// Serialize in sorted key order
		List<MethodLocation> sortedKeys = new ArrayList<>(methodLocationToLastChangeTimestampMapping.keySet());
		sortedKeys.sort(Comparator.naturalOrder());
		var methodLocationSerializer = new MethodLocation.MethodLocationSerializer(store.getAbbreviator(), sortedKeys);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (MethodLocation key : sortedKeys) {
			outputStream.writeBytes(methodLocationSerializer.serialize(key));
			outputStream.writeBytes(ByteArrayUtils.longToByteArray(methodLocationToLastChangeTimestampMapping.get(key)));
		}
		return outputStream.toByteArray();
	}

	private List<MelnevoIssueId> calculateAffectedIssueIds(List<MethodLocation> deletedMethods,
			Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {
		// Issues linked to deleted methods count as affected, so the deleted methods get removed
		// from those issues' entries.
		Set<MelnevoIssueId> affectedIssueIds = new HashSet<>(getIssuesFromPathBasedMappings(deletedMethods));
		// Every issue referenced by a changed method is affected, NO_ISSUE included. The caller
		// splits NO_ISSUE off afterward.
		changedMethodToTimestampMapping.values().stream().map(Map::keySet).forEach(affectedIssueIds::addAll);
		return new ArrayList<>(affectedIssueIds);
	}

	/**
	 * Update the mapping from method locations to a {@link Map} from {@link MelnevoIssueId} to timestamp.
	 */
	private void updatePathBasedMappings(List<MethodLocation> deletedMethods,
			Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssueId, Long>> addedOrChangedMethodToTimestampMapping)
			throws StorageException {

		var deletedMethodLocationSerializer = new MethodLocation.MethodLocationSerializer(store.getAbbreviator(), deletedMethods);
		// Deleted methods lose their whole path entry. Changed methods are rewritten in full with
		// the new mapping, not merged with the stored one.
		store.remove(CollectionUtils.map(deletedMethods,
				method -> makePathKey(deletedMethodLocationSerializer.serialize(method))));

		var methodLocationSerializer = new MethodLocation.MethodLocationSerializer(store.getAbbreviator(), CollectionUtils.map(addedOrChangedMethodToTimestampMapping.keySet(), mapping -> mapping.getNewMethod()));

		PairList<byte[], byte[]> dataToWrite = new PairList<>();
		for (MethodInfoDelta.ChangedMethod addedOrChangedMethod : addedOrChangedMethodToTimestampMapping.keySet()) {
			Map<MelnevoIssueId, Long> mapping = addedOrChangedMethodToTimestampMapping.get(addedOrChangedMethod);
			byte[] pathKey = makePathKey(methodLocationSerializer.serialize(addedOrChangedMethod.getNewMethod()));
			// A changed method with an empty mapping is stored as an empty value. A lookup then
			// returns an empty map for it, not null.
			dataToWrite.add(pathKey, serializeIssueUpdateMapping(new HashMap<>(mapping)));
		}
		store.put(dataToWrite);
	}

	private byte[] serializeIssueUpdateMapping(HashMap<MelnevoIssueId, Long> melnevoIssueIdLongHashMap)
			throws StorageException {
		var issueIdSerializer = new MelnevoIssueIdSerializer(store.getAbbreviator(),
				new ArrayList<>(melnevoIssueIdLongHashMap.keySet()));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (Map.Entry<MelnevoIssueId, Long> entry : melnevoIssueIdLongHashMap.entrySet()) {
			outputStream.writeBytes(issueIdSerializer.serialize(entry.getKey()));
			outputStream.writeBytes(ByteArrayUtils.longToByteArray(entry.getValue()));
		}
		return outputStream.toByteArray();
	}

	private static byte @NonNull [] makePathKey(byte @NonNull [] serializedMethodLocation) {
		return ByteArrayUtils.concat(PATH_PREFIX, serializedMethodLocation);
	}

	private static byte @NonNull [] makeNoIssuePathKey(byte @NonNull [] serializedMethodLocation) {
		return ByteArrayUtils.concat(NO_ISSUE_PATH_PREFIX, serializedMethodLocation);
	}

	/**
	 * Get the mappings for a list of method locations. Null entries are skipped.
	 */
	public Map<MethodLocation, Map<MelnevoIssueId, Long>> getMappingsForLocations(
			List<@Nullable MethodLocation> locations) throws StorageException {
		var methodLocationSerializer = new MethodLocation.MethodLocationSerializer(store.getAbbreviator(),
				locations);
		// Null locations are dropped, so the indices of the raw data line up with the non-null
		// list and not with the input.
		List<@NonNull MethodLocation> nonNullLocations = CollectionUtils.filterNullEntries(locations);
		List<byte[]> rawData = store.get(
				CollectionUtils.map(nonNullLocations, location -> makePathKey(methodLocationSerializer.serialize(location))));
		var issueIdDeserializer = new MelnevoIssueIdDeserializer(store.getAbbreviator());

		// All abbreviated string ids must be loaded into the deserializer before any entry is
		// decoded. That is why the raw data is walked twice.
		for (byte[] rawEntry : rawData) {
			collectAbbreviationIdsFromSerializedIssueIdToTimestampMap(rawEntry, issueIdDeserializer);
		}

		Map<MethodLocation, Map<MelnevoIssueId, Long>> mappings = HashMap.newHashMap(rawData.size());
		for (int i = 0; i < rawData.size(); i++) {
			HashMap<MelnevoIssueId, Long> mapping = deserializeIssueIdToTimestampMap(rawData.get(i), issueIdDeserializer);
			// Locations without a stored entry are left out of the result instead of mapping to
			// null.
			if (mapping != null) {
				mappings.put(nonNullLocations.get(i), mapping);
			}
		}
		return mappings;
	}

	private static @Nullable HashMap<MelnevoIssueId, Long> deserializeIssueIdToTimestampMap(byte @Nullable [] rawEntry,
			MelnevoIssueIdDeserializer issueIdDeserializer) throws StorageException {
		if (rawEntry == null) {
			return null;
		}

		HashMap<MelnevoIssueId, Long> deserializedMap = new HashMap<>();
		int offset = 0;
		// Issue ids are variable-length, so each one's length is read from the data before
		// skipping the 8-byte timestamp that follows it.
		while (offset < rawEntry.length) {
			MelnevoIssueId issueId = issueIdDeserializer.deserialize(rawEntry, offset);
			offset += MelnevoIssueIdDeserializer.getEntryLength(rawEntry, offset);

			Long timestamp = ByteArrayUtils.getLongFromByteArray(rawEntry, offset);
			offset += Long.BYTES;

			deserializedMap.put(issueId, timestamp);
		}
		return deserializedMap;
	}

	private static void collectAbbreviationIdsFromSerializedIssueIdToTimestampMap(byte @Nullable [] rawEntry,
			MelnevoIssueIdDeserializer issueIdDeserializer) {
		if (rawEntry == null) {
			return;
		}

		int offset = 0;
		// The stepping here must stay identical to the decoding loop, or the offsets of later
		// entries drift.
		while (offset < rawEntry.length) {
			issueIdDeserializer.extractStringIdsToLoadIntoUnAbbreviationMap(rawEntry, offset);
			offset += MelnevoIssueIdDeserializer.getEntryLength(rawEntry, offset);
			offset += Long.BYTES;
		}
	}

	/**
	 * Get the mapping for a single method location.
	 */
	Map<MelnevoIssueId, Long> getMappingForLocation(MethodLocation location) throws StorageException {
		var methodLocationSerializer = new MethodLocation.MethodLocationSerializer(store.getAbbreviator(),
				Collections.singletonList(location));
		byte[] rawData = store.get(makePathKey(methodLocationSerializer.serialize(location)));
		var issueIdDeserializer = new MelnevoIssueIdDeserializer(store.getAbbreviator());

		collectAbbreviationIdsFromSerializedIssueIdToTimestampMap(rawData, issueIdDeserializer);

		// Returns null when no entry is stored for the location.
		return deserializeIssueIdToTimestampMap(rawData, issueIdDeserializer);
	}

	/**
	 * Gets the inverse mapping (method -> timestamp) for a collection of {@link MelnevoIssueId}s.
	 * <p>
	 * When the special {@link #NO_ISSUE} pseudo-id is included in the collection, the returned map also contains an
	 * entry mapping {@link #NO_ISSUE} to the no-issue mapping.
	 */
	public Map<MelnevoIssueId, Map<MethodLocation, Long>> getMappingsForIssueIds(
			List<@NonNull MelnevoIssueId> issueIds) throws StorageException {
		// Deduplicate real issue ids, keeping their order.
		Set<MelnevoIssueId> uniqueRealIssueIds = new LinkedHashSet<>();
		boolean noIssueRequested = false;
		for (MelnevoIssueId issueId : issueIds) {
			// NO_ISSUE lives in per-method keys, not under an issue key, so it is read separately
			// through a prefix scan.
			if (NO_ISSUE.equals(issueId)) {
				noIssueRequested = true;
				continue;
			}
			uniqueRealIssueIds.add(issueId);
		}

		Map<MelnevoIssueId, Map<MethodLocation, Long>> result = HashMap.newHashMap(
				uniqueRealIssueIds.size() + (noIssueRequested ? 1 : 0));

		if (!uniqueRealIssueIds.isEmpty()) {
			List<MelnevoIssueId> realIssueIdList = new ArrayList<>(uniqueRealIssueIds);
			List<Map<MethodLocation, Long>> realMappings = getMappingsForRealIssueIds(realIssueIdList);
			for (int i = 0; i < realIssueIdList.size(); i++) {
				result.put(realIssueIdList.get(i), realMappings.get(i));
			}
		}

		if (noIssueRequested) {
			result.put(NO_ISSUE, readNoIssueMapping());
		}

		return result;
	}

	/**
	 * Reads method location -> timestamp mappings for a list of real (non-{@link #NO_ISSUE}) issue IDs. Position in
	 * result corresponds to position in issueIds
	 */
	private List<Map<MethodLocation, Long>> getMappingsForRealIssueIds(List<@NonNull MelnevoIssueId> issueIds)
			throws StorageException {
		List<byte[]> rawData = store.get(CollectionUtils.map(issueIds, MethodIssueIndex::makeIssueKey));
		// An empty list is returned here, so callers that index by position must not rely on its
		// size matching in this case.
		if (rawData == null) {
			return CollectionUtils.emptyList();
		}
		var methodLocationDeserializer = new MethodLocation.MethodLocationDeserializer(store.getAbbreviator());

		// This first pass only registers string ids, so that the decoding pass below can resolve
		// abbreviations for every entry in one go.
		for (byte[] rawEntry : rawData) {
			collectUniformPathIdsForMethodLocationToLastUpdatedTimestampMap(rawEntry, methodLocationDeserializer);
		}

		List<Map<MethodLocation, Long>> mappings = new ArrayList<>();
		for (byte[] rawEntry : rawData) {
			// A missing issue entry decodes to an empty, mutable map. Callers add to and remove
			// from it directly.
			mappings.add(deserializeMethodLocationToLastUpdatedTimestampMap(rawEntry, methodLocationDeserializer));
		}

		return mappings;
	}

	/**
	 * Reads the aggregated no-issue mapping (method location -> timestamp) by retrieving all entries that start with
	 * the no-issue prefix.
	 */
	private Map<MethodLocation, Long> readNoIssueMapping() throws StorageException {
		// Every no-issue key starts with the prefix 2. This prefix is distinct from the path
		// prefix 0 and the issue prefix 1, so the scan never returns entries from the other key
		// spaces.
		PairList<byte[], byte[]> rawEntries = store.getEntriesStartingWith(NO_ISSUE_PATH_PREFIX);
		var methodLocationDeserializer = new MethodLocation.MethodLocationDeserializer(store.getAbbreviator());

		// The path key itself holds the serialized location after the one-byte prefix, which is
		// why the offset is the prefix length. The value holds only the 8-byte timestamp.
		for (int i = 0; i < rawEntries.size(); i++) {
			methodLocationDeserializer.extractStringIdsToLoadIntoUnAbbreviationMap(rawEntries.getFirst(i),
					NO_ISSUE_PATH_PREFIX.length);
		}

		Map<MethodLocation, Long> mapping = HashMap.newHashMap(rawEntries.size());
		for (int i = 0; i < rawEntries.size(); i++) {
			MethodLocation location = methodLocationDeserializer.deserialize(rawEntries.getFirst(i),
					NO_ISSUE_PATH_PREFIX.length);
			long timestamp = ByteArrayUtils.getLongFromByteArray(rawEntries.getSecond(i), 0);
			mapping.put(location, timestamp);
		}
		return mapping;
	}

	/**
	 * Loads the string ids of all serialized {@link MethodLocation}s in the byte array into the deserializer, so that
	 * the {@link MethodLocation}s can be de-serialized afterward.
	 */
	private static void collectUniformPathIdsForMethodLocationToLastUpdatedTimestampMap(byte[] rawEntry,
			MethodLocation.MethodLocationDeserializer methodLocationDeserializer) {
		if (rawEntry == null) {
			return;
		}

		// Each entry is a 12-byte serialized method location followed by an 8-byte timestamp
		for (int offset = 0; offset < rawEntry.length; offset += 12 + Long.BYTES) {
			methodLocationDeserializer.extractStringIdsToLoadIntoUnAbbreviationMap(rawEntry, offset);
		}
	}

	private static Map<MethodLocation, Long> deserializeMethodLocationToLastUpdatedTimestampMap(byte[] rawEntry,
			MethodLocation.MethodLocationDeserializer methodLocationDeserializer) throws StorageException {
		Map<MethodLocation, Long> mapping = new HashMap<>();
		if (rawEntry == null) {
			return mapping;
		}

		// This uses the same 20-byte stride as the string id collection above. The timestamp
		// starts 12 bytes into each record, so the record at offset 40 has its timestamp at 52.
		for (int offset = 0; offset < rawEntry.length; offset += 12 + Long.BYTES) {
			MethodLocation location = methodLocationDeserializer.deserialize(rawEntry, offset);
			Long lastChangeTimestamp = ByteArrayUtils.getLongFromByteArray(rawEntry,
					offset + 12);
			mapping.put(location, lastChangeTimestamp);
		}
		return mapping;
	}

	/**
	 * Get issues for the given method locations from the method location -> Map<MelnevoIssueId, Long> mapping.
	 */
	public Set<MelnevoIssueId> getIssuesFromPathBasedMappings(List<MethodLocation> methods)
			throws StorageException {
		return getMappingsForLocations(methods)
				.values().stream()
				.flatMap(mapping -> mapping.keySet().stream())
				.collect(Collectors.toSet());
	}

	/**
	 * Gets the method mapping for a given issue ID. Returns null if no mapping is stored for that issue.
	 * <p>
	 * This is only used for unit tests.
	 */
	@TestOnly
	public @Nullable Map<MethodLocation, Long> getMappingForIssueId(@NonNull MelnevoIssueId issueId) throws StorageException {
		if (NO_ISSUE.equals(issueId)) {
			Map<MethodLocation, Long> mapping = readNoIssueMapping();
			// An empty no-issue mapping is reported as null, matching the missing-key case for
			// real issues.
			return mapping.isEmpty() ? null : mapping;
		}

		byte[] rawMapping = store.get(makeIssueKey(issueId));
		if (rawMapping == null) {
			return null;
		}

		var methodLocationDeserializer = new MethodLocation.MethodLocationDeserializer(store.getAbbreviator());
		collectUniformPathIdsForMethodLocationToLastUpdatedTimestampMap(rawMapping, methodLocationDeserializer);
		return deserializeMethodLocationToLastUpdatedTimestampMap(rawMapping, methodLocationDeserializer);
	}

	private static byte @NonNull [] makeIssueKey(@NonNull MelnevoIssueId issueId) {
		// Issue keys use the raw internal id and not the abbreviator, unlike the location-based
		// keys.
		return ByteArrayUtils.concat(ISSUE_PREFIX, StringUtils.stringToBytes(issueId.getInternalId()));
	}
}
