/*
 * Asks a TFS server live which of the given paths exist at a given revision. The endpoint first
 * finds the named TFS connector in the configuration of the project taken from the service info.
 * It then looks up the external credentials named by that connector's Account option and opens an
 * HTTP connection with the system-default retry policy. The path check itself is delegated to
 * TfsRepositoryUtils through a TFVC REST client. An unknown connector and missing credentials are
 * both reported as a ServiceCallException.
 */
package com.melnevo.service.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.tfs.TfsRepositoryUtils;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;

@Path("api/projects/{project}/tfs/{repository}/debug")
public class TfsDebugService extends ApiBase {

	/**
	 * Passed to every TfsHttpConnection this service creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * TFS Versions Endpoint that allows querying the TFS Version
	 * Control Rest Client for changes to a given local path at a
	 * specific revision.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get changes live from TFS server", description = "Fetches and returns the changes at a specific revision from the TFS server.", tags = {
			"Repositories" })
	public CaseInsensitiveStringSet getExistingPathsAtRevision(@PathParam("repository") String repositoryIdentifier,
			@QueryParam("paths") List<String> paths, @QueryParam("revision") String revision)
			throws StorageException, ServiceCallException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		// The project comes from the service info, not from a path parameter, and is resolved to
		// its internal ID through the project index.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
				projectIndex.resolveToInternalId(serviceInfo.getInternalId()), getIndexLayer());
		// A missing configuration fails this assertion instead of producing a
		// ServiceCallException.
		CCSMAssert.isNotNull(projectConfiguration);
		ConnectorConfiguration tfsConnector = projectConfiguration.getConnectorByIdentifier(repositoryIdentifier);
		// An unknown identifier and a connector of a non-TFS type are rejected with the same
		// message.
		if (tfsConnector == null || !tfsConnector.getType().equals(ERepositoryConnector.TFS.getReadableName())) {
			throw new ServiceCallException("Could not find TFS connector for " + repositoryIdentifier);
		}
		// requireNonNull throws a NullPointerException if the connector has no Account option,
		// before any credential lookup happens.
		ExternalCredentials credentials = openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(Objects.requireNonNull(tfsConnector.getOptionValue("Account")));
		// An account name with no stored credentials yields null, which is reported together with
		// that account name.
		if (credentials == null) {
			throw new ServiceCallException(
					"Invalid External Credentials for " + tfsConnector.getOptionValue("Account"));
		}

		// Each request builds a new connection, and nothing is kept between calls.
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials,
				HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER);
		IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();

		// Paths and revision are forwarded exactly as received; how they are matched against the
		// server is decided by TfsRepositoryUtils.
		return TfsRepositoryUtils.getExistingPathsAtRevision(paths, tfvcVersionControlRestClient, revision);
	}
}
