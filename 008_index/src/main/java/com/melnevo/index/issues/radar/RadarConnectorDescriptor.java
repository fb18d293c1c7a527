/*
 * Describes a Radar issue-tracker connector: it exposes its settings as configuration options,
 * checks them, and passes them on to the analysis that imports Radar problems. validate() first
 * checks the A3 option, query ID and issue-creation settings locally, then opens a RadarClient to
 * confirm that authentication works and the query exists.
 * configureAdditionalIssueTrackerParameters relies on that check and hands the query ID and A3
 * option name to RadarIssueChangeRetriever as trigger parameters. The work-item cleanup index name
 * is derived from the connector identifier in two places, configureIndices and the trigger
 * placeholder, so both refer to the same index. Custom fields come from a fixed list of Radar
 * field names rather than from the server.
 */
package com.melnevo.index.issues.radar;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.DEFAULT;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.IIssueCreatingIssueTrackerConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.radar.client.ERadarProblemClassification;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Descriptor for Radar connector.
 */
@SuppressWarnings("deprecation")
@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES)
public class RadarConnectorDescriptor extends BugTrackerConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor, IIssueCreatingIssueTrackerConnectorDescriptor {

	/**
	 * Option names double as keys: RadarIssueCreator reads these three values back by name from
	 * the stored connector configuration, so renaming them changes what it finds.
	 */
	public static final String ALLOW_ISSUE_CREATION_FOR_TASKS_PARAMETER =
			"Allow issue creation for tasks";
	public static final String COMPONENT_FOR_ISSUE_CREATION = "Component for issue creation";
	public static final String CLASSIFICATION_FOR_ISSUE_CREATION = "Classification for issue creation";

	@VisibleForTesting
	public static final String RADAR_QUERY_ID_INVALID_ERROR_MESSAGE = "Radar Query ID must consist of only numbers";

	@VisibleForTesting
	static final String APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE = "Apple A3 Option must be set.";

	@VisibleForTesting
	static final String RADAR_QUERY_NOT_SET_ERROR_MESSAGE = "Radar Query must be specified";

	/** ID of the Radar query which is used to determine which problems need to be synchronized. */
	public static final String RADAR_QUERY_ID_OPTION_IDENTIFIER = "Radar Query ID";

	/**
	 * Fixed set of Radar problem field names offered as custom fields; fetchCustomFields turns
	 * each entry into a field whose ID and display name are both the entry itself.
	 */
	@SuppressWarnings("CheckReturnValue")
	@VisibleForTesting
	static final List<String> CUSTOM_FIELD_NAMES = List.of("actionTaken", "adcNotes",
			"agileAttributes", "assigneeLastModifiedAt",
			"attachments", "builds", "category",
			"ccList",
			"classification", "closedAt",
			"componentID",
			"configuration", "configurationSummary",
			"counts", "dateNeededCurrent", "dateNeededOriginal", "diagnosis",
			"diagnosisHistory",
			"dri",
			"duplicateOfProblemID", "effort", "enclosureLastModified", "epm",
			"event",
			"failedModule", "failureDetail", "fingerprint", "fixOrder",
			"hasReleaseNotes", "hasSourceChanges", "hasWorkaround", "impact",
			"isApproved",
			"isAutoCalculated",
			"isComponentEPMOverridden",
			"isExternallyViewable", "isReadByAssignee", "isReadByProxy",
			"isRegressionRequired", "isSecurityDefault",
			"isThirdPartyAppRelated",
			"isUmbrella", "isVerifiedByTester",
			"keyValues", "keywordNames",
			"label", "labels",
			"milestone",
			"otherRelatedItems",
			"pictures", "priority", "priorityText", "productSecurity",
			"protectionMaskList", "proxy",
			"recentAssignees", "relatedTests", "releaseNotes", "reproducible",
			"resolution",
			"resolutionCode", "resolvedAt", "resolvedBy",
			"schedule", "securityList", "smartFields", "sourceChanges",
			"stateCode", "stateTransitionMask", "substate",
			"subStateCode", "succinctSummaryRootCause",
			"targetCompletionCurrent", "targetCompletionOriginal",
			"targetStartDate", "taskOrder", "tentpole", "testCase",
			"thirdPartyProducts",
			"umbrellaPlannedEndDate", "umbrellaPlannedStartDate",
			"workaround");

