package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single connector configuration, consisting of a type and options. The
 * options are used to initialize any connector type. Connector types are
 * repository-, issue- or requirements-management-connectors.
 */
@IndexValueClass
public class ConnectorConfiguration extends ConfigurableObjectBase {

    private static final long serialVersionUID = 1L;

    /** The connector type. */
    @JsonProperty
    private final String type;

    /** The name of the option that uniquely identifies the connector. */
    @JsonProperty
    private final String connectorIdentifierOptionName;

    /** Deserialization constructor */
    @JsonCreator
    public ConnectorConfiguration(@JsonProperty String type, @JsonProperty String connectorIdentifierOptionName) {
        // A null source makes the base constructor start with empty options.
        this(null, type, connectorIdentifierOptionName);
    }

    /** Copy constructor. */
    public ConnectorConfiguration(ConnectorConfiguration connector) {
        this(connector, connector.type, connector.connectorIdentifierOptionName);
    }

    private ConnectorConfiguration(ConnectorConfiguration connector, String type, String connectorIdentifierOptionName) {
        super(connector);
        this.type = type;
        this.connectorIdentifierOptionName = connectorIdentifierOptionName;
    }

    /**
     * Returns the raw type of the connector.
     */
    public String getRawType() {
        return type;
    }

    /**
     * Returns the type of the repository connector or empty if it's a different
     * type of connector.
     */
    public Optional<ERepositoryConnector> getRepositoryType() {
        return ERepositoryConnector.findByReadableName(getRawType());
    }

    /**
     * Returns whether this is a repository connector of the given type or not.
     */
    public boolean isRepositoryType(ERepositoryConnector type) {
        // False for any type string that is not a known repository connector name.
        return getRepositoryType().filter(type::equals).isPresent();
    }

    /**
     * Returns the type of the issue tracker connector or empty if it's a
     * different type of connector.
     */
    public Optional<EIssueTracker> getIssueTrackerType() {
        return EIssueTracker.findByReadableName(getRawType());
    }

    /**
     * Returns whether this is an issue tracker connector of the given type or
     * not.
     */
    public boolean isIssueTrackerType(EIssueTracker type) {
        return getIssueTrackerType().filter(type::equals).isPresent();
    }

    /**
     * Returns the type of the requirements management connector or empty if
     * it's a different type of connector.
     */
    public Optional<ERequirementsManagementTool> getRequirementsManagementToolType() {
        return ERequirementsManagementTool.findByReadableName(getRawType());
    }

    /**
     * Returns whether this is a repository requirements management connector of
     * the given type.
     */
    public boolean isRequirementsManagementToolType(ERequirementsManagementTool type) {
        return getRequirementsManagementToolType().filter(type::equals).isPresent();
    }

    /**
     * Whether the connector is a Git-based repository connector.
     */
    public boolean isGitBased() {
        return getRepositoryType().filter(ERepositoryConnector::isGitBased).isPresent();
    }

    /**
     * Whether the connector type is an artifact store connector or not.
     */
    public boolean isArtifactStoreConnector() {
        return getRepositoryType().filter(ERepositoryConnector::isArtifactStoreConnector).isPresent();
    }

    /** Returns the value of the identifier option, which is asserted to be set. */
    public String getIdentifier() {
        // The identifier option must have been set before this is called; otherwise the assertion
        // fails.
        String connectorIdentifier = getOptionValue(connectorIdentifierOptionName);
        CCSMAssert.isNotNull(connectorIdentifier,
                () -> String.format("Expected connector identifier (option name \"%s\") to be not null",
                        connectorIdentifierOptionName));
        return connectorIdentifier;
    }

    /**
     * Returns the name of the option that is used to uniquely identify the connector.
     */
    public String getIdentifierOptionName() {
        return connectorIdentifierOptionName;
    }

    /** Whether this connector is a repository connector. */
    public boolean isRepositoryConnector() {
        return ERepositoryConnector.findByReadableName(type).isPresent();
    }

    /** Initializes defaults on all options that have a {@code null} value set. */
    public void initializeDefaults(List<ConfigOptionDescriptorBase> configOptions) {
        for (ConfigOptionDescriptorBase configOption : configOptions) {
            String key = configOption.getName();
            String defaultValue = configOption.getDefaultValueAsString();
            // Only options with no value are filled, and options without a default stay unset.
            if (getOptionValue(key) == null && defaultValue != null) {
                setOptionValue(key, defaultValue);
            }
        }
    }

    /** Sets the options from the given descriptor */
    public void setOptionsFromDescriptor(ConnectorDescriptorBase descriptor) {
        for (ConfigOptionDescriptorBase option : descriptor.getAllOptions()) {
            // Overwrites existing values with the descriptor's values resolved for the default
            // code scope.
            setOptionValue(option.getName(), option.retrieveValueAsString(CodeScopeAware.DEFAULT_CODE_SCOPE));
        }
    }
}
