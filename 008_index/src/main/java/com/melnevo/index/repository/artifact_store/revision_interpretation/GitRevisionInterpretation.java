/*
 * Looks up commit timestamps for Git revisions in a local repository that is described by an
 * external account's URI. The constructor opens the repository once, and each lookup pairs the
 * timestamp with the caller's branch name. Close must be called to release the repository.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.git.GitUtils;

import java.net.URISyntaxException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.NonNull;

public final class GitRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {
    private final Repository repository;

    public GitRevisionInterpretation(ExternalAccount credentials) throws RepositoryException {
        var protocol = GitUtils.getProtocolFromUrl(credentials.uri);
        // Only file URLs are accepted. Any other protocol fails during construction, before the
        // repository is opened.
        if (protocol != EGitProtocol.FILE) {
            throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
        }

        try {
            // A malformed URI surfaces as a RepositoryException that wraps the URISyntaxException.
            this.repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(credentials.uri));
        } catch (URISyntaxException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    protected CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
        // A revision found in the repository becomes a ContentReady commit on the given branch. A
        // revision that is not found becomes Unresolvable rather than an exception.
        return GitUtils.getTimestampFromRevision(repository, revision)
                .map(timestamp -> (CommitResolutionResult) new CommitResolutionResult.ContentReady(new CommitDescriptor(branchName, timestamp)))
                .orElseGet(() -> new CommitResolutionResult.Unresolvable("Revision '%s' not found in local Git repository".formatted(revision)));
    }

    @Override
    public void close() {
        // Releases the repository opened in the constructor. No lookup should follow this call.
        this.repository.close();
    }

    @Override
    public ERevisionType getRevisionType() {
        return ERevisionType.GIT;
    }
}
