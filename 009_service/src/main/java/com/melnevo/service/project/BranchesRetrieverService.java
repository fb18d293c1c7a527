/*
 * Lists the branch names of a version control connector configuration that the client posts, so
 * the branches can be previewed. The POST endpoint passes the configuration and the optional
 * project id to the inherited previewValues. The override retrieveValuesFromRepository does the
 * repository lookup, given whether the project exists and any credentials. It resolves the
 * connector type, gets a branch retriever from the factory, fetches the branches as the current
 * user and returns them sorted. A connector type that is unknown, or that has no retriever,
 * becomes a 400 response.
 */
package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.BranchesRetrieverFactory;
import com.melnevo.index.repository.IBranchRetriever;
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
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves all branches for a given VCS connector.
 */
@Path("api/branches-retriever")
public class BranchesRetrieverService extends RepositoryPreviewServiceBase {

	/**
	 * Passed to the branch retriever factory, so retrievers log under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Retrieves all branches for a given VCS connector configuration.
	 *
	 * @param connectorConfiguration JSON VCS connector configuration
	 * @return all branches for a given VCS connector configuration
	 */
	@POST
	@Operation(
			summary = "Retrieves branches from VCSs",
			description = "Returns set of all branches for a given VCS connector",
			responses = {
					@ApiResponse(responseCode = "400", description = "Indicates problems with user input or project configuration.")
			}
	)
	@RequiresNoPermission
	public Collection<String> previewRepositoryBranches(
			@RequestBody ConnectorConfiguration connectorConfiguration,
			@QueryParam("projectId") @Parameter(description =
					"The id of the project to which the connector configuration belongs")
			PublicProjectId projectId
	) throws StorageException, RepositoryException, ServiceCallException {
		// No permission is checked here, and projectId is null when the query parameter is
		// omitted.
		return previewValues(connectorConfiguration, projectId);
	}

	/**
	 * Credentials may be null. Returning a SortedSet narrows the base return type, so callers get
	 * names in natural string order with no duplicates.
	 */
	@Override
	protected SortedSet<String> retrieveValuesFromRepository(boolean projectExists, PublicProjectId projectId,
															 @Nullable ExternalCredentials credentials,
															 ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, ServiceCallException {

		String connectorType = connectorConfiguration.getType();
		// Matches the configuration's type string against the readable names of the repository
		// connectors, giving null when none matches.
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);

		if (repositoryConnector == null) {
			// BadRequestException becomes the documented 400 response.
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}

		// The factory picks a retriever from both the configuration and the resolved connector,
		// and can give null for a connector it cannot serve.
		IBranchRetriever branchRetriever = BranchesRetrieverFactory.getBranchRetriever(connectorConfiguration, repositoryConnector, getGlobalStorageSystem(), LOGGER);

		if (branchRetriever == null) {
			throw new BadRequestException("Unsupported Version Control System: " + connectorType);
		}

		// The branches are fetched on behalf of the requesting user, so the retriever gets that
		// user's name along with the credentials.
		String username = this.serviceInfo.getUser().getUsername();

		// The TreeSet sorts case-sensitively, with uppercase first, and drops duplicates. For
		// example, fetched branches main, dev and Main come back as Main, dev, main.
		return new TreeSet<>(branchRetriever
				.fetchBranches(projectExists, username, credentials, connectorConfiguration));
	}
}
