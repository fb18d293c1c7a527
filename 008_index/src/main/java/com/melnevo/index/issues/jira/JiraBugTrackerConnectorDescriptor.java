/*
 * Configures and validates a Jira issue-tracker connector: it exposes options for issue updates,
 * cookies, deleted-issue cleanup, issue types and credentials. When the connector is set up, it
 * registers a cleanup project index and hands the options to the issue-tracker trigger as named
 * parameters. When both issue-update categories and destinations are set, it also registers
 * post-analysis triggers. Credential checks, instance-type lookup and custom-field fetching all go
 * through one JiraClient held in a field, created by the first getJiraClient call and reused
 * afterwards. validateCustomJiraFields reads that field directly, so it sees whichever client an
 * earlier call or setJiraClient stored.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfiguration;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;
import com.melnevo.index.issues.jira.synchronization.JiraIssueChangeRetriever;
import com.melnevo.index.issues.jira.voting.JiraIssueUpdatePostAnalysisTrigger;
import com.melnevo.index.issues.model.IExternalToolIssueCustomFieldValidationResult;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Connector descriptor for the Jira connector. */
@ConnectorDescriptor
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor {

	static {
		// Register the overlap validator which checks for potential overlaps between
		// a configuration of this connector and other issue tracker configurations in
		// the same account.
		ConnectorUtils.registerConnectorConsistencyValidator(new JiraConnectorOverlapValidator());
	}

	/**
	 * getIssueUpdateConfiguration looks the option up by this same constant, so renaming it here
	 * keeps the annotation and the lookup in step.
	 */
	public static final String JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME = "Add to Jira issues";

	/**
	 * Update triggers are registered only when both categories and destinations are non-empty;
	 * validateIssueUpdateOptions rejects the case where exactly one of them is empty.
	 */
	@ConfigExposed(name = JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME, visibility = EConfigVisibility.ADVANCED, description = "Allows to add information from Melnevo to "
			+ "Jira.", changeRequiresReAnalysis = false)
	private final JiraIssueUpdateConfiguration issueUpdateConfig = new JiraIssueUpdateConfiguration();

	/**
	 * Set by the first getJiraClient call or by setJiraClient. Once set, later getJiraClient calls
	 * return it and ignore the URL, credentials and cookies they are given.
	 */
	private JiraClient jiraClient;

	/**
	 * Handed to every JiraClient this class creates, and also passed unchanged to the trigger as
	 * the "cookies" parameter.
	 */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?"
			+ "<name>=<value>\n\nLines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * Not used locally; it only reaches the trigger as the "cleanup-enabled" parameter.
	 */
	@ConfigExposed(name = "Remove deleted issues", visibility = EConfigVisibility.EXPERT, description =
			"Whether issues deleted in Jira should also be deleted in Melnevo. If enabled, the first poll per day "
					+ "will also check for issues deleted in Jira and remove them from Melnevo. In order to detect "
					+ "deleted issues, every issue has to be fetched from the Jira server. This can be a rather "
					+ "expensive operation, even when no issues are deleted.", changeRequiresReAnalysis = false)
	private boolean cleanupEnabled = false;

	public static final String ISSUE_TYPES_PARAMETER_NAME = "Issue types";
	private static final String ISSUE_TYPES_PARAMETER_DESCRIPTION =
			"The issue types that will be imported from Jira, e.g., Bug, Story. Leave empty to import all issue " +
					"types.";

	/**
	 * Turned into a PairList by getIssueTypesMapping before being passed to the trigger; an empty
	 * list produces an empty PairList.
	 */
	@ConfigExposed(name = ISSUE_TYPES_PARAMETER_NAME, description = ISSUE_TYPES_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	private List<String> issueTypes = new ArrayList<>();

	/**
	 * The module calls back into validateAccountDetails with the URL, username and password it
	 * holds.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails, false);
	/**
	 * Stays an empty map until validateAccountDetails has run successfully.
	 */
	private Map<String, String> jiraProjectNamesByKey = Collections.emptyMap();

	protected JiraBugTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);
		// Field initializers have already run after super returns, so every annotated field exists
		// when autoExpose is called.
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The index name is derived from the connector identifier, and
		// configureAdditionalIssueTrackerParameters builds the same name to resolve its
		// placeholder, so both places must keep using buildIndexName.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// Both sets must be non-empty; for example, one category with no destinations adds no
		// triggers.
		if (!issueUpdateConfig.getCategories().isEmpty() && !issueUpdateConfig.getDestinations().isEmpty()) {
			triggerCreator
					.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, JiraIssueUpdatePostAnalysisTrigger.class);
			// The same trigger class is registered a second time for catch-up live analysis, in
			// addition to live analysis.
			triggerCreator.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
		}
	}

	@Override
	public String getAccountIdentifier() {
		// The account is identified by the credentials name from the module.
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return JiraIssueChangeRetriever.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.setTriggerParameter("cookies", ITriggerParameter.of(cookies));
		issueTrackerTriggerBuilder.setTriggerParameter("cleanup-enabled", cleanupEnabled);
		// Issue types go out as pairs whose values are empty strings, built by
		// getIssueTypesMapping.
		issueTrackerTriggerBuilder.setTriggerParameter("issue-types-name", ITriggerParameter.of(getIssueTypesMapping()));
		// Replaces the placeholder with the same index name that configureIndices created.
		issueTrackerTriggerBuilder
				.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
						WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
		// Runs last, because it resolves the external account and queries the client, and can
		// throw ConnectorValidationException after all other parameters are set.
		setJiraInstanceTypeParameter(issueTrackerTriggerBuilder);
	}

	private void setJiraInstanceTypeParameter(TriggerBuilder issueTrackerTriggerBuilder)
			throws ConnectorValidationException {
		try {
			issueTrackerTriggerBuilder.setTriggerParameter("jira-instance-type-name",
					ITriggerParameter.of(getJiraInstanceType()));
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private EJiraInstanceType getJiraInstanceType() throws ConnectorValidationException, ServiceCallException {
		// Resolving the account can itself throw ConnectorValidationException; its URI, username
		// and password feed getJiraClient.
		ExternalAccount externalAccount = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		return getJiraClient(externalAccount.uri, externalAccount.username, externalAccount.password,
				cookies).getInstanceType();
	}

	private void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// Checks the configured projects with the client and keeps the returned project-name map
		// for getJiraProjectNamesByKey.
		jiraProjectNamesByKey = JiraConnectorUtils.validateAccountDetails(getJiraClient(url, username, password, cookies),
				projects);
		// The issue-update options are checked before any custom-field request is made to the
		// server.
		validateIssueUpdateOptions(issueUpdateConfig);
		try {
			// Returns the same cached client used on the line above, then validates the
			// destinations against the server's custom-field mapping.
			getJiraClient(url, username, password, cookies)
					.fetchAndValidateCustomFieldMapping(issueUpdateConfig.getDestinations());
		} catch (BugTrackerException | ServiceCallException e) {
			// A message starting with this 404 prefix is turned into an explanation about the
			// missing REST endpoint; every other failure is wrapped as it is.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException("No Jira server found or Jira version too old. "
						+ "We need the /api/2 endpoints introduced with Jira 5.0! Specifically, we tried to access "
						+ "rest/api/2/project", e);
			}
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Runs only after the base validation has passed.
		validateCustomJiraFields();
	}

	/**
	 * Validates the custom Jira fields in the current configuration using the current Jira client.
	 */
	@VisibleForTesting
	void validateCustomJiraFields() throws ConnectorValidationException {
		// A name defined both as a user field and as a non-user field fails here, before the
		// client is contacted.
		checkCustomFieldsForInconsistentDuplicates();

		try {
			List<IExternalToolIssueCustomFieldValidationResult> validationResult =
					JiraConnectorUtils.validateCustomJiraFields(customFields, jiraClient);

			if (JiraConnectorUtils.hasValidationErrors(validationResult)) {
				// Only the failed results go into the message, joined one per line.
				throw new ConnectorValidationException(
						"One or more custom fields could not be validated successfully: " + validationResult.stream()
								.filter(result -> !result.isSuccessful())
								.map(IExternalToolIssueCustomFieldValidationResult::errorMessage)
								.collect(Collectors.joining(StringUtils.LINE_SEPARATOR)));
			}
		} catch (BugTrackerException e) {
			throw new ConnectorValidationException("Failed to validate custom fields.", e);
		}
	}

	/**
	 * Verifies that there are no duplicated custom field names that are defined as both users and non-users.
	 */
	private void checkCustomFieldsForInconsistentDuplicates() throws ConnectorValidationException {
		// Groups the user flags by field name. For example, ("Owner", true) and ("Owner", false)
		// become Owner -> [true, false].
		Map<String, List<Boolean>> customFieldsByName = customFields.groupedByFirst();

		List<String> invalidFieldDefinitions = new ArrayList<>();
		customFieldsByName.forEach((name, isUserList) -> {
			// More than one distinct flag means a conflict: [true, false] counts 2 and is
			// reported, while [true, true] counts 1 and is accepted.
			if (isUserList.stream().distinct().count() > 1) {
				invalidFieldDefinitions.add(name);
			}
		});

		if (!invalidFieldDefinitions.isEmpty()) {
			// Every conflicting name is listed, each wrapped in single quotes and separated by
			// commas.
			throw new ConnectorValidationException(
					"Inconsistent duplicates in custom fields. The following custom fields are defined as both "
							+ "containing a username and not containing a username: " +
							"'" + String.join("', '", invalidFieldDefinitions) +
							"'. Melnevo has only limited support for fields with identical names. For more details "
							+ "see the documentation about importing custom fields from Jira.");
		}
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException {
		// The same conflict check runs before fetching, so the user flags looked up later cannot
		// contradict each other.
		checkCustomFieldsForInconsistentDuplicates();
		return fetchCustomFields(credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider()));
	}

	private List<ExternalToolIssueCustomField> fetchCustomFields(ExternalAccount credentials)
			throws ConnectorValidationException {
		Map<String, List<String>> customFieldMapping;
		try {
			// The client returns field names mapped to lists of field ids.
			customFieldMapping = getJiraClient(credentials.uri, credentials.username, credentials.password, cookies)
					.getCustomFieldMappings();
		} catch (ServiceCallException | BugTrackerException e) {
			throw new ConnectorValidationException("Failed to fetch custom fields.", e);
		}

		// Turns the configured pairs into a map that getCustomFields looks up by field id.
		Map<String, Boolean> customFieldMap = this.customFields.toMap();
		return getCustomFields(customFieldMapping, customFieldMap);
	}

	private JiraClient getJiraClient(String url, String username, String password, List<String> cookies) {
		if (jiraClient == null) {
			jiraClient = new JiraClient(url, username, password, cookies);
		}
		return jiraClient;
	}

	/**
	 * Converts the Jira Customfield-name mapping into a list of
	 * {@link ExternalToolIssueCustomField}, taking the user field flag from the configured custom fields.
	 */
	private static List<ExternalToolIssueCustomField> getCustomFields(Map<String, List<String>> customFieldNamesToIds,
			Map<String, Boolean> customFieldToIsUsername) {
		List<ExternalToolIssueCustomField> customFields = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : customFieldNamesToIds.entrySet()) {
			// One result is produced per id, so a name mapped to two ids yields two fields that
			// share that name.
			for (String id : entry.getValue()) {
				// Fields that are not configured are treated as not containing a username.
				customFields.add(
						new ExternalToolIssueCustomField(id, entry.getKey(), customFieldToIsUsername.getOrDefault(id, false),
								""));
			}
		}
		return customFields;
	}

	private static void validateIssueUpdateOptions(JiraIssueUpdateConfiguration issueUpdateConfig)
			throws ConnectorValidationException {
		Set<String> destinations = issueUpdateConfig.getDestinations();
		Set<EJiraIssueUpdateCategory> categories = issueUpdateConfig.getCategories();
		// With nothing configured the feature is simply off, which is valid.
		if (destinations.isEmpty() && categories.isEmpty()) {
			return;
		}
		// Both sets filled is valid; reaching the throw means exactly one of them is empty.
		if (!categories.isEmpty() && !destinations.isEmpty()) {
			return;
		}
		throw new ConnectorValidationException(
				"Misconfigured option: at least one destination and at least one " +
						"category have to be selected");
	}

	/** @return value for the given option name. */
	public Object retrieveOptionValue(String optionName) {
		// Looks the option up by its display name; an unknown name falls through and returns null.
		ConfigOptionDescriptorBase optionDescriptor = getOptionByName(optionName);
		if (optionDescriptor != null) {
			return optionDescriptor.retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
		return null;
	}

	/** Returns currently configured {@link JiraIssueUpdateConfiguration}. */
	public JiraIssueUpdateConfiguration getIssueUpdateConfiguration() {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration =
				(JiraIssueUpdateConfiguration) retrieveOptionValue(
						JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);
		// Never returns null: a missing option value is replaced by a new, empty configuration.
		if (jiraIssueUpdateConfiguration == null) {
			jiraIssueUpdateConfiguration = new JiraIssueUpdateConfiguration();
		}
		return jiraIssueUpdateConfiguration;
	}

	/** Convert a List of values into a PairList with empty values. */
	private PairList<String, String> getIssueTypesMapping() {
		PairList<String, String> result = new PairList<>();
		// For example, ["Bug", "Story"] becomes ("Bug", "") and ("Story", "").
		issueTypes.forEach(type -> result.add(type, ""));
		return result;
	}

	/** This setter is only used for testing. */
	@VisibleForTesting
	void setJiraClient(JiraClient jiraClient) {
		// Replacing the client here also changes what getJiraClient and validateCustomJiraFields
		// use.
		this.jiraClient = jiraClient;
	}

	/**
	 * Returns the URL of the Jira instance that this connector imports issues from.
	 */
	public String getJiraUrl() throws ConnectorValidationException {
		// The account is resolved again on every call, and the call throws if it cannot be
		// resolved.
		ExternalAccount credentials = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		return credentials.uri;
	}

	public List<String> getIssueTypes() {
		// Returns the field's list itself, not a copy.
		return issueTypes;
	}

	/** Returns the Jira project names by project key. */
	public Map<String, String> getJiraProjectNamesByKey() {
		// Empty until validateAccountDetails has stored the map returned by the project check.
		return jiraProjectNamesByKey;
	}
}
