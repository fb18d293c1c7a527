package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Marker for optional features of an {@link IStore}, queried with {@link IStore#getCapability(Class)}.
 */
public interface IStoreCapability {
	// marker interface
}
