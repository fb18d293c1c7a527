package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/**
 * Marker for optional features of a database, queried with {@link IStorageSystemProvider#getCapability(Class)}.
 */
public interface IStorageSystemCapability {
	// marker interface
}
