/*
 * Validates a connector configuration sent by PUT without storing it. The method builds an
 * initialization context for the calling user, resolves the project ID and passes both to
 * ConnectorUtils.loadAndValidateConnector, which does the actual validation. A validation failure
 * comes back as plain response text.
 */
package com.melnevo.service.project;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for testing/validating a connector configuration.
 */
@Path("api/validate-connector")
public class ConnectorValidationService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This endpoint needs MAY_CONFIGURE_PROJECTS. It returns null after a successful load, which
	 * the API doc lists as 204. If a ProjectConfigurationException is thrown, it returns that
	 * exception's message instead (the 200 case). A StorageException is not caught and propagates.
	 */
	@PUT
	@RequiresComplexPermission({
			EComplexPermission.MAY_CONFIGURE_PROJECTS
	})
	@Operation(
			summary = "Validates a connector configuration",
			description = "Validates a given connector configuration",
			tags = "Project",
			responses = {
					@ApiResponse(responseCode = "204", description = "In case of a successful validation"),
					@ApiResponse(responseCode = "200", description = "An error message in case of validation errors")
			}
	)
	public String validateConnector(
			@RequestBody ConnectorConfiguration connectorConfiguration,
			@Parameter(description = "The project id.")
			@QueryParam("project-id") PublicProjectId projectId
	) throws StorageException {
		try {
			GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The context carries the current user's name, the index layer and the global external
			// credentials index. The reason is always PROJECT_CREATION, whether or not the project
			// already exists.
			ConfigurationInitializationContext
					context = new ConfigurationInitializationContext(getUser().getUsername(), getIndexLayer(),
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION
			);
			// If the ID does not resolve, for example for a project not yet created, orElseGet
			// creates a fresh internal ID just for this run.
			Optional<InternalProjectId> internalProjectId =
					openGlobalIndex(ProjectIndex.class).tryResolveToInternalId(projectId);
			ConnectorUtils.loadAndValidateConnector(
					connectorConfiguration,
					context,
					internalProjectId.orElseGet(InternalProjectId::create)
			);
		} catch (ProjectConfigurationException e) {
			// The message is both logged and returned, so the caller sees the same text as the
			// log.
			LOGGER.warn("Validation failed: " + e.getMessage(), e);
			return e.getMessage();
		}
		return null;
	}
}
