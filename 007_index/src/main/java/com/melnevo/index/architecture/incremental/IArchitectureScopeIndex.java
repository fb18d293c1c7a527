package com.melnevo.index.architecture.incremental;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Interface for storing and retrieving dependencies from an architecture scope index.
 */
public interface IArchitectureScopeIndex {

	/**
	 * Stores the dependency locations for the respective uniform paths.
	 *
	 * @param fileDependencies A map containing locations of dependencies for each uniform path. Entries in the inner
	 *                         map represent the dependency targets (e.g. FQNs, Files).
	 */
	void storeDependencies(
			Map<String, ListMap<String, ElementLocation>> fileDependencies
	) throws StorageException;

	/**
	 * Returns a map where keys are uniform paths and the entries are target dependencies with the respective locations
	 * in the source file.
	 */
	Map<String, ListMap<String, ElementLocation>> getDependencyLocations() throws StorageException;

	/**
	 * Get all dependencies for files matching a set of uniform path patterns.
	 *
	 * @param uniformPathPatterns a collection of uniform path patterns referring to source files.
	 * @return a map where keys are the fully qualified names (FQNs) of the requesting types. Entries represent the
	 * dependencies of the corresponding requesting type.
	 */
	Map<String, ListMap<String, ElementLocation>> getDependencyLocations(
			List<String> uniformPathPatterns
	) throws StorageException;

	/**
	 * Removes the dependencies stored for the given uniform path patterns.
	 *
	 * @param uniformPathPatterns a collection of uniform path patterns referring to source files.
	 */
	void removeDependencies(List<String> uniformPathPatterns) throws StorageException;

	/**
	 * Returns a map where keys are uniform paths and the entries are target dependencies.
	 */
	SetMap<String, String> getDependencies() throws StorageException;


	/**
	 * Get all dependencies for files matching a set of uniform path patterns.
	 *
	 * @param uniformPathPatterns a collection of uniform path patterns required by type uniform paths.
	 * @return a map where keys are the uniform paths of the requesting types. Entries represent the dependencies of the
	 * corresponding source file.
	 */
	SetMap<String, String> getDependencies(List<String> uniformPathPatterns) throws StorageException;
}
