/*
 * Answers a PUT request that carries a connector configuration. It loads the matching connector
 * descriptor and returns that connector's custom field definitions. If the connector cannot supply
 * custom fields, or loading fails with a storage or configuration error, it returns a result
 * holding an error message instead of throwing. getConnectorDescriptor builds the loading context
 * from the project index layer and the global external credentials index.
 */
package com.melnevo.service.issues;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.model.ExternalToolIssueCustomFieldResult;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for fetching the list of all available custom fields given an external tool connector.
 */
@Path("api/connectors/custom-fields")
public class ExternalToolIssueCustomFieldService extends ApiBase {


	/**
	 * Failures come back inside the result object rather than as HTTP error statuses, so callers
	 * must check the result for an error message.
	 */
	@PUT
	@Operation(summary = "Get custom fields definitions", description = "Returns the list of all available custom fields from the given connector", tags = {
			"Connectors"
	})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public ExternalToolIssueCustomFieldResult getTrackerCustomFields(
			@RequestBody(required = true) ConnectorConfiguration connectorConfiguration) {
		try {
			ConnectorDescriptorBase connector = getConnectorDescriptor(connectorConfiguration);
			// Only descriptors that implement the custom-fields interface can be queried; the
			// pattern variable avoids a separate cast.
			if (connector instanceof ICustomFieldsProvidingConnectorDescriptor customFieldsProvidingConnector) {
				return new ExternalToolIssueCustomFieldResult(customFieldsProvidingConnector.fetchCustomFields());
			}
			// Any other connector type gives an error result naming that connector rather than an
			// exception.
			return new ExternalToolIssueCustomFieldResult(
					"Service called with invalid connector descriptor: " + connector.getName());
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and configuration failures from loading or fetching are reduced to their
			// message text inside the result.
			return new ExternalToolIssueCustomFieldResult(
					"Error while fetching custom fields from the given connector: " + e.getMessage());
		}
	}

	private ConnectorDescriptorBase getConnectorDescriptor(ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException {
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// The credentials provider is the opened global ExternalCredentialsIndex cast to
		// IExternalCredentialsProvider, passed together with the project index layer; the third
		// argument is passed as null.
		return ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(getIndexLayer(),
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(
								ExternalCredentialsIndex.class)),
				null);
	}
}
