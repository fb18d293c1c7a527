package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A {@link MetricThreshold} can be part of a {@link MetricThresholdGroup}
 */
@IndexValueClass(containedInBackup = true)
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	/** ID for Serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Display names should be unique within a group; only validate and the checked add enforce it.
	 */
	@JsonProperty("metricThresholdList")
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/**
	 * @param name the name of the group
	 */
	@JsonCreator
	public MetricThresholdGroup(@JsonProperty("name") String name) {
		super(name);
	}

	/**
	 * @param name               the name of the group
	 * @param metricThresholds   the metric thresholds of the group
	 */
	public MetricThresholdGroup(String name, List<MetricThreshold> metricThresholds) {
		super(name);

		// Taken as given, without checking display names for uniqueness.
		metricThresholdList.addAll(metricThresholds);
	}

	/**
	 * @return the threshold list of this group.
	 */
	public UnmodifiableList<MetricThreshold> getMetricThresholdList() {
		return CollectionUtils.asUnmodifiable(metricThresholdList);
	}

	/**
	 * Add a new threshold for the metric name to the group. The threshold instance is returned.
	 */
	public MetricThreshold addMetricThreshold(String metricName) {
		// No uniqueness check is done, unlike the add that takes a threshold.
		MetricThreshold metricThreshold = new MetricThreshold(metricName);
		metricThresholdList.add(metricThreshold);
		return metricThreshold;
	}

	/**
	 * Adds the new threshold unless its display name is not unique, in which case an exception is thrown and it is
	 * not added
	 */
	public void addMetricThreshold(MetricThreshold metricThreshold) throws MetricThresholdConfigurationException {
		// Checks a copy first so the list stays unchanged when the check throws.
		List<MetricThreshold> temp = new ArrayList<>(metricThresholdList);
		temp.add(metricThreshold);
		validateDisplayNamesUnique(temp);
		metricThresholdList.add(metricThreshold);
	}

	/**
	 * Add all the metric thresholds to the group
	 */
	public void addMetricThresholds(Collection<MetricThreshold> metricThresholds) {
		// Unchecked bulk add; duplicates are only found by a later validate.
		this.metricThresholdList.addAll(metricThresholds);
	}

	/**
	 * Finds a threshold by its display name, if it exists.
	 */
	public Optional<MetricThreshold> findThresholdByDisplayName(String displayNameToFind) {
		// The first match wins if duplicate display names slipped in.
		CCSMAssert.isNotNull(displayNameToFind);

		return metricThresholdList.stream()
				// NOTE: The threshold could be already inherited, but it doesn't matter for our
				// purposes.
				.filter(metricThreshold -> metricThreshold.getDisplayName().equals(displayNameToFind)).findFirst();
	}

	/**
	 * @throws MetricThresholdConfigurationException if at least one threshold is invalid or two thresholds in this have the same display name
	 * @see MetricThreshold#validate()
	 */
	public void validate() throws MetricThresholdConfigurationException {
		for (MetricThreshold metricThreshold : this.metricThresholdList) {
			metricThreshold.validate();
		}
		// Runs after each threshold is validated, so a single invalid threshold is reported before
		// duplicates.
		validateDisplayNamesUnique();
	}

	/** @throws MetricThresholdConfigurationException if display names are not unique */
	protected void validateDisplayNamesUnique() throws MetricThresholdConfigurationException {
		validateDisplayNamesUnique(this.metricThresholdList);
	}

	private void validateDisplayNamesUnique(List<MetricThreshold> thresholds)
			throws MetricThresholdConfigurationException {
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold metricThreshold : thresholds) {
			// Set.add returns false on a repeat, which names the second threshold with that
			// display name.
			boolean added = displayNames.add(metricThreshold.getDisplayName());
			if (!added) {
				throw new MetricThresholdConfigurationException(
						"The group '" + this.getName() + "' contains a threshold with a non-unique display name: "
								+ metricThreshold.getDisplayName());
			}
		}
	}

	/** @see MetricThreshold#adjustValues() */
	public void adjustValues() {
		metricThresholdList.forEach(MetricThresholdBase::adjustValues);
	}
	/** Uses the order hints of the metric thresholds to apply their ordering on this instance */
	public void reorderThresholdsBasedOnOrderHints() {
		// An empty group needs no reordering, so the orderer is not called.
		if (metricThresholdList.isEmpty()) {
			return;
		}
		List<MetricThreshold> orderedThresholds = MetricThresholdHintBasedOrderer.order(metricThresholdList);
		// Replaced in place so that references to this list stay valid.
		metricThresholdList.clear();
		metricThresholdList.addAll(orderedThresholds);
	}
}
