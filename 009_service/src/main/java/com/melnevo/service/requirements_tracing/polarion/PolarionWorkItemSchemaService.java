/*
 * REST endpoints that read the work item link roles and work item types of a Polarion project,
 * described by a connector configuration sent in the request body. Each endpoint builds the
 * connector from that configuration with a context for the current user, rejects any connector
 * that is not Polarion, and then asks the Polarion connector descriptor for the data. Failures are
 * logged and returned as a result carrying an error message rather than thrown. Access requires
 * VIEW permission on the external tool account named in the path.
 */
package com.melnevo.service.requirements_tracing.polarion;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.requirements_tracing.polarion.result.PolarionWorkItemLinkRolesResult;
import com.melnevo.service.requirements_tracing.polarion.result.PolarionWorkItemTypeResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The accountName path segment is not read by the methods themselves; the permission annotations
 * use it to find the account to check.
 */
@Path("api/spec-items/polarion/{accountName}/work-items")
public class PolarionWorkItemSchemaService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@PUT
	@Path("link-roles")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
			permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get Polarion link roles", description = "Returns the link roles for a Polarion project.",
			tags = {"Specification Items", "Connectors"})
	public PolarionWorkItemLinkRolesResult getPolarionWorkItemLinkRoles(
			@RequestBody ConnectorConfiguration connectorConfiguration) {
		try {
			ConnectorDescriptorBase connector = loadConnector(connectorConfiguration);
			List<PolarionWorkItemLinkRole> workItemLinkRoles =
					((PolarionRequirementsManagementToolConnectorDescriptor) connector).fetchPolarionWorkItemLinkRoles();
			return new PolarionWorkItemLinkRolesResult(workItemLinkRoles.stream()
					.filter(linkRole -> !linkRole.getId().equals("parent"))
					.collect(Collectors.toList()));
		} catch (StorageException | ProjectConfigurationException | PolarionServerException |
				 PolarionSessionException |
				 InterruptedException e) {
			// The returned message is this text, a colon, a line break, then the exception's
			// message; for example, a rejected connector gives "...from Polarion:\nService called
			// with invalid connector descriptor: <name>".
			String errorMessage = "Error while fetching link roles from Polarion";
			LOGGER.error(errorMessage, e);
			return new PolarionWorkItemLinkRolesResult(errorMessage + ":\n" + e.getMessage());
		}
	}

	@PUT
	@Path("types")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
			permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get Polarion work item types", description = "Returns the work item types for a Polarion project.",
			tags = {"Specification Items", "Connectors"})
	public PolarionWorkItemTypeResult getPolarionWorkItemTypes(
			@RequestBody ConnectorConfiguration connectorConfiguration) {
		try {
			ConnectorDescriptorBase connector = loadConnector(connectorConfiguration);
			List<PolarionWorkItemType> workItemTypes =
					((PolarionRequirementsManagementToolConnectorDescriptor) connector).fetchPolarionWorkItemTypes();
			return new PolarionWorkItemTypeResult(workItemTypes);
		} catch (StorageException | ProjectConfigurationException | PolarionServerException |
				 PolarionSessionException |
				 InterruptedException e) {
			String errorMessage = "Error while fetching work item types from Polarion";
			LOGGER.error(errorMessage, e);
			return new PolarionWorkItemTypeResult(errorMessage + ":\n" + e.getMessage());
		}
	}

	/**
	 * Builds the context from the calling user's name, the index layer and the global external
	 * credentials index, the last of which is cast to the credentials provider type.
	 */
	private ConfigurationInitializationContext getInitializationContext() throws StorageException {
		return new ConfigurationInitializationContext(getUser().getUsername(), getIndexLayer(),
				(IExternalCredentialsProvider) openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
	}

	private ConnectorDescriptorBase loadConnector(
			ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException {
		ConnectorDescriptorBase connector =
				ConnectorUtils.loadConnector(connectorConfiguration, getInitializationContext(), null);

		// This check makes the later casts to the Polarion descriptor type apply only to Polarion
		// connectors; any other connector raises ProjectConfigurationException, which the
		// endpoints turn into an error result.
		if (!connector.getName().equals(ERequirementsManagementTool.POLARION.getReadableName())) {
			throw new ProjectConfigurationException("Service called with invalid connector descriptor: "
					+ connector.getName());
		}
		return connector;
	}
}
