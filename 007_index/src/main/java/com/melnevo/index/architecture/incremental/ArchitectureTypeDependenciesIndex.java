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
 * This index contains information about which types depend on other types and where in the types these dependencies are.
 * It is used to calculate architecture component dependencies. Any changes made to this index need to be made to the
 * ArchitectureFileDependenciesIndex as well, as these indexes are basically the same and the same code is used for both.
 */
@Index(name = ArchitectureTypeDependenciesIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ArchitectureTypeDependenciesIndex extends IndexBase implements IProjectIndex,
		IArchitectureScopeIndex {

	/* package */ static final String INDEX_NAME = "architecture-type-dependencies";
	/** The delegation index. */
	private final ValueIndex<ListMap<String, ElementLocation>> delegate;

	/** Constructor. */
	public ArchitectureTypeDependenciesIndex(IStore store) {
		super(store);
		// Values are stored in serialized form, one list map of dependency target to usage
		// locations per type.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * This method writes a batch of dependencies with locations into the index.
	 */
	@Override
	public void storeDependencies(Map<String, ListMap<String, ElementLocation>> scope)
			throws StorageException {
		// Writing replaces the stored value for each type key in the map.
		PairList<String, ListMap<String, ElementLocation>> entriesToWrite = PairList.fromMap(scope);
		delegate.setValues(entriesToWrite);
	}

	/**
	 * Returns a map from a sub-set of types to their dependencies and locations using that dependency.
	 *
	 * @param files the type names for which dependencies should be returned.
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

	/** Get the dependencies of multiple types. */
	@Override
	public SetMap<String, String> getDependencies(List<String> files) throws StorageException {
		// Matches by key prefix, so a type name may also return entries for nested or longer names
		// that start with it.
		PairList<String, ListMap<String, ElementLocation>> allEntries = delegate.getEntriesStartingWith(files);
		SetMap<String, String> dependencies = new SetMap<>();
		for (Pair<String, ListMap<String, ElementLocation>> entry : allEntries) {
			dependencies.addAll(entry.getFirst(), entry.getSecond().getKeys());
		}
		return dependencies;
	}

	/** Get the dependencies of all types. */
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
	 * Removes all dependencies of the given types from the index.
	 *
	 * @param uniformPaths the type names for which dependencies should be removed.
	 */
	@Override
	public void removeDependencies(List<String> uniformPaths) throws StorageException {
		// An empty list is skipped, so no remove call reaches the store.
		if (!uniformPaths.isEmpty()) {
			delegate.removeValues(uniformPaths);
		}
	}

}
