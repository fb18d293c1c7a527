package org.solmerio.engine.persistence.index;

/**
 * Base interface of the indexes in the storage system of a project.
 */
public interface IProjectIndexBase extends IStorageIndex {
	// marker interface
}
