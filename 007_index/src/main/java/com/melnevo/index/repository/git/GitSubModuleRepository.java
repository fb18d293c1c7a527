/*
 * A repository for a Git submodule that reuses GitRepositoryBase and overrides its setup hooks: it
 * registers nested submodules recursively, supplies no default branch name, and skips the
 * default-branch check after a fetch.
 */
package com.melnevo.index.repository.git;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.transport.FetchResult;

/**
 * Git submodule repository interface for the Indexer.
 */
public class GitSubModuleRepository extends GitRepositoryBase {

	/** Constructor. */
	public GitSubModuleRepository(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		super(connection, location, cancelable);
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Nested submodules get a recursive registry that also receives the connection's
		// SSH-to-HTTPS URL conversion setting.
		return new RecursiveSubModuleRegistry(this, connection.convertSubmoduleSshToHttpsUrl);
	}

	@Override
	protected @Nullable String getDefaultBranchNameForSetup() {
		// Returning null means setup proceeds without a default branch name.
		return null;
	}

	@Override
	protected void validateDefaultBranchName(FetchResult fetchResult) {
		// submodules may not have a configured default branch
	}

}
