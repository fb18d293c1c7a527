package com.melnevo.index.testgap;

import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;
import com.melnevo.index.testgap.MethodLocation.MethodLocationDeserializer;
import com.melnevo.index.testgap.MethodLocation.MethodLocationSerializer;
import com.melnevo.index.utils.MelnevoIssueIdDeserializer;
import com.melnevo.index.utils.MelnevoIssueIdSerializer;
import com.melnevo.wia.MelnevoIssueId;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * Index for mapping {@link MethodLocation}s to {@link MelnevoIssueId}s with last change timestamps and vice versa.
 * Path based entries map a method location to issue IDs and timestamps, issue based entries map an issue ID to method
 * locations and timestamps.
 */
@Index(name = MethodIssueIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS
}, valueClasses = {
		MethodLocation.class
})
public class MethodIssueIndex extends IndexBase implements IProjectIndex {

	// Name under which this index is registered with the store; changing it detaches the index
	// from data already written under the old name.
	public static final String INDEX_NAME = "tga-method-issue";
	/**
	 * The internal ID for the {@link MelnevoIssueId} used for changes that are not associated with any issue.
	 */
	public static final String NO_ISSUE_INTERNAL_ID = "###no-connector###|[no-issue]";

	// Sentinel issue ID that changes without any associated issue are recorded under, so that such
	// methods still get path and issue entries.
	public static final MelnevoIssueId NO_ISSUE = MelnevoIssueId.fromInternalId(NO_ISSUE_INTERNAL_ID);

	/**
	 * 1-byte key prefix for the path based mappings (method location -> issue IDs and timestamps).
	 */
	private static final byte[] PATH_PREFIX = {0};
	/**
	 * 1-byte key prefix for the issue based mappings (issue ID -> method locations and timestamps).
	 */
	private static final byte[] ISSUE_PREFIX = {1};

	// The store passed here backs both key families, told apart by PATH_PREFIX and ISSUE_PREFIX.
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	// Issue based mappings must be updated first: finding affected issues reads the path entries
	// of deleted methods, which updatePathBasedMappings then removes.
	public void updateMappings(List<MethodLocation> deletedMethods,
							   Map<ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping) throws StorageException {
		updateIssueBasedMappings(deletedMethods, changedMethodToTimestampMapping);
		updatePathBasedMappings(deletedMethods, changedMethodToTimestampMapping);
	}

	/**
	 * Updates the mapping Issue ID -> Sorted List of Method Location.
	 */
	private void updateIssueBasedMappings(List<MethodLocation> deletedMethods,
										  Map<ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampsMapping) throws StorageException {
		// Includes issues of deleted methods, read from their still existing path entries, so
		// those methods can be dropped from each issue's list.
		List<MelnevoIssueId> affectedIssueIds = calculateAffectedIssueIds(deletedMethods,
				changedMethodToTimestampsMapping);
		// Same order as affectedIssueIds; index i of both lists refers to the same issue. Missing
		// entries come back as empty maps.
		List<Map<MethodLocation, Long>> mappings = getMappingsForIssueIds(affectedIssueIds);

		PairList<byte[], byte[]> dataToWrite = new PairList<>();
		for (int i = 0; i < affectedIssueIds.size(); i++) {
			MelnevoIssueId issueId = affectedIssueIds.get(i);
			// Copied into a TreeMap so serialization writes method locations in sorted order.
			TreeMap<MethodLocation, Long> methodLocationToLastChangeTimestampMapping = new TreeMap<>(mappings.get(i));

			for (MethodLocation deletedMethod : deletedMethods) {
				methodLocationToLastChangeTimestampMapping.remove(deletedMethod);
			}

			// A changed method carrying this issue gets its timestamp overwritten with the new
			// one; it is never merged with the stored value here.
			changedMethodToTimestampsMapping.forEach((changedMethod, changedMethodMapping) -> {
				if (changedMethodMapping.containsKey(issueId)) {
					methodLocationToLastChangeTimestampMapping.put(changedMethod.getNewMethod(),
							changedMethodMapping.get(issueId));
					// Otherwise a method added relative to the first parent is no longer associated with this issue.
				} else if (changedMethod.isFirstParentAddition()) {
					methodLocationToLastChangeTimestampMapping.remove(changedMethod.getNewMethod());
				}
			});

			// The whole value for the issue is rewritten; an issue left with no methods is stored
			// as an empty byte array rather than removed.
			dataToWrite.add(makeIssueKey(issueId),
					serializeMethodToLastChangeTimestampMapping(methodLocationToLastChangeTimestampMapping));
		}

		// Single batch write for all affected issues.
		store.put(dataToWrite);
	}

