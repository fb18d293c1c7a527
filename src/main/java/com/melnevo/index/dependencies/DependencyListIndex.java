package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores a list of uniform paths per file. The index exists under two names: "dependencies" maps each file to the
 * files it depends on, "inverse-dependencies" maps each file to the files that depend on it.
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class DependencyListIndex extends DependencyIndexBase {

	/** The lists of uniform paths by the uniform path of their file. */
	private final ValueIndex<ArrayList<String>> delegate;

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the list stored for the given file, or {@code null} if there is none. */
	public @Nullable ArrayList<String> getDependencies(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Returns the lists stored for the given files, in their order, with {@code null} for each file without a list.
	 */
	public List<@Nullable ArrayList<String>> getDependencies(Collection<String> uniformPaths)
			throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns the list stored for the given file, or {@code null} if there is none. In the inverse index these are
	 * the files that depend on the given file.
	 */
	public @Nullable ArrayList<String> getDependingUniformPaths(UniformPath uniformPath) throws StorageException {
		return getDependencies(uniformPath.toString());
	}

	/** Returns the union of the lists stored for the given files (a new, modifiable set). */
	public Set<String> getDependencyUnion(Collection<String> uniformPaths) throws StorageException {
		Set<String> union = new HashSet<>();
		for (ArrayList<String> dependencies : getDependencies(uniformPaths)) {
			if (dependencies != null) {
				union.addAll(dependencies);
			}
		}
		return union;
	}

	/** Returns all files with their lists. */
	public PairList<String, ArrayList<String>> getAllDependencies() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the uniform paths of all files that have a list. */
	public List<String> getAllUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Stores the lists of the given files, replacing their former lists. */
	public void setDependencies(PairList<String, ArrayList<String>> dependenciesByUniformPath)
			throws StorageException {
		delegate.setValues(dependenciesByUniformPath);
	}

	/** Removes the lists of the given files. */
	public void removeDependencies(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}
}
