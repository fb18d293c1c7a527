/*
 * Stores, for each SCOV id feature key, the set of ABAP method locations in a branched, compressed
 * string value index. putMappings writes a single location as its plain index key. It writes
 * several locations as their sorted keys, each preceded by the marker, so {B, A} becomes "##A##B".
 * getMappings reverses this by checking for the leading marker and returns one set per value read.
 * removeMappingsByObjectName works on the store directly by key prefix.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index mapping SCOV method IDs to one or more ABAP method locations. Multiple locations for one ID are stored as a
 * single value, prefixed and separated by a marker.
 */
@Index(name = AbapScovMethodMappingIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class AbapScovMethodMappingIndex implements IProjectIndex {
	public static final String INDEX_NAME = "abap-method-mappings";
	// getMappings tells a packed multi-location value from a single key only by this prefix.
	private static final String MULTI_VALUE_MARKER = "##";
	private final ValueIndex<String> delegate;
	private final IStore store;

	public AbapScovMethodMappingIndex(IStore store) {
		this.delegate = ValueIndex.forString(store);
		this.store = store;
	}

	public void putMappings(SetMap<ScovIdFeature, MethodLocation> mappings) throws StorageException {
		PairList<String, String> keyValues = new PairList<>();

		for (ScovIdFeature feature : mappings.getKeys()) {
			Set<MethodLocation> values = mappings.getCollection(feature);

			String value;
			// A one-element set is stored without the marker, so getMappings reads it back through
			// the singleton branch.
			if (values.size() == 1) {
				value = CollectionUtils.getAny(values).toIndexKey();
			} else {
				value = pack(values);
			}

			keyValues.add(feature.toString(), value);
		}

		delegate.setValues(keyValues);
	}

	public List<Set<MethodLocation>> getMappings(List<String> features) throws StorageException {
		List<Set<MethodLocation>> sets = new ArrayList<>();
		// One set is added per returned value, with an empty set standing for null, so the result
		// has as many entries as delegate returns values.
		for (String value : delegate.getValues(features)) {
			if (value == null) {
				sets.add(CollectionUtils.emptySet());
				continue;
			}

			if (value.startsWith(MULTI_VALUE_MARKER)) {
				sets.add(unpack(value));
			} else {
				sets.add(Collections.singleton(MethodLocation.fromIndexKey(value)));
			}
		}
		return sets;
	}

	public void removeMappingsByObjectName(String objectName) throws StorageException {
		// The prefix is upper-cased because ScovIdFeature upper-cases its whole key. The trailing
		// separator keeps "ZPROG#" from also matching keys of an object such as ZPROG2.
		String prefix = objectName.toUpperCase() + ScovIdFeature.ID_SEPARATOR;
		store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	private static String pack(Set<MethodLocation> locations) {
		// Sorting makes the packed string independent of set iteration order, so equal sets always
		// produce the same stored value.
		return locations.stream().map(MethodLocation::toIndexKey).sorted()
				.collect(Collectors.joining(MULTI_VALUE_MARKER, MULTI_VALUE_MARKER, ""));
	}

	private static Set<MethodLocation> unpack(String packedValue) {
		// The leading marker is stripped first so that split yields no empty first element:
		// "##A##B" becomes "A##B" and then [A, B].
		String[] unpackedValues = StringUtils.stripPrefix(packedValue, MULTI_VALUE_MARKER).split(MULTI_VALUE_MARKER);
		return Stream.of(unpackedValues).map(MethodLocation::fromIndexKey).collect(Collectors.toSet());
	}

	/** Returns all entries of the index */
	@VisibleForTesting
	PairList<String, String> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}
}
