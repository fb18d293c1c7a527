/*
 * Serves a PUT endpoint that returns the link roles of an external tool connector described in the
 * request body. The request builds a connector from the configuration, checks that its account
 * matches the accountName path segment, and then asks the connector's link role resolver to load
 * the roles. Loading the connector and checking the account happen before any remote call. A
 * failed remote call comes back as an error message inside the response rather than as an HTTP
 * error.
 */
package com.melnevo.service.requirements_tracing.schema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.CredentialsBasedConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.issues.model.ExternalToolLinkRole;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * API for retrieving schema information, such as link roles, of connectors.
 */
@Path("api/spec-items/default/{accountName}/schema")
public class DefaultSpecItemSchemaService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Bound from the URL path; it names the entity for the permission check on the endpoint and is
	 * compared against the connector's account identifier.
	 */
	@PathParam("accountName")
	private String accountName;

	/**
	 * Returns the link roles for the selected connector.
	 */
	@PUT
	@Path("link-roles")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(
			summary = "Get link roles",
			description = "Returns the link roles for a specific connector.",
			responses = @ApiResponse(responseCode = "400", description = "The account from the path did not match the one in the connector configuration"),
			tags = {
					"Specification Items",
					"Connectors",
			}
	)
	public GetLinkRolesResponse getLinkRoles(@RequestBody ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException {
		CredentialsBasedConnectorDescriptorBase connector = loadConnector(connectorConfiguration);

		// Rejects the request with a 400 before the external tool is contacted when the body names
		// a different account than the URL, because the permission check covers only the account
		// in the URL.
		verifyCorrectAccountName(connector);

		// Only connectors that provide a link role resolver are supported; any other
		// credentials-based connector is reported as a configuration error.
		if (connector instanceof IExternalToolLinkRoleResolverProvider) {
			try {
				IExternalToolLinkRoleResolverProvider provider = (IExternalToolLinkRoleResolverProvider) connector;
				return new GetLinkRolesResponse(provider.getLinkRoleResolver().loadLinkRoles());
			} catch (ServiceCallException e) {
				// Service call failures are logged and turned into a normal response holding this
				// text plus a colon, a newline and the exception message, with an empty role list.
				String errorMessage = "Error while fetching link roles from: " + connector.getName();
				LOGGER.error(errorMessage, e);
				return new GetLinkRolesResponse(errorMessage + ":\n" + e.getMessage());
			}
		} else {
			throw new ProjectConfigurationException(
					"Service called with invalid connector descriptor: " + connector.getName());
		}
	}

	private void verifyCorrectAccountName(CredentialsBasedConnectorDescriptorBase connector) {
		String connectorAccountIdentifier = connector.getAccountIdentifier();
		// Calling equals on the path value means a null connector identifier simply mismatches and
		// also yields a 400.
		if (!accountName.equals(connectorAccountIdentifier)) {
			throw new BadRequestException(
					"Account name from URL (%s) does not match the one from connector configuration (%s)".formatted(
							accountName, connectorAccountIdentifier));
		}
	}

	/**
	 * Response body carrying either the loaded roles with an empty error message or an error
	 * message with an empty role list. Its constructors are private, so only this service creates
	 * it.
	 */
	public static class GetLinkRolesResponse extends ExternalToolIssueFieldResultBase {

		@JsonProperty("linkRoles")
		private final List<ExternalToolLinkRole> linkRoles;

		private GetLinkRolesResponse(List<ExternalToolLinkRole> linkRoles) {
			super("");
			this.linkRoles = linkRoles;
		}

		private GetLinkRolesResponse(String errorMessage) {
			super(errorMessage);
			this.linkRoles = Collections.emptyList();
		}

		public List<ExternalToolLinkRole> getLinkRoles() {
			return linkRoles;
		}
	}

	private CredentialsBasedConnectorDescriptorBase loadConnector(
			ConnectorConfiguration connectorConfiguration) throws StorageException, ProjectConfigurationException {
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Credentials for the connector come from the global external credentials index, which is
		// opened each time a connector is loaded.
		ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(
				connectorConfiguration, new ConfigurationInitializationContext(getIndexLayer(),
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class)), null);
		// Only credentials-based descriptors are accepted because the account check needs their
		// account identifier; other descriptors fail with the same message as connectors without a
		// link role resolver.
		if (connector instanceof CredentialsBasedConnectorDescriptorBase) {
			return (CredentialsBasedConnectorDescriptorBase) connector;
		}
		throw new ProjectConfigurationException(
				"Service called with invalid connector descriptor: " + connector.getName());
	}
}
