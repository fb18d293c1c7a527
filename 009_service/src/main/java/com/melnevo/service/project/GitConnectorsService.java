/*
 * Lists the identifiers of a project's connectors whose loaded descriptor is a Git repository
 * descriptor. It reads the project configuration from the index layer and builds one
 * initialization context from the index layer and the global external credentials index. It then
 * loads each connector's descriptor and keeps the identifier when the type matches, preserving
 * configuration order.
 */
package com.melnevo.service.project;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Access to Git connector configurations within a project.
 */
@Path("api/projects/{project}/connectors/git")
public class GitConnectorsService extends ApiBase {

	/**
	 * Needs VIEW permission on the project and returns an empty list when no connector is
	 * Git-based.
	 */
	@GET
	@Path("connector-ids")
	@Operation(summary = "Get connector ids of all Git-based connectors", description = "Returns all connector identifiers in a project that use Git.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getGitConnectorIds(@PathParam("project") PublicProjectId projectId)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());
		// A missing project is reported as a server error (500) rather than as not found.
		if (projectConfiguration == null) {
			throw new InternalServerErrorException("Project with id '" + projectId + "' was not found.");
		}

		// One context is shared by all connector loads in this request.
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), openGlobalIndex(ExternalCredentialsIndex.class));

		List<String> gitConnectorIds = new ArrayList<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase descriptor = ConnectorUtils.loadConnector(connector, initializationContext,
					projectConfiguration.getInternalId());
			// instanceof also accepts subclasses of the Git descriptor and rejects a null
			// descriptor.
			if (descriptor instanceof GitRepositoryConnectorDescriptor) {
				gitConnectorIds.add(connector.getIdentifier());
			}
		}

		return gitConnectorIds;
	}

}
