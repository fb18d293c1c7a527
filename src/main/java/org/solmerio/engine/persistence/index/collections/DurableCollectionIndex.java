package org.solmerio.engine.persistence.index.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates collections of elements of type <code>T</code> that keep their content in a store: {@link DurableSet}s and
 * {@link DurableCounterSet}s held in memory and written through, {@link DurableDistributedList}s filled by messages
 * and {@link DurableIdGenerator}s. Each collection is stored under its kind and name; elements are stored with Java
 * serialization.
 */
public class DurableCollectionIndex<T> {

	/** Key prefix of the durable sets. */
	private static final String SET_KEY_PREFIX = "set:";

	/** Key prefix of the durable counter sets. */
	private static final String COUNTER_SET_KEY_PREFIX = "counter-set:";

	/** Key prefix of the distributed durable lists. */
	private static final String LIST_KEY_PREFIX = "list:";

	/** Key prefix of the id generators. */
	private static final String ID_GENERATOR_KEY_PREFIX = "id-generator:";

	/** The underlying store. */
	private final IStore store;

	/** Converts elements to store values and back. */
	private final ISerializer<T, byte[]> elementSerializer = ISerializer.forSerializable();

	/** Constructor. */
	public DurableCollectionIndex(IStore store) {
		this.store = store;
	}

	/**
	 * Creates the set of the given name, with the elements stored for it. A new set is stored right away, so it is
	 * found by {@link #getCreatedLocalDurableSets(String)}.
	 */
	public DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		if (store.get(key(SET_KEY_PREFIX + name)) == null) {
			storeSet(name, Set.of());
		}
		return new DurableSet<>(this, name, loadSet(SET_KEY_PREFIX + name));
	}

	/**
	 * Returns the sets created so far whose name starts with the prefix, by name.
	 */
	public Map<String, DurableSet<T>> getCreatedLocalDurableSets(String namePrefix) throws StorageException {
		Map<String, DurableSet<T>> result = new LinkedHashMap<>();
		for (byte[] key : StorageUtils.listKeysStartingWith(StringUtils.stringToBytes(SET_KEY_PREFIX + namePrefix),
				store)) {
			String name = StringUtils.stripPrefix(StringUtils.bytesToString(key), SET_KEY_PREFIX);
			result.put(name, createLocalDurableSet(name));
		}
		return result;
	}

	/** Creates the counter set of the given name, with the counters stored for it. */
	public DurableCounterSet<T> createLocalDurableCounterSet(String name) throws StorageException {
		Map<T, Integer> counters = StorageUtils.deserialize(store.get(key(COUNTER_SET_KEY_PREFIX + name)));
		return new DurableCounterSet<>(this, name, counters == null ? Map.of() : counters);
	}

	/**
	 * Creates the list of the given name for the project, which receives its elements as messages through the broker
	 * on a channel of its own.
	 */
	public DurableDistributedList<T> createDistributedDurableList(String name, InternalProjectId projectId,
			IMessageBroker messageBroker) {
		return new DurableDistributedList<>(this, projectId + "/" + name, messageBroker);
	}

	/** Creates the id generator of the given name, whose last id is kept in the store. */
	public DurableIdGenerator createDistributedDurableIdGenerator(String name) {
		return new DurableIdGenerator(store, ID_GENERATOR_KEY_PREFIX + name);
	}

	/** Stores the elements of the set of the given name. */
	/* package */ void storeSet(String name, Set<T> elements) throws StorageException {
		store.put(key(SET_KEY_PREFIX + name), serializeList(new ArrayList<>(elements)));
	}

	/** Stores the counters of the counter set of the given name. */
	/* package */ void storeCounterSet(String name, Map<T, Integer> counters) throws StorageException {
		store.put(key(COUNTER_SET_KEY_PREFIX + name), StorageUtils.serialize(new LinkedHashMap<>(counters)));
	}

	/** Appends the element to the list of the given name. */
	/* package */ void appendToList(String name, T element) throws StorageException {
		String listKey = LIST_KEY_PREFIX + name;
		Lock lock = store.obtainLock(listKey);
		lock.lock();
		try {
			List<T> elements = loadList(listKey);
			elements.add(element);
			store.put(key(listKey), serializeList(elements));
		} finally {
			lock.unlock();
		}
	}

	/** Returns the elements of the list of the given name and removes them. */
	/* package */ List<T> takeList(String name) throws StorageException {
		String listKey = LIST_KEY_PREFIX + name;
		Lock lock = store.obtainLock(listKey);
		lock.lock();
		try {
			List<T> elements = loadList(listKey);
			store.remove(key(listKey));
			return elements;
		} finally {
			lock.unlock();
		}
	}

	/** Deserializes an element. */
	/* package */ T deserializeElement(byte[] serializedElement) throws StorageException {
		return elementSerializer.deserialize(serializedElement);
	}

	private Set<T> loadSet(String setKey) throws StorageException {
		return new LinkedHashSet<>(loadList(setKey));
	}

	private List<T> loadList(String listKey) throws StorageException {
		byte[] value = store.get(key(listKey));
		if (value == null) {
			return new ArrayList<>();
		}
		return ISerializer.forList(elementSerializer).deserialize(value);
	}

	private byte[] serializeList(List<T> elements) throws StorageException {
		return ISerializer.forList(elementSerializer).serialize(elements);
	}

	private static byte[] key(String key) {
		return StringUtils.stringToBytes(key);
	}
}
