package com.melnevo.index.dependencies;

import java.util.Collection;

/** Does not filter out any of the file-level dependencies. */
public class AcceptAllFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {
	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> fileDependencies,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) {
		// Returns the given collection itself, so an empty input stays empty and every dependency
		// is kept unchanged.
		return fileDependencies;
	}

}