	private static final String DEFAULT_ISSUE_PATTERN = "rdar://(?:problem/)?(\\d+)";

	/**
	 * Defaults to false, so issue creation stays off and validate does not require the component
	 * and classification options until it is turned on.
	 */
	@ConfigExposed(name = ALLOW_ISSUE_CREATION_FOR_TASKS_PARAMETER, description = "If enabled, users will be able to " +
			"create issues for tasks using this connector", changeRequiresReAnalysis = false)
	private boolean allowIssueCreationForTasks = false;

	/**
	 * Stays null until configured; validate rejects null, empty and non-digit values.
	 */
	@ConfigExposed(name = RADAR_QUERY_ID_OPTION_IDENTIFIER, visibility = DEFAULT, description =
			"The ID of the Radar query that will be used to specify the Problems that will be imported. Must already " +
					"exist on Radar.")
	private @Nullable String radarQueryId;

	/**
	 * Only its name() is used, both to build the RadarClient in validate and as the A3 selector
	 * trigger parameter.
	 */
	@ConfigExposed(name = "Apple A3 Option Identifier", visibility = DEFAULT, description =
			"Name of the Melnevo server option (multi-option identifier) of the Apple A3 option to use for this " +
					"connector.")
	private @Nullable AppleA3Option appleA3MultiOptionIdentifier;

	@ConfigExposed(name = COMPONENT_FOR_ISSUE_CREATION, visibility = DEFAULT, description = "Name of the Radar " +
			"component where Problems will be created with issue creation enabled.", changeRequiresReAnalysis = false)
	private @Nullable String componentForIssueCreation;

	@ConfigExposed(name = CLASSIFICATION_FOR_ISSUE_CREATION, visibility = DEFAULT, description = "Problems will be " +
			"created with this classification if issue creation is enabled", changeRequiresReAnalysis = false)
	private @Nullable ERadarProblemClassification classificationForIssueCreation;

	/**
	 * Sets the Radar commit-message pattern and hides the inherited Projects option before
	 * exposing the annotated fields through autoExpose.
	 */
	protected RadarConnectorDescriptor() {
		super(EIssueTracker.RADAR);
		crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;
		hideOption("Projects");
		autoExpose();
	}

	/**
	 * Assigns all settings directly, including the inherited customFields; unlike the no-argument
	 * constructor it leaves the commit pattern, the Projects option and autoExpose untouched.
	 */
	@VisibleForTesting
	protected RadarConnectorDescriptor(@Nullable String radarQueryId,
									   @Nullable AppleA3Option appleA3MultiOptionIdentifier,
									   PairList<String, Boolean> customFields,
									   boolean allowIssueCreationForTasks,
									   @Nullable String componentForIssueCreation,
									   @Nullable ERadarProblemClassification classificationForIssueCreation) {
		super(EIssueTracker.RADAR);
		this.radarQueryId = radarQueryId;
		this.appleA3MultiOptionIdentifier = appleA3MultiOptionIdentifier;
		this.customFields = customFields;
		this.allowIssueCreationForTasks = allowIssueCreationForTasks;
		this.componentForIssueCreation = componentForIssueCreation;
		this.classificationForIssueCreation = classificationForIssueCreation;
	}

