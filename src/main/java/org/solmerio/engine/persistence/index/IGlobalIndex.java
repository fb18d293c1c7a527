package org.solmerio.engine.persistence.index;

/**
 * An index in the global storage system, shared by all projects.
 */
public interface IGlobalIndex extends IStorageIndex {
	// marker interface
}