	/**
	 * We use a treemap here to ensure sorted ordering. We store the TreeMap as a byte array which consists of
	 * <li>{@link MethodLocation} (12 bytes)</li>
	 * <li>{@link Long} (8 bytes)</li>
	 */
	private byte[] serializeMethodToLastChangeTimestampMapping(
			TreeMap<MethodLocation, Long> methodLocationToLastChangeTimestampMapping) throws StorageException {
		// The serializer is built with all keys up front, so it can set up abbreviations for them
		// before serialize is called.
		MethodLocationSerializer methodLocationSerializer = new MethodLocationSerializer(store.getAbbreviator(),
				new ArrayList<>(methodLocationToLastChangeTimestampMapping.keySet()));

		// Each entry takes 12 bytes of location plus 8 bytes of timestamp, e.g. three methods give
		// 60 bytes; the readers rely on this fixed 20-byte stride.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (Map.Entry<MethodLocation, Long> entry : methodLocationToLastChangeTimestampMapping.entrySet()) {
			outputStream.writeBytes(methodLocationSerializer.serialize(entry.getKey()));
			outputStream.writeBytes(ByteArrayUtils.longToByteArray(entry.getValue()));
		}
		return outputStream.toByteArray();
	}

	/**
	 * Calculates the affected {@link MelnevoIssueId}s that the update must be performed for.
	 */
	private List<MelnevoIssueId> calculateAffectedIssueIds(List<MethodLocation> deletedMethods,
															 Map<ChangedMethod, Map<MelnevoIssueId, Long>> addedOrChangedMethodToTimestampsMapping)
			throws StorageException {
		// A set, so an issue found on several methods is updated only once.
		Set<MelnevoIssueId> affectedIssueIds = new HashSet<>(getIssuesFromPathBasedMappings(deletedMethods));
		addedOrChangedMethodToTimestampsMapping.values().stream().map(Map::keySet).forEach(affectedIssueIds::addAll);
		return new ArrayList<>(affectedIssueIds);
	}

	// Path entries are replaced whole, not merged: the caller passes the complete issue to
	// timestamp map for each new method location.
	private void updatePathBasedMappings(List<MethodLocation> deletedMethods,
										 Map<ChangedMethod, Map<MelnevoIssueId, Long>> addedOrChangedMethodToTimestampMapping) throws StorageException {
		// Deleted locations need their own serializer because they are not among the changed
		// methods' new locations.
		MethodLocationSerializer deletedMethodLocationSerializer = new MethodLocationSerializer(
				store.getAbbreviator(), deletedMethods);
		// Removal runs before the put, so a location that is both deleted and re-added keeps the
		// newly written entry.
		store.remove(CollectionUtils.map(deletedMethods,
				method -> makePathKey(deletedMethodLocationSerializer.serialize(method))));

		MethodLocationSerializer methodLocationSerializer = new MethodLocationSerializer(
				store.getAbbreviator(),
				CollectionUtils.map(addedOrChangedMethodToTimestampMapping.keySet(), ChangedMethod::getNewMethod));

		PairList<byte[], byte[]> dataToWrite = new PairList<>();
		for (ChangedMethod addedOrChangedMethod : addedOrChangedMethodToTimestampMapping.keySet()) {
			Map<MelnevoIssueId, Long> mapping = addedOrChangedMethodToTimestampMapping.get(addedOrChangedMethod);
			byte[] pathKey = makePathKey(methodLocationSerializer.serialize(addedOrChangedMethod.getNewMethod()));
			// Entries of this value have variable length, since issue IDs are serialized by
			// MelnevoIssueIdSerializer; readers use getEntryLength to step through.
			dataToWrite.add(pathKey, serializeIssueUpdateMapping(new HashMap<>(mapping)));
		}
		store.put(dataToWrite);
	}

	/** Stores {@link MelnevoIssueId} to timestamp mapping for a single method (location). */
	private byte[] serializeIssueUpdateMapping(HashMap<MelnevoIssueId, Long> issueIdToTimestampMapping)
			throws StorageException {
		MelnevoIssueIdSerializer issueIdSerializer = new MelnevoIssueIdSerializer(store.getAbbreviator(),
				new ArrayList<>(issueIdToTimestampMapping.keySet()));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (Map.Entry<MelnevoIssueId, Long> entry : issueIdToTimestampMapping.entrySet()) {
			outputStream.writeBytes(issueIdSerializer.serialize(entry.getKey()));
			outputStream.writeBytes(ByteArrayUtils.longToByteArray(entry.getValue()));
		}

		return outputStream.toByteArray();
	}

	private static byte @NonNull [] makePathKey(byte @NonNull [] serializedMethodLocation) {
		return ByteArrayUtils.concat(PATH_PREFIX, serializedMethodLocation);
	}

	/**
	 * Returns mappings from method (location) to issue-ID -> timestamp pairs. Locations without an entry in this index
	 * are not contained in the result.
	 */
	public Map<MethodLocation, Map<MelnevoIssueId, Long>> getMappingsForLocations(List<@Nullable MethodLocation> locations)
			throws StorageException {
		// The serializer receives the list including null entries, while only the non-null
		// locations are looked up.
		MethodLocationSerializer methodLocationSerializer = new MethodLocationSerializer(store.getAbbreviator(),
				locations);
		List<@NonNull MethodLocation> nonNullLocations = CollectionUtils.filterNullEntries(locations);
		// rawData lines up with nonNullLocations by index, which the later loop relies on when
		// pairing results with locations.
		List<byte[]> rawData = store
				.get(CollectionUtils.map(nonNullLocations,
						location -> makePathKey(methodLocationSerializer.serialize(location))));

		MelnevoIssueIdDeserializer issueIdDeserializer = new MelnevoIssueIdDeserializer(store.getAbbreviator());
		// Collects strings to load
		for (byte[] rawEntry : rawData) {
			// All abbreviation IDs are collected in a first pass so the deserializer can resolve
			// them together before any entry is decoded.
			collectAbbreviationIdsFromSerializedIssueIdToTimestampMap(rawEntry, issueIdDeserializer);
		}

		// Loads the actual mapping
		Map<MethodLocation, Map<MelnevoIssueId, Long>> mappings = new HashMap<>(rawData.size());
		for (int i = 0; i < rawData.size(); i++) {
			HashMap<MelnevoIssueId, Long> mapping = deserializeIssueIdToTimestampMap(rawData.get(i),
					issueIdDeserializer);
			// A null raw entry means no stored mapping, so that location is left out of the
			// result.
			if (mapping != null) {
				mappings.put(nonNullLocations.get(i), mapping);
			}
		}
		return mappings;
	}

	private static @Nullable HashMap<MelnevoIssueId, Long> deserializeIssueIdToTimestampMap(
			byte @Nullable [] rawEntry, MelnevoIssueIdDeserializer issueIdDeserializer) throws StorageException {
		// A missing key yields null instead of an empty map, so callers can tell "never stored"
		// from "stored but empty".
		if (rawEntry == null) {
			return null;
		}

		HashMap<MelnevoIssueId, Long> deserializedMap = new HashMap<>();
		int offset = 0;
		while (offset < rawEntry.length) {
			MelnevoIssueId issueId = issueIdDeserializer.deserialize(rawEntry, offset);
			// Issue ID entries vary in length, so the next offset comes from the entry itself and
			// is then followed by an 8-byte timestamp.
			offset += MelnevoIssueIdDeserializer.getEntryLength(rawEntry, offset);
			Long timestamp = ByteArrayUtils.getLongFromByteArray(rawEntry, offset);
			offset += 8;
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
		while (offset < rawEntry.length) {
			issueIdDeserializer.extractStringIdsToLoadIntoUnAbbreviationMap(rawEntry, offset);
			// Must advance exactly like deserializeIssueIdToTimestampMap, or later entries would
			// be read from the wrong offsets.
			offset += MelnevoIssueIdDeserializer.getEntryLength(rawEntry, offset);
			// skip the long
			offset += 8;
		}
	}

	/**
	 * Returns mapping from given method location to corresponding mapping of issue-ID -> timestamp pairs.
	 * If there is no mapping in this index {@code null} is returned.
	 */
	Map<MelnevoIssueId, Long> getMappingForLocation(MethodLocation location) throws StorageException {
		// Single-location variant of getMappingsForLocations, doing the same two passes: collect
		// abbreviation IDs, then decode.
		MethodLocationSerializer methodLocationSerializer = new MethodLocationSerializer(store.getAbbreviator(),
				Collections.singletonList(location));
		byte[] rawData = store.get(makePathKey(methodLocationSerializer.serialize(location)));

		MelnevoIssueIdDeserializer issueIdDeserializer = new MelnevoIssueIdDeserializer(store.getAbbreviator());
		collectAbbreviationIdsFromSerializedIssueIdToTimestampMap(rawData, issueIdDeserializer);
		return deserializeIssueIdToTimestampMap(rawData, issueIdDeserializer);
	}

	/**
	 * Returns mappings from method location to latest timestamps. All Method Location Mappings are in the same order
	 * as the requested {@code issueIds}. In case of a non-existing entry, an empty mapping is added. Otherwise a
	 * mapping is added, mapping {@link MethodLocation}s to their last change timestamps.
	 */
	public List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<@NonNull MelnevoIssueId> issueIds)
			throws StorageException {
		// Get Data
		List<byte[]> rawData = store.get(CollectionUtils.map(issueIds, MethodIssueIndex::makeIssueKey));
		// Empty list when the store returns null for the whole batch; callers that index by
		// position get no entries in that case.
		if (rawData == null) {
			return CollectionUtils.emptyList();
		}

		// Load Abbreviation IDs into UnAbbreviator
		MethodLocationDeserializer methodLocationDeserializer = new MethodLocationDeserializer(store.getAbbreviator());
		// Collect and Load
		for (byte[] rawEntry : rawData) {
			// First pass registers every abbreviation ID before any location is decoded.
			collectUniformPathIdsForMethodLocationToLastUpdatedTimestampMap(rawEntry, methodLocationDeserializer);
		}

		// Deserialize Data
		List<Map<MethodLocation, Long>> mappings = new ArrayList<>();
		for (byte[] rawEntry : rawData) {
			mappings.add(deserializeMethodLocationToLastUpdatedTimestampMap(rawEntry, methodLocationDeserializer));
		}
		return mappings;
	}

	// Each pair is a fixed 20 bytes (12 location + 8 timestamp), so no length lookup is needed,
	// unlike the issue-keyed values.
	private static void collectUniformPathIdsForMethodLocationToLastUpdatedTimestampMap(byte[] rawEntry,
																						MethodLocationDeserializer methodLocationDeserializer) {
		if (rawEntry == null) {
			return;
		}
		int offset = 0;
		while (offset < rawEntry.length) {
			methodLocationDeserializer.extractStringIdsToLoadIntoUnAbbreviationMap(rawEntry, offset);
			// skip the method location (12 bytes) and Long (8 bytes)
			offset += 20;
		}
	}

	/**
	 * Deserialise entry for {@code methodLocationToLastUpdatedTimestampMap}. Entry consists of multiple
	 * {@link MethodLocation}s-{@link Long}-pairs.
	 */
	private static Map<MethodLocation, Long> deserializeMethodLocationToLastUpdatedTimestampMap(byte[] rawEntry,
																								MethodLocationDeserializer methodLocationDeserializer) throws StorageException {
		// A null entry yields an empty map, which updateIssueBasedMappings relies on to add
		// methods to issues seen for the first time.
		Map<MethodLocation, Long> mapping = new HashMap<>();
		if (rawEntry == null) {
			return mapping;
		}

		int offset = 0;
		while (offset < rawEntry.length) {
			MethodLocation location = methodLocationDeserializer.deserialize(rawEntry, offset);
			// skip the method location
			offset += 12;

			Long lastChangeTimestamp = ByteArrayUtils.getLongFromByteArray(rawEntry, offset);
			offset += 8;

			mapping.put(location, lastChangeTimestamp);
		}
		return mapping;
	}

	// Union of all issue IDs attached to the given locations; locations without entries add
	// nothing.
	public Set<MelnevoIssueId> getIssuesFromPathBasedMappings(List<MethodLocation> methods) throws StorageException {
		return getMappingsForLocations(methods).values().stream().flatMap(mapping -> mapping.keySet().stream())
				.collect(Collectors.toSet());
	}

	/**
	 * Returns mappings from a method location to its last update timestamp or {@code null} if there is no mapping in
	 * this index.
	 */
	public @Nullable Map<MethodLocation, Long> getMappingForIssueId(@NonNull MelnevoIssueId issueId)
			throws StorageException {
		// Unlike getMappingsForIssueIds, a missing issue here yields null, not an empty map.
		byte[] rawMapping = store.get(makeIssueKey(issueId));
		if (rawMapping == null) {
			return null;
		}

		MethodLocationDeserializer methodLocationDeserializer = new MethodLocationDeserializer(store.getAbbreviator());
		collectUniformPathIdsForMethodLocationToLastUpdatedTimestampMap(rawMapping, methodLocationDeserializer);
		return deserializeMethodLocationToLastUpdatedTimestampMap(rawMapping, methodLocationDeserializer);
	}

	// Issue keys use the internal ID string after ISSUE_PREFIX, while path keys use serialized
	// locations after PATH_PREFIX, so the two key families never collide.
	private static byte @NonNull [] makeIssueKey(@NonNull MelnevoIssueId issueId) {
		return ByteArrayUtils.concat(ISSUE_PREFIX, StringUtils.stringToBytes(issueId.getInternalId()));
	}

}
