/*
 * Lets an issue tracker or requirements tool connector be configured, validated and scheduled for
 * periodic import. Shared options cover the polling interval, how far back history is imported, an
 * optional cutoff for which items are imported, and optional aggregation of changes. The framework
 * calls validate, configureIndices and configureTriggers. The trigger built in
 * createWorkItemChangeRetriever runs the subclass's retriever class with these options as trigger
 * parameters. The same per-connector name is used to create the work item change cache index and
 * to fill the retriever's index placeholder, so the retriever writes to the index created here.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.index.requirements_tracing.index.WorkItemChangeCacheIndex;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.string.StringUtils;

/** Base for descriptors for issue tracker connectors */
public abstract class IssueTrackerConnectorDescriptorBase extends ConnectorDescriptorBase {

	/* constants */
	private static final Set<EConnectorType> ALLOWED_CONNECTOR_TYPES = Collections
			.unmodifiableSet(EnumSet.of(EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL, EConnectorType.ISSUE_TRACKER));

	/**
	 * Each name serves as an option name, as a dependentOptions entry and in validation messages,
	 * so one constant keeps all three in step.
	 */
	private static final String MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER = "Maximum Change Aggregation Span";
	private static final String MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER = "Maximum Change Aggregation Session Length";

	private static final String CHANGED_SINCE_PARAMETER = "Import Issue history since";

