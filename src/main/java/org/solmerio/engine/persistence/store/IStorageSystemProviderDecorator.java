package org.solmerio.engine.persistence.store;

/**
 * Decorates an {@link IStorageSystemProvider}, e.g. to wrap all stores it opens.
 */
@FunctionalInterface
public interface IStorageSystemProviderDecorator {

	/** Returns the decorated provider, which uses the given provider for the storage. */
	IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider);
}
