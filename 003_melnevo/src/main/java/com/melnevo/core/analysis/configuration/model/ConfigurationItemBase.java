package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Set of common Jackson properties to serialize and deserialize
 * {@link ConfigurationBase}'s fields.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({ @JsonSubTypes.Type(value = FindingDescriptor.class),
		@JsonSubTypes.Type(value = MetricDescriptor.class) })
public abstract class ConfigurationItemBase implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String NAME_PROPERTY = "name";
	protected static final String DESCRIPTION_PROPERTY = "description";

	/**
	 * Human-readable and -editable descriptor name. Uniquely identifies an item.
	 */
	@JsonProperty
	private final String name;

	/**
	 * Human-readable description for the item. Should always contain only one
	 * sentence. Will only be shown as tooltip.
	 */
	@JsonProperty
	private final String description;

	/**
	 * The visibility of the item in {@link ConfigExposed}.
	 */
	@JsonProperty
	private final ConfigExposed.EConfigVisibility visibility;

	/**
	 * Whether the property values are per code scope. Currently, that does not work
	 * for all types, e.g. finding properties.
	 */
	@JsonProperty
	private boolean isCodeScopeAware = false;

	/**
	 * The configuration this item belongs to.
	 * <p>
	 * Must not be serialized.
	 */
	@JsonIgnore
	private ConfigurationBase configuration;

	/** Constructor for sub classes. */
	protected ConfigurationItemBase(String name, String description, ConfigExposed.EConfigVisibility visibility) {
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** @return the name. */
	public String getName() {
		return name;
	}

	/** @return the description. */
	public String getDescription() {
		return description;
	}

	public ConfigExposed.EConfigVisibility getVisibility() {
		return visibility;
	}

	/**
	 * Sets the value of this option to the given String.
	 * 
	 * @param value           The new value in string representation.
	 * @param codeScopeAccess The access is needed to generate a config model for
	 *                        the 'codeScopeAware' options, so that their values can
	 *                        be set individually per code scope.
	 * 
	 * @throws ProjectConfigurationException if the value was no valid representation
	 *                                       for this type.
	 */
	public abstract void setValue(String value, CodeScopeName codeScopeAccess) throws ProjectConfigurationException;

	public abstract boolean requiredToolPresent(Set<EAnalysisTool> currentTools);

	/**
	 * Sets the back reference to the owning configuration. Must be called only once
	 * by the configuration using this item.
	 * <p>
	 * This is necessary but hard to ensure at compile time, because a
	 * configuration needs to create all option descriptor instances to know all its
	 * options and a descriptor knows which configuration owns it. A two-step
	 * initialization is thus necessary.
	 */
	protected void setConfiguration(ConfigurationBase configuration) {
		// Once an item belongs to a connector module, that module stays its owner. Further calls
		// from the configurations that embed the module are ignored.
		if (this.configuration instanceof ConnectorModuleBase) {
			// Connector modules keep the back reference of the first time they are used.
			// Sub-configurations will skip this method.
			return;
		}

		// Calling again with the same owner is allowed. A different owner fails the assertion.
		CCSMAssert.isTrue((this.configuration == null) || (this.configuration == configuration),
				"May not set configuration multiple times with different configurations.");
		this.configuration = configuration;
	}

	/**
	 * @return the owning configuration. Only non-null after the configuration has
	 *         been initialized with {@link #setConfiguration(ConfigurationBase)}.
	 */
	public ConfigurationBase getConfiguration() {
		// Accessing the owner before setConfiguration has run fails the assertion instead of
		// returning null.
		CCSMAssert.isTrue(configuration != null, "Should never work with dangling configuration items:" + getName());
		return configuration;
	}

	/** @return if this item is active, i.e. providing valid data. */
	public abstract boolean isActive();

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Replaces <code>null</code> values with their default. null is allowed in the
	 * configuration as existing configurations may use them. In most cases, we
	 * don't want this special handling later in the processing.
	 * <p>
	 * Overridden by options using an escaped-enclosed input which result in another
	 * value as the empty string, but with the current configuration format it is not
	 * possible to store {@code null} inside that container.
	 */
	public @NonNull String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		// For example, null becomes "" and "a" stays "a". Subclasses can map null to a different
		// default.
		return value == null ? "" : value;
	}

	// This is one-way, since nothing shown resets the flag to false.
	public void declareCodeScopeAware() {
		this.isCodeScopeAware = true;
	}

	public boolean codeScopeAware() {
		return isCodeScopeAware;
	}

}
