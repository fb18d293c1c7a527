package com.melnevo.index.repository.git;

import com.melnevo.index.repository.RepositoryChangeSet;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * The {@link ISubModuleRegistry} of a repository whose sub modules are not analyzed: it finds no sub modules, so sub
 * module paths have no content and contribute no changes.
 */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

	/** Returns no paths, as sub modules are not included. */
	@Override
	public Set<String> crawl(RevCommit commit, String subModuleDirectory, int depth) {
		return CollectionUtils.emptySet();
	}

	/** Returns no content, as files of sub modules are not included. */
	@Override
	public Optional<byte[]> getContent(String subModuleDirectory, RevCommit subModuleCommit, int depth) {
		return Optional.empty();
	}

	/** Adds no change entries, as changes of sub modules are not included. */
	@Override
	public void createChangeEntries(RevCommit subModuleRangeStart, RevCommit subModuleRangeEnd,
			RepositoryChangeSet subModuleChangeSet, String subModulePath, String relativeSubModulePath, int depth) {
		// sub modules are not included, so they contribute no changes
	}

	/** Synchronizes nothing, as there are no sub modules to fetch. */
	@Override
	public void initAndSynchronizeSubModules(Collection<String> subModules, int depth) {
		// sub modules are not included, so there is nothing to fetch
	}
}
