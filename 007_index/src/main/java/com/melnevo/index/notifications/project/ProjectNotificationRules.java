/*
 * Persisted container for all project notification rules, kept in two lists by kind:
 * configuration-based rules and constant-threshold rules. Jackson maps each list to its property,
 * the constructor copies the given collections, and the getters hand out unmodifiable views,
 * either of one list or of both merged.
 */
package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A value class grouping all {@link ProjectNotificationRule}s.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name. */
	private static final String RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY = "rulesWithThresholdFromConfiguration";

	/** Property name. */
	private static final String RULES_WITH_CONSTANT_THRESHOLD_PROPERTY = "rulesWithConstantThreshold";

	/**
	 * The list of {@link ProjectNotificationRuleWithConfiguration}. They always
	 * must have a threshold configuration and thresholds from that configuration.
	 */
	@JsonProperty(RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY)
	private final List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;

	/** The list of {@link ProjectNotificationRule}s. */
	@JsonProperty(RULES_WITH_CONSTANT_THRESHOLD_PROPERTY)
	private final List<ProjectNotificationRule> rulesWithConstantThreshold;

	/**
	 * Creates a new {@link ProjectNotificationRules}.
	 */
	@JsonCreator
	public ProjectNotificationRules(
			@JsonProperty(RULES_WITH_CONSTANT_THRESHOLD_PROPERTY) Collection<ProjectNotificationRule> rulesWithoutConfiguration,
			@JsonProperty(RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY) Collection<ProjectNotificationRuleWithConfiguration> rulesWithConfiguration) {
		// Copies into a new list, so later changes to the caller's collection do not reach this
		// object; a null argument makes the ArrayList constructor throw NullPointerException. The
		// constructor takes the constant rules first, the reverse of the field order.
		rulesWithConstantThreshold = new ArrayList<>(rulesWithoutConfiguration);
		rulesWithThresholdFromConfiguration = new ArrayList<>(rulesWithConfiguration);
	}

	/** Returns all rules. */
	@Override
	public UnmodifiableList<ProjectNotificationRule> getRules() {
		// A fresh list is built on every call, so changes to it never reach the stored lists.
		List<ProjectNotificationRule> rules = new ArrayList<>();
		// Configuration rules come first, then constant ones; with 2 configuration rules and 3
		// constant rules, indexes 0 and 1 hold configuration rules and 2 to 4 constant ones.
		rules.addAll(rulesWithThresholdFromConfiguration);
		rules.addAll(rulesWithConstantThreshold);
		return CollectionUtils.asUnmodifiable(rules);
	}

	/** Returns {@link #rulesWithConstantThreshold}. */
	public UnmodifiableList<ProjectNotificationRule> getRulesWithConstantThreshold() {
		// Read-only view of the stored list, so callers cannot add or remove rules through it.
		return CollectionUtils.asUnmodifiable(rulesWithConstantThreshold);
	}

	/** Returns {@link #rulesWithThresholdFromConfiguration}. */
	public UnmodifiableList<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
		// Typed as the subclass, so callers reach the configuration-specific behaviour without
		// casting.
		return CollectionUtils.asUnmodifiable(rulesWithThresholdFromConfiguration);
	}
}
