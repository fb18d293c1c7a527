/*
 * A project notification rule whose threshold comes from a named threshold configuration and a
 * group within it, not from a constant value. The inherited matches method still filters by
 * project first and then calls the overridden doesViolateThreshold. That method loads the
 * configuration from the global configuration index, finds the rule's metric in the group, builds
 * a checker from that threshold's metric name, sub-path, evaluation options and assessment
 * specification, and runs a time-dependent check. Configuration problems surface as
 * InvalidNotificationRuleException, and checkValidity adds two required fields to the base checks.
 */
package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A notification rule that matches a commit that violates a threshold with a
 * time-dependent assessment in the current version of specified projects.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name. */
	private static final String THRESHOLD_CONFIGURATION_NAME_PROPERTY = "thresholdConfigurationName";

	/** Property name. */
	private static final String GROUP_NAME_PROPERTY = "groupName";

	/**
	 * The name of {@link MetricThresholdConfiguration}, this rule depends on.
	 */
	@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY)
	private final String thresholdConfigurationName;

	/**
	 * The group name in the {@link MetricThresholdConfiguration}, this rule depends
	 * on.
	 */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private final String groupName;

	/**
	 * Creates a new {@link ProjectNotificationRuleWithConfiguration}.
	 */
	@JsonCreator
	protected ProjectNotificationRuleWithConfiguration(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAMES_PROPERTY) Set<String> projectNames,
			@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY) String thresholdConfigurationName,
			@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(METRIC_DISPLAY_NAME_PROPERTY) String metricDisplayName,
			@JsonProperty(TYPE_PROPERTY) ENotificationThresholdType type,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) Double thresholdValue,
			@JsonProperty(RECIPIENT_USERS_PROPERTY) List<String> recipientUsers,
			@JsonProperty(RECIPIENT_GROUPS_PROPERTY) List<String> recipientGroups,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		// This constructor takes type before thresholdValue, and puts the two configuration names
		// between projectNames and the metric name, so arguments are passed up by name in the base
		// constructor's order; Jackson binds them by property name, not position.
		super(ruleName, projectNames, metricDisplayName, thresholdValue, type, recipientUsers, recipientGroups,
				currentUser);
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.groupName = groupName;
	}

	/**
	 * Checks whether the threshold is violated in the {@link NotificationContext}.
	 */
	@Override
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// Loaded outside the try, so a missing configuration throws
		// InvalidNotificationRuleException directly and StorageException propagates unwrapped.
		MetricThresholdConfiguration configuration = retrieveMetricThresholdConfiguration(notificationContext);

		// Any MetricThresholdConfigurationException raised inside is rewrapped below, which is why
		// this override does not declare it, unlike the base method.
		try {
			// Only metric thresholds are handled here, hence the cast to MetricThreshold.
			MetricThreshold threshold = (MetricThreshold) configuration.findThreshold(groupName, getMetricDisplayName())
					.orElseThrow(() -> new InvalidNotificationRuleException(this,
							"The configuration group '" + groupName + "' does not contain the metric '"
									+ getMetricDisplayName() + "'."));
			// The metric name taken from the threshold is what the checker receives, while the
			// rule's display name was only used for the lookup above.
			String metricName = threshold.getMetricName();
			// May be null; it is turned into an empty string below, matching the empty sub-path
			// the base rule passes.
			String subPath = threshold.getSubPath();

			// Unlike the base rule, which passes an empty set of evaluation options, this passes
			// the threshold's own options.
			NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
					metricName, StringUtils.emptyIfNull(subPath), notificationContext,
					threshold.getEvaluationOptions(), currentUser);
			// The assessment specification must be set before the check below runs, since the
			// checker is configured only here.
			checker.setAssessmentSpecification(threshold.getAssessmentSpecification());

			// Receives the whole configuration plus the threshold's display name and group, with
			// the comparison type still taken from the rule.
			return checker.doesViolateTimeDependentThreshold(configuration, threshold.getDisplayName(),
					groupName, getType());
		} catch (MetricThresholdConfigurationException e) {
			// The original exception is kept as the cause.
			throw new InvalidNotificationRuleException(this, "Rule contains invalid threshold configuration.", e);
		}
	}

	/**
	 * Returns the {@link MetricThresholdConfiguration}.
	 */
	private MetricThresholdConfiguration retrieveMetricThresholdConfiguration(
			NotificationContext notificationContext) throws StorageException, InvalidNotificationRuleException {
		// Obtained through an overridable method, so subclasses can supply the index from
		// elsewhere.
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openMetricThresholdConfigurationIndex(
				notificationContext);
		MetricThresholdConfiguration configuration = metricThresholdConfigurationIndex
				.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);

		// A null result is treated as "no configuration with this name".
		if (configuration == null) {
			throw new InvalidNotificationRuleException(this,
					"Threshold configuration '" + thresholdConfigurationName + "' could not be found.");
		}

		return configuration;
	}

	/**
	 * Opens {@link MetricThresholdConfigurationIndex}.
	 */
	protected MetricThresholdConfigurationIndex openMetricThresholdConfigurationIndex(
			NotificationContext notificationContext) throws StorageException {
		// The index is opened from the context's global storage on every evaluation; nothing is
		// cached in the rule.
		return notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void checkValidity() throws InvalidNotificationRuleException {
		// Base checks run first, so metric name, recipient lists and, for type VALUE, a non-null
		// threshold value are still required here.
		super.checkValidity();
		// Only null is rejected; an empty name passes and fails later when the lookup returns
		// nothing.
		if (thresholdConfigurationName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration.");
		}
		// As above, only null is rejected; an unknown group fails at evaluation when the metric
		// cannot be found in it.
		if (groupName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration group.");
		}
	}

}
