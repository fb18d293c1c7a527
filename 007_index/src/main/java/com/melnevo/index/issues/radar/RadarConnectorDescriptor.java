/*
 * Describes a Radar issue connector, checks its settings, and hands them to
 * RadarIssueSynchronizer. The validate method first runs the base checks and then the local rules:
 * the A3 option name must be set, at least one component list must be non-empty, and the
 * issue-creation fields are needed when that feature is on. It then builds a RadarClient from the
 * global access token and server option indices and checks authentication, keywords, components,
 * bundles and groups against the live service. After validation,
 * configureAdditionalIssueTrackerParameters copies the keywords, the three component lists and the
 * A3 option name into trigger parameters, named by the synchronizer's constants. Both that method
 * and configureIndices name the cleanup index from the connector identifier, so the two names
 * match.
 */
package com.melnevo.index.issues.radar;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.radar.client.ERadarProblemClassification;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.issues.radar.model.RadarComponentBundle;
import com.melnevo.index.issues.radar.model.RadarComponentBundleGroup;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Descriptor for Radar connector instances. */
@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES)
public class RadarConnectorDescriptor extends BugTrackerConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor {

	/**
	 * Thrown by validate when appleA3MultiOptionIdentifier is null or its name is empty.
	 */
	public static final String APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE = "Apple A3 Option must be set.";

	/**
	 * Thrown by validate when components, componentBundles and componentBundleGroups are all
	 * empty; the text matches the last sentence of each of their option descriptions.
	 */
	public static final String COMPONENT_FIELDS_MUST_BE_SET_MESSAGE =
			"At least one \"Component\", \"Component Bundle\", or \"Component Bundle Group\" must be specified.";

	/** Name of the option that allows creating Radar Problems for tasks. */
	public static final String ALLOW_ISSUE_CREATION_FOR_TASKS_PARAMETER =
			"Allow issue creation for tasks";

	/** Name of the option with the component in which Problems are created for tasks. */
	public static final String COMPONENT_FOR_ISSUE_CREATION = "Component for issue creation";

	/** Name of the option with the classification of the Problems created for tasks. */
	public static final String CLASSIFICATION_FOR_ISSUE_CREATION = "Classification for issue creation";

	/** List of custom fields available in problem json data from client */
	private static final List<String> CUSTOM_FIELD_NAMES = List.of("actionTaken", "adcNotes", "agileAttributes",
			"assigneeLastModifiedAt", "attachments", "builds", "category", "ccList", "classification", "closedAt",
			"componentID", "configuration", "configurationSummary", "counts", "dateNeededCurrent", "dateNeededOriginal",
			"diagnosis", "diagnosisHistory", "dri", "duplicateOfProblemID", "effort", "enclosureLastModified", "epm",
			"event", "failedModule", "failureDetail", "fingerprint", "fixOrder", "hasReleaseNotes", "hasSourceChanges",
			"hasWorkaround", "impact", "isApproved", "isAutoCalculated", "isComponentEPMOverridden",
			"isExternallyViewable", "isReadByAssignee", "isReadByProxy", "isRegressionRequired", "isSecurityDefault",
			"isThirdPartyAppRelated", "isUmbrella", "isVerifiedByTester", "keyValues", "keywordNames", "label",
			"labels", "milestone", "otherRelatedItems", "pictures", "priority", "priorityText", "productSecurity",
			"protectionMaskList", "proxy", "recentAssignees", "relatedTests", "releaseNotes", "reproducible",
			"resolution", "resolutionCode", "resolvedAt", "resolvedBy", "schedule", "securityList", "smartFields",
			"sourceChanges", "stateCode", "stateTransitionMask", "substate", "subStateCode", "succinctSummaryRootCause",
			"targetCompletionCurrent", "targetCompletionOriginal", "targetStartDate", "taskOrder", "tentpole",
			"testCase", "thirdPartyProducts", "umbrellaPlannedEndDate", "umbrellaPlannedStartDate", "workaround"
	);