	/** Config options */
	@ConfigExposed(name = "Polling interval", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The interval used for polling the server.", changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	protected Duration pollingInterval = Duration.ofMinutes(10);

	/**
	 * The text is checked and converted by ConnectorUtils.validateTimestamp both in validate and
	 * when the trigger is built, so an unparseable value fails validation before it reaches the
	 * trigger.
	 */
	@ConfigExposed(name = CHANGED_SINCE_PARAMETER, description = "The start timestamp of the history to retrieve. This limits the amount of history we import for each item, but does not limit which items to import.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private String changedSince = "1 year ago";

	/**
	 * An empty string disables the filter: both validation and the trigger parameter are skipped,
	 * and the retriever gets no cutoff.
	 */
	@ConfigExposed(name = "Import only Items Changed After", description = "If given, "
			+ "items that did not change after the provided timestamp will be ignored during import. The preselected "
			+ "'all items' imports all items.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private String importOnlyItemsChangedAfter = "";

	/**
	 * While false, only the disabled flag reaches the trigger and the two duration options are
	 * neither checked nor passed on.
	 */
	@ConfigExposed(name = "Enable Change Aggregation", description = "Enables Melnevo to aggregate several changes.\n\n"
			+ "Each item change creates a new commit within Melnevo.\n"
			+ "This can lead to performance problems during analysis or metrics retrieval.\n"
			+ "To mitigate this, Melnevo can aggregate multiple changes into one change, reducing the number of commits.\n\n"
			+ "When enabled, Melnevo aggregates multiple changes by the same author into one change.\n"
			+ "You can configure the time thresholds using the '" + MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER + "' and '" + MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER + "' parameter.\n", visibility = ConfigExposed.EConfigVisibility.EXPERT, dependentOptions = {
					MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER, MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER })
	private boolean changeAggregationEnabled = false;

	/**
	 * Compared against the gap between a change and the previous change of the same session.
	 */
	@ConfigExposed(name = MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER, description = "Defines the maximum time that can be between two changes in order for them to be aggregated.\n", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	private Duration maximumChangeAggregationSpan = Duration.ofHours(1);

	/**
	 * Compared against the time since the session's first change, so it must be at least the span,
	 * which validate checks.
	 */
	@ConfigExposed(name = MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER, description = "Defines the maximum time that a single aggregation session can last.\n", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	private Duration maximumChangeAggregationSessionLength = Duration.ofHours(8);

	protected IssueTrackerConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		// The type check runs inside the super call's arguments so that a wrong type fails before
		// the base class stores it.
		super(connectorEnum, assertCorrectType(connectorType));
	}

	/**
	 * Returns its argument unchanged after asserting it is non-null and is one of the two allowed
	 * types, so it can be used inline in a constructor call.
	 */
	private static EConnectorType assertCorrectType(EConnectorType connectorType) {
		CCSMAssert.isNotNull(connectorType, () -> String.format("Expected \"%s\" to be not null", "connectorType"));
		CCSMAssert.isTrue(ALLOWED_CONNECTOR_TYPES.contains(connectorType),
				() -> String.format("Expected \"%s\" (%s) to be in: %s", "connectorType", connectorType,
						ALLOWED_CONNECTOR_TYPES));
		return connectorType;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// changedSince has a default and is always checked, even though it has no empty case like
		// the option below.
		ConnectorUtils.validateTimestamp(changedSince);
		if (!StringUtils.isEmpty(importOnlyItemsChangedAfter)) {
			ConnectorUtils.validateTimestamp(importOnlyItemsChangedAfter);
		}
		// Example: span 1h and session length 30m fails the third check; equal values such as 1h
		// and 1h pass, since only a shorter session length is rejected.
		if (changeAggregationEnabled) {
			if (!maximumChangeAggregationSpan.isPositive()) {
				throw new ConnectorValidationException(MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER + " must be positive");
			}
			if (!maximumChangeAggregationSessionLength.isPositive()) {
				throw new ConnectorValidationException(
						MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER + " must be positive");
			}
			if (maximumChangeAggregationSessionLength.compareTo(maximumChangeAggregationSpan) < 0) {
				throw new ConnectorValidationException(
						MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER + " must be greater than "
								+ MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER);
			}
		}
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The name depends only on the connector identifier, so it matches the one resolved into
		// the trigger placeholder in configureAdditionalIssueTrackerParameters.
		indexCreator.createProjectIndex(WorkItemChangeCacheIndex.class,
				WorkItemChangeCacheIndex.getIndexNameForConnector(getConnectorIdentifier()));
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// The trigger is registered under the connector identifier, the same value that is passed
		// to the retriever as "connector-id".
		triggerCreator.createTrigger(createWorkItemChangeRetriever(), getConnectorIdentifier());
	}

	private TriggerBuilder createWorkItemChangeRetriever() throws ProjectConfigurationException {
		Class<? extends WorkItemChangeRetrieverBase<?>> workItemChangeRetrieverClass = getWorkItemChangeRetrieverClass();

		// Checked before the builder is created, so a retriever class without the
		// IGNORE_FOR_ROLLBACK scheduling hint stops trigger creation early.
		ensureSchedulingHintIsPresent(workItemChangeRetrieverClass, EAnalysisStepParameter.IGNORE_FOR_ROLLBACK);

		TriggerBuilder triggerBuilder = new TriggerBuilder(workItemChangeRetrieverClass);
		triggerBuilder.setTriggerParameter("polling-interval", pollingInterval);
		triggerBuilder.setTriggerParameter("account-identifier", getAccountIdentifier());
		triggerBuilder.setTriggerParameter("connector-id", getConnectorIdentifier());
		// The polling interval is both handed to the retriever as a parameter and used as the
		// scheduling period, so one setting controls both.
		triggerBuilder.configureScheduling(config -> config.setPeriod(pollingInterval));

		// The value stored is what validateTimestamp returns, not the raw option text.
		triggerBuilder.setTriggerParameter("initial-timestamp", ConnectorUtils.validateTimestamp(changedSince));
		if (!StringUtils.isEmpty(importOnlyItemsChangedAfter)) {
			triggerBuilder.setTriggerParameter("import-only-items-changed-after",
					ConnectorUtils.validateTimestamp(importOnlyItemsChangedAfter));
		}
		// The "changeAggregationGrouper-" prefix plus the grouper's parameter constants must match
		// its StepParameter names, or the grouper keeps its defaults.
		triggerBuilder.setTriggerParameter(
				"changeAggregationGrouper-" + WorkItemChangeAggregationGrouper.ENABLED_PARAMETER,
				changeAggregationEnabled);
		if (changeAggregationEnabled) {
			triggerBuilder.setTriggerParameter(
					"changeAggregationGrouper-" + WorkItemChangeAggregationGrouper.MAXIMUM_SESSION_LENGTH_PARAMETER,
					maximumChangeAggregationSessionLength);
			triggerBuilder.setTriggerParameter(
					"changeAggregationGrouper-" + WorkItemChangeAggregationGrouper.MAXIMUM_AGGREGATION_SPAN_PARAMETER,
					maximumChangeAggregationSpan);
		}


		// Called last so that subclass overrides can replace any common parameter set above.
		configureAdditionalIssueTrackerParameters(triggerBuilder);

		return triggerBuilder;
	}

	/**
	 * The identifier of the issue tracker account.
	 */
	public abstract String getAccountIdentifier();

	/**
	 * Nothing is stored by this base class, so there is nothing to delete; subclasses that store
	 * data must override both methods.
	 */
	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {

	}

	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) {
	}

	/**
	 * Returns the {@link WorkItemChangeRetrieverBase} that should be used to
	 * retrieve the updated data from the issue tracker.
	 */
	protected abstract Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass();

	/**
	 * Configure parameters in the builder of the trigger controlling the
	 * updating. This is called after the parameters that are common to all issue
	 * trackers are set and can use this to override any of the parameters and add
	 * tracker-specific ones.
	 */
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Subclass overrides must call this super method, or the retriever's placeholder is never
		// bound to the change cache index.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-change-cache-placeholder",
				WorkItemChangeCacheIndex.getIndexNameForConnector(getConnectorIdentifier()));
	}
}
