package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An index that stores the raw phase results of all phases. This index has its own key and value format, so subclasses
 * shouldn't access it directly.
 */
public abstract class CheckPhaseResultIndexBase extends IndexBase {

	/** Additional information is null. */
	private static final int NULL_MARKER = -1;

	/** Additional information is a {@link TextRegionLocation}. */
	private static final int TEXT_REGION_LOCATION_MARKER = -2;

	/** Phase cache */
	private final ConcurrentMap<Class<? extends IGlobalExtractionPhase<?, ?>>, IGlobalExtractionPhase<?, ?>> phasesCache =
			new ConcurrentHashMap<>();

	/**
	 * In-memory store of all values. Each of them is unique, e.g. given phaseClass C and uniformPath f, there can
	 * exist at most one value list in the cache. However, not all values may be cached; this map acts as a cache
	 * for accessed values. All encountered paths/phases get added and cached, but there is currently no code that
	 * removes values from the cache again (this should be added if this index results in blow-up memory usage).
	 * 
	 * Note that the fact the {@link #cachedValues} acts as a cache makes accessing this value a bit weird: First,
	 * check if the value is contained in the cache, and if not, load the values and store them in the cache. If an
	 * empty list is cached for a phase and path, it means that the store held no values for it.
	 */
	private final TwoDimHashMap<Class<? extends IGlobalExtractionPhase<?, ?>>, String, List<RawExtractedValue<?>>> cachedValues =
			new TwoDimHashMap<>();

	/**
	 * Map of (cached) phase class to the keys for this phase (this is the full qualified phase class names). Acts as a
	 * cache again (see {@link #cachedValues} comment for a more thorough explanation).
	 * 
	 * To add a key to this cache, it is important that this happens <i>after</i> a corresponding value was added to the
	 * store, because otherwise a cache inconsistency can occur. Note that removing keys from the store is currently
	 * *not* supported.
	 */
	private final ConcurrentMap<Class<? extends IGlobalExtractionPhase<?, ?>>, List<String>> cachedKeys =
			new ConcurrentHashMap<>();

	/** Stores the abbreviated id for every phase class name. */
	private final Map<String, Integer> phaseIdCache = new HashMap<>();

