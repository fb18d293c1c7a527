package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * DataTransferObject for custom metric threshold configurations. <br>
 * Represents a row in the table of configurations and has to be stored in an index.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** ID for Serialization. */
	private static final long serialVersionUID = 1;

	/** Name of base {@link MetricThresholdConfiguration} to inherit metric thresholds from. */
	@JsonProperty("baseConfigurationName")
	private @Nullable String baseConfigurationName;

	/** Base configuration to read metric thresholds from. */
	private transient Optional<MetricThresholdConfiguration> baseConfiguration = Optional.empty();

	/** List of metric groups that are part of this configuration. */
	@JsonProperty("metricThresholdGroupList")
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/**
	 * @param name the name of the configuration
	 */
	@JsonCreator
	public MetricThresholdConfiguration(@JsonProperty("name") String name) {
		// Starts without groups and without base; the base name and base object are set
		// separately.
		super(name);
	}

	/**
	 * Constructs a {@link MetricThresholdConfiguration} object with a base configuration to inherit {@link MetricThreshold}
	 * s from.
	 *
	 * @param name              the name of the configuration
	 * @param baseConfiguration The base configuration to inherit metric thresholds from.
	 */
	public MetricThresholdConfiguration(String name, MetricThresholdConfiguration baseConfiguration) {
		this(name);
		// Also sets the base configuration name from the given base.
		setBaseConfiguration(baseConfiguration);
	}

	/**
	 * Constructs a {@link MetricThresholdConfiguration} from a list of {@link MetricThresholdGroup} objects.
	 *
	 * @param name   the name of the configuration
	 * @param groups the metric threshold groups to use to construct.
	 */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> groups) {
		this(name);

		// Keeps the given group objects themselves, not copies.
		metricThresholdGroupList.addAll(groups);
	}

	/**
	 * @return the name of the {@link #baseConfiguration}
	 */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/**
	 * Sets the name of the base configuration.
	 */
	public void setBaseConfigurationName(String baseConfigurationName) {
		this.baseConfigurationName = baseConfigurationName;
	}

	/**
	 * Sets the base configuration. For internal use only.
	 * To set the base configuration for a config, use the constructor.
	 */
	public void setBaseConfiguration(@Nullable MetricThresholdConfiguration baseConfiguration) {
		// A null argument empties the object but keeps any earlier base name, so
		// hasBaseConfiguration can stay true while no base is loaded.
		this.baseConfiguration = Optional.ofNullable(baseConfiguration);
		this.baseConfiguration
				.ifPresent(
						metricThresholdConfiguration -> this.baseConfigurationName = metricThresholdConfiguration.getName());
	}

	/**
	 * @see #baseConfiguration
	 */
	public Optional<MetricThresholdConfiguration> getBaseConfiguration() {
		// The transient field is null after Java deserialization, so it is reset to empty on first
		// access.
		if (baseConfiguration == null) {
			baseConfiguration = Optional.empty();
		}
		return baseConfiguration;
	}

	/** Whether a {@link #baseConfiguration} was set. */
	public boolean hasBaseConfiguration() {
		// Based on the name only, so it is true even when the base object was never loaded.
		return !StringUtils.isEmpty(baseConfigurationName);
	}

	/**
	 * Adds a metric threshold group to this configuration.
	 *
	 * @return the added {@link MetricThresholdGroup}.
	 */
	public MetricThresholdGroup addMetricThresholdGroup(String metricThresholdGroupName) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(metricThresholdGroupName);
		metricThresholdGroupList.add(metricThresholdGroup);
		return metricThresholdGroup;
	}

	/**
	 * Add a {@link MetricThresholdGroup}
	 */
	public void addMetricThresholdGroup(MetricThresholdGroup metricThresholdGroup) {
		metricThresholdGroupList.add(metricThresholdGroup);
	}

	/**
	 * @return this configurations metric threshold groups
	 */
	public List<MetricThresholdGroup> getMetricThresholdGroupsOfThisConfiguration() {
		return metricThresholdGroupList;
	}

	/**
	 * Goes through all {@link MetricThresholdConfiguration} in the inheritance hierarchy and collects all their
	 * {@link MetricThreshold}s into one collection of {@link MetricThresholdGroup}. <br>
	 * If a threshold is specified in multiple configurations within the same group the more specific one, i.e. the
	 * one higher in the hierarchy, will be kept and all others discarded.
	 * If there is no base configuration, only the threshold groups of this instance are returned (unmodifiable).
	 *
	 * @throws MetricThresholdConfigurationException if a loop in the inheritance hierarchy is found.
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		// Merging returns new groups; without a base the own list is returned as a read-only view.
		if (hasBaseConfiguration()) {
			List<MetricThresholdGroup> mergedMetricThresholdGroups = createMergedMetricThresholdGroups();
			applyOrderHints(mergedMetricThresholdGroups);
			return mergedMetricThresholdGroups;
		}
		return CollectionUtils.asUnmodifiable(getMetricThresholdGroupsOfThisConfiguration());
	}

	/** Evaluates the {@link #baseConfiguration} recursively and merges the {@link MetricThreshold}s. */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return this;
		}
		verifyBaseConfigurationsLoaded();

		MetricThresholdConfiguration evaluatedConfiguration = new MetricThresholdConfiguration(this.getName());
		// The evaluated copy keeps the base link so its base name and hierarchy are the same as
		// this one.
		evaluatedConfiguration.setBaseConfiguration(this.getBaseConfiguration().get());
		// The merged groups already hold all inherited thresholds, so the copy keeps them as its
		// own groups.
		evaluatedConfiguration.metricThresholdGroupList.addAll(computeTransitiveMetricThresholdGroups());

		return evaluatedConfiguration;
	}

	private List<MetricThresholdGroup> createMergedMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		// Outer key is the group name, inner key the threshold display name; linked maps keep
		// first-seen order.
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> displayNameToThresholdMap = collectThresholdsInHierarchy();

		List<MetricThresholdGroup> mergedMetricThresholdGroups = new ArrayList<>();
		for (Map.Entry<String, LinkedHashMap<String, MetricThreshold>> entry : displayNameToThresholdMap.entrySet()) {
			MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(entry.getKey());
			metricThresholdGroup.addMetricThresholds(entry.getValue().values());
			mergedMetricThresholdGroups.add(metricThresholdGroup);
		}
		return mergedMetricThresholdGroups;
	}

	private static void applyOrderHints(List<MetricThresholdGroup> mergedMetricThresholdGroups) {
		mergedMetricThresholdGroups.forEach(
				MetricThresholdGroup::reorderThresholdsBasedOnOrderHints
		);
	}

	/**
	 * The hierarchy is walked from the farthest base down to this configuration, so later puts let
	 * nearer configurations override inherited thresholds with the same group and display name.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> collectThresholdsInHierarchy()
			throws MetricThresholdConfigurationException {

		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> displayNameToThresholdMap =
				new LinkedHashMap<>();
		List<MetricThresholdConfiguration> configurationHierarchy = getConfigurationHierarchy();
		// Without reversing, base thresholds would overwrite those of this configuration.
		Collections.reverse(configurationHierarchy);
		for (MetricThresholdConfiguration configuration : configurationHierarchy) {

			for (MetricThresholdGroup thresholdGroup : configuration.getMetricThresholdGroupsOfThisConfiguration()) {
				collectMetricThresholdsFromGroups(configuration, thresholdGroup, displayNameToThresholdMap);
			}
		}
		return displayNameToThresholdMap;
	}

	private void collectMetricThresholdsFromGroups(MetricThresholdConfiguration configuration,
												   MetricThresholdGroup thresholdGroup,
												   LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> displayNameToThresholdMap) {
		String name = thresholdGroup.getName();
		// Groups from different configurations with the same name are merged into one entry.
		LinkedHashMap<String, MetricThreshold> thresholdsOfCurrentGroup = displayNameToThresholdMap
				.computeIfAbsent(name, x -> new LinkedHashMap<>());


		for (MetricThreshold threshold : thresholdGroup.getMetricThresholdList()) {
			// An overriding threshold keeps the position of the one it replaces, since the linked
			// map keeps the first insertion position.
			thresholdsOfCurrentGroup.put(threshold.getDisplayName(), threshold);
			if (configuration != this) {
				// Marks the shared threshold object itself, so the inherited mark persists on the
				// base configuration's instances.
				threshold.setInheritedFrom(configuration);
			}
		}
	}

	/**
	 * Gets the until now unvisited base configuration if it is present.
	 */
	private Optional<MetricThresholdConfiguration> getBaseConfigurationWithCycleCheck(
			Set<MetricThresholdConfiguration> alreadyVisitedConfigurations)
			throws MetricThresholdConfigurationException {
		// Throws when the base was already visited; otherwise records it, so repeated calls with
		// one set walk a chain at most once.
		if (getBaseConfiguration().isPresent()) {
			if (alreadyVisitedConfigurations.contains(getBaseConfiguration().get())) {
				throw new MetricThresholdConfigurationException(
						"Loop detected: " + getBaseConfiguration().get().getName());
			}
			alreadyVisitedConfigurations.add(getBaseConfiguration().get());
		}
		return getBaseConfiguration();
	}

	/**
	 * Returns a list of {@link MetricThresholdConfiguration}s, starting with this one,
	 * followed by its base configurations.
	 */
	protected List<MetricThresholdConfiguration> getConfigurationHierarchy()
			throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();
		List<MetricThresholdConfiguration> configurationHierarchy = new ArrayList<>();

		Set<MetricThresholdConfiguration> alreadyVisitedConfigurations = new HashSet<>();
		// This configuration is not put in the visited set, so a chain looping back to it is only
		// caught when a config repeats.
		Optional<MetricThresholdConfiguration> currentConfiguration = Optional.of(this);
		while (currentConfiguration.isPresent()) {
			configurationHierarchy.add(currentConfiguration.get());
			currentConfiguration = currentConfiguration.get()
					.getBaseConfigurationWithCycleCheck(alreadyVisitedConfigurations);
		}

		return configurationHierarchy;
	}

	/**
	 * Finds the first {@link MetricThreshold} for the group and display name in this or recursively in all available
	 * base configurations. If no Threshold is found for the given identifiers, returns {@link Optional#empty()}.
	 *
	 * @param thresholdGroupName    the group name
	 * @param thresholdDisplayName  the threshold's display name
	 * @throws MetricThresholdConfigurationException if base configurations haven't been loaded or contain a loop
	 * @see #verifyBaseConfigurationsLoaded()
	 */
	public Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName)
			throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();
		return findThreshold(thresholdGroupName, thresholdDisplayName, new HashSet<>());
	}

	private Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName,
													Set<MetricThresholdConfiguration> alreadyVisited)
			throws MetricThresholdConfigurationException {
		Optional<MetricThreshold> currentLevelThreshold = findThresholdInThisConfiguration(thresholdGroupName,
				thresholdDisplayName);
		// Only climbs to the base when this level has no match, so the nearest definition wins.
		if (!currentLevelThreshold.isPresent() && getBaseConfiguration().isPresent()) {
			// Safe to call get because presence was just checked.
			return getBaseConfigurationWithCycleCheck(alreadyVisited).get()
					.findThreshold(thresholdGroupName, thresholdDisplayName, alreadyVisited);
		}
		return currentLevelThreshold;
	}

	private Optional<MetricThresholdGroup> findGroupInThisConfiguration(String groupName) {
		// Fails fast on a null group name instead of failing inside the stream.
		CCSMAssert.isNotNull(groupName);
		return metricThresholdGroupList.stream().filter(group -> group.getName().equals(groupName))
				.findFirst();
	}

	/**
	 * Finds the first threshold in this configuration
	 *
	 * @param thresholdGroupName   threshold group name
	 * @param thresholdDisplayName threshold display name
	 */
	protected Optional<MetricThreshold> findThresholdInThisConfiguration(
			String thresholdGroupName,
			String thresholdDisplayName) {
		// Only the first group with the name is searched, even if several share it.
		Optional<MetricThresholdGroup> metricThresholdGroup = findGroupInThisConfiguration(thresholdGroupName);
		if (metricThresholdGroup.isPresent()) {
			return metricThresholdGroup.get().findThresholdByDisplayName(thresholdDisplayName);
		}
		return Optional.empty();
	}

	/**
	 * Adjusts the data and then validates it via {@link #validateData}.
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		adjustData();
		// Adjusting first normalizes sub paths so validation sees stored values.
		validateData();
	}

	/**
	 * Performs needed adjustments to metric threshold groups
	 */
	protected void adjustData() {
		for (MetricThresholdGroup metricThresholdGroup : this.metricThresholdGroupList) {
			metricThresholdGroup.adjustValues();
		}
	}

	/**
	 * Validates that this object has valid invariants:
	 * <ul>
	 *     <li> no cycles in configuration hierarchy
	 *     <li> no invalid metric threshold groups
	 * </ul>
	 *
	 * @throws MetricThresholdConfigurationException in case of invalid values or inconsistencies
	 */
	protected void validateData() throws MetricThresholdConfigurationException {
		checkForCycle();

		for (MetricThresholdGroup metricThresholdGroup : this.metricThresholdGroupList) {
			metricThresholdGroup.validate();
		}
	}

	/**
	 * Checks for a cyclic relation when you need to run through the hierarchy.
	 *
	 * @throws MetricThresholdConfigurationException if base configurations haven't been loaded or contain a loop
	 * @see #verifyBaseConfigurationsLoaded()
	 */
	protected void checkForCycle() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();

		Set<MetricThresholdConfiguration> alreadyVisitedConfigurations = new HashSet<>();
		// This configuration is seeded as visited so a chain leading back to it is reported as a
		// loop.
		alreadyVisitedConfigurations.add(this);

		Optional<MetricThresholdConfiguration> currentConfiguration = getBaseConfigurationWithCycleCheck(
				alreadyVisitedConfigurations);
		while (currentConfiguration.isPresent()) {
			currentConfiguration = currentConfiguration.get()
					.getBaseConfigurationWithCycleCheck(alreadyVisitedConfigurations);
		}
	}

	/**
	 * Before any operations the inheritance hierarchy must be verified
	 *
	 * @throws MetricThresholdConfigurationException if the configuration is not valid
	 */
	protected void verifyBaseConfigurationsLoaded() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded(new HashSet<>());
	}

	/**
	 * Throws when a base name is set but its object is missing anywhere along the chain; the
	 * visited set stops endless recursion on loops.
	 */
	private void verifyBaseConfigurationsLoaded(Set<MetricThresholdConfiguration> alreadyVisited) throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return;
		}

		if (getBaseConfiguration().isPresent()) {
			// recursively verify the loaded base configs
			getBaseConfigurationWithCycleCheck(
					alreadyVisited)
					.get()
					.verifyBaseConfigurationsLoaded(alreadyVisited);
		} else {
			throw new MetricThresholdConfigurationException("Base configuration specified but not loaded");
		}
	}

	/**
	 * Identity is the name alone, matching equals; groups and base are ignored.
	 */
	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof MetricThresholdConfiguration) {
			MetricThresholdConfiguration otherConfiguration = (MetricThresholdConfiguration) obj;
			return getName().equals(otherConfiguration.getName());
		}
		return false;
	}

	@Override
	public String toString() {
		// Prints the whole base chain recursively; a cyclic chain would recurse without end.
		return "MetricThresholdConfiguration [name=" + getName() + ", baseConfiguration="
				+ this.getBaseConfiguration().orElse(null) +
				"]";
	}

}