	/**
	 * Only success matters: the returned token is discarded, and a failed request surfaces as a
	 * ConnectorValidationException that keeps the service error as its cause.
	 */
	private static void validateRadarA3Authentication(RadarClient radarClient) throws ConnectorValidationException {
		try {
			radarClient.requestAuthenticationToken();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Radar authentication token request failed.", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Inherited checks run first, so their failures are reported before any Radar-specific
		// ones.
		super.validate();

		// Copied into a local so the null check also covers its later use in RadarClient.create.
		AppleA3Option a3Option = appleA3MultiOptionIdentifier;
		if (a3Option == null || StringUtils.isEmpty(a3Option.name())) {
			throw new ConnectorValidationException(APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE);
		}

		if (StringUtils.isEmpty(radarQueryId)) {
			throw new ConnectorValidationException(RADAR_QUERY_NOT_SET_ERROR_MESSAGE);
		}

		// The emptiness check above must come first, because allMatch on an empty string returns
		// true; with it in place, "12345" passes while "12a" or "12 3" fail.
		if (!radarQueryId.chars().allMatch(Character::isDigit)) {
			throw new ConnectorValidationException(RADAR_QUERY_ID_INVALID_ERROR_MESSAGE);
		}

		// Both creation settings are enforced only when creation is enabled; RadarIssueCreator
		// later reads them by name and relies on this check.
		if (allowIssueCreationForTasks) {
			if (StringUtils.isEmpty(componentForIssueCreation)) {
				throw new ConnectorValidationException("'%s' is required when issue creation for tasks is enabled".formatted(COMPONENT_FOR_ISSUE_CREATION));
			}
			if (classificationForIssueCreation == null) {
				throw new ConnectorValidationException("'%s' is required when issue creation for tasks is enabled".formatted(CLASSIFICATION_FOR_ISSUE_CREATION));
			}
		}

		// Remote checks run last, after every local check has passed, so a local misconfiguration
		// is reported without contacting Radar.
		try {
			RadarClient client = RadarClient
					.create(getContext().getIndexLayer().openGlobalIndex(AccessTokenIndex.class),
							getContext().getIndexLayer().openGlobalIndex(ServerOptionIndex.class),
							a3Option.name());

			// Authentication is checked first, so credential failures are reported with their own
			// message before the query is fetched.
			validateRadarA3Authentication(client);

			// fetch the Radar query to check whether it exists
			// will automatically throw an exception if the query does not exist
			client.getQuery(radarQueryId);
		} catch (BugTrackerException | StorageException e) {
			// Storage errors from opening the global indices and BugTrackerException from the
			// client calls are both wrapped as validation failures.
			throw new ConnectorValidationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Guards the name() call below; validate has already rejected a missing option, so this
		// fails only if validation was skipped.
		Preconditions.checkNotNull(appleA3MultiOptionIdentifier, "This should have been already validated");

		// The parameter names come from RadarIssueChangeRetriever, whose step parameters receive
		// these values: the query ID and the A3 option name it uses to create its own RadarClient.
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueChangeRetriever.RADAR_QUERY_ID_PARAMETER_NAME, ITriggerParameter.of(radarQueryId));
		issueTrackerTriggerBuilder
				.setTriggerParameter(RadarIssueChangeRetriever.A3_OPTION_SELECTOR_PARAMETER,
						appleA3MultiOptionIdentifier.name());

		// Must use the same name as configureIndices, so the trigger's placeholder resolves to the
		// cleanup index created for this connector.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(
				"work-item-cleanup-index-placeholder", WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	/** {@inheritDoc} */
	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates one WorkItemCleanupIndex keyed by the connector identifier, the same name the
		// trigger placeholder is resolved to.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountIdentifier() {
		// Returns fixed text rather than a queried account; RadarIssueChangeRetriever likewise
		// leaves initializeFieldsFromExternalAccount empty.
		return "account identifier unavailable";
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return RadarIssueChangeRetriever.class;
	}

	/** {@inheritDoc} */
	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() {
		// Builds the list without any server call, so it works even before the A3 option is set.
		return CollectionUtils.map(CUSTOM_FIELD_NAMES,
				name -> new ExternalToolIssueCustomField(name, name, false));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIssueCreationEnabled() {
		// Mirrors the task issue-creation flag, which validate ties to a component and
		// classification being set.
		return allowIssueCreationForTasks;
	}

}
