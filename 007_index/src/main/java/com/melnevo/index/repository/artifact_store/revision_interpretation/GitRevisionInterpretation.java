/*
 * Resolves revisions to commit descriptors by reading commit timestamps from an existing local git
 * repository, which the constructor opens and close releases. The credentials' URI must use the
 * file protocol, and any other protocol or an unparsable URI makes construction fail with a
 * RepositoryException. Each lookup pairs the repository's timestamp for the revision with the
 * branch name the caller passes in.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.index.repository.git.GitUtils;

import java.net.URISyntaxException;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * Uses a local git repository to determine the timestamps of revisions
 */
public final class GitRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase
		implements AutoCloseable {

	private final Repository repository;

	public GitRevisionInterpretation(ExternalCredentials credentials) throws RepositoryException {
		String repositoryUrl = credentials.uri;
		// The protocol is checked before any repository is opened, so a non-file URI never reaches
		// the repository lookup.
		if (GitUtils.getProtocolFromUrl(repositoryUrl) != EGitProtocol.FILE) {
			throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
		}
		try {
			repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(repositoryUrl));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Optional<CommitDescriptor> interpretRevisionWithBranchName(
			String revision, @NonNull String branchName
	) {
		// When the lookup finds no timestamp, the result stays empty; otherwise the branch name is
		// copied into the descriptor unchanged.
		return GitUtils.getTimestampFromRevision(repository, revision).map(timestamp ->
				new CommitDescriptor(branchName, timestamp)
		);
	}

	@Override
	public void close() {
		// Releases the repository opened in the constructor.
		repository.close();
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.GIT;
	}
}
