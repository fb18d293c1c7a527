/*
 * Fetches the latest commit messages of one branch from a version control connector configuration
 * that the client posts, for preview. The endpoint stores the branch name in a field and then
 * calls the inherited previewValues. The overridden retrieveValuesFromRepository reads that field,
 * because its signature has no branch parameter. The fetch runs under a lock that the service's
 * lock provider gives out per project id. Requests with the same project id, or with none at all,
 * share one key and so wait for each other.
 */
package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.CommitMessagesRetrieverFactory;
import com.melnevo.index.repository.ICommitMessagesRetriever;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves commit messages from the VCS for preview purposes.
 */
@Path("api/commit-messages-retriever")
public class CommitMessagesRetrieverService extends RepositoryPreviewServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Carries the branchName query parameter from the endpoint to the override. It is written on
	 * every call before previewValues runs and read only inside the override.
	 */
	private String branchName;

	/**
	 * Retrieves commit messages of a given VCS connector.
	 *
	 * @param connectorConfiguration JSON VCS connector configuration
	 * @return commit messages of a given VCS connector
	 */
	@POST
	@Operation(
			summary = "Retrieves commit messages from VCSs",
			description = "Returns latest commit messages for a given branch for a given VCS connector",
			responses = {
					@ApiResponse(responseCode = "400", description = "Indicates problems with user input or project configuration.")
			}
	)
	@RequiresNoPermission
	public Collection<String> previewRepositoryCommitMessages(
			@RequestBody ConnectorConfiguration connectorConfiguration,
			@QueryParam("branchName") @Parameter(description =
					"The name of the branch to fetch the commits from")
			String branchName,
			@QueryParam("projectId") @Parameter(description =
					"The id of the project to which the connector configuration belongs")
			PublicProjectId projectId
	) throws StorageException, RepositoryException, ServiceCallException {
		// Must be set before previewValues, since the override reads the field. It is null when
		// the query parameter is omitted.
		this.branchName = branchName;
		return previewValues(connectorConfiguration, projectId);
	}

	@Override
	protected Collection<String> retrieveValuesFromRepository(boolean projectExists, PublicProjectId projectId,
															  ExternalCredentials credentials,
															  ConnectorConfiguration connectorConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException, ServiceCallException {

		String connectorType = connectorConfiguration.getType();
		// Gives null for a type string that matches no repository connector, which is rejected
		// just below with a 400 response.
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);

		if (repositoryConnector == null) {
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}

		// Unlike the branch service, the factory here chooses the retriever from the connector
		// kind alone, not from the configuration.
		ICommitMessagesRetriever commitMessagesRetriever = CommitMessagesRetrieverFactory
				.getCommitMessagesRetriever(repositoryConnector, getGlobalStorageSystem(), LOGGER);

		String username = this.serviceInfo.getUser().getUsername();

		// The lock key is the project id's string form, or an empty string when no project id was
		// given. All requests without a project id therefore share the lock keyed by that empty
		// string.
		Lock repositoryLock = this.serviceInfo.getLockProvider()
				.obtainLock(Optional.ofNullable(projectId).map(ProjectIdBase::toString).orElse(""));

		// The lock is taken before the try, so the finally block only unlocks a lock that was
		// actually acquired.
		repositoryLock.lock();
		try {
			return commitMessagesRetriever
					.fetchCommitMessages(this.branchName, projectExists, username, credentials, connectorConfiguration);
		} finally {
			// Releasing in finally keeps a failing fetch from leaving the lock held and blocking
			// later requests with the same key.
			repositoryLock.unlock();
		}
	}
}
