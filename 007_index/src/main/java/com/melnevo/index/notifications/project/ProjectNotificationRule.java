package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A notification rule that matches a commit that violates a threshold with a
 * constant value or an assessment in the current version of specified
 * projects.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRule implements INotificationRule, Serializable {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name. */
	protected static final String RULE_NAME_PROPERTY = "ruleName";

	/** Property name. */
	protected static final String PROJECT_NAMES_PROPERTY = "projectNames";

	/** Property name. */
	protected static final String METRIC_DISPLAY_NAME_PROPERTY = "metricDisplayName";

	/** Property name. */
	protected static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";

	/** Property name. */
	protected static final String TYPE_PROPERTY = "type";

	/** Property name. */
	protected static final String RECIPIENT_USERS_PROPERTY = "recipientUsers";

	/** Property name. */
	protected static final String RECIPIENT_GROUPS_PROPERTY = "recipientGroups";

	/** Property name. */
	protected static final String CURRENT_USER_PROPERTY = "currentUser";

	/**
	 * Name of the notification rule for identifying it for the user later on.
	 */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/**
	 * The name of projects, this rule should check for. If empty the rule is
	 * checked for all projects.
	 */
	@JsonProperty(PROJECT_NAMES_PROPERTY)
	private final Set<String> projectNames;

	/** The display name of metric, this rule should check for. */
	@JsonProperty(METRIC_DISPLAY_NAME_PROPERTY)
	private final String metricDisplayName;

	/**
	 * The constant value of threshold, this rule should check for. Contains
	 * <code>null</code> if a color assessment is provided.
	 */
	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final Double thresholdValue;

	/** The type of threshold, this rule should check for. */
	@JsonProperty(TYPE_PROPERTY)
	private final ENotificationThresholdType type;

	/** The list of user recipients. */
	@JsonProperty(RECIPIENT_USERS_PROPERTY)
	private final List<String> recipientUsers;

	/** The list of group recipients. */
	@JsonProperty(RECIPIENT_GROUPS_PROPERTY)
	private final List<String> recipientGroups;

	/** The user used for checking the threshold. */
	@JsonProperty(CURRENT_USER_PROPERTY)
	protected final User currentUser;

	/**
	 * Creates a new {@link ProjectNotificationRule}.
	 */
	@JsonCreator
	protected ProjectNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAMES_PROPERTY) Set<String> projectNames,
			@JsonProperty(METRIC_DISPLAY_NAME_PROPERTY) String metricDisplayName,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) Double thresholdValue,
			@JsonProperty(TYPE_PROPERTY) ENotificationThresholdType type,
			@JsonProperty(RECIPIENT_USERS_PROPERTY) List<String> recipientUsers,
			@JsonProperty(RECIPIENT_GROUPS_PROPERTY) List<String> recipientGroups,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		this.ruleName = ruleName;
		this.projectNames = projectNames;
		this.metricDisplayName = metricDisplayName;
		this.thresholdValue = thresholdValue;
		this.type = type;
		this.recipientUsers = recipientUsers;
		this.recipientGroups = recipientGroups;
		this.currentUser = currentUser;
	}

	/**
	 * Checks whether this rule matches the commit of the given notification context and returns the information
	 * about the threshold violation.
	 */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		if (!matchesProject(notificationContext)) {
			// Logged at debug level because most project/rule pairs are expected not to match.
			LOGGER.debug("The project {} does not match rule {}", notificationContext.getInternalId(), ruleName);
			// A no-match info is returned instead of null, so callers can always inspect the
			// result.
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}

		return doesViolateThreshold(notificationContext);
	}

	/**
	 * Checks whether the threshold is violated in the {@link NotificationContext}.
	 */
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// Constant-threshold rules check the whole project, so the sub path is empty and no
		// evaluation options are set.
		NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
				getMetricDisplayName(), "", notificationContext, new HashSet<>(), currentUser);
		// thresholdValue may be null for assessment-based types; checkValidity only requires it
		// when the type is VALUE.
		return checker.doesViolateConstantThreshold(thresholdValue, type);
	}

	/**
	 * Creates a new {@link NotificationThresholdViolationChecker}.
	 */
	protected NotificationThresholdViolationChecker createNotificationThresholdViolationChecker(String metricName,
			String subPath, NotificationContext notificationContext,
			Set<EThresholdEvaluationOption> evaluationOptions, User currentUser)
			throws StorageException, MetricThresholdConfigurationException {
		return new NotificationThresholdViolationChecker(metricName, subPath, notificationContext,
				evaluationOptions, currentUser);
	}

	/**
	 * Returns if and only if the {@link NotificationContext} is related to one of
	 * the projects specified for this rule.
	 */
	protected boolean matchesProject(NotificationContext notificationContext) {
		// An empty project set matches every project. Otherwise the context's public ids are
		// turned into strings and compared by name, e.g. ids {a, b} against rule {b, c} match
		// through b.
		return getProjectNames().isEmpty() || !CollectionUtils
				.intersectionSet(CollectionUtils.map(notificationContext.getPublicIds(), ProjectIdBase::toString),
						getProjectNames())
				.isEmpty();
	}

	/** Checks that this rule is valid, throwing an {@link InvalidNotificationRuleException} if not. */
	public void checkValidity() throws InvalidNotificationRuleException {
		// Only null is rejected here, despite the wording of the message; an empty string passes
		// this check.
		if (getMetricDisplayName() == null) {
			throw new InvalidNotificationRuleException(this, "The metric name must not be empty.");
		}
		if (getType() == ENotificationThresholdType.VALUE && getThresholdValue() == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide a threshold value or an assessment color.");
		}
		// Empty recipient lists are allowed; only null lists are rejected.
		if (getRecipientGroups() == null || getRecipientUsers() == null) {
			throw new InvalidNotificationRuleException(this, "The recipients lists must at least be initialized.");
		}
	}

	/** Returns {@link #projectNames}. */
	public UnmodifiableSet<String> getProjectNames() {
		// Returns a read-only view, so callers cannot change the rule's project set through it.
		return CollectionUtils.asUnmodifiable(projectNames);
	}

	/** Returns {@link #metricDisplayName}. */
	public String getMetricDisplayName() {
		return metricDisplayName;
	}

	/** Returns {@link #thresholdValue}. */
	public Double getThresholdValue() {
		return thresholdValue;
	}

	/** Returns {@link #recipientUsers}. */
	public List<String> getRecipientUsers() {
		return recipientUsers;
	}

	/** Returns {@link #recipientGroups}. */
	public List<String> getRecipientGroups() {
		return recipientGroups;
	}

	/** Returns {@link #type}. */
	public ENotificationThresholdType getType() {
		return type;
	}

	/** Returns {@link #currentUser}. */
	@VisibleForTesting
	public User getCurrentUser() {
		return currentUser;
	}

	/** Returns {@link #ruleName}. */
	@Override
	public String getRuleName() {
		return ruleName;
	}

}
