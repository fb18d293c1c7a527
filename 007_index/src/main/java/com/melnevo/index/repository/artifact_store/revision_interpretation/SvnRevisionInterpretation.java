/*
 * Resolves SVN revision strings to commit descriptors by asking an SVN repository session for each
 * revision's timestamp. The constructor opens the session from the credentials' URI, user name and
 * password, and close ends it. Connection setup failures surface as RepositoryException.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.index.repository.svn.SVNUtils;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Interprets revisions for SVN repositories
 */
/*
 * package
 */ final class SvnRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {
	private final SVNRepository repository;

	public SvnRevisionInterpretation(ExternalCredentials credentials) throws RepositoryException {
		try {
			repository = SVNUtils.createRepository(
					credentials.uri, credentials.username, credentials.password
			);
		} catch (SVNException e) {
			// Wraps the SVNKit exception so construction fails with the same exception type as the
			// other interpretations.
			throw new RepositoryException(e);
		}
	}

	@Override
	public Optional<CommitDescriptor> interpretRevisionWithBranchName(
			String revision, @NonNull String branchName
	) throws RepositoryException {
		// An empty result from the conversion yields no descriptor. The caller's branch name is
		// attached unchanged to any timestamp found.
		return SVNUtils.convertRevisionToTimestamp(revision, repository).map(timestamp ->
				new CommitDescriptor(branchName, timestamp)
		);
	}

	@Override
	public void close() {
		repository.closeSession();
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.SVN;
	}
}
