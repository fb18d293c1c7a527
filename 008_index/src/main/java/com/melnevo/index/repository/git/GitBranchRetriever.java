/*
 * Lists the branch names of a Git repository, either from a local clone or from a remote.
 * fetchBranches resolves the repository URI with getRepositoryUri, joins it with the configured
 * suffix through GitRepositoryConnector.adjustGitUrlAndConvertToUri, and passes it to
 * fetchBranchesAtUri. That method picks the path by protocol: a file URI reads refs from the local
 * repository, and any other protocol runs an ls-remote limited to heads. Subclasses can override
 * getRepositoryUri or fetchBranchesAtUri, and the static helpers can be used without an instance.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IBranchRetriever;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;

/**
 * Base service retrieving all branch names from a repository.
 */
public class GitBranchRetriever implements IBranchRetriever {

	/**
	 * Used only to build the credentials provider for non-file protocols.
	 */
	protected final ServerOptionIndex serverOptionIndex;
	/**
	 * Given to adjustGitUrlAndConvertToUri together with the base URI to form the final repository
	 * URI.
	 */
	private final String repositoryNameOrPathSuffix;

	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		this.serverOptionIndex = serverOptionIndex;
		repositoryNameOrPathSuffix = repositoryDescription;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// The credentials serve twice: getRepositoryUri reads their URI by default, and
		// fetchBranchesAtUri uses them for authentication.
		return fetchBranchesAtUri(credentials, connectorConfiguration, GitRepositoryConnector.adjustGitUrlAndConvertToUri(getRepositoryUri(credentials, connectorConfiguration), repositoryNameOrPathSuffix));
	}

	/**
	 * Determines the repository URI.
	 */
	protected String getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Default source of the URI. Subclasses that take the location from the connector
		// configuration override this.
		return credentials.uri;
	}

	/**
	 * Fetches all branches at the given URI, using the given credentials or the SSH key from the connector config.
	 */
	protected Set<String> fetchBranchesAtUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
											 URI repositoryUri) throws RepositoryException, ProjectConfigurationException {
		// The protocol alone decides the path. A file URI is opened as a local repository and
		// needs no credentials or SSH key.
		var protocol = GitPreviewUtils.getGitProtocol(repositoryUri);
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		} else {
			// The key ID is read from the connector option "SSH Private Key ID" and is passed
			// together with the protocol and credentials. The provider built from them decides how
			// authentication is done.
			String sshPrivateKeyId = connectorConfiguration.getOptionValue("SSH Private Key ID");
			MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils.getCredentialsProvider(serverOptionIndex, protocol, credentials, sshPrivateKeyId);
			return getGitBranches(repositoryUri, credentialsProvider);
		}
	}

	/**
	 * The refs cover both local and remote-tracking branches. Stripping the prefixes merges them
	 * through the set, so "refs/heads/main" and "refs/remotes/origin/main" both become "main". A
	 * ref with neither prefix keeps its full name.
	 */
	private static Set<String> getBranchesFromLocalGitRepository(URI repositoryUri) throws RepositoryException {
		Set<String> branchSet = getRefs(repositoryUri).stream().map(ref -> {
			String refName = ref.getName();
			if (refName.startsWith("refs/remotes/origin/")) {
				return StringUtils.stripPrefix(refName, "refs/remotes/origin/");
			} else if (refName.startsWith("refs/heads/")) {
				return StringUtils.stripPrefix(refName, "refs/heads/");
			} else {
				return refName;
			}
		}).collect(Collectors.toSet());
		// "refs/remotes/origin/HEAD" strips to "HEAD", which is a symbolic ref and not a branch,
		// so it is dropped.
		branchSet.remove("HEAD");
		return branchSet;
	}

	private static Collection<Ref> getRefs(URI repositoryUri) throws RepositoryException {
		// Try-with-resources closes the Git handle once the listing is done. A JGit failure is
		// rethrown as RepositoryException.
		try (Git git = new Git(GitUtils.getExistingLocalRepository(repositoryUri))) {
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException exception) {
			throw new RepositoryException(exception);
		}
	}

	public static Set<String> getGitBranches(URI servicePath,
											 String username,
											 String password) throws RepositoryException {
		// Wraps plain username and password in a provider with no third argument. The result is
		// stripped branch names from an ls-remote of heads.
		return getGitBranches(servicePath, new MelnevoGitCredentialsProvider(username, password, null));
	}

	/**
	 * Compares each head's name with "refs/heads/" removed against branchName, so callers pass a
	 * short name such as "main". The result is empty when no head matches.
	 */
	public static Optional<Ref> getRefForGitBranch(
			String branchName,
			URI servicePath,
			MelnevoGitCredentialsProvider credentialsProvider
	) throws RepositoryException {

		return getHeadRefs(
				Git.lsRemoteRepository(),
				servicePath,
				credentialsProvider
		).stream().filter(
				ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/").equals(branchName)
		).findAny();
	}

	/**
	 * Returns only head names with the "refs/heads/" prefix removed. Tags are never included
	 * because the command is limited to heads.
	 */
	private static Set<String> getGitBranches(
			URI servicePath,
			MelnevoGitCredentialsProvider credentialsProvider
	) throws RepositoryException {

		return getHeadRefs(
				Git.lsRemoteRepository(),
				servicePath,
				credentialsProvider
		).stream().map(ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/")).collect(Collectors.toSet());
	}

	/**
	 * GitUtils.configureCommand applies the URI and credentials, and the command is never
	 * canceled. A GitAPIException becomes a RepositoryException so callers handle a single
	 * exception type.
	 */
	private static Collection<Ref> getHeadRefs(
			LsRemoteCommand lsRemoteCommand,
			URI servicePath,
			MelnevoGitCredentialsProvider credentialsProvider
	) throws RepositoryException {
		try {
			return GitUtils.configureCommand(
					servicePath,
					credentialsProvider,
					lsRemoteCommand.setHeads(true).setRemote(servicePath.toString()),
					ICancelable.neverCanceled()
			).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}
}
