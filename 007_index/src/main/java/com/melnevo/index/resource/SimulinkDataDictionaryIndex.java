package com.melnevo.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * <p>
 * An index that has four kinds of entries:
 * </p>
 * <ul>
 * <li>By uniform path: Stores a fully resolved {@link SimulinkDataDictionary}.</li>
 * <li>By bus name: Stores a list of signals with bus element names on the bus.</li>
 * <li>By bus element name: Stores the data type of the bus element.</li>
 * <li>By filename: Stores the uniform path of the data dictionary.</li>
 * </ul>
 */
@Index(name = SimulinkDataDictionaryIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED }, valueClasses = { SimulinkDataDictionary.class,
				SimulinkBusElement.class })
public class SimulinkDataDictionaryIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-data-dict";

	/** Key prefix for data dictionary uniform path. */
	private static final byte[] DATA_DICT_UNIFORM_PATH_KEY_PREFIX = new byte[] { 0x01 };

	/** Key prefix for data dictionary bus name. */
	private static final byte[] DATA_DICT_BUS_NAME_KEY_PREFIX = new byte[] { 0x02 };

	/** Key prefix for data dictionary bus type. */
	private static final byte[] DATA_DICT_BUS_TYPE_KEY_PREFIX = new byte[] { 0x03 };

	/** Key prefix for data dictionary filename. */
	private static final byte[] DATA_DICT_FILENAME_KEY_PREFIX = new byte[] { 0x04 };

	// Maps a bus name to its flattened signals; filled lazily and cleared on every write, since
	// any change can alter nested bus resolution.
	private final Map<String, List<ShallowSimulinkBusElement>> busNamesToSignalsCache = new HashMap<>();

	/** Constructor. */
	public SimulinkDataDictionaryIndex(IStore store) {
		super(store);
	}

	/** Adds or updates the given data dictionary to the index. */
	public void addOrUpdateDataDictionaryFile(String uniformPath, SimulinkDataDictionary dictionary)
			throws StorageException {
		// The whole cache is dropped because the new dictionary may change buses nested inside
		// buses from other dictionaries.
		busNamesToSignalsCache.clear();

		// Deleting first removes bus and element keys of the previous version that the new
		// dictionary may no longer contain.
		deleteDataDictionaryFile(uniformPath);
		store.put(makeDataDictionaryUniformPathKey(uniformPath), StorageUtils.serialize(dictionary));
		String fileName = getFilenameFromUniformPath(uniformPath);
		store.put(makeDataDictionaryFilenameKey(fileName), StringUtils.stringToBytes(uniformPath));

		PairList<byte[], byte[]> keyToValues = new PairList<>();
		for (SimulinkBus bus : dictionary.getBuses()) {
			keyToValues.add(makeDataDictionaryBusNameKey(bus.getName()),
					StorageUtils.serialize(makeShallowBusElements(bus.getBusElements())));

			for (SimulinkBusElement busElement : bus.getBusElements()) {
				keyToValues.add(makeDataDictionaryBusTypeKey(busElement.getName()),
						StorageUtils.serialize(busElement.getDataType()));
			}
		}
		// Bus and bus element keys are written in one batch; a bus element name used in several
		// buses keeps the type of the last one added.
		store.put(keyToValues);
	}

	/**
	 * Strips the full bus elements down to {@link ShallowSimulinkBusElement}s and returns them all unmodifiably.
	 */
	private static UnmodifiableList<ShallowSimulinkBusElement> makeShallowBusElements(List<SimulinkBusElement> busElements) {
		return CollectionUtils.asUnmodifiable(
				busElements.stream().map(ShallowSimulinkBusElement::fromFullBusElement).collect(Collectors.toList()));
	}

	/** Deletes the file for the given path from the index. */
	private void deleteDataDictionaryFile(String uniformPath) throws StorageException {
		// check if the old entry is in the index at all
		byte[] dataDictionaryUniformPathKey = makeDataDictionaryUniformPathKey(uniformPath);
		SimulinkDataDictionary simulinkDataDictionary = StorageUtils.deserialize(store.get(dataDictionaryUniformPathKey));
		// Without a stored dictionary there is nothing to delete; buses and bus types are only
		// ever written together with it, so none can be left over.
		if (simulinkDataDictionary == null) {
			// thereby we ensure that we always delete both the buses and the bus symbols, since we add both at the same time
			return;
		}

		store.remove(dataDictionaryUniformPathKey);

		for (SimulinkBus bus : simulinkDataDictionary.getBuses()) {
			store.remove(makeDataDictionaryBusNameKey(bus.getName()));
			busNamesToSignalsCache.remove(bus.getName());

			List<String> busElements = bus.getBusElements().stream().map(SimulinkBusElement::getName)
					.collect(Collectors.toList());
			// Removing bus type keys by element name also removes entries another dictionary wrote
			// under the same name.
			store.remove(CollectionUtils.map(busElements, SimulinkDataDictionaryIndex::makeDataDictionaryBusTypeKey));
		}

		String fileName = getFilenameFromUniformPath(uniformPath);
		byte[] fileNameKey = makeDataDictionaryFilenameKey(fileName);
		store.remove(fileNameKey);
	}

	/** Deletes all the data dictionaries for the given uniform paths. */
	public void deleteDataDictionaryFiles(List<String> uniformPaths) throws StorageException {
		busNamesToSignalsCache.clear();

		for (String path : uniformPaths) {
			deleteDataDictionaryFile(path);
		}
	}

	/** Returns all signals on the given bus. */
	public List<ShallowSimulinkBusElement> getSignalsOnBus(String busName) throws StorageException {
		// An empty cache is treated as not filled, so with no buses stored the store is scanned
		// again on every call.
		if (busNamesToSignalsCache.isEmpty()) {
			fillCache();
		}

		List<ShallowSimulinkBusElement> results = busNamesToSignalsCache.get(busName);
		if (results != null) {
			return results;
		}

		// A name not known as a bus is tried as a bus element, whose stored data type may name a
		// bus.
		String busType = StorageUtils.deserialize(store.get(makeDataDictionaryBusTypeKey(busName)));
		results = busNamesToSignalsCache.get(busType);
		if (results != null) {
			return results;
		}

		// Unknown names come back as a single signal with no type instead of an empty list.
		return Collections.singletonList(new ShallowSimulinkBusElement(busName, null));
	}

	/** Returns the data dictionary for the given uniform path. */
	public SimulinkDataDictionary getDataDictionaryByUniformPath(String uniformPath) throws StorageException {
		byte[] dataDictionaryUniformPathKey = makeDataDictionaryUniformPathKey(uniformPath);
		return StorageUtils.deserialize(store.get(dataDictionaryUniformPathKey));
	}

	/** Returns the data dictionary for the given filename. */
	public SimulinkDataDictionary getDataDictionaryByFileName(String fileName) throws StorageException {
		byte[] fileNameKey = makeDataDictionaryFilenameKey(fileName);
		String uniformPath = StringUtils.bytesToString(store.get(fileNameKey));
		if (uniformPath == null) {
			return null;
		}
		return getDataDictionaryByUniformPath(uniformPath);
	}

	/**
	 * Fills the cache with entries of bus names from the store.
	 */
	private void fillCache() throws StorageException {
		// The prefix bytes are turned into a string for the prefix scan; all bus name keys share
		// that one-byte prefix.
		PairList<byte[], byte[]> busNameEntries = store
				.getEntriesStartingWith(StringUtils.bytesToString(DATA_DICT_BUS_NAME_KEY_PREFIX));
		// Drops the one-byte key prefix to recover the bus name.
		List<String> allKeys = CollectionUtils.map(busNameEntries.getFirstList(),
				value -> StringUtils.bytesToString(Arrays.copyOfRange(value, 1, value.length)));

		for (String key : allKeys) {
			busNamesToSignalsCache.put(key, getSignalsOnBusForCache(key));
		}
	}

	private List<ShallowSimulinkBusElement> getSignalsOnBusForCache(String busName) throws StorageException {
		List<ShallowSimulinkBusElement> results = new ArrayList<>();
		String busType = StorageUtils.deserialize(store.get(makeDataDictionaryBusTypeKey(busName)));
		getSignalsOnBusForCache(new ShallowSimulinkBusElement(busName, busType), busName, results,
				new HashSet<>());
		return results;
	}

	// Depth-first flattening: leaves are recorded with their dotted path, e.g. "Bus1.a(Bus2).x".
	// alreadyVisited stops cycles between buses; it is never cleared, so a bus element reached
	// twice is only expanded once.
	private void getSignalsOnBusForCache(ShallowSimulinkBusElement busElement, String signalNameSoFar,
			List<ShallowSimulinkBusElement> results, Set<ShallowSimulinkBusElement> alreadyVisited) throws StorageException {
		alreadyVisited.add(busElement);

		List<ShallowSimulinkBusElement> busElements = getBusElementsOnBus(busElement);
		if (busElements == null) {
			// A leaf has no nested bus; its type is recorded without the "Bus: " prefix.
			String dataTypeWithoutPrefix = StringUtils.stripPrefix(busElement.busElementType, "Bus: ");
			results.add(new ShallowSimulinkBusElement(signalNameSoFar, dataTypeWithoutPrefix));
			return;
		}

		for (ShallowSimulinkBusElement element : busElements) {
			if (alreadyVisited.contains(element)) {
				continue;
			}

			String dataTypeWithoutPrefix = StringUtils.stripPrefix(element.busElementType, "Bus: ");

			getSignalsOnBusForCache(element,
					signalNameSoFar + "." + element.busElementName + "(" + dataTypeWithoutPrefix + ")", results,
					alreadyVisited);
		}
	}

	private List<ShallowSimulinkBusElement> getBusElementsOnBus(ShallowSimulinkBusElement busElement)
			throws StorageException {
		List<ShallowSimulinkBusElement> busElements = StorageUtils
					.deserialize(store.get(makeDataDictionaryBusNameKey(busElement.busElementName)));
		// Falls back to the element's type as bus name, since an element typed "Bus: X" or "X"
		// refers to the nested bus X.
		if (busElements == null && busElement.busElementType != null) {
			busElements = StorageUtils
					.deserialize(store.get(makeDataDictionaryBusNameKey(busElement.busElementType)));
		}

		return busElements;
	}

	/** Creates a byte array key for a uniform Path. */
	private static byte[] makeDataDictionaryUniformPathKey(String uniformPath) {
		// Each key kind has its own prefix byte, so equal names for different kinds never collide.
		return ByteArrayUtils.concat(new byte[][] { DATA_DICT_UNIFORM_PATH_KEY_PREFIX, StringUtils.stringToBytes(uniformPath) });
	}

	/** Creates a byte array key for a filename. */
	private static byte[] makeDataDictionaryFilenameKey(String fileName) {
		return ByteArrayUtils.concat(new byte[][] { DATA_DICT_FILENAME_KEY_PREFIX, StringUtils.stringToBytes(fileName) });
	}

	/** Creates a byte array key for a bus name. */
	private static byte[] makeDataDictionaryBusNameKey(String busName) {
		return ByteArrayUtils.concat(new byte[][] { DATA_DICT_BUS_NAME_KEY_PREFIX, StringUtils.stringToBytes(busName) });
	}

	/** Creates a byte array key for the bus type of a bus name. */
	private static byte[] makeDataDictionaryBusTypeKey(String busName) {
		return ByteArrayUtils.concat(new byte[][] { DATA_DICT_BUS_TYPE_KEY_PREFIX, StringUtils.stringToBytes(busName) });
	}

	/** Returns the last segment of a given uniform path. */
	private static String getFilenameFromUniformPath(String uniformPath) {
		// Only the last segment is used, so two dictionaries with the same file name in different
		// folders overwrite each other's filename entry.
		return UniformPathUtils.getElementName(uniformPath);
	}

	/** Like {@link SimulinkBusElement}, but stripped down to only the name and type, nothing else. */
	public static record ShallowSimulinkBusElement(String busElementName, String busElementType) implements Serializable {

		private static ShallowSimulinkBusElement fromFullBusElement(SimulinkBusElement busElement) {
			return new ShallowSimulinkBusElement(busElement.getName(), busElement.getDataType());
		}
	}
}