	/** Pattern used by default to identify work items in commit comments */
	private static final String DEFAULT_ISSUE_PATTERN = "rdar://(?:problem/)?(\\d+)";

	/**
	 * validate calls isEmpty on this list without a null check, so it must be set, possibly to an
	 * empty list, before validation. Each entry is passed to client.getComponent there.
	 */
	@ConfigExposed(name = "Components", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "List of Radar Component names separated by commas or newlines." + " "
			+ "They may be specified as a base component name (e.g. \"My Component\")," + " or with a version"
			+ " (e.g. \"My Component | Version\"). The union of " + "Problems from ALL Components, Component Bundles, and"
			+ " Component Bundle Groups specified " + "in this connector will be imported. At least one "
			+ "\"Component\", \"Component Bundle\", or \"Component Bundle Group\" must be specified.")
	private List<String> components;

	/**
	 * Each name must appear exactly, case-sensitively, among the names that
	 * client.findComponentBundles returns for it, or validate fails.
	 */
	@ConfigExposed(name = "Component Bundles", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "List of Radar Component Bundle names separated by commas or newlines."
			+ " The union of " + "Problems from ALL Components, Component Bundles, and"
			+ " Component Bundle Groups specified " + "in this connector will be imported. At least one "
			+ "\"Component\", \"Component Bundle\", or \"Component Bundle Group\" must be specified.")
	private List<String> componentBundles;

	/**
	 * Checked like componentBundles, but against the names returned by
	 * client.findComponentBundleGroups.
	 */
	@ConfigExposed(name = "Component Bundle Groups", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "List of Radar Component Bundle Group names separated by commas"
			+ " or newlines. The union of " + "Problems from ALL Components, Component Bundles, and"
			+ " Component Bundle Groups specified " + "in this connector will be imported. At least one "
			+ "\"Component\", \"Component Bundle\", or \"Component Bundle Group\" must be specified.")
	private List<String> componentBundleGroups;

	/**
	 * Defaults to an empty list, so an unset option skips the keyword lookups in validate and
	 * still yields a valid trigger parameter. Each keyword must give a non-empty findKeyword
	 * result.
	 */
	@ConfigExposed(name = "Keywords", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "Only synchronize issues containing these keywords")
	private List<String> keywords = Collections.emptyList();

	/**
	 * Only name() is used: validate requires it to be non-empty, passes it to RadarClient.create,
	 * and forwards it as the synchronizer's A3 option selector.
	 */
	@ConfigExposed(name = "Apple A3 Option Identifier", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "Name of the Melnevo server option (multi-option "
			+ "identifier) of the Apple A3 option to use for this connector.")
	private @Nullable AppleA3Option appleA3MultiOptionIdentifier;

	/**
	 * When true, validate requires both componentForIssueCreation and
	 * classificationForIssueCreation. None of these three fields is written to a trigger parameter
	 * here.
	 */
	@ConfigExposed(name = ALLOW_ISSUE_CREATION_FOR_TASKS_PARAMETER, description = "If enabled, users will be able to " +
			"create issues for tasks using this connector", changeRequiresReAnalysis = false)
	private boolean allowIssueCreationForTasks = false;

	@ConfigExposed(name = COMPONENT_FOR_ISSUE_CREATION, visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "Name of the Radar " +
			"component where Problems will be created with issue creation enabled.", changeRequiresReAnalysis = false)
	private @Nullable String componentForIssueCreation;

	@ConfigExposed(name = CLASSIFICATION_FOR_ISSUE_CREATION, visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "Problems will be " +
			"created with this classification if issue creation is enabled", changeRequiresReAnalysis = false)
	private @Nullable ERadarProblemClassification classificationForIssueCreation;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Default constructor. */
	protected RadarConnectorDescriptor() {
		super(EIssueTracker.RADAR);
		crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;
		autoExpose();

		// Radar authenticates through the A3 option rather than an account, and the credential
		// methods below throw, so these base options are not shown.
		hideOption("Account");
		hideOption("Projects");
	}

