package com.melnevo.core.analysis.configuration.model.connectors;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;

import org.jspecify.annotations.Nullable;

/**
 * Base class for reusable parts of a connector configuration. A module is embedded into a connector by a field
 * annotated with {@code ExposeConnectorModule}; its options are exposed as options of the embedding connector, and it
 * is validated and configures the project together with the connector.
 */
public abstract class ConnectorModuleBase extends ConfigurationBase {

	/**
	 * Validates the configured values of this module.
	 *
	 * @throws ConnectorValidationException if the configured values are not valid.
	 */
	protected abstract void validate(@Nullable ConfigurationInitializationContext context)
			throws ConnectorValidationException;

	/**
	 * Validates the configured values of this module for the connector that embeds it; delegates to
	 * {@link #validate(ConfigurationInitializationContext)}.
	 *
	 * @throws ConnectorValidationException if the configured values are not valid.
	 */
	public final void validateModule(@Nullable ConfigurationInitializationContext context)
			throws ConnectorValidationException {
		validate(context);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Delegates to {@link #configureProjectInternal(ProjectCreationProxy)}.
	 */
	@Override
	public final void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureProjectInternal(proxy);
	}

	/** Adds the project structure (indices, triggers, ...) that this module needs to the given proxy. */
	protected abstract void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException;
}
