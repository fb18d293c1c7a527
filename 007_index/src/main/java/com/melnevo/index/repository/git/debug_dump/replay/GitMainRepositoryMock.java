/*
 * Stands in for the main repository when a dump is replayed: each getRepository call returns a new
 * RepositoryMock, and hasRemoteConfiguration always reports true.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;

import org.eclipse.jgit.lib.Repository;

public class GitMainRepositoryMock extends GitMainRepository {

	public GitMainRepositoryMock(GitRepositoryConnection connection) {
		super(connection);
	}

	@Override
	public Repository getRepository() {
		return new RepositoryMock();
	}

	/** Always reports a remote configuration. */
	@Override
	public boolean hasRemoteConfiguration() {
		return true;
	}
}
