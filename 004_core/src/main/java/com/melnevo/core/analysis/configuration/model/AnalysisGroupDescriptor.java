package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A collection of {@link ConfigurationItemBase}s forming one "block" of analysis
 * configurations.
 */
public class AnalysisGroupDescriptor {

	@JsonProperty("name")
	private final String name;

	@JsonIgnore
	private final Map<String, ConfigurationItemBase> configItemsByName = new HashMap<>();

	@JsonProperty("configItems")
	@Schema(implementation = ConfigItems.class)
	private final List<ConfigurationItemBase> configItems = new ArrayList<>();

	@JsonProperty("unconfiguredChecks")
	private PairList<String, String> unconfiguredChecks = new PairList<>();

	@JsonProperty("registered")
	private boolean registered = false;

	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
		this.name = name;
		for (ConfigurationItemBase item : items) {
			add(item);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds the provided {@link ConfigurationItemBase} at the end of the config items
	 * list.
	 */
	public void add(ConfigurationItemBase item) {
		// Names are unique per group; the map and the list must stay in step, so both insertion
		// paths check before touching either.
		checkAlreadyExists(item.getName());
		configItemsByName.put(item.getName(), item);
		configItems.add(item);
	}

	/**
	 * Adds the provided {@link ConfigurationItemBase} to given location in the config items
	 * list.
	 */
	public void insert(ConfigurationItemBase configurationItem, int position) {
		checkAlreadyExists(configurationItem.getName());
		configItemsByName.put(configurationItem.getName(), configurationItem);
		// Position follows List.add semantics: 0 up to size is valid, anything else throws, but
		// only after the map already holds the item.
		configItems.add(position, configurationItem);
	}

	private void checkAlreadyExists(String name) {
		CCSMAssert.isFalse(configItemsByName.containsKey(name),
				"Duplicate config item \"" + name + "\" in analysis group \"" + getName() + "\"");
	}

	/** Replaces {@code oldItem} with {@code newItem}. */
	public void replaceItem(ConfigurationItemBase oldItem, ConfigurationItemBase newItem) {
		String oldName = oldItem.getName();
		String newName = newItem.getName();
		// Equal names keep the map key valid, so only the value has to change.
		CCSMAssert.isTrue(oldName.equals(newName),
				"Trying to replace config item \"" + oldName + "\" with \"" + newName + "\""
						+ " in analysis group \"" + getName() + "\"." + " Both config items must have the same name.");

		// indexOf uses equals; if oldItem is absent the index is -1 and set throws
		// IndexOutOfBoundsException.
		int index = configItems.indexOf(oldItem);
		configItems.set(index, newItem);

		// Replaces only when the mapped value equals oldItem, otherwise the map is left unchanged.
		configItemsByName.replace(newName, oldItem, newItem);
	}

	/** @return the configuration items. */
	public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
		return CollectionUtils.asUnmodifiable(configItems);
	}

	/** Get a configuration item by name. */
	public ConfigurationItemBase getConfigurationItem(String name) {
		return configItemsByName.get(name);
	}

	/** @return all requested configurations. */
	public Collection<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Identity-based, so one configuration instance referenced by several items is returned
		// once, even if its equals says otherwise.
		Set<AnalysisConfigurationBase> result = new IdentityHashSet<>();

		for (ConfigurationItemBase configItem : configItemsByName.values()) {
			// Items whose required tool is absent contribute nothing and are not type-checked.
			if (configItem.requiredToolPresent(tools)) {
				ConfigurationBase configuration = configItem.getConfiguration();
				if (configuration instanceof AnalysisConfigurationBase) {
					result.add((AnalysisConfigurationBase) configuration);
				} else {
					// Every config item whose tool is present must point to an analysis
					// configuration; one mismatch aborts the whole lookup.
					throw new ProjectConfigurationException("Config item returned non-analysis configuration!");
				}
			}
		}

		return result;
	}

	/** @return {@code true} if already registered. */
	/* package */ boolean isRegistered() {
		return registered;
	}

	/** Sets the registered flag. */
	public void setRegistered() {
		// One-way flag; there is no way to reset it.
		registered = true;
	}

	/** Add a name and description of a check that cannot be configured. */
	public void addUnconfiguredCheck(String checkName, String checkReadableName) {
		unconfiguredChecks.add(checkName, checkReadableName);
	}

	/** Returns the list of names and descriptions of checks that cannot be configured. */
	public PairList<String, String> getUnconfiguredChecks() {
		return unconfiguredChecks;
	}

	/** @return {@code true} if at least one of the config items is active. */
	public boolean isActive() {
		// False for a group without items.
		return configItems.stream().anyMatch(ConfigurationItemBase::isActive);
	}

	@Override
	public String toString() {
		return name;
	}

	/** Dummy marker interface for specifying the return type of {@link #getConfigurationItems()}. */
	@Schema(oneOf = {ConfigOptionDescriptorBase.class, FindingDescriptor.class,
			MetricDescriptor.class})
	public interface ConfigItem {
	}

	/** Dummy marker interface for specifying the return type of {@link #getConfigurationItems()}. */
	@ArraySchema(schema = @Schema(implementation = ConfigItem.class))
	public interface ConfigItems extends List<ConfigItem> {
	}
}
