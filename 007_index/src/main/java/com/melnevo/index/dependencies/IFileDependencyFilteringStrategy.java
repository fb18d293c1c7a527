package com.melnevo.index.dependencies;

import java.util.Collection;

/**
 * A strategy for filtering a file's list of dependencies such that only the
 * relevant file is referenced.
 */
public interface IFileDependencyFilteringStrategy {

	/**
	 * Filters down a list of file dependencies to only reference the relevant
	 * file out of a set of files that provide the same type.
	 *
	 * @param uniformPath
	 *            - the file for which dependencies will get persisted to the index
	 * @param fileDependencies
	 *            - the dependencies of the file
	 */
	Collection<String> filterDependencies(String uniformPath, Collection<String> fileDependencies,
	                                      TypeLookupEnvironmentFactory typeLookupEnvironmentFactory);
}