	/**
	 * For testing: Gives the ability to not read the object from a supplier (like the
	 * IProjectConfigurationHandle) but rather just supply all its data through the constructor.
	 */
	@VisibleForTesting
	protected RadarConnectorDescriptor(List<String> components, List<String> componentBundles,
			List<String> componentBundleGroups, List<String> keywords,
			@Nullable AppleA3Option appleA3MultiOptionIdentifier,
			PairList<String, Boolean> customFields)
	{
		// Unlike the default constructor, this one leaves the commit pattern unset, skips
		// autoExpose and hides no options. The issue-creation fields keep their defaults of false
		// and null, so validate skips the issue-creation checks.
		super(EIssueTracker.RADAR);
		this.components = components;
		this.componentBundles = componentBundles;
		this.componentBundleGroups = componentBundleGroups;
		this.keywords = keywords;
		this.appleA3MultiOptionIdentifier = appleA3MultiOptionIdentifier;
		this.customFields = customFields;
	}

	/** Validates the Radar authentication using A3 authentication tokens. */
	private static void validateRadarA3Authentication(RadarClient radarClient) throws ConnectorValidationException {
		try {
			// The returned token is discarded; only whether the request throws matters.
			radarClient.requestAuthenticationToken();
		} catch (ServiceCallException e) {
			// The ServiceCallException is kept as the cause, so the service error stays visible
			// behind the validation message.
			throw new ConnectorValidationException("Radar authentication token request failed.", e);
		}
	}