	/**
	 * Creates an empty index.
	 */
	protected CheckPhaseResultIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Serializes a list of values to a list that is suitable for storage in a key-value store.
	 * 
	 * @param valueOrUniformPathAccessor
	 *            An accessor lambda for returning either the value or the uniform path of the entry. Which one is
	 *            expected, depends on whether the key-part is abbreviated (then uniform paths are expected), or not
	 *            (then values are expected).
	 * @param additionalInformationAccessor
	 *            An accessor lambda for returning the additional information of the entry. Might return null. If the
	 *            returned value is a {@link TextRegionLocation}, we handle that specially. Otherwise, we serialize the
	 *            value and store the resulting byte array as is.
	 */
	protected <T> byte[] serializeValueList(List<T> values, Function<T, String> valueOrUniformPathAccessor,
			Function<T, Serializable> additionalInformationAccessor) throws StorageException {
		List<String> valuesOrUniformPaths = CollectionUtils.map(values, value -> {
			String valueOrUniformPath = valueOrUniformPathAccessor.apply(value);
			CCSMAssert.isNotNull(valueOrUniformPath, "Got null from accessor for value " + value);
			return valueOrUniformPath;
		});
		List<Serializable> additionalInformations = CollectionUtils.map(values, additionalInformationAccessor);
		Map<String, Integer> abbreviationMap = buildAbbreviationMapForSerialization(valuesOrUniformPaths,
				additionalInformations);

		List<Integer> abbreviatedValuesOrUniformPaths = null;
		// In this mode the value part is an int id taken from the map. Otherwise it is written as
		// modified UTF-8, which writeUTF limits to 65535 encoded bytes.
		if (abbreviateValuePart()) {
			// if we use the uniform paths, we already know the abbreviated paths from the map we created
			abbreviatedValuesOrUniformPaths = CollectionUtils.map(valuesOrUniformPaths, abbreviationMap::get);
		}

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// Each entry is written as a value part followed by its additional information.
			// Entries are back to back, and deserializeValueList relies on that order.
			for (int i = 0; i < values.size(); i++) {
				if (abbreviatedValuesOrUniformPaths != null) {
					dos.writeInt(abbreviatedValuesOrUniformPaths.get(i));
				} else {
					dos.writeUTF(valuesOrUniformPaths.get(i));
				}

				appendSerializedAdditionalInformation(additionalInformations.get(i), abbreviationMap, dos);
			}
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssertionError("Can not happen as we work in memory!", e);
		}
	}

	private Map<String, Integer> buildAbbreviationMapForSerialization(List<String> valuesOrUniformPaths,
			List<Serializable> additionalInformations) throws StorageException {
		Set<String> allNames = new HashSet<>();

		// 1. Collect all uniform paths in the additional informations (in this branch, they may be non-abbreviated)
		additionalInformations.stream()
				.filter(info -> info != null && info.getClass() == TextRegionLocation.class)
				.forEach(info -> allNames.add(((TextRegionLocation) info).getUniformPath()));

		// 2. If we have non-abbreviated paths, then we need to handle those values as well.
		if (abbreviateValuePart()) {
			// When values are abbreviated, each value or uniform path gets an id from the same
			// map, so one abbreviator call covers both the values and the locations.
			allNames.addAll(valuesOrUniformPaths);
		}

		// 3. Finally, build the abbreviation map from the collected string set.
		return store.getAbbreviator().buildAbbreviationMap(allNames);
	}

	private static void appendSerializedAdditionalInformation(Serializable additionalInformation,
			Map<String, Integer> abbreviationMap, DataOutputStream dos) throws StorageException, IOException {
		if (additionalInformation == null) {
			// Each entry starts with an int. NULL_MARKER (-1) and TEXT_REGION_LOCATION_MARKER (-2)
			// are negative, while any other value is a non-negative payload length.
			dos.writeInt(NULL_MARKER);
		} else if (additionalInformation.getClass() == TextRegionLocation.class) {
			// we handle uniform paths in a special way, to better optimize them.
			// this way we can apply uniform path abbreviation here and shrink down
			// the size even for abbreviated key entries.
			// the special format is:
			// [size (int, marker)] [uniformPath (abbreviated, with abbreviation map), 4 bytes]
			// [rawStartOffset (int), 4 bytes] [rawEndOffset (int), 4 bytes]
			// [rawStartLine (int), 4 bytes] [rawEndLine (int), 4 bytes]
			// this means we only store 24 bytes here
			TextRegionLocation location = (TextRegionLocation) additionalInformation;
			// Record layout: the marker, then the path id, start offset, end offset, start line
			// and end line, written in that order. readAndDeserializeAdditionalInformation reads
			// them back in the same order, so the two methods must change together.
			dos.writeInt(TEXT_REGION_LOCATION_MARKER);
			// The abbreviation map must contain this location's uniform path.
			// buildAbbreviationMapForSerialization collects it in step 1 for exactly this reason;
			// if it were missing, unboxing the null entry would throw.
			dos.writeInt(abbreviationMap.get(location.getUniformPath()));
			dos.writeInt(location.getRawStartOffset());
			dos.writeInt(location.getRawEndOffset());
			dos.writeInt(location.getRawStartLine());
			dos.writeInt(location.getRawEndLine());
		} else {
			byte[] serializedAdditionalInformation = StorageUtils.serialize(additionalInformation);
			dos.writeInt(serializedAdditionalInformation.length);
			dos.write(serializedAdditionalInformation);
		}
	}

	/** Returns the key for the given phaseId and value. */
	protected byte[] makeKeyForValue(int phaseId, String value) {
		CCSMAssert.isFalse(abbreviateKeyPart(),
				"This key construction may only be used when the key part is *not* abbreviated!");
		// Key layout: a 4-byte phase id followed by the raw bytes of the value, so all keys of one
		// phase share that 4-byte prefix. splitKeys and computeKeys read the value back from
		// offset 4.
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(phaseId), StringUtils.stringToBytes(value));
	}

	/** Returns the key for the given phaseId and path. */
	protected byte[] makeKeyForUniformPath(int phaseId, String uniformPath, Map<String, Integer> abbreviationMap) {
		CCSMAssert.isTrue(abbreviateKeyPart(),
				"This key construction may only be used when the key part *is* abbreviated!");
		// Abbreviated key layout is 8 bytes: the phase id at offset 0 and the uniform path id at
		// offset 4. For example, phase id 3 and path id 17 give the ints 3 and 17.
		byte[] key = new byte[8];
		ByteArrayUtils.storeIntInArray(phaseId, key, 0);
		ByteArrayUtils.storeIntInArray(abbreviationMap.get(uniformPath), key, 4);
		return key;
	}

	/**
	 * Returns whether to abbreviate only the key-part of the raw values. In this case, the raw values will not be
	 * abbreviated. Contract: We may not change the result of this method during the whole execution!
	 */
	protected abstract boolean abbreviateKeyPart();

	/**
	 * Returns whether to abbreviate only the value/uniform path part in the raw values. In this case, the key will not
	 * be abbreviated. Contract: We may not change the result of this method during the whole execution!
	 */
	private boolean abbreviateValuePart() {
		return !abbreviateKeyPart();
	}

	/**
	 * Splits the keys into a list map from phases to the keys (i.e. uniform paths or values) for that key.
	 */
	public ListMap<String, String> splitKeys(List<StorageKey> keys) throws StorageException {
		List<byte[]> rawKeys = CollectionUtils.map(keys, StorageKey::getKey);
		Map<Integer, String> unabbreviationMap = buildUnabbreviationMapForSplitKeys(rawKeys);

		boolean abbreviateKeyPart = abbreviateKeyPart();
		ListMap<String, String> phaseToUniformPaths = new ListMap<>();
		for (byte[] key : rawKeys) {
			// The first 4 bytes of every key hold the abbreviated phase class name. In both modes
			// it is unabbreviated through the shared map.
			String phase = unabbreviationMap.get(ByteArrayUtils.readIntFromStartOfArray(key));
			String pathOrValue;
			if (abbreviateKeyPart) {
				pathOrValue = unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(key, 4));
			} else {
				// In the non-abbreviated mode, every byte after the 4-byte phase id is the value
				// string.
				pathOrValue = StringUtils.bytesToString(key, 4);
			}

			phaseToUniformPaths.add(phase, pathOrValue);
		}
		return phaseToUniformPaths;
	}

	private Map<Integer, String> buildUnabbreviationMapForSplitKeys(List<byte[]> rawKeys) throws StorageException {
		boolean abbreviateKeyPart = abbreviateKeyPart();
		Set<Integer> abbreviationIndexes = new HashSet<>();
		for (byte[] key : rawKeys) {
			abbreviationIndexes.add(ByteArrayUtils.readIntFromStartOfArray(key));
			if (abbreviateKeyPart) {
				// Any other length means the key was written in the other mode or belongs to a
				// different format.
				if (key.length != 8) {
					throw new AssertionError("Expected key size of 8 but had " + key.length);
				}
				abbreviationIndexes.add(ByteArrayUtils.getIntFromByteArray(key, 4));
			}
		}
		return store.getAbbreviator().buildUnabbreviationMap(abbreviationIndexes);
	}

	/** Deserializes a value list from the store depending on whether values are abbreviated or not. */
	protected List<RawExtractedValue<?>> deserializeValueList(byte[] data, String pathOrValue,
			Class<? extends IGlobalExtractionPhase<?, ?>> contextClass) throws StorageException {
		List<RawExtractedValue<?>> result = new ArrayList<>();
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			// An entry has no count prefix, so entries are read until the buffer is empty. A
			// truncated or misaligned record surfaces as an IOException, which is then rethrown as
			// an AssertionError.
			while (din.available() > 0) {
				String value;
				// This must mirror serializeValueList. An abbreviated value part is read as an int
				// id, otherwise as modified UTF-8 from readUTF.
				if (abbreviateValuePart()) {
					value = store.getAbbreviator().unabbreviate(din.readInt());
				} else {
					value = din.readUTF();
				}

				result.add(createRawExtractedValue(pathOrValue, value,
						readAndDeserializeAdditionalInformation(din, contextClass)));
			}
		} catch (IOException e) {
			throw new AssertionError("Can not happen as we work in memory!", e);
		}
		return result;
	}

	private Serializable readAndDeserializeAdditionalInformation(DataInputStream din,
			Class<? extends IGlobalExtractionPhase<?, ?>> contextClass) throws IOException, StorageException {
		int length = din.readInt();
		if (length == NULL_MARKER) {
			// NULL MARKER => no additional information
			return null;
		} else if (length == TEXT_REGION_LOCATION_MARKER) {
			// reverse of #appendSerializedAdditionalInformation
			int uniformPathId = din.readInt();
			int rawStartOffset = din.readInt();
			int rawEndOffset = din.readInt();
			int rawStartLine = din.readInt();
			int rawEndLine = din.readInt();
			return new TextRegionLocation(store.getAbbreviator().unabbreviate(uniformPathId), rawStartOffset,
					rawEndOffset, rawStartLine, rawEndLine);
		}

		// if we don't have a marker, we assume that we have a byte array that
		// is to be deserialized with standard de-serialization
		byte[] additionalInformation = new byte[length];
		// Without a marker the length is the byte count of a standard-serialized payload. Both
		// markers are negative, so a real length of zero or more can never be mistaken for one.
		FileSystemUtils.safeRead(din, additionalInformation);

		// Set context class loader of this thread to the check's class loader
		// in order to be able to deserialize types defined in the check.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Payload types may only be visible to the check's class loader. Setting the context
			// loader lets deserialization resolve them, and the finally block restores the
			// caller's loader even when deserialization throws.
			Thread.currentThread().setContextClassLoader(contextClass.getClassLoader());
			return StorageUtils.deserialize(additionalInformation);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/** Creates a {@link RawExtractedValue} for the given parameters. */
	protected abstract <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String uniformPath,
			String value, D additionalInformation);

	/**
	 * Returns a cached instance of the phase for the given phase class. Reuses a single instance of a phase per phase
	 * class.
	 */
	private IGlobalExtractionPhase<?, ?> getPhaseFromClass(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		return CollectionUtils.computeIfAbsentWithException(phasesCache, phaseClass, phaseClassKey -> {
			try {
				return phaseClassKey.getConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException
					| NoSuchMethodException e) {
				throw new StorageException("Error when creating phase class " + phaseClass + ": " + e.getMessage(), e);
			}
		});
	}

	/** Returns all extracted values for the given phase and uniform path, cached. */
	protected synchronized <T extends IExtractedValue<D>, D extends Serializable> List<IExtractedValue<D>> getValuesCachedInternal(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass,
			String pathOrValue) throws StorageException {
		// An empty list is cached when the store has no entry, so repeated lookups of a missing
		// pair do not hit the store again. The method is synchronized because TwoDimHashMap is
		// filled here without any other locking.
		if (!cachedValues.containsKey(phaseClass, pathOrValue)) {
			byte[] key;
			if (abbreviateKeyPart()) {
				key = makeKeyForUniformPath(getPhaseId(phaseClass.getName()), pathOrValue,
						store.getAbbreviator().buildAbbreviationMap(Set.of(pathOrValue)));
			} else {
				key = makeKeyForValue(getPhaseId(phaseClass.getName()), pathOrValue);
			}

			byte[] data = store.get(key);
			List<RawExtractedValue<?>> valueList = Collections.emptyList();
			if (data != null) {
				valueList = deserializeValueList(data, pathOrValue, phaseClass);
			}
			cachedValues.putValue(phaseClass, pathOrValue, valueList);
		}
		// One phase instance is shared per class. Values are recreated on every call, so callers
		// never get the cached raw objects.
		IGlobalExtractionPhase<T, D> phase = (IGlobalExtractionPhase<T, D>) getPhaseFromClass(phaseClass);
		return CollectionUtils.map(cachedValues.getValue(phaseClass, pathOrValue),
				rawValue -> phase.createValue(rawValue.getUniformPath(), rawValue.getValue(),
						(D) rawValue.getAdditionalInformation()));
	}

	/** Returns the unique ID of the specified phase. */
	protected int getPhaseId(String phaseName) throws StorageException {
		// phaseIdCache is a plain HashMap, so every access goes through this lock.
		synchronized (phaseIdCache) {
			return CollectionUtils.computeIfAbsentWithException(phaseIdCache, phaseName,
					store.getAbbreviator()::abbreviate);
		}
	}

	/** Returns the keys for the given phase from the store, cached. */
	protected List<String> getKeysCachedInternal(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		return CollectionUtils.computeIfAbsentWithException(cachedKeys, phaseClass,
				phaseClassKey -> (List<String>) computeKeys(phaseClassKey));
	}

	/** Reads all keys or uniform paths for the given phase. */
	private List<String> computeKeys(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass) throws StorageException {
		// For every phase, we find all keys that match the prefix of the phase id.
		// We now have two cases (depending on abbreviation setting):
		// 1. Abbreviated key part: we collect the ids behind the prefix and unabbreviate them.
		// 2. Non-abbreviated key part: we scan the prefix and read the value directly from each key.
		List<String> result = new ArrayList<>();
		byte[] prefix = ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(phaseClass.getName()));

		// This is required before the prefix listing and the scan below.
		store.setAllowRangeQueries(true);

		if (abbreviateKeyPart()) {
			List<byte[]> allKeys = StorageUtils.listKeysStartingWith(prefix, store);
			// Each key's second int is the path id. Keys are 8 bytes in this mode.
			List<Integer> allIds = CollectionUtils.map(allKeys, key -> ByteArrayUtils.getIntFromByteArray(key, 4));
			result.addAll(store.getAbbreviator().unabbreviate(allIds));
		} else {
			// The scan callback may be called from several threads, so additions to the result
			// list are synchronized.
			store.scanKeys(prefix, (key, value) -> {
				synchronized (result) {
					result.add(StringUtils.bytesToString(key, 4));
				}
			});
		}
		return result;
	}

	/** Debug method. Returns all entries for the given prefix in the underlying store for that prefix. */
	public PairList<String, Object> debugGetEntries(String keyPrefix) throws StorageException {
		PairList<String, Object> result = new PairList<>();

		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Parse the entries in the storage which will later be used as the result of debugGetEntries.
				// This logic currently resides in this method to avoid moving protected methods into a different class.
				// Please do not parse entries anywhere outside of this class as there is no guarantee that the format
				// won't change at any point.

				ListMap<String, String> splitResult = splitKeys(Collections.singletonList(new StorageKey(key)));
				// There is only a single key so getAny will find the only key.
				String phase = CollectionUtils.getAny(splitResult.getKeys());
				String path = ((List<String>) splitResult.getValues()).get(0);
				// The phase name is resolved through CheckRegistry, so the payload is deserialized
				// with that check's class loader.
				result.add(phase + "#" + path, deserializeValueList(value, path, CheckRegistry.getInstance()
						.getCheckPhase(phase)));
			}
		};

		store.scan(keyPrefix, callbackWrapper);

		// Exceptions thrown inside the callback are collected by the wrapper and rethrown here,
		// after the scan has finished.
		callbackWrapper.throwCaughtException();

		return result;
	}

	/**
	 * The raw extracted values, that we store in the check phase index (and thus later use to (re)create
	 * {@link IExtractedValue} instances). This class only exists to hide the value and additional information from the
	 * outside, as their interpretation depends on configuration of the index (like abbreviation).
	 */
	@IndexValueClass
	static class RawExtractedValue<D extends Serializable> implements Comparable<RawExtractedValue<?>>,
			IExtractedValue<D> {

		/** @see IExtractedValue#getUniformPath() */
		private final String uniformPath;

		/** @see IExtractedValue#getValue() */
		private final String value;

		/** @see IExtractedValue#getAdditionalInformation() */
		private final D additionalInformation;

		/** Constructor. */
		public RawExtractedValue(String uniformPath, String value, D additionalInformation) {
			super();
			this.uniformPath = uniformPath;
			this.value = value;
			this.additionalInformation = additionalInformation;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public D getAdditionalInformation() {
			return additionalInformation;
		}

		@Override
		public int compareTo(RawExtractedValue<?> other) {
			// The ordering uses only path and value, so it can return 0 for objects that equals
			// treats as different.
			int uniformPathResult = uniformPath.compareTo(other.uniformPath);
			if (uniformPathResult != 0) {
				return uniformPathResult;
			}
			return value.compareTo(other.value);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof RawExtractedValue) {
				RawExtractedValue<?> other = (RawExtractedValue<?>) obj;
				return Objects.equals(uniformPath, other.uniformPath)
						&& Objects.equals(value, other.value)
						&& isAdditionalInformationEqual(other);
			}
			return false;
		}

		private boolean isAdditionalInformationEqual(RawExtractedValue<?> other) {
			try {
				// Additional information is compared by its serialized bytes, so types without
				// equals still compare by content. A serialization failure counts as not equal.
				return Arrays.equals(SerializationUtils.serializeToByteArray(additionalInformation),
						SerializationUtils.serializeToByteArray(other.additionalInformation));
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashing uses the additional information's own hashCode, not its serialized bytes.
			// Objects that are equal here may therefore hash differently when that type does not
			// override hashCode.
			return Objects.hash(uniformPath, value, additionalInformation);
		}
	}
}
