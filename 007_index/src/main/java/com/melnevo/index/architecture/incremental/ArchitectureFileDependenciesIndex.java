package com.melnevo.index.architecture.incremental;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This index contains information about which projectFiles depend on other projectFiles and where in the
 * projectFiles these dependencies are.
 * It is used to calculate architecture component dependencies. Any changes made to this index need to be made to the
 * ArchitectureTypeDependenciesIndex as well, as these indexes are basically the same and the same code is used for both.
 */
@Index(name = ArchitectureFileDependenciesIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ArchitectureFileDependenciesIndex extends IndexBase implements IProjectIndex,
		IArchitectureScopeIndex {

	/* package */ static final String INDEX_NAME = "architecture-file-dependencies";
	/** The delegation index. */
	private final ValueIndex<ListMap<String, ElementLocation>> delegate;

	/** Constructor. */
	public ArchitectureFileDependenciesIndex(IStore store) {
		super(store);
		// Values are stored in serialized form, one list map of dependency target to usage
		// locations per file.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * This method writes a batch of dependencies with locations into the index.
	 */
	@Override
	public void storeDependencies(Map<String, ListMap<String, ElementLocation>> scope)
			throws StorageException {
		// Writing replaces the stored value for each file key in the map.
		PairList<String, ListMap<String, ElementLocation>> entriesToWrite = PairList.fromMap(scope);
		delegate.setValues(entriesToWrite);
	}

	/**
	 * Returns a map from a sub-set of files to their dependencies and locations using that dependency.
	 *
	 * @param files the file names for which dependencies should be returned.
	 */
	@Override
	public Map<String, ListMap<String, ElementLocation>> getDependencyLocations(List<String> files)
			throws StorageException {
		return delegate.getValuesByKeys(files);
	}

	@Override
	public Map<String, ListMap<String, ElementLocation>> getDependencyLocations()
			throws StorageException {
		return delegate.getAllEntries().toMap();
	}

	/** Get the dependencies of multiple files. */
	@Override
	public SetMap<String, String> getDependencies(List<String> files) throws StorageException {
		// Matches by key prefix, so a given path may also return entries for longer keys that
		// start with it.
		PairList<String, ListMap<String, ElementLocation>> allEntries = delegate.getEntriesStartingWith(files);
		SetMap<String, String> dependencies = new SetMap<>();
		for (Pair<String, ListMap<String, ElementLocation>> entry : allEntries) {
			dependencies.addAll(entry.getFirst(), entry.getSecond().getKeys());
		}
		return dependencies;
	}

	/** Get the dependencies of all files. */
	@Override
	public SetMap<String, String> getDependencies() throws StorageException {
		PairList<String, ListMap<String, ElementLocation>> allEntries = delegate.getAllEntries();
		SetMap<String, String> dependencies = new SetMap<>();
		for (Pair<String, ListMap<String, ElementLocation>> entry : allEntries) {
			dependencies.addAll(entry.getFirst(), entry.getSecond().getKeys());
		}
		return dependencies;
	}

	/**
	 * Removes all dependencies of the given uniform paths from the index.
	 *
	 * @param uniformPaths the uniform paths of the entities for which dependencies should be removed.
	 */
	@Override
	public void removeDependencies(List<String> uniformPaths) throws StorageException {
		// An empty list is skipped, so no remove call reaches the store.
		if (!uniformPaths.isEmpty()) {
			delegate.removeValues(uniformPaths);
		}
	}

}