	/**
	 * Check whether the given element/s exist and are not ambiguous. The function accepts a name and the corresponding
	 * list of matching names. It will match the name with the given list of names. It throws if it isn't found.
	 *
	 * @param elementType  string representing the type e.g : Worksheet, Project etc.
	 * @param name         name of the element
	 * @param elementNames List of Names of given elements
	 */
	private static void checkExistingAndNotAmbiguous(String elementType, String name, List<String> elementNames)
			throws ConnectorValidationException
	{
		// An empty search result and a result lacking the exact name fail with the same message.
		// Matching uses String equality, so a search returning only "Foo Bar" for "foo bar" fails.
		if (elementNames.isEmpty() || !new HashSet<>(elementNames).contains(name)) {
			throw new ConnectorValidationException(elementType + " does not exist: " + name);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors are reported before any Radar-specific rule or
		// service call.
		super.validate();
		AppleA3Option a3Option = appleA3MultiOptionIdentifier;
		// This check must precede client creation, because a3Option.name() selects the token used
		// by RadarClient.create.
		if (a3Option == null || StringUtils.isEmpty(a3Option.name())) {
			throw new ConnectorValidationException(APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE);
		}

		// Components, component bundles and component bundle groups are always needed to be set.
		// Otherwise, we import ALL problems, which is not allowed - at least one
		// component, component bundle or component bundle group must be specified.
		if (components.isEmpty() && componentBundles.isEmpty() && componentBundleGroups.isEmpty()) {
			throw new ConnectorValidationException(COMPONENT_FIELDS_MUST_BE_SET_MESSAGE);
		}

		// Issue-creation fields are checked only when the feature is on. For example, enabled with
		// a component but no classification fails at the second check.
		if (allowIssueCreationForTasks) {
			if (StringUtils.isEmpty(componentForIssueCreation)) {
				throw new ConnectorValidationException("'%s' is required when issue creation for tasks is enabled".formatted(COMPONENT_FOR_ISSUE_CREATION));
			}
			if (classificationForIssueCreation == null) {
				throw new ConnectorValidationException("'%s' is required when issue creation for tasks is enabled".formatted(CLASSIFICATION_FOR_ISSUE_CREATION));
			}
		}

		try {
			// Opening the global indices or creating the client can raise StorageException, which
			// is wrapped into a ConnectorValidationException at the end.
			RadarClient client = RadarClient.create(
					getContext().getIndexLayer().openGlobalIndex(AccessTokenIndex.class),
					getContext().getIndexLayer().openGlobalIndex(ServerOptionIndex.class),
					a3Option.name(), LOGGER);
			// Authentication is checked before any lookup, so a token failure is reported as such
			// rather than as a missing keyword or component.
			validateRadarA3Authentication(client);
			// The first missing keyword ends validation; any later keywords are not looked up.
			for (String keyword : keywords) {
				if (client.findKeyword(keyword).isEmpty()) {
					throw new ConnectorValidationException("Keyword does not exist: " + keyword);
				}
			}

			for (String component : components) {
				// The return value is unused; only an exception from this call, such as a
				// BugTrackerException wrapped below, fails validation for an unknown component.
				client.getComponent(component);
			}

			for (String componentBundleName : componentBundles) {
				// Search results are reduced to their names, and then the configured name is
				// checked for an exact match among them.
				checkExistingAndNotAmbiguous("Component Bundle", componentBundleName,
						CollectionUtils.map(client.findComponentBundles(componentBundleName),
								RadarComponentBundle::name
						)
				);
			}

			for (String componentBundleGroupName : componentBundleGroups) {
				checkExistingAndNotAmbiguous("Component Bundle Group", componentBundleGroupName,
						CollectionUtils.map(client.findComponentBundleGroups(componentBundleGroupName),
								RadarComponentBundleGroup::name
						)
				);
			}
		} catch (BugTrackerException | StorageException e) {
			// Lookup and storage failures become validation errors with the original exception as
			// the cause.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		// Base trigger parameters are set before the Radar-specific ones.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Should never happen since this method is called after successful validation (if null, validation would throw).
		Preconditions.checkNotNull(appleA3MultiOptionIdentifier, "This should have been already validated");

		// These names are the synchronizer's @StepParameter names, so its fields receive these
		// values. Its keywords field is a Set, so duplicate keywords collapse there.
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.KEYWORDS_PARAMETER_NAME,
				ITriggerParameter.of(keywords)
		);
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.COMPONENTS_PARAMETER_NAME,
				ITriggerParameter.of(components)
		);
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.COMPONENT_BUNDLES_PARAMETER_NAME,
				ITriggerParameter.of(componentBundles)
		);
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.COMPONENT_BUNDLE_GROUPS_PARAMETER_NAME,
				ITriggerParameter.of(componentBundleGroups)
		);

		// Only the option name is passed; the synchronizer builds its own RadarClient from it in
		// init.
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.A3_OPTION_SELECTOR_PARAMETER,
				appleA3MultiOptionIdentifier.name()
		);

		// Maps the generic cleanup index name to a per-connector name, so each Radar connector in
		// a project gets its own cleanup index. The name must be built exactly as in
		// configureIndices.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier())
		);
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates the project index under the same per-connector name that the trigger builder
		// renames to.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier())
		);
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		// This step class receives the trigger parameters set in
		// configureAdditionalIssueTrackerParameters.
		return RadarIssueSynchronizer.class;
	}

	/**
	 * The empty body means no credential-based connection check runs; the A3 token check happens
	 * in validate instead.
	 */
	protected void validateConnectionAndAuthenticationUsingExternalCredentials() {

	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException
	{
		// This throws an unchecked exception, not a ConnectorValidationException, whatever the
		// arguments are.
		throw new UnsupportedOperationException(
				"Radar connector uses A3 authentication and does not support " + "external credentials.");
	}

	@Override
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		// The same unchecked failure as validateAccountDetails, because this connector has no
		// external credentials to resolve.
		throw new UnsupportedOperationException(
				"Radar connector uses A3 authentication and does not support " + "external credentials.");
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() {
		// No Radar call is made, so every connector offers the same list, in the order of
		// CUSTOM_FIELD_NAMES. Each name is passed as both of the first two arguments, with false
		// as the third.
		return CollectionUtils.map(CUSTOM_FIELD_NAMES,
				fieldName -> new ExternalToolIssueCustomField(fieldName, fieldName, false));
	}
}
