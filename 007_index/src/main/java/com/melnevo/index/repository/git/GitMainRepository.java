package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Main repository structure
 */
public class GitMainRepository extends GitRepositoryBase {

	protected GitMainRepository(GitRepositoryConnection connection) {
		super(connection);
	}

	/** Constructor. */
	public GitMainRepository(GitRepositoryConnection connection, URI repositoryPath, ICancelable cancelable)
			throws RepositoryException {
		super(connection, repositoryPath, cancelable);
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Builds a recursive registry only when sub-modules are enabled in the git parameters;
		// otherwise a disabled registry is used. The recursive one may rewrite SSH sub-module URLs
		// to HTTPS, depending on the connection setting.
		if (connection.gitParameters.isIncludeSubModules()) {
			return new RecursiveSubModuleRegistry(this, connection.convertSubmoduleSshToHttpsUrl);
		} else {
			return new DisabledSubModuleRegistry();
		}
	}

	/**
	 * Returns the full name of the ref that HEAD points to; an IOException from JGit is wrapped as
	 * a RepositoryException.
	 */
	public String getLocationDescription() throws RepositoryException {
		try {
			return repository.getFullBranch();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Crawls from the given commit with an empty path prefix, so the paths it reports are relative
	 * to the repository root.
	 */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		return crawl(commit, "", recursionDepth);
	}

	/**
	 * Empty when the revision cannot be turned into a timestamp in this repository.
	 */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}

}
