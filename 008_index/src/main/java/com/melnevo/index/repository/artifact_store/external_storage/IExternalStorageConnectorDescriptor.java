/*
 * Declares the hooks that ExternalStorageConfiguratorBase calls on a connector descriptor, in this
 * order: project id, initialisation, generated options, identifier lookup, optional validation and
 * project configuration. The default setGeneratedOptions reads the internal id, public ids and
 * external id from the creation proxy. It forwards them with the configuration to the
 * four-argument overload, so an implementer has to provide only that overload.
 */
package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;

import java.util.List;

import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.NullUnmarked;

/**
 * This interface is used to expose methods to permit the internal initialization of {@link IExternalStorageConfiguration}s
 * by the {@link ExternalStorageConfiguratorBase} in an standardized interface.
 */
@NullUnmarked
public interface IExternalStorageConnectorDescriptor<CONFIGURATION extends IExternalStorageConfiguration> {

	void setProjectId(InternalProjectId projectId);

	String getConnectorIdentifier();

	void init(ConfigurationInitializationContext context);

	void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	default void setGeneratedOptions(ProjectCreationProxy proxy, CONFIGURATION configuration) {
		// The ids are read from the proxy at the moment of the call, not cached.
		setGeneratedOptions(proxy.getInternalId(), proxy.getPublicIds(), proxy.getExternalId(),
				configuration);
	}

	void setGeneratedOptions(InternalProjectId internalId, List<PublicProjectId> publicIds,
							 ExternalStorageProjectMappingId externalId,
							 CONFIGURATION configuration);

	/**
	 * The configurator calls this only when project validation is requested, after the identifier
	 * clash check and before configureProject.
	 */
	void validate() throws ConnectorValidationException;

}
