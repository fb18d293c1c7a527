/*
 * Resolves a revision string to a CommitDescriptor by passing the connector's credentials, branch
 * settings, path suffix and default branch name to SVNUtils.determineCommitFromRevision. An
 * SVNException from that lookup is logged as a warning and turned into an empty Optional.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.index.repository.IRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.tmatesoft.svn.core.SVNException;

/**
 * Finds the {@link CommitDescriptor} for a given svn revision.
 */
public class SVNRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();
	private final SVNRepositoryConnectorDescriptor svnConnectorDescriptor;
	private final ExternalCredentials credentials;
	private final boolean enableBranchAnalysis;
	private final String branchesDirectory;
	private final String pathSuffix;

	/**
	 * Branch flag, branches directory and path suffix are copied from the descriptor once here,
	 * while the default branch name is read from the descriptor on every resolution.
	 */
	public SVNRevisionResolver(ExternalCredentials credentials, SVNRepositoryConnectorDescriptor svnConnectorDescriptor) {
		this.credentials = credentials;
		this.enableBranchAnalysis = svnConnectorDescriptor.branchingEnabled;
		this.branchesDirectory = svnConnectorDescriptor.branchesDirectory;
		this.pathSuffix = svnConnectorDescriptor.getPathSuffix();
		this.svnConnectorDescriptor = svnConnectorDescriptor;
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(
			String revision) {
		try {
			CommitDescriptor commitDescriptor = SVNUtils.determineCommitFromRevision(
					credentials, enableBranchAnalysis, branchesDirectory,
					pathSuffix, revision, svnConnectorDescriptor.getDefaultBranchName());
			return Optional.of(commitDescriptor);
		} catch (SVNException e) {
			// Only SVNException is caught; any other exception propagates to the caller.
			LOGGER.warn("Could not resolve revision: " + revision, e);
			return Optional.empty();
		}
	}

}
