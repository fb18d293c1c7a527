package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single connector within a system configuration. This references a {@link ConnectorDescriptorBase} and provides the
 * user-provided connection parameters (the options).
 */
@IndexValueClass
public class ConnectorConfiguration extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The name of the {@link #type} field. */
	private static final String TYPE_PROPERTY = "type";

	/** The name of the {@link #connectorIdentifierOptionName} field. */
	private static final String CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY = "connectorIdentifierOptionName";

	/** The type ID of this connector. */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/** The name of the connector identifier option. See {@link ConfigurableObjectBase#getOptionValue(String)} */
	@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY)
	private final String connectorIdentifierOptionName;

	/** Constructs a new instance. */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty(TYPE_PROPERTY) String type,
			@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY) String connectorIdentifierOptionName) {
		// A new connector starts with no options copied from another one.
		this(null, type, connectorIdentifierOptionName);
	}

	public ConnectorConfiguration(ConnectorConfiguration connector) {
		this(connector, connector.type, connector.connectorIdentifierOptionName);
	}

	private ConnectorConfiguration(ConnectorConfiguration connector, String type,
			String connectorIdentifierOptionName) {
		super(connector);
		this.type = type;
		this.connectorIdentifierOptionName = connectorIdentifierOptionName;
	}

	/**
	 * Returns the type ID of this connector.
	 */
	public String getType() {
		return type;
	}

	/** Returns the type of the repository connector, or empty if this is a different type of connector. */
	public Optional<ERepositoryConnector> getRepositoryType() {
		return Optional.ofNullable(ERepositoryConnector.findByReadableName(type));
	}

	/** Returns whether this is a repository connector of the given type. */
	public boolean isRepositoryType(ERepositoryConnector repositoryType) {
		return getRepositoryType().filter(repositoryType::equals).isPresent();
	}

	/** Returns whether this is a repository connector. */
	public boolean isRepositoryConnector() {
		return getRepositoryType().isPresent();
	}

	/** Returns whether this is a Git-based repository connector. */
	public boolean isGitBased() {
		return getRepositoryType().filter(ERepositoryConnector::isGitBasedConnector).isPresent();
	}

	/** Returns the type of the issue tracker connector, or empty if this is a different type of connector. */
	public Optional<EIssueTracker> getIssueTrackerType() {
		return EIssueTracker.findByReadableName(type);
	}

	/** Returns whether this is an issue tracker connector of the given type. */
	public boolean isIssueTrackerType(EIssueTracker issueTrackerType) {
		return getIssueTrackerType().filter(issueTrackerType::equals).isPresent();
	}

	/** Returns the name of the option that uniquely identifies the connector. */
	public String getIdentifierOptionName() {
		return connectorIdentifierOptionName;
	}

	/** Returns the connector identifier. */
	public String getIdentifier() {
		String connectorIdentifier = getOptionValue(connectorIdentifierOptionName);
		// Fails if the identifier option has not been set, for example before defaults or the
		// descriptor have been applied.
		CCSMAssert.isNotNull(connectorIdentifier, () -> String
				.format("Expected connector identifier (option name \"%s\") to be not null",
						connectorIdentifierOptionName));
		return connectorIdentifier;
	}

	/** Initializes default values for all the given config options. */
	public void initializeDefaults(List<ConfigOptionDescriptorBase> configOptions) {
		for (ConfigOptionDescriptorBase configOption : configOptions) {
			String key = configOption.getName();
			String defaultValue = configOption.getDefaultValueAsString();
			// Values that are already set are never overwritten, and options without a default are
			// left unset.
			if (getOptionValue(key) != null || defaultValue == null) {
				continue;
			}
			setOptionValue(key, defaultValue);
		}
	}

	/**
	 * Sets all options of this connector based on the descriptor.
	 *
	 * @apiNote It only sets options available in the {@link ConnectorDescriptorBase}
	 */
	public void setOptionsFromDescriptor(ConnectorDescriptorBase descriptor) {
		for (ConfigOptionDescriptorBase option : descriptor.getAllOptions()) {
			// Existing values are overwritten with the values of the default code scope.
			setOptionValue(option.getName(), option.retrieveValueAsString(CodeScopeAware.DEFAULT_CODE_SCOPE));
		}
	}
}
