package com.melnevo.index.dependencies;

import java.util.Collection;

/**
 * A filtering strategy that makes use of Project Modules and variable visibility to correctly resolve source
 * dependencies.
 */
public class ProjectModuleAwareFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {
	
	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> fileDependencies, TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) {
		// Zero or one candidate cannot be narrowed further, so it is returned unchanged.
		if (fileDependencies.size() < 2) {
			return fileDependencies;
		}
		
		// Visibility decides which of several providing files is kept.
		return typeLookupEnvironmentFactory.reduceToVisibleFiles(uniformPath, fileDependencies);
	}
	
}
