package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Named configuration of metric thresholds, organized in {@link MetricThresholdGroup}s.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * List of metricThresholdGroups.
	 */
	@JsonProperty
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/** Constructor */
	@JsonCreator
	public MetricThresholdConfiguration(@JsonProperty String name) {
		// No groups are added here; the group list starts empty and Jackson fills it in later
		// through the field.
		super(name);
	}

	/** Constructor */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> groups) {
		this(name);
		// The groups are copied into this object's own list; the group objects themselves are
		// shared with the caller.
		metricThresholdGroupList.addAll(groups);
	}

	/** Adds a {@link MetricThresholdGroup} with the given title. */
	@TestOnly
	public MetricThresholdGroup addMetricThresholdGroup(String metricThresholdGroupName) {
		MetricThresholdGroup group = new MetricThresholdGroup(metricThresholdGroupName);
		metricThresholdGroupList.add(group);
		return group;
	}

	/**
	 * Adds an already constructed {@link MetricThresholdGroup} to this {@link MetricThresholdConfiguration}
	 */
	public void addMetricThresholdGroup(MetricThresholdGroup metricThresholdGroup) {
		metricThresholdGroupList.add(metricThresholdGroup);
	}

	/** Returns the current list of MetricThreshold groups */
	public List<MetricThresholdGroup> getMetricThresholdGroups() {
		// Returns the live, modifiable list, so callers can add or remove groups directly.
		return metricThresholdGroupList;
	}

	/**
	 * Find a {@link MetricThreshold} by group and threshold name
	 */
	public Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName) {
		Optional<MetricThresholdGroup> metricThresholdGroup = findGroup(thresholdGroupName);
		if (metricThresholdGroup.isPresent()) {
			// Only the first group with the given name is searched; further groups with the same
			// name are never reached.
			return metricThresholdGroup.get().findThresholdByDisplayName(thresholdDisplayName);
		}
		return Optional.empty();
	}

	/** Search {@link MetricThresholdGroup} in list by name. */
	private Optional<MetricThresholdGroup> findGroup(String groupName) {
		// A null group name fails this assertion instead of just matching no group.
		CCSMAssert.isNotNull(groupName);
		return metricThresholdGroupList.stream()
				.filter(group -> group.getName().equals(groupName))
				.findFirst();
	}

	/**
	 * Adjusts and validates this object
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		// Adjusting must come first, so that validation checks the normalized sub paths.
		adjustData();
		validateData();
	}

	/**
	 * Adjusts technical details but is ensured to not semantically change the data.<br>
	 */
	private void adjustData() {
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.adjustValues();
		}
	}

	/** Validates this object */
	private void validateData() throws MetricThresholdConfigurationException {
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.validate();
		}
	}

	/**
	 * Hash and equality depend only on the name, so configurations with the same name but
	 * different groups count as equal.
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
		return "MetricThresholdConfiguration [name=" + getName() + "]";
	}
}
