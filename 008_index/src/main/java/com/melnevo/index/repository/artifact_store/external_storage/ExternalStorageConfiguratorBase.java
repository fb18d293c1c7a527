/*
 * Runs the fixed sequence that turns an external-storage configuration into a connector on a
 * project being created. The descriptor receives the project's internal id, is initialised with
 * the context and given the generated options. It is then checked for an identifier clash,
 * optionally validated, and finally asked to configure the project. The descriptor is held for the
 * object's lifetime and receives these calls again on each run.
 */
package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;

public abstract class ExternalStorageConfiguratorBase<CONFIGURATION extends IExternalStorageConfiguration> {

	private final IExternalStorageConnectorDescriptor<CONFIGURATION> descriptor;

	protected ExternalStorageConfiguratorBase(IExternalStorageConnectorDescriptor<CONFIGURATION> descriptor) {
		this.descriptor = descriptor;
	}

	/** Configures the project using the given configuration. */
	public void configureOnProject(ProjectCreationProxy proxy, ConfigurationInitializationContext context,
								   boolean validateProject,
								   CONFIGURATION configuration) throws ProjectConfigurationException {

		descriptor.setProjectId(proxy.getInternalId());
		descriptor.init(context);
		descriptor.setGeneratedOptions(proxy, configuration);
		// Runs before validate and configureProject, so a clash aborts with
		// ConnectorValidationException before the descriptor configures the project.
		ensureRepositoryIdentifierIsUnused(proxy, descriptor.getConnectorIdentifier());
		if (validateProject) {
			descriptor.validate();
		}
		descriptor.configureProject(proxy);
	}

	private static void ensureRepositoryIdentifierIsUnused(ProjectCreationProxy proxy, String repositoryIdentifier)
			throws ConnectorValidationException {

		// True when any connector already present in the new project configuration has exactly the
		// descriptor's identifier; an empty connector list always passes.
		boolean isRepositoryIdentifierUsed = proxy.getNewProjectConfiguration().getConnectors().stream()
				.map(ConnectorConfiguration::getIdentifier)
				.anyMatch(repositoryIdentifier::equals);
		if (isRepositoryIdentifierUsed) {
			throw new ConnectorValidationException(
					"Connector Identifier '%s' is reserved for external storage. Please choose another identifier."
							.formatted(ExternalStorageConstants.CONNECTOR_IDENTIFIER));
		}
	}
}
