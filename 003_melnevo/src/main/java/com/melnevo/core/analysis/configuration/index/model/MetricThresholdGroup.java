package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Synonym: Threshold<br>
 * A metric threshold group collects thresholds of the {@link MetricThresholdGroup#getName() same metric}. A threshold
 * contains a red and a yellow threshold and the information for which artifacts the threshold is valid.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The threshold list
	 */
	@JsonProperty
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Constructor */
	@JsonCreator
	public MetricThresholdGroup(@JsonProperty String name) {
		super(name);
	}

	/** Constructor */
	public MetricThresholdGroup(String name, List<MetricThreshold> metricThresholds) {
		super(name);
		// The thresholds are copied into this group's list, and their display names are not
		// checked for uniqueness here.
		metricThresholdList.addAll(metricThresholds);
	}

	/** Returns an unmodifiable view of the thresholds. */
	public UnmodifiableList<MetricThreshold> getMetricThresholdList() {
		// An unmodifiable view, so new thresholds can only be added through addMetricThreshold.
		return CollectionUtils.asUnmodifiable(metricThresholdList);
	}

	/** Adds a new {@link MetricThreshold} to {@link #metricThresholdList} list. */
	@TestOnly
	public MetricThreshold addMetricThreshold(String metricName) {
		MetricThreshold threshold = new MetricThreshold(metricName);
		metricThresholdList.add(threshold);
		return threshold;
	}

	/**
	 * Adds a new {@link MetricThreshold} to the list, if its display name is unique within the group.
	 */
	public void addMetricThreshold(MetricThreshold metricThreshold) throws MetricThresholdConfigurationException {
		// The check runs on a copy that already contains the new threshold, so a duplicate display
		// name throws and leaves this group's list unchanged.
		List<MetricThreshold> temp = new ArrayList<>(metricThresholdList);
		temp.add(metricThreshold);
		validateDisplayNamesUnique(temp);
		metricThresholdList.add(metricThreshold);
	}

	/** Search {@link MetricThreshold} in list by display name. */
	public Optional<MetricThreshold> findThresholdByDisplayName(String displayName) {
		CCSMAssert.isNotNull(displayName);
		return metricThresholdList.stream()
				.filter(threshold -> threshold.getDisplayName().equals(displayName))
				.findFirst();
	}

	/** Validates this object */
	public void validate() throws MetricThresholdConfigurationException {
		for (MetricThreshold metricThreshold : metricThresholdList) {
			metricThreshold.validate();
		}
		// The individual thresholds are validated first; a threshold error is therefore reported
		// before any duplicate display name.
		validateDisplayNamesUnique();
	}

	/** Validates that the display names within the group are unique. */
	protected void validateDisplayNamesUnique() throws MetricThresholdConfigurationException {
		validateDisplayNamesUnique(metricThresholdList);
	}

	/** Validates that the display names within the group are unique. */
	private void validateDisplayNamesUnique(List<MetricThreshold> metricThresholds)
			throws MetricThresholdConfigurationException {
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold metricThreshold : metricThresholds) {
			// Display names are compared exactly, so "LOC" and "loc" count as different names.
			boolean added = displayNames.add(metricThreshold.getDisplayName());
			if (!added) {
				throw new MetricThresholdConfigurationException("The group '" + getName()
						+ "' contains a threshold with a non-unique display name: " + metricThreshold.getDisplayName());
			}
		}
	}

	/**
	 * Adjusts technical details but is ensured to not semantically change the data.<br>
	 */
	public void adjustValues() {
		metricThresholdList.forEach(MetricThresholdBase::adjustValues);
	}
}
