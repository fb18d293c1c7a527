/*
 * Decides whether one metric at one sub-path crosses a constant or configured threshold, both at
 * the scheduled commit and at its first parent, and merges the two results into a
 * NotificationThresholdViolationInfo. The constructor builds the metric evaluation context and two
 * history access options, one per commit, and stores them on the context. Both public checks run
 * the same evaluation twice, previous option first, and the time-dependent one first resolves a
 * yellow or red value from a MetricThresholdConfiguration. Each evaluation reads the raw value,
 * rates it against a MetricThreshold built on the spot, and counts a YELLOW or RED rating as a
 * violation. The assessment specification is read on every rating, so setAssessmentSpecification
 * must be called before a check for it to apply.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.core.user.User;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Utility class which allows to check whether a threshold was violated (boolean)
 * and by how much (object).
 */
public class NotificationThresholdViolationChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The metric to check. */
	private final String metricName;

	/** The sub-path inside the file on which to check the metric. */
	private final @NonNull String subPath;

	/** The metric schema source determined from the sub-path. */
	private final EMetricSchemaSource metricSchemaSource;

	/** The notification context. */
	private final NotificationContext notificationContext;

	/** The metric evaluation context. */
	private final IMetricEvaluationContext metricEvaluationContext;

	/**
	 * The {@link EAssessmentSpecification} under which to evaluate metric
	 * thresholds.
	 */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** Read access configuration to read at the scheduled commit. */
	protected HistoryAccessOption currentHistoryAccessOption;

	/** Read access configuration to read at the previous commit. */
	protected HistoryAccessOption previousValueHistoryAccessOption;

	/**
	 * Options that specify how metrics and associated threshold values should be
	 * evaluated.
	 */
	private Set<EThresholdEvaluationOption> evaluationOptions;

	/**
	 * Assignment order matters: notificationContext must be set before the overridable hooks below
	 * run, because both read it, and metricSchemaSource is only set at the end, so the hooks must
	 * not rely on it.
	 */
	public NotificationThresholdViolationChecker(String metricName, @NonNull String subPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions,
			User currentUser) throws StorageException {
		this.metricName = metricName;
		this.subPath = subPath;
		this.notificationContext = notificationContext;
		this.evaluationOptions = evaluationOptions;

		// The context is created with an empty uniform path; the sub-path is supplied per read
		// through getThresholdPath instead.
		metricEvaluationContext = createMetricEvaluationContext(notificationContext, "", currentUser);

		prepareHistoryAccessOptions();

		// These setters need both options already filled by prepareHistoryAccessOptions.
		metricEvaluationContext.setCurrentHistoryAccessOption(currentHistoryAccessOption);
		metricEvaluationContext.setBaselineHistoryAccessOption(previousValueHistoryAccessOption);

		// The schema source is derived once from the sub-path and reused for every value read,
		// schema lookup and threshold built later.
		metricSchemaSource = EMetricSchemaSource.determineFromSubPath(subPath);
	}

	/**
	 * Creates the history access options for the current and baseline access.
	 */
	protected void prepareHistoryAccessOptions() throws StorageException {
		// Both options read at a branch and timestamp, never at a commit id.
		CommitDescriptor scheduledCommit = notificationContext.getCommit();
		currentHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);

		CommitDescriptorIndex commitDescriptorIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(scheduledCommit);
		// If the commit is unknown to the index or has no first parent, the previous option reads
		// the scheduled commit itself, so both evaluations see the same data.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);
		} else {
			CommitDescriptor parentCommit = parentedCommit.getFirstParentCommit();
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(parentCommit);
		}
	}

	private static HistoryAccessOption retrieveHistoryAccessOption(CommitDescriptor commit) {
		// The option reads the given branch as it stood at the commit's timestamp.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * Returns the {@link EAssessmentSpecification} under which to evaluate metric
	 * thresholds.
	 */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/**
	 * Sets the {@link EAssessmentSpecification} under which to evaluate metric
	 * thresholds.
	 */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Overwrite if you need a more specific metric evaluation context for tests
	 * (e.g., to mock the metric retriever).
	 */
	protected IMetricEvaluationContext createMetricEvaluationContext(NotificationContext notificationContext,
			String uniformPath, User currentUser) throws StorageException {

		// Subclasses may return another context, for example one with a mocked retriever; the
		// constructor is the only shown caller.
		return new MetricEvaluationContext(uniformPath,
				new MetricDataRetrieverFactory(notificationContext.getProjectStorageSystem(),
						notificationContext.getGlobalStorageSystem(), currentUser,
						notificationContext.getSchemaRetrieverFactory()));
	}

	/** Returns information about whether metric violates threshold. */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {
		// Previous and current use the same constant threshold; only the commit being read
		// differs.
		ThresholdViolationInfo previousVersionThresholdViolationInfo = doesMetricViolateThreshold(
				previousValueHistoryAccessOption, thresholdValue, thresholdType);
		ThresholdViolationInfo currentVersionThresholdViolationInfo = doesMetricViolateThreshold(
				currentHistoryAccessOption, thresholdValue, thresholdType);
		return createNotificationThresholdViolationInfo(previousVersionThresholdViolationInfo,
				currentVersionThresholdViolationInfo);
	}

	/**
	 * Returns information about whether metric violates a time dependent threshold.
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(
			MetricThresholdConfiguration configuration, String thresholdDisplayName, String thresholdGroupName,
			ENotificationThresholdType thresholdType) throws MetricThresholdConfigurationException, StorageException {

		ThresholdViolationInfo previousVersionThresholdViolationInfo = doesViolateThreshold(configuration,
				previousValueHistoryAccessOption, thresholdDisplayName, thresholdGroupName, thresholdType);
		ThresholdViolationInfo currentVersionThresholdViolationInfo = doesViolateThreshold(configuration,
				currentHistoryAccessOption, thresholdDisplayName, thresholdGroupName, thresholdType);
		return createNotificationThresholdViolationInfo(previousVersionThresholdViolationInfo,
				currentVersionThresholdViolationInfo);
	}

	private static NotificationThresholdViolationInfo createNotificationThresholdViolationInfo(
			ThresholdViolationInfo previousVersionThresholdViolationInfo,
			ThresholdViolationInfo currentVersionThresholdViolationInfo) {
		// The two per-commit results decide the combined result; values and thresholds are copied
		// over unchanged.
		ENotificationThresholdViolationResult result = ENotificationThresholdViolationResult.determineResult(
				previousVersionThresholdViolationInfo.getResult(), currentVersionThresholdViolationInfo.getResult());

		// Argument order is value before threshold for each commit, matching the constructor's
		// parameter order rather than its field order.
		return new NotificationThresholdViolationInfo(result, previousVersionThresholdViolationInfo.getValue(),
				previousVersionThresholdViolationInfo.getThreshold(), currentVersionThresholdViolationInfo.getValue(),
				currentVersionThresholdViolationInfo.getThreshold());
	}

	private ThresholdViolationInfo doesViolateThreshold(MetricThresholdConfiguration configuration,
			HistoryAccessOption historyAccessOption, String thresholdDisplayName, String thresholdGroupName,
			ENotificationThresholdType thresholdType) throws MetricThresholdConfigurationException, StorageException {
		// getEvaluatedThresholdValue takes no history option, so the threshold comes from the
		// configuration alone and both commits get the same value.
		Double evaluatedThreshold = getEvaluatedThresholdValue(configuration, thresholdDisplayName, thresholdGroupName,
				thresholdType);
		return doesMetricViolateThreshold(historyAccessOption, evaluatedThreshold, thresholdType);
	}

	/** Returns information about whether metric violates threshold. */
	private ThresholdViolationInfo doesMetricViolateThreshold(HistoryAccessOption historyAccessOption,
			Double thresholdValue, ENotificationThresholdType thresholdType) throws StorageException {

		// The value is read at the commit chosen by historyAccessOption; an empty Optional means
		// the metric has no value there.
		Optional<Object> currentMetricValue = metricEvaluationContext.getMetricValue(metricName,
				metricEvaluationContext.getThresholdPath(subPath), metricSchemaSource, historyAccessOption);

		// A missing metric value is checked first, so when both value and threshold are missing
		// only the metric warning is logged; the returned info has a null value and threshold.
		if (currentMetricValue.isEmpty()) {
			logMissingMetricValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		// A null threshold arises when the configuration has no value for the requested color;
		// this also ends as no violation with null value and threshold.
		if (thresholdValue == null) {
			logMissingThresholdValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		return createThresholdViolationInfo(currentMetricValue.get(), thresholdValue, thresholdType);
	}

	/**
	 * Logs explicitly that a threshold value was not found for a given commit.
	 */
	protected void logMissingThresholdValueAtTime(HistoryAccessOption historyAccessOption) {
		// Protected so subclasses can change how missing values are reported.
		logMissingValueAtTime(historyAccessOption, "threshold value");
	}

	/**
	 * Logs explicitly that a metric value was not found for a given commit.
	 */
	protected void logMissingMetricValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "metric value");
	}

	private void logMissingValueAtTime(HistoryAccessOption historyAccessOption, String valueText) {
		// The message names the metric together with the branch and timestamp read, which tells
		// apart the previous and current reads.
		LOGGER.warn("Could not find " + valueText + " for metric '" + metricName + "' at timestamp '"
				+ historyAccessOption.getTimestamp() + "' on branch '" + historyAccessOption.getBranchName() + "'.");
	}

	private ThresholdViolationInfo createThresholdViolationInfo(Object rawValue, Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {

		// A missing schema entry throws StorageException, which leaves both public check methods
		// unhandled.
		MetricDirectorySchemaEntry metricDirectorySchemaEntry = metricEvaluationContext
				.getMetricDirectorySchemaEntry(metricName, metricSchemaSource)
				.orElseThrow(() -> new StorageException("Metric directory schema entry not available"));
		// The threshold color selects how the metric value is turned into a double for rating.
		ETrafficLightColor color = thresholdType.getColor();
		IMetricValue<?> metricValue = MetricValueBase.createWithRawValue(metricDirectorySchemaEntry, rawValue);
		// This double is only reported in the result; an empty Optional becomes a null value.
		Optional<Double> value = metricValue.getValueAsDoubleForRating(color);

		// A fresh MetricThreshold is built for each evaluation, carrying the current assessment
		// specification, evaluation options and schema source.
		MetricThreshold threshold = new MetricThreshold(metricName);
		threshold.setAssessmentSpecification(assessmentSpecification);
		threshold.setEvaluationOptions(evaluationOptions);
		threshold.setMetricSchemaSource(metricSchemaSource);

		// The threshold value passed here is the same one later stored in the returned info.
		EvaluatedMetricThreshold evaluatedMetricThreshold = new EvaluatedMetricThreshold(threshold, null, thresholdValue);
		// The cast gives createInstance the serializable value type it expects.
		IMetricComputation<?> metricComputation = MetricComputationBase
				.createInstance((IMetricValue<? extends Serializable>) metricValue);
		// The rating is computed from the raw value, not from the double reported above.
		ETrafficLightColor metricRating = metricComputation.computeMetricRating(evaluatedMetricThreshold,
				metricValue.getRawValue());

		// The info starts as NO_VIOLATION and is overwritten next; any rating other than YELLOW or
		// RED stays a non-violation, while a RED rating also counts as a violation for a YELLOW
		// threshold type.
		ThresholdViolationInfo info = new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION,
				value.orElse(null), thresholdValue);
		info.setViolated(CommonUtils.isOneOf(metricRating, ETrafficLightColor.YELLOW, ETrafficLightColor.RED));

		return info;
	}

	/**
	 * Evaluates the time-dependent threshold to get an actual (double) value.
	 */
	private Double getEvaluatedThresholdValue(MetricThresholdConfiguration configuration, String thresholdDisplayName,
			String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException {

		// The threshold is looked up by display name and group; an absent match throws instead of
		// returning null.
		Optional<EvaluatedMetricThreshold> evaluatedThreshold = new MetricThresholdEvaluator(configuration)
				.evaluateThreshold(thresholdDisplayName, thresholdGroupName);
		if (evaluatedThreshold.isEmpty()) {
			throw new MetricThresholdConfigurationException("Threshold is not present! Metric name: " + metricName
					+ ", configuration: " + configuration.getName());
		}

		Double thresholdYellow;
		// YELLOW picks the yellow value and RED picks the red one; either may be null, which the
		// caller treats as a missing threshold.
		switch (thresholdType) {
		case YELLOW:
			thresholdYellow = evaluatedThreshold.get().getThresholdYellow();
			break;
		case RED:
			thresholdYellow = evaluatedThreshold.get().getThresholdRed();
			break;

		default:
			CCSMAssert.fail("The threshold type '" + thresholdType + "' is none of the expected.");
			// The null assignment keeps the variable definitely assigned for the compiler after
			// the assertion call.
			thresholdYellow = null;
			break;
		}
		return thresholdYellow;
	}

}
