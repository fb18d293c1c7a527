/*
 * Base settings for connectors whose type is issue tracker or requirements management tool. The
 * constructors reject any other type, and validate() checks the two timestamp options and the
 * change-aggregation thresholds. configureIndices creates two indices per connector, and
 * configureTriggers builds one synchronizer trigger from the exposed options. The default
 * parameter hook renames the trigger's "temp-spec-items" and "single-specitemchanges" indices to
 * exactly those per-connector names, so both places must derive names the same way from
 * getConnectorIdentifier().
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.CredentialsBasedConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generic base class to create issue tracker connection settings
 */
public abstract class IssueTrackerConnectorDescriptorBase extends CredentialsBasedConnectorDescriptorBase {

	/**
	 * Checked by assertCorrectType; unmodifiable because it is shared static state.
	 */
	private static final Set<EConnectorType> ALLOWED_CONNECTOR_TYPES = Collections
			.unmodifiableSet(EnumSet.of(EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL, EConnectorType.ISSUE_TRACKER));

	/**
	 * These names serve as option names, as dependentOptions entries and inside validation
	 * messages, so one constant keeps all three in step.
	 */
	private static final String MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER = "Maximum Change Aggregation Span";
	private static final String MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER = "Maximum Change Aggregation Session Length";

	/**
	 * Protected so subclasses can refer to this option by the same name.
	 */
	protected static final String CHANGED_SINCE_PARAMETER = "Import Issue history since";

	/**
	 * Used both as a trigger parameter and as the scheduling PERIOD, e.g. 600 gives a period of 10
	 * minutes.
	 */
	@ConfigExposed(name = "Polling interval (seconds)", description = "The interval used for polling the server (default: 600).", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
	protected int pollingIntervalSeconds = 600;

	/**
	 * Required: validate() always checks it, and the synchronizer receives its validated form as
	 * "initial-timestamp".
	 */
	@ConfigExposed(name = CHANGED_SINCE_PARAMETER, description = "The start timestamp of the history to retrieve. "
			+ "This limits the amount of history we import for each item, but does not limit which items to import.", visibility = EConfigVisibility.ADVANCED)
	private String changedSince = "1 year ago";

	/**
	 * Optional: when empty, both the validation and the "import-only-items-changed-after" trigger
	 * parameter are skipped.
	 */
	@ConfigExposed(name = "Import only Items Changed After", description = "If given, items that did not change "
			+ "after the provided timestamp will be ignored during import. The preselected 'all items' imports all items.", visibility = EConfigVisibility.ADVANCED)
	private String importOnlyItemsChangedAfter = "1 year ago";

	/**
	 * Only when true are the two threshold options validated and passed to the trigger.
	 */
	@ConfigExposed(name = "Enable Change Aggregation", description = "Enables Melnevo to aggregate several changes.\n"
			+ "\n"
			+ "Each item change creates a new commit within Melnevo.\nThis can lead to performance problems during analysis or metrics retrieval.\n"
			+ "To mitigate this, Melnevo can aggregate multiple changes into one change, reducing the number of commits.\n"
			+ "\n"
			+ "When enabled, Melnevo aggregates multiple changes by the same author into one change.\nYou can configure the time thresholds using the '"
			+ MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER + "' and '"
			+ MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER + "' parameter.\n", visibility = EConfigVisibility.EXPERT, dependentOptions = {
					MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER, MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER })
	private boolean changeAggregationEnabled = false;

	/**
	 * Default 3600 seconds; the long from toSeconds is cast to int.
	 */
	@ConfigExposed(name = MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER, description = "Defines the maximum time in seconds that can be between two changes in order for them to be aggregated.\n", visibility = EConfigVisibility.EXPERT)
	private int maximumChangeAggregationSpan = (int) Duration.ofHours(1).toSeconds();

	/**
	 * Default 28800 seconds; validate() requires it to be at least the span.
	 */
	@ConfigExposed(name = MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER, description = "Defines the maximum time in seconds that a single aggregation session can last.\n", visibility = EConfigVisibility.EXPERT)
	private int maximumChangeAggregationSessionLength = (int) Duration.ofHours(8).toSeconds();

	/**
	 * assertCorrectType runs while the super(...) arguments are evaluated, so a wrong type fails
	 * before the superclass constructor runs.
	 */
	protected IssueTrackerConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		super(connectorEnum, assertCorrectType(connectorType));
	}

