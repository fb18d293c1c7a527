package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.io.Serializable;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Superclass for all configuration items (findings, metrics, etc). A configuration item represents a specific setting or
 * feature that can be configured and rendered in a UI. This class manages name, description, visibility, and
 * tool-specific logic.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({@JsonSubTypes.Type(FindingDescriptor.class), @JsonSubTypes.Type(MetricDescriptor.class)})
public abstract class ConfigurationItemBase implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String NAME_PROPERTY = "name";
	protected static final String DESCRIPTION_PROPERTY = "description";
	private static final String VISIBILITY_PROPERTY = "visibility";

	private static final String CODE_SCOPE_AWARE_PROPERTY = "isCodeScopeAware";

	/** The friendly UI name of a configuration item, e.g., "PMD". */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** A tooltip description used by the UI to describe the configuration item. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** Whether this configuration item is visible in the UI or hidden from configurers. */
	@JsonProperty(VISIBILITY_PROPERTY)
	private final ConfigExposed.EConfigVisibility visibility;

	@JsonProperty(CODE_SCOPE_AWARE_PROPERTY)
	private boolean isCodeScopeAware = false;

	@JsonIgnore
	private ConfigurationBase configuration;

	/**
	 * Creates a new configuration item.
	 */
	protected ConfigurationItemBase(String name, String description, ConfigExposed.EConfigVisibility visibility) {
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** Returns the friendly UI name. */
	public String getName() {
		return name;
	}

	/** Returns the tooltip description of the configuration item. */
	public String getDescription() {
		return description;
	}

	/** Returns the visibility of the configuration item. */
	public ConfigExposed.EConfigVisibility getVisibility() {
		return visibility;
	}

	/**
	 * Handles modification of the item. Either changes will be processed or this method throws {@link
	 * ProjectConfigurationException}.
	 */
	public abstract void setValue(String value, CodeScopeName codeScopeName) throws ProjectConfigurationException;

	/**
	 * Returns {@code true} if the configuration item can be handled using any of the provided tools.
	 */
	public abstract boolean requiredToolPresent(Set<EAnalysisTool> tools);

	/**
	 * Sets the containing configuration. May be overwritten by subclasses, however, should call up to the superclass's
	 * method.
	 */
	protected void setConfiguration(ConfigurationBase configuration) {
		// An option of a connector module keeps the module as its configuration when the embedding connector adds it.
		if (this.configuration instanceof ConnectorModuleBase) {
			return;
		}
		// An item belongs to exactly one configuration, so a second assignment is rejected.
		// Overriding subclasses must call this method to keep that check.
		CCSMAssert.isTrue(this.configuration == null, "May not set configuration twice!");
		this.configuration = configuration;
	}

	/**
	 * Returns the containing configuration.
	 */
	public ConfigurationBase getConfiguration() {
		// Items that have not yet been added to a configuration fail this assertion.
		CCSMAssert.isTrue(configuration != null, "Should never work with dangling configuration items:" + getName());
		return configuration;
	}

	/**
	 * Returns {@code true} if the configuration describes an activated configuration item and {@code false} otherwise.
	 */
	public abstract boolean isActive();

	/** Returns the name of the configuration item. */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Normalizes the {@link String} representation of the @param value.
	 *
	 * @return "" if the value is null, the value itself otherwise.
	 */
	public @NonNull String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		if (value == null) {
			return "";
		}
		return value;
	}

	/**
	 * Declare that the associated configuration has the concept of an effective value, which is fetched from or applied
	 * to a code scope.
	 */
	public void declareCodeScopeAware() {
		isCodeScopeAware = true;
	}

	public boolean codeScopeAware() {
		return isCodeScopeAware;
	}
}
