/*
 * Collects a Gerrit project's branches by merging two sources into one sorted set. The first is
 * the plain Git branches fetched over the "a/<project>" URL. The second is the virtual branches a
 * Gerrit connection reports after synchronizing. fetchBranches builds short-lived connector
 * parameters whose indices all live in memory. It then opens the connection with basic
 * authentication and a never-canceled monitor, and adds the virtual branches to the Git ones.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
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
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Retrieves the branches of a Gerrit repository, including its virtual branches. */
public class GerritBranchRetriever extends GitBranchRetriever {

	public GerritBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescriptor) {
		super(serverOptionIndex, repositoryDescriptor);
	}

	/**
	 * The Git URL is the account URI with "a" and the project name appended. The TreeSet keeps
	 * branches sorted and removes any duplicates between the Git and virtual sets.
	 */
	private TreeSet<String> getGitBranches(ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
		URI gitServerUri = GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));
		return new TreeSet<>(super.fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		TreeSet<String> allBranches = getGitBranches(credentials, connectorConfiguration);
		// try connecting to Gerrit as well, by doing a sync
		String connectionIdentifier = connectorConfiguration.getIdentifier();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		// Branching is switched on, and the default branch comes from the connector's "Default
		// branch name" option, which may be null.
		RepositoryConnectorBaseParameterStep baseParameters =
				RepositoryConnectorBaseParameterStep.builder(connectionIdentifier, defaultBranchName)
						.withBranchingEnabled(true)
						.build();
		// The indices and branching layer are built on fresh in-memory stores, so any state the
		// synchronization writes stays in objects created for this call.
		GitRepositoryConnectorParameterStep gitParameters =
				GitRepositoryConnectorParameterStep.builder(createIndices(serverOptionIndex), IBranchingLayer.create(new InMemoryStore()))
						.withConnectorType(ERepositoryConnector.GERRIT)
						.build();

		// Try-with-resources closes the connection even when synchronizing throws. Authentication
		// is always BASIC here, whatever the connector option says, and the timeout reuses the
		// uploader's upload timeout.
		try (GerritRepositoryConnection connection =
					 new GerritRepositoryConnection(baseParameters, gitParameters,
							 GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri), credentials.username,
							 credentials.password,
							 GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration), null, null,
							 ERestClientAuthenticationMode.BASIC, GerritAnalysisResultUploader.UPLOAD_TIMEOUT, null, false,
							 ICancelable.neverCanceled())) {
			// Virtual branches are read only after doSynchronize has run on this connection.
			connection.doSynchronize();
			allBranches.addAll(connection.getVirtualBranches());
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid Repository URI: " + e.getMessage(), e);
		}
		return allBranches;
	}

	private static GitIndices createIndices(ServerOptionIndex serverOptionIndex) {
		// Every index except the passed server option index gets its own new InMemoryStore;
		// RepositoryRevisionIndex is constructed without one.
		return new GitIndices(new GitRepositoryInfoIndex(new InMemoryStore()), serverOptionIndex,
				new AccessTokenIndex(new InMemoryStore()),
				new PostponedRollbackIndex(new InMemoryStore()), new RepositoryRevisionIndex(),
				new PendingGarbageCollectionIndex(new InMemoryStore()),
				new CrossRepositoryMergeRequestSourceBranchesIndex(
						new InMemoryStore()));
	}
}
