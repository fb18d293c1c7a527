package com.melnevo.index.dependencies;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index storing {@link ProjectModule}s per uniform path.
 */
@Index(name = "project-modules", options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED
})
public class ProjectModuleIndex implements IProjectIndex {

	/** Delegate that handles the storage. */
	private final ValueIndex<ProjectModule> delegate;

	/** Constructor. */
	public ProjectModuleIndex(IStore store) {
		// Values are stored as Java-serialized objects, so ProjectModule must stay serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns all modules and their associated uniform paths in the index.
	 *
	 * @return a PairList of all modules and their associated uniform paths. The
	 *         ProjectModule objects are compressed in the map and should be read
	 *         only.
	 */
	public PairList<String, ProjectModule> getAllProjectModules() throws StorageException {
		// Returns every stored path with its module; a module file that no longer exists only
		// disappears once it is removed.
		return delegate.getAllEntries();
	}

	/**
	 * Set the values of the given uniform paths to the given associated modules.
	 *
	 * @param uniformPathAndProjectModules
	 *            a PairList of uniform paths with their respective associated
	 *            modules to store.
	 */
	public void setProjectModules(PairList<String, ProjectModule> uniformPathAndProjectModules)
			throws StorageException {
		// Overwrites any module already stored under the same paths.
		delegate.setValues(uniformPathAndProjectModules);
	}

	/**
	 * Removes the given uniform paths from the index.
	 *
	 * @param uniformPaths
	 *            the uniform paths to remove.
	 */
	public void removeProjectModules(List<String> uniformPaths) throws StorageException {
		// Paths without an entry are passed on unchanged to the delegate.
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Set the module associated with the given uniform path..
	 *
	 * @param uniformPath
	 *            the uniform path.
	 * @param projectModule
	 *            the module.
	 */
	public void setProjectModule(String uniformPath, ProjectModule projectModule) throws StorageException {
		// Overwrites an earlier module for this path.
		delegate.setValue(uniformPath, projectModule);
	}

	/**
	 * Returns the module associated with the given uniform path.
	 *
	 * @param uniformPath
	 *            the uniform path to retrieve the module for.
	 * @return the module for the given uniform path. Null, if no module for the uniform path is set.
	 */
	public @Nullable ProjectModule getProjectModule(String uniformPath) throws StorageException {
		// Null means no module file was recorded for this path.
		return delegate.getValue(uniformPath);
	}
}
