package com.melnevo.index.migration.v123_compile_commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Form of the include path detail written from storage version 123 on: the include search paths, each with the
 * kind of option that named it.
 */
public class V123IncludePathDetailMigrated extends V123TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** The include search paths in the order of the command line. */
	private final List<V123IncludeSearchPathEntry> includeSearchPaths = new ArrayList<>();

	/** Adds a search path of the given kind. */
	public void addToPath(V123EIncludePathSearchType searchType, String pathElement) {
		includeSearchPaths.add(new V123IncludeSearchPathEntry(searchType, pathElement));
	}

	/** Adds plain include directories, which are GCC style <code>-I</code> search paths. */
	public void addToPath(Collection<String> pathElements) {
		pathElements.forEach(path -> addToPath(V123EIncludePathSearchType.I_GCC, path));
	}

	/** Returns the search paths. */
	public List<V123IncludeSearchPathEntry> getIncludeSearchPathEntries() {
		return includeSearchPaths;
	}
}
