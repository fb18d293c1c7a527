package com.melnevo.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/** Abstraction of an index which maps a file name to a list of paths it exists at. */
@Index(name = "paths-by-name", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class PathByNameIndex implements IProjectIndex {

	// Values are stored per file name, so one entry holds every path that shares that name.
	private final ValueIndex<PathEntry> delegate;

	public PathByNameIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the filename of a given path without any directories. */
	public static String extractNameFromPath(String uniformPath) {
		// For example "src/a/Foo.java" gives "Foo.java"; the name is the index key.
		return UniformPathUtils.getElementName(uniformPath);
	}

	/** Extract the names from the given uniform paths. */
	public static List<String> extractNamesFromPaths(List<String> uniformPaths) {
		List<String> names = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			names.add(extractNameFromPath(uniformPath));
		}
		return names;
	}

	/** Returns the path entries for all given file names. */
	public List<PathEntry> getPathsByNames(List<String> names) throws StorageException {
		// Names without an entry yield null in the returned list; callers must filter these out.
		return delegate.getValues(names);
	}

	/** Sets the path entries for the given names. */
	public void setPathByNameEntries(PairList<String, PathEntry> pathByNameEntries) throws StorageException {
		// Overwrites whole entries per name, so callers must pass the fully merged entry, not just
		// the new paths.
		delegate.setValues(pathByNameEntries);
	}

	/** Returns all entries of the index. */
	@VisibleForTesting
	PairList<String, PathEntry> getAllPathByNameEntries() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the path entry for a given file name. */
	public PathEntry getPathByName(String name) throws StorageException {
		return delegate.getValue(name);
	}

}