	protected IssueTrackerConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType,
			AccountCredentials credentials) {
		super(connectorEnum, assertCorrectType(connectorType), credentials);
	}

	/**
	 * Returns its argument unchanged so the check can sit inline in a super(...) call. It fails on
	 * null or on any type outside ALLOWED_CONNECTOR_TYPES.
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
		// Superclass checks run first; changedSince is then always validated, even though it has a
		// non-empty default.
		super.validate();
		ConnectorUtils.validateTimestamp(changedSince);
		if (!StringUtils.isEmpty(importOnlyItemsChangedAfter)) {
			ConnectorUtils.validateTimestamp(importOnlyItemsChangedAfter);
		}

		if (changeAggregationEnabled) {
			// Checks run in order and the first failure throws. Span 3600 with session 1800 fails
			// the third check, while equal values pass because only "less than" is rejected.
			if (maximumChangeAggregationSpan <= 0) {
				throw new ConnectorValidationException(MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER + " must be positive");
			}
			if (maximumChangeAggregationSessionLength <= 0) {
				throw new ConnectorValidationException(
						MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER + " must be positive");
			}
			if (maximumChangeAggregationSessionLength < maximumChangeAggregationSpan) {
				throw new ConnectorValidationException(
						MAXIMUM_CHANGE_AGGREGATION_SESSION_LENGTH_PARAMETER
								+ " must be greater than " + MAXIMUM_CHANGE_AGGREGATION_SPAN_PARAMETER);
			}
		}
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Index names depend on the connector identifier, so each connector gets its own pair;
		// configureAdditionalIssueTrackerParameters must use the same names.
		indexCreator.createProjectIndex(TempWorkItemIndex.class,
				TempWorkItemIndex.getIndexNameForRepository(getConnectorIdentifier()));
		indexCreator.createProjectIndex(SpecItemChangesIndex.class,
				SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// One trigger per connector, registered under the connector identifier.
		triggerCreator.createTrigger(createIssueTrackerSynchronizer(), getConnectorIdentifier());
	}

	/** Create an IssueTracker synchronizer based on configured credentials, connectorIdentifier and changedSince */
	private TriggerBuilder createIssueTrackerSynchronizer() throws ProjectConfigurationException {
		// The subclass supplies the synchronizer class, which is checked for the
		// IGNORE_FOR_ROLLBACK hint before the trigger is built around it.
		Class<? extends IssueTrackerSynchronizerBase<?>> issueTrackerSynchronizerClass = getIssueTrackerSynchronizerClass();
		ensureSchedulingHintIsPresent(issueTrackerSynchronizerClass, EAnalysisStepParameter.IGNORE_FOR_ROLLBACK);
		TriggerBuilder triggerBuilder = new TriggerBuilder(issueTrackerSynchronizerClass);
		triggerBuilder.setTriggerParameter("polling-interval-seconds", pollingIntervalSeconds);
		triggerBuilder.setTriggerParameter("account-identifier", getAccountIdentifier());
		triggerBuilder.setTriggerParameter("connector-id", getConnectorIdentifier());
		// Same seconds value as "polling-interval-seconds", here as a Duration for the scheduler.
		triggerBuilder.setSchedulingParameter(ESchedulingParameter.PERIOD, Duration.ofSeconds(pollingIntervalSeconds));
		// validateTimestamp is called again here; its return value, not the raw string, becomes
		// the parameter.
		triggerBuilder.setTriggerParameter("initial-timestamp", ConnectorUtils.validateTimestamp(changedSince));
		if (!StringUtils.isEmpty(importOnlyItemsChangedAfter)) {
			triggerBuilder.setTriggerParameter("import-only-items-changed-after",
					ConnectorUtils.validateTimestamp(importOnlyItemsChangedAfter));
		}

		// The flag is always passed, so the synchronizer can tell disabled from unset; the
		// thresholds are passed only when it is true.
		triggerBuilder.setTriggerParameter("changeAggregationGrouper-enabled", changeAggregationEnabled);
		if (changeAggregationEnabled) {
			triggerBuilder.setTriggerParameter("changeAggregationGrouper-maximumSessionLength",
					maximumChangeAggregationSessionLength);
			triggerBuilder.setTriggerParameter("changeAggregationGrouper-maximumAggregationSpan",
					maximumChangeAggregationSpan);
		}

		// Called last, so subclasses can add to or override the base parameters; an override that
		// skips super loses the two index renames.
		configureAdditionalIssueTrackerParameters(triggerBuilder);
		return triggerBuilder;
	}

	/**
	 * Returns the synchronizer class for this issue tracker
	 */
	protected abstract Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass();

	/**
	 * Returns the workItemIndexName value for this issue tracker
	 */
	protected abstract String getWorkItemIndexName();

	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Generate configuration to pass SpecItems and SpecItemChange index to issue tracker
		issueTrackerTriggerBuilder.renameIndex("temp-spec-items",
				TempWorkItemIndex.getIndexNameForRepository(getConnectorIdentifier()));
		// Maps the synchronizer's fixed index name to the per-connector index created in
		// configureIndices.
		issueTrackerTriggerBuilder.renameIndex("single-specitemchanges",
				SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
	}

	/**
	 * Intentionally empty; this descriptor stores no configuration data beyond its options.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Do nothing, we do not have additional configuration data to store
	}

}
