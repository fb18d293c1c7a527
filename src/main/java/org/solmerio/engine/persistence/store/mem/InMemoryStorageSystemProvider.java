package org.solmerio.engine.persistence.store.mem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provider of {@link InMemoryStorageSystem}s. The data is lost when the provider is discarded.
 */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider {

	/** The storage systems by name. */
	private final Map<String, InMemoryStorageSystem> storageSystems = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return storageSystems.computeIfAbsent(storageSystemName, name -> new InMemoryStorageSystem());
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemName) {
		storageSystems.remove(storageSystemName);
	}

	/** Removes all storage systems. */
	@Override
	public void close() {
		storageSystems.clear();
	}

	/** Supports no capabilities. */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}
}
