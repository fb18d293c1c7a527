package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

import java.io.Serializable;
import java.util.HashSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A {@link MetricNotificationRule} defines a rule that a {@link MetricNotifier} will send mails for, if violated by any
 * {@link NotificationThresholdViolationInfo}.
 */
@IndexValueClass(containedInBackup = true)
public class MetricNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are both the JSON keys and the constructor parameter names, so renaming one
	 * would stop stored rules from reading back in.
	 */
	private static final String RULE_NAME_PROPERTY = "ruleName";
	private static final String PROJECT_NAME_PROPERTY = "projectName";
	private static final String METRIC_NAME_PROPERTY = "metricName";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";
	private static final String CURRENT_USER_PROPERTY = "currentUser";

	/**
	 * Rule name
	 */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/**
	 * Name of the project the rule should be applied in
	 */
	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	/**
	 * Metric name to check
	 */
	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String metricName;

	/**
	 * Value of the threshold to be violated, defined as a single value (for numeric metrics) or a range of the form
	 * <code>(low, high)</code> (for assessment metrics), which encodes the lower bounds of yellow / red. Multiple
	 * values will be joined with a comma. See {@link #extractThresholdValue} for more information.
	 */
	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final String thresholdValue;

	/**
	 * Uniform path (element or partition) for which the rule should be checked
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final @Nullable String uniformPath;

	/**
	 * User that old and current metric values will be retrieved for
	 */
	@JsonProperty(CURRENT_USER_PROPERTY)
	private final User currentUser;

	/**
	 * Jackson uses this constructor to rebuild stored rules, so every field must stay a named
	 * parameter here.
	 */
	@JsonCreator
	protected MetricNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) String thresholdValue,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		this.uniformPath = uniformPath;
		this.currentUser = currentUser;
	}

	/**
	 * Checks whether this rule is fulfilled in the current {@link NotificationContext} and returns meta-information
	 * about the result of the check.
	 */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// The schema depends on the kind of uniform path (element or partition) and is read as the
		// stored user, so the same metric name can resolve differently per path.
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory.getStrategy(
						UniformPathCompatibilityUtil.convert(uniformPath).getType(), notificationContext.getProjectStorageSystem(),
						notificationContext.getGlobalStorageSystem(), currentUser, notificationContext.getSchemaRetrieverFactory())
				.getMetricDirectorySchema();

		int entryValuePosition = schema.getValuePosition(metricName);
		// A negative position means the metric does not exist in that schema; the rule is then
		// reported invalid instead of being checked.
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this,
					"Could not find the metric '" + metricName + "' on the path '" + uniformPath + "'.");
		}

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);
		EMetricValueType valueType = schemaEntry.getValueType();
		// Only assessment and numeric metrics can be checked; any other value type makes the rule
		// invalid.
		if (valueType == EMetricValueType.ASSESSMENT) {
			return matchesAssessment(notificationContext);
		} else if (valueType == EMetricValueType.NUMERIC) {
			return matchesNumeric(notificationContext);
		} else {
			throw new InvalidNotificationRuleException(this,
					"Rule contains unsupported value type: '" + valueType + "'.");
		}
	}

	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		// Numeric rules compare against one fixed threshold, parsed from the whole threshold
		// string.
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName, uniformPath,
				notificationContext, new HashSet<>(), currentUser);
		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(),
				ENotificationThresholdType.VALUE);
	}

	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName,
				uniformPath,
				notificationContext, new HashSet<>(), currentUser);

		// Red is checked first and yellow only when red is not violated, so a value past both
		// limits is reported as red, never yellow.
		NotificationThresholdViolationInfo redInfo = checker
				.doesViolateConstantThreshold(extractRedThreshold(), ENotificationThresholdType.RED);
		return redInfo.isViolated() ? redInfo
				: checker.doesViolateConstantThreshold(extractYellowThreshold(), ENotificationThresholdType.YELLOW);
	}

	/**
	 * Returns threshold value as double
	 */
	private Double getThresholdAsDouble() {
		// Surrounding whitespace is ignored; text that is not a number throws
		// NumberFormatException, which callers do not catch as an invalid rule.
		return Double.parseDouble(thresholdValue.trim());
	}

	/**
	 * Returns threshold value for red as double
	 */
	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	/**
	 * Returns threshold value for yellow as double
	 */
	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	/**
	 * Given a string of the form <code>(low, high)</code>, this methods extracts the lower bound of the red / yellow
	 * range, depending on what the {@link ENotificationThresholdType} indicates, and returns it as double.
	 */
	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		// Splits on commas only; extra parts after the second are ignored, and fewer than two
		// parts make the rule invalid.
		String[] splitThreshold = thresholdValue.split(",");

		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this,
					"Threshold value '" + thresholdValue
							+ "' does not have the desired format: (<yellow threshold>, <red threshold>)");
		}

		final double parseDouble;
		switch (thresholdType) {
			// The first value is used as the red limit and the second as the yellow one, for
			// example "10, 20" gives red 10.0 and yellow 20.0.
			case RED:
				parseDouble = Double.parseDouble(splitThreshold[0].trim());
				break;
			case YELLOW:
				parseDouble = Double.parseDouble(splitThreshold[1].trim());
				break;
			default:
				throw new InvalidNotificationRuleException(this,
						"Threshold type '" + thresholdType + "' is not supported.");
		}

		return parseDouble;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}

	public String getPath() {
		return uniformPath;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getMetricName() {
		return metricName;
	}

	public String getThresholdValue() {
		return thresholdValue;
	}

	@VisibleForTesting
	public User getCurrentUser() {
		return currentUser;
	}
}
