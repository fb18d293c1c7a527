package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Stores/Caches the dependencies of files to address a file concerning a certain type. */
@Index(
		name = TypeDependencyIndex.INDEX_NAME,
		options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class TypeDependencyIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "type-dependencies";

	// Values are whole lists per uniform path, so every write replaces the full list for that path
	// rather than merging into it.
	private final ValueIndex<ArrayList<TypeDependencies>> delegate;

	/** Creates a new index on the given store. */
	public TypeDependencyIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns a list of all tracked type dependencies.
	 */
	public PairList<String, ArrayList<TypeDependencies>> getAllTypeDependencies() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Returns the type dependencies stored for the given file, or null if there is
	 * no entry for it.
	 */
	public @Nullable List<TypeDependencies> getTypeDependencies(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Given a list of uniform paths, the corresponding {@link TypeDependencies} are
	 * looked up and all of them are combined, as opposed to being grouped per
	 * uniformPath.
	 */
	public List<TypeDependencies> getTypeDependencies(List<String> uniformPaths) throws StorageException {
		// Paths with no entry come back as null from getValues and are dropped before flattening,
		// so the result can be shorter than the input and loses the path association.
		return delegate.getValues(uniformPaths).stream().filter(Objects::nonNull).flatMap(Collection::stream).toList();
	}

	/**
	 * Returns a list of types that are present in the given uniform paths. If a
	 * uniform path has no types, the returned pair has an empty list instead.
	 */
	public PairList<String, ArrayList<TypeDependencies>> getTypeDependenciesPerUniformPath(List<String> uniformPaths)
			throws StorageException {
		// getValues returns one slot per requested path, in order, with null for a missing entry;
		// the loop below relies on that index alignment.
		List<@Nullable ArrayList<TypeDependencies>> values = delegate.getValues(uniformPaths);
		PairList<String, ArrayList<TypeDependencies>> result = new PairList<>(uniformPaths.size());
		for (int i = 0; i < uniformPaths.size(); ++i) {
			String uniformPath = uniformPaths.get(i);
			ArrayList<TypeDependencies> typeDependencies = values.get(i);
			if (typeDependencies == null) {
				// A missing entry becomes a fresh empty list, so every requested path appears
				// exactly once in the result, duplicates included.
				typeDependencies = new ArrayList<>();
			}

			result.add(new Pair<>(uniformPath, typeDependencies));
		}

		return result;
	}

	/** Removes the type dependencies for the given uniform paths. */
	public void removeTypeDependencies(List<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Sets the type dependencies for the given list. Overrides existing uniform
	 * paths.
	 */
	public void setTypeDependencies(PairList<String, ArrayList<TypeDependencies>> typeDependencies)
			throws StorageException {
		// Entries are replaced wholesale; paths not listed keep their stored value.
		delegate.setValues(typeDependencies);
	}

	/** Sets the type dependencies for the given uniform path. */
	public void setTypeDependencies(String uniformPath, ArrayList<TypeDependencies> typeDependencies)
			throws StorageException {
		delegate.setValue(uniformPath, typeDependencies);
	}

}
