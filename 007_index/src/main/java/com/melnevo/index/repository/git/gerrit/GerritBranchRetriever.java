/*
 * Lists every branch name of a Gerrit project. It takes the plain Git branches fetched over the
 * project's Git URI and adds the virtual branches that a temporary Gerrit connection reports after
 * synchronizing. The temporary connection and all its indices live only in memory, so the lookup
 * leaves no stored state behind. Results go into a TreeSet, so names come back sorted and without
 * duplicates.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Class for retrieving branches of a Gerrit repository, including its virtual branches, with settings from the
 * connector configuration.
 */
public class GerritBranchRetriever extends GitBranchRetriever {

	public GerritBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescriptor) {
		super(serverOptionIndex, repositoryDescriptor);
	}

	/**
	 * Builds the fetch URI by appending the path a/<project name> to the credentials' server URI,
	 * then fetches through the Git base class.
	 */
	private TreeSet<String> getGitBranches(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);

		URI gitServerUri = GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));
		return new TreeSet<>(super.fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// Starts from the sorted Git branches; virtual branches are added to this same set below.
		TreeSet<String> allBranches = getGitBranches(credentials, connectorConfiguration);
		String connectionIdentifier = connectorConfiguration.getIdentifier();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

		// Branching is forced on, and the default branch comes from the connector's Default branch
		// name option.
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep
				.builder(connectionIdentifier, defaultBranchName).withBranchingEnabled(true).build();

		// The commit layering store is in memory as well, so whatever synchronization writes is
		// discarded when the method returns.
		GitRepositoryConnectorParameterStep gitParameters = GitRepositoryConnectorParameterStep
				.builder(createIndices(serverOptionIndex), new CommitLayeringBranchingLayer(
						new InMemoryStore(), new PlainCommitLayeringDataLayout()))
				.build();

		// The connection uses the plain server URI, fixed BASIC authentication, a 360-second
		// duration and a cancelable that never cancels; try-with-resources closes it on both
		// return and exception.
		try (GerritRepositoryConnection connection = new GerritRepositoryConnection(baseParameters, gitParameters,
				GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri), credentials.username,
				credentials.password,
				GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration), null, null,
				ERestClientAuthenticationMode.BASIC, Duration.ofSeconds(360),
				null, false, ICancelable.neverCanceled())) {
			connection.doSynchronize();
			// A virtual branch that shares its name with a Git branch collapses into one entry in
			// the set.
			allBranches.addAll(connection.getVirtualBranches());
			return allBranches;
		} catch (URISyntaxException e) {
			// A malformed URI is reported as a configuration problem, keeping the original
			// exception as its cause.
			throw new ProjectConfigurationException("Invalid Repository URI: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the indices needed for the Git connector, backed by in-memory storage.
	 */
	private static GitIndices createIndices(ServerOptionIndex serverOptionIndex) {
		// Each index gets its own new InMemoryStore; only serverOptionIndex is shared with the
		// caller.
		return new GitIndices(
				new GitRepositoryInfoIndex(new InMemoryStore()),
				serverOptionIndex,
				new AccessTokenIndex(new InMemoryStore()),
				new PostponedRollbackIndex(new InMemoryStore()),
				new PendingGarbageCollectionIndex(new InMemoryStore()),
				new CrossRepositoryMergeRequestSourceBranchesIndex(new InMemoryStore()));
	}

}
