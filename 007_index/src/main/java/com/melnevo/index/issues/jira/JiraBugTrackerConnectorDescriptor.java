/*
 * Describes the options of a Jira issue connector, namely the issue update setup, cookies and
 * deleted-issue cleanup, and turns them into indices, triggers and trigger parameters for the Jira
 * synchronizer. It also checks account details and custom fields against a Jira server and fetches
 * the server's custom fields. All server calls go through one JiraClient that is cached in a
 * field. The client is built from the url, credentials and cookies of the first call that needs
 * it, and validateCustomJiraFields uses whatever client an earlier call or setJiraClient stored
 * there.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfiguration;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateTgaBranchConfiguration;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.IExternalToolIssueCustomFieldValidationResult;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Configuration for Jira work item connector. */
@ConnectorDescriptor
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase
		implements ICustomFieldsProvidingConnectorDescriptor {

	/**
	 * The name here must equal JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME, because the getters
	 * below look this option up by that string.
	 */
	@ConfigExposed(name = "Add to Jira issues", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Allows to add information from Melnevo to Jira.", changeRequiresReAnalysis = false)
	private final JiraIssueUpdateConfiguration issueUpdateConfig = new JiraIssueUpdateConfiguration();

	public static final String JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME = "Add to Jira issues";

	/**
	 * The raw lines are handed unchanged to JiraClient and to the "cookies" trigger parameter. The
	 * pattern and the '##' lines are not parsed here.
	 */
	@ConfigExposed(name = "Cookies", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\n\n" +
			"Lines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * Forwarded as the "cleanup-enabled" trigger parameter. The cleanup index itself is registered
	 * in configureIndices whether or not this is on.
	 */
	@ConfigExposed(name = "Remove deleted issues", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Whether issues deleted in Jira should also be deleted in Melnevo. "
			+ "If enabled, the first poll per day will also check for issues deleted in Jira and remove them from Melnevo. "
			+ "In order to detect deleted issues, every issue has to be fetched from the Jira server. "
			+ "This can be a rather expensive operation, even when no issues are deleted.", changeRequiresReAnalysis = false)
	private boolean cleanupEnabled = false;

	/**
	 * Once set, getJiraClient returns this instance, even when it is called later with a different
	 * url, different credentials or different cookies.
	 */
	private JiraClient jiraClient;

	/** Constructor used for registration */
	public JiraBugTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);
		autoExpose();
	}

	/** Required to wrap account into a connector descriptor. */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The index name comes from the connector identifier. renameIndex in
		// configureAdditionalIssueTrackerParameters builds the same name, so both refer to one
		// index per connector.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// register the Jira update only if categories and destinations are configured
		if (!issueUpdateConfig.getCategories().isEmpty() && !issueUpdateConfig.getDestinations().isEmpty()) {
			// The same trigger class is registered for both live and catch-up live analysis. The
			// condition matches the rule enforced by validateIssueUpdateOptions.
			triggerCreator.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
			triggerCreator.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
		}
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return JiraIssueSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Cookies are wrapped with ITriggerParameter.of, while the cleanup flag is passed as a
		// plain boolean.
		issueTrackerTriggerBuilder.setTriggerParameter("cookies", ITriggerParameter.of(cookies));
		issueTrackerTriggerBuilder.setTriggerParameter("cleanup-enabled", cleanupEnabled);
		// Points the synchronizer's generic "work-item-cleanup-index" at the connector-specific
		// index created in configureIndices.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// Account and project checks run first. The issue update options are checked locally
		// before the server is asked for the mapping of the destinations, and both getJiraClient
		// calls here return the same cached client.
		JiraConnectorUtils.validateAccountDetails(getJiraClient(url, username, password, cookies), projects);

		validateIssueUpdateOptions(issueUpdateConfig);
		try {
			getJiraClient(url, username, password, cookies).fetchAndValidateCustomFieldMapping(issueUpdateConfig.getDestinations());
		} catch (BugTrackerException | ServiceCallException e) {
			// Only a 404 error gets the message about the required API version. Every other
			// failure is wrapped unchanged at the next throw.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! " +
								"Specifically, we tried to access rest/api/2/project", e);
			}
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		validateCustomJiraFields();
	}

	@VisibleForTesting
	void validateCustomJiraFields() throws ConnectorValidationException {
		// Inconsistent duplicates are rejected before any request is sent to Jira.
		checkCustomFieldsForInconsistentDuplicates();
		try {
			// Passes the cached client field as it is. It is not created here, so a client must
			// already have been stored by getJiraClient or setJiraClient.
			List<IExternalToolIssueCustomFieldValidationResult> validationResult = JiraConnectorUtils.validateCustomJiraFields(customFields, jiraClient);
			if (JiraConnectorUtils.hasValidationErrors(validationResult)) {
				// Only the failed results go into the message, one per line. For example, two
				// failing fields give two error lines joined by the line separator.
				throw new ConnectorValidationException(
						"One or more custom fields could not be validated successfully: " + validationResult.stream()
								.filter(result -> !result.isSuccessful())
								.map(IExternalToolIssueCustomFieldValidationResult::errorMessage)
								.collect(Collectors.joining(StringUtils.LINE_SEPARATOR))
				);
			}
		} catch (BugTrackerException e) {
			throw new ConnectorValidationException("Failed to validate custom fields.", e);
		}
	}

	private void checkCustomFieldsForInconsistentDuplicates() throws ConnectorValidationException {
		// Groups each configured name with its list of is-username flags. "Reviewer" defined with
		// true and with false gives [true, false], so two distinct values and the name is
		// reported. [true, true] collapses to one value and passes.
		Map<String, List<Boolean>> customFieldsByName = customFields.groupedByFirst();
		List<String> invalidFieldDefinitions = new ArrayList<>();
		customFieldsByName.forEach((name, isUserList) -> {
			if (isUserList.stream().distinct().count() > 1) {
				invalidFieldDefinitions.add(name);
			}
		});
		if (!invalidFieldDefinitions.isEmpty()) {
			// Every offending name is reported in one exception, quoted and comma-separated, for
			// example 'A', 'B'.
			throw new ConnectorValidationException(
					"Inconsistent duplicates in custom fields. The following custom fields are defined as both containing a username and not containing a username: '"
							+ String.join("', '", invalidFieldDefinitions) + "'. Melnevo has only limited support for fields with identical names. For more details see the documentation about importing custom fields from Jira."
			);
		}
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException {
		// Runs before credentials are resolved or the server is reached, so a bad configuration
		// fails without network access.
		checkCustomFieldsForInconsistentDuplicates();

		ExternalCredentials externalCredentials = resolveExternalCredentials();
		String url = getUrlFromCredentials(externalCredentials);
		// The HTTP connection is checked before the custom field request is made.
		validateHttpConnection(url);
		return fetchCustomFields(url, externalCredentials.username, externalCredentials.password);
	}

	private List<ExternalToolIssueCustomField> fetchCustomFields(String url, String username, String password)
			throws ConnectorValidationException {
		Map<String, List<String>> customFieldMapping;
		try {
			// Failures of both kinds are wrapped in one ConnectorValidationException with a fixed
			// message.
			customFieldMapping = getJiraClient(url, username, password, cookies).getCustomFieldMappings();
		} catch (ServiceCallException | BugTrackerException e) {
			throw new ConnectorValidationException("Failed to fetch custom fields.", e);
		}
		Map<String, Boolean> customFieldMap = customFields.toMap();
		return getCustomFields(customFieldMapping, customFieldMap);
	}

	private JiraClient getJiraClient(String url, String username, String password, List<String> cookies) {
		if (jiraClient == null) {
			jiraClient = new JiraClient(url, username, password, cookies);
		}
		return jiraClient;
	}

	/**
	 * Creates one entry per id, so a name mapped to several ids yields several entries sharing
	 * that name. For example, {"Team": ["customfield_1", "customfield_2"]} gives two fields. The
	 * username flag is looked up by id and is false when the map has no such key.
	 */
	private static List<ExternalToolIssueCustomField> getCustomFields(
			Map<String, List<String>> customFieldNamesToIds, Map<String, Boolean> customFieldToIsUsername) {
		List<ExternalToolIssueCustomField> customFields = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : customFieldNamesToIds.entrySet()) {
			for (String id : entry.getValue()) {
				customFields.add(new ExternalToolIssueCustomField(id, entry.getKey(),
						customFieldToIsUsername.getOrDefault(id, false), ""));
			}
		}
		return customFields;
	}

	private static void validateIssueUpdateOptions(JiraIssueUpdateConfiguration issueUpdateConfig) throws ConnectorValidationException {
		Set<String> destinations = issueUpdateConfig.getDestinations();
		Set<EJiraIssueUpdateCategory> categories = issueUpdateConfig.getCategories();

		// All or nothing: both empty means the option is off and both non-empty means it is
		// complete. Exactly one empty, such as categories chosen but no destination, reaches the
		// exception.
		if (destinations.isEmpty() && categories.isEmpty()) {
			// Option disabled, fine with us
			return;
		}
		if (!categories.isEmpty() && !destinations.isEmpty()) {
			// Option is fully configured
			return;
		}
		throw new ConnectorValidationException(
				"Misconfigured option: at least one destination and at least one category have to be selected");
	}

	/**
	 * Returns null when no option has this name. Otherwise it returns the value for the default
	 * code scope only.
	 */
	public Object retrieveOptionValue(String optionName) {
		ConfigOptionDescriptorBase optionDescriptor = getOptionByName(optionName);
		if (optionDescriptor != null) {
			return optionDescriptor.retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
		return null;
	}

	/**
	 * An option that cannot be found is treated as no categories selected.
	 */
	public Set<EJiraIssueUpdateCategory> getIssueUpdateCategories() {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration =
				(JiraIssueUpdateConfiguration) retrieveOptionValue(
						JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);

		if (jiraIssueUpdateConfiguration == null) {
			return Collections.emptySet();
		} else {
			return jiraIssueUpdateConfiguration.getCategories();
		}
	}

	public JiraIssueUpdateTgaBranchConfiguration getTgaBranchConfiguration() {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration =
				(JiraIssueUpdateConfiguration) retrieveOptionValue(
						JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);

		// Falls back to a new default object when the option or its branch setting is missing.
		// That object is not stored, so changes to it are lost.
		if (jiraIssueUpdateConfiguration == null || jiraIssueUpdateConfiguration.getTgaBranchConfig() == null) {
			return new JiraIssueUpdateTgaBranchConfiguration();
		} else {
			return jiraIssueUpdateConfiguration.getTgaBranchConfig();
		}
	}

	/** Returns currently configured {@link JiraIssueUpdateConfiguration}. */
	public JiraIssueUpdateConfiguration getIssueUpdateConfiguration() {
		JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration =
				(JiraIssueUpdateConfiguration) retrieveOptionValue(
						JIRA_ISSUE_UPDATE_CONFIGURATION_OPTION_NAME);
		// The default created here is not stored back into the option, so each call without a
		// value gets a new, unconnected instance.
		if (jiraIssueUpdateConfiguration == null) {
			jiraIssueUpdateConfiguration = new JiraIssueUpdateConfiguration();
		}
		return jiraIssueUpdateConfiguration;
	}

	@VisibleForTesting
	void setJiraClient(JiraClient jiraClient) {
		this.jiraClient = jiraClient;
	}
}
