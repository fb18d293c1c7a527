/*
 * Holds the settings of a work-item tracker connector: area, iteration and tag filters, item
 * types, closed states and flags for history and parent links, plus a credentials module.
 * configureAdditionalIssueTrackerParameters copies these settings into the issue tracker trigger.
 * validate and the credentials callback check them, and fetchCustomFields reads field definitions
 * from the server. Each server contact opens a new TfsHttpConnection that shares one retry policy
 * per instance. validate runs the base checks first, then the query-value check, and contacts the
 * server only when custom fields are configured.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Azure DevOps / TFS connector descriptor.
 */
@ConnectorDescriptor
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set once per instance by the overridable getRetryPolicy while the object is being built,
	 * before the constructor body runs, so an override must not depend on fields of its own
	 * subclass. Every connection that this descriptor opens reuses this policy.
	 */
	private final HttpRequestRetryPolicy httpRequestRetryPolicy = getRetryPolicy();

	/**
	 * Areas, item types and closed states are the only lists that validateWiqlValues checks for
	 * query-safe values.
	 */
	@ConfigExposed(name = "Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to extract work items from (full area paths). (case-insensitive)")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-areas are retrieved as well.\n" +
			"Otherwise, just work items exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	@ConfigExposed(name = "Excluded Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to exclude from extracting work items (full area paths). (case-insensitive)")
	private List<String> excludedAreas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Sub-Areas of Excluded Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-areas declared in \"Excluded Areas\" are excluded as well.\n" +
			"Otherwise, just work items exactly matching one of the area paths are excluded.")
	private boolean excludeSubAreas = false;

	@ConfigExposed(name = "Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to extract work items from (full iteration paths). (case-insensitive)")
	private List<String> iterations = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-iterations are retrieved as well.\n" +
			"Otherwise, just work items exactly matching one of the iteration paths are retrieved.")
	private boolean includeSubIterations = false;

	@ConfigExposed(name = "Excluded Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to exclude from extracting work items (full iteration paths). (case-insensitive)")
	private List<String> excludedIterations = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Sub-Iterations or Excluded Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-iterations declared in \"Excluded Iterations\" are excluded as well.\n" +
			"Otherwise, just work items exactly matching one of the iteration paths are excluded.")
	private boolean excludeSubIterations = false;

	@ConfigExposed(name = "Tags", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Import work items with any of these tags only. (case-insensitive)")
	private List<String> tags = CollectionUtils.emptyList();

	@ConfigExposed(name = "Excluded Tags", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Do not import work items with any of these tags. (case-insensitive)")
	private List<String> excludedTags = CollectionUtils.emptyList();

	@ConfigExposed(name = "Item Types", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of work item types to retrieve. Leave empty for all item types. (case-insensitive)")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * The default comes from Arrays.asList, so the list has a fixed size and cannot be added to in
	 * place.
	 */
	@ConfigExposed(name = "Closed states", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of states. If a work item is in one of the following states it is considered closed. (case-sensitive)")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	@ConfigExposed(name = "Retrieve parent links", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/**
	 * The module calls validateAccountDetails with the entered URL, user name and password, so
	 * account checks also use this descriptor's current filter settings.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(this::validateAccountDetails, false, false);

	protected TfsWorkItemTrackerConnectorDescriptor() {
		super(EIssueTracker.TFS);
		// Runs after super() has returned and after every field initializer above, so the exposed
		// fields already hold their defaults.
		autoExpose();
	}

	protected HttpRequestRetryPolicy getRetryPolicy() {
		// Reads both system properties each time it is called, with the delay given in
		// milliseconds; a value of 500, for example, becomes a half-second Duration.
		return new HttpRequestRetryPolicy(
				MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
				Duration.ofMillis(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue()));
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The index name is built from the connector identifier, and the same name is substituted
		// for the trigger placeholder in configureAdditionalIssueTrackerParameters, so the two
		// calls must keep using the same buildIndexName input.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return TfsIssueChangeRetriever.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// A new filter object is built from the current field values, so the trigger gets the
		// area, iteration and tag settings as they stand at this call.
		getFilterParameters().setTriggerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		issueTrackerTriggerBuilder.setTriggerParameter("closed-state", ITriggerParameter.of(closedStates));
		issueTrackerTriggerBuilder.setTriggerParameter("include-history", includeHistory);
		issueTrackerTriggerBuilder.setTriggerParameter("include-links", includeLinks);
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		validateWiqlValues();
		validateCustomFieldsExist();
	}

	/**
	 * Fetches the field definitions from the server as custom fields, skipping the fields that are always queried.
	 */
	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException {
		// Makes one server round trip; a connection or service failure reaches the caller as a
		// ConnectorValidationException.
		IWorkItemRestClient.FieldTypes fieldDefinitions = loadFieldDefinitions();
		// Maps each configured custom field to its user flag, so a field the user has already set
		// up keeps its flag across fetches.
		Map<String, Boolean> existingUserNameFlagByName = customFields.toMap();

		List<ExternalToolIssueCustomField> result = new ArrayList<>();

		for (IWorkItemRestClient.FieldTypes.Type field : fieldDefinitions.getTypes()) {
			// Fields in this set are left out because the retriever queries them anyway, and
			// listing them as custom fields would duplicate them.
			if (TfsWorkItemChangeRetrieverBase.FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS
					.contains(field.getReferenceName())) {
				continue;
			}

			String fieldName = field.getName();
			// The flag is looked up by display name first, then by reference name, and otherwise
			// taken from the server's identity flag. For example, for a server field "Assigned To"
			// with reference "System.AssignedTo" and identity true, a stored entry
			// "System.AssignedTo"=false gives false.
			boolean isUser = existingUserNameFlagByName.getOrDefault(fieldName,
					existingUserNameFlagByName.getOrDefault(field.getReferenceName(), field.getIsIdentity()));
			result.add(new ExternalToolIssueCustomField(field.getReferenceName(), fieldName, isUser));
		}

		return result;
	}

	private void validateCustomFieldsExist() throws ConnectorValidationException {
		// With no custom fields configured, validation ends here and never contacts the server.
		if (customFields.isEmpty()) {
			return;
		}

		IWorkItemRestClient.FieldTypes fieldDefinitions = loadFieldDefinitions();
		BidirectionalMap<String, String> nameToReferenceNameMapping = fieldDefinitions.getNameToReferenceNameMapping();
		// A configured name passes if it matches either a display name or a reference name on the
		// server. Duplicates are collapsed, so a name configured twice is reported once.
		List<String> unknownFields = customFields.getFirstList().stream()
				.filter(name -> !nameToReferenceNameMapping.containsFirst(name)
						&& !nameToReferenceNameMapping.containsSecond(name))
				.distinct()
				.toList();

		if (!unknownFields.isEmpty()) {
			throw new ConnectorValidationException(
					"The following custom fields do not exist on the Azure DevOps / TFS server: " + unknownFields);
		}
	}

	private IWorkItemRestClient.FieldTypes loadFieldDefinitions() throws ConnectorValidationException {
		// Credentials are resolved from the context's account provider at each call, so the latest
		// stored account is used.
		ExternalAccount credentials = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		IWorkItemRestClient workItemRestClient = new TfsHttpConnection(credentials.uri, credentials.username,
				credentials.password, httpRequestRetryPolicy, LOGGER)
				.createWorkItemRestClient();

		try {
			return workItemRestClient.getFieldDefinitions();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Failed to fetch field definitions from the server.", e);
		}
	}

	/** Validates that the values are valid for a query and throws if any value fails. */
	private void validateWiqlValues() throws ConnectorValidationException {
		// Flattens closedStates, itemTypes and areas into one stream and keeps the distinct values
		// that SimpleWiqlBuilder rejects, so every bad value is reported in one exception.
		Collection<String> invalidValues = Stream.of(closedStates, itemTypes, areas).flatMap(Collection::stream)
				.filter(Predicate.not(SimpleWiqlBuilder::isValueValidForQuery)).distinct().toList();
		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException(
					"The following values may not be used in a query, as they contain ' or \": " + invalidValues);
		}
	}

	/**
	 * Opens a new connection from the entered values rather than the stored account, then checks
	 * work-item retrieval for the configured projects with the current filters and item types.
	 */
	protected final void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		IWorkItemRestClient workItemRestClient = new TfsHttpConnection(url, username, password, httpRequestRetryPolicy,
				LOGGER)
				.createWorkItemRestClient();

		AzureDevOpsIssueConnectorUtils
				.checkWorkItemRetrieval(url, workItemRestClient, projects, getFilterParameters(), itemTypes);
	}

	private TfsWorkItemFilterParameters getFilterParameters() {
		// Builds a new object on each call: two recursive include/exclude groups for areas and
		// iterations, each with its sub-path flags, and one plain include/exclude group for tags.
		return new TfsWorkItemFilterParameters(
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(areas, includeSubAreas, excludedAreas, excludeSubAreas),
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(iterations, includeSubIterations, excludedIterations, excludeSubIterations),
				new TfsWorkItemFilterParameters.IncludeExcludeFilterParameters(tags, excludedTags)
		);
	}
}
