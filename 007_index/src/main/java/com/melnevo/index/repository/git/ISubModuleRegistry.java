package com.melnevo.index.repository.git;

import com.melnevo.index.repository.RepositoryChangeSet;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A service registry for sub modules, to allow to pass functionality from {@link GitRepositoryReaderAdapter} to the
 * {@link DiffEntryProcessor} without needing a {@link GitRepositoryReaderAdapter} instance inherited there.
 */
public interface ISubModuleRegistry {

	/**
	 * Looks for a .gitmodules file in the given commit and returns a collection of paths to all submodules it
	 * registered
	 */
	Set<String> crawl(RevCommit commit, String subModuleDirectory, int depth) throws RepositoryException;

	/** Get the content of the file at the specified path and commit. */
	Optional<byte[]> getContent(String subModuleDirectory, RevCommit subModuleCommit, int depth)
			throws RepositoryException;

	/**
	 * Creates the {@link RepositoryChangeSet#getChangeEntries()} for the submodules in the specified range by creating
	 * the range for each submodule. This will throw the {@link RepositoryException} if some of the involved git objects
	 * are missing. Then the range must be weakened up to whenever the first submodule commits can be found.
	 */
	void createChangeEntries(RevCommit subModuleRangeStart, RevCommit subModuleRangeEnd,
							 RepositoryChangeSet subModuleChangeSet, String subModulePath, String relativeSubModulePath, int depth)
			throws RepositoryException;

	/**
	 * Fetch the latest revisions of the git directories of these submodules
	 */
	void initAndSynchronizeSubModules(Collection<String> subModules, int depth) throws RepositoryException;
}
