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
import org.jspecify.annotations.Nullable;

/**
 * An {@link AnalysisGroupDescriptor} is a container for {@link ConfigurationItemBase}s. It provides access to the
 * containing field-augmented configurations by resolving the {@link MetricDescriptor}s, {@link FindingDescriptor}s and
 * other descriptors.
 */
public class AnalysisGroupDescriptor {

	@JsonProperty
	private final String name;

	/**
	 * The map mirrors configItems for lookup by name. Every mutation must update both so they stay
	 * consistent.
	 */
	@JsonIgnore
	private final Map<String, ConfigurationItemBase> configItemsByName = new HashMap<>();

	/**
	 * We use a list where the order is determined by insertion order.
	 */
	@JsonProperty
	@Schema(implementation = ConfigItems.class)
	private final List<ConfigurationItemBase> configItems = new ArrayList<>();

	/**
	 * Contains (name, readable name) pairs of checks that were not configured for this analysis group.
	 * <p>
	 * This is a hint to the user that the respective check might need to be checked and manually added to this group.
	 * </p>
	 */
	@JsonProperty
	private PairList<String, String> unconfiguredChecks = new PairList<>();

	@JsonProperty
	private boolean registered = false;

	/**
	 * Constructor.
	 */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
		this.name = name;
		for (ConfigurationItemBase item : items) {
			// Items go through add, so a duplicate name in the constructor arguments fails the
			// same assertion.
			add(item);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a configuration item. Duplicate names are not supported and cause an assertion failure.
	 */
	public void add(ConfigurationItemBase item) {
		// The duplicate check runs before either collection is changed, so a failed assertion
		// leaves both untouched.
		checkAlreadyExists(item.getName());
		configItemsByName.put(item.getName(), item);
		configItems.add(item);
	}

	/**
	 * Inserts a configuration item at a specific position in the list. Duplicate names are not supported and cause an
	 * assertion failure.
	 */
	public void insert(ConfigurationItemBase configurationItem, int position) {
		checkAlreadyExists(configurationItem.getName());
		configItemsByName.put(configurationItem.getName(), configurationItem);
		// The position follows List.add semantics: 0 up to the current size is valid, and larger
		// values throw IndexOutOfBoundsException. The map is already updated at that point.
		configItems.add(position, configurationItem);
	}

	private void checkAlreadyExists(String name) {
		CCSMAssert.isFalse(configItemsByName.containsKey(name),
				"Duplicate config item \"" + name + "\" in analysis group \"" + getName() + "\"");
	}

	/**
	 * Replaces a configuration item. Names of old and new item must be identical, otherwise an assertion fails.
	 */
	public void replaceItem(ConfigurationItemBase oldItem, ConfigurationItemBase newItem) {
		String oldName = oldItem.getName();
		String newName = newItem.getName();
		CCSMAssert.isTrue(oldName.equals(newName),
				"Trying to replace config item \"" + oldName + "\" with \"" + newName + "\" in analysis group \""
						+ getName() + "\". Both config items must have the same name.");

		// indexOf uses equals. If oldItem is not in the list, index is -1 and set throws
		// IndexOutOfBoundsException.
		int index = configItems.indexOf(oldItem);
		configItems.set(index, newItem);

		// The three-argument replace only swaps when the map currently holds oldItem under that
		// name. Otherwise the map is left unchanged.
		configItemsByName.replace(newName, oldItem, newItem);
	}

	public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
		return CollectionUtils.asUnmodifiable(configItems);
	}

	public @Nullable ConfigurationItemBase getConfigurationItem(String name) {
		return configItemsByName.get(name);
	}

	/**
	 * Resolves all configurations of type {@link AnalysisConfigurationBase}.
	 */
	public Collection<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Identity semantics ensure that a configuration shared by several items is returned once,
		// regardless of its equals.
		Set<AnalysisConfigurationBase> configurations = new IdentityHashSet<>();

		// Only items whose required tool is among the given tools contribute. Iteration follows
		// map order, not insertion order.
		for (ConfigurationItemBase configItem : configItemsByName.values()) {
			if (configItem.requiredToolPresent(tools)) {
				ConfigurationBase configuration = configItem.getConfiguration();
				if (configuration instanceof AnalysisConfigurationBase) {
					configurations.add((AnalysisConfigurationBase) configuration);
				} else {
					// Any item with a non-analysis configuration fails the whole resolution, even
					// if other items were valid.
					throw new ProjectConfigurationException("Config item returned non-analysis configuration!");
				}
			}
		}

		return configurations;
	}

	/**
	 * Indicates that this analysis group has been registered.
	 */
	boolean isRegistered() {
		return registered;
	}

	/**
	 * Marks this group as registered.
	 */
	public void setRegistered() {
		this.registered = true;
	}

	/**
	 * Adds a warning (name and readable name) that a certain check was not configured for this analysis group.
	 * <p>
	 * This is meant to tell the user that the respective check might be manually added to this group if needed.
	 * </p>
	 */
	public void addUnconfiguredCheck(String checkName, String checkReadableName) {
		unconfiguredChecks.add(checkName, checkReadableName);
	}

	public PairList<String, String> getUnconfiguredChecks() {
		return unconfiguredChecks;
	}

	/**
	 * Indicates whether this group is active, i.e. when at least one of its child configuration items is active.
	 */
	public boolean isActive() {
		// An empty group is never active.
		return configItems.stream().anyMatch(ConfigurationItemBase::isActive);
	}

	@Override
	public String toString() {
		return name;
	}

	@ArraySchema(schema = @Schema(implementation = ConfigItem.class))
	public interface ConfigItems extends List<ConfigItem> {
		// Interface for Swagger
	}

	@Schema(oneOf = { ConfigOptionDescriptorBase.class, FindingDescriptor.class, MetricDescriptor.class })
	public interface ConfigItem {
		// Interface for Swagger
	}
}
