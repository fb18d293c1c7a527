package org.solmerio.engine.persistence.store.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Storage system keeping its stores in memory.
 */
public class InMemoryStorageSystem implements IStorageSystem {

	/** The stores by name. */
	private final Map<String, InMemoryStore> stores = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) {
		return stores.computeIfAbsent(name, key -> new InMemoryStore());
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) {
		stores.remove(storeName);
	}
}
