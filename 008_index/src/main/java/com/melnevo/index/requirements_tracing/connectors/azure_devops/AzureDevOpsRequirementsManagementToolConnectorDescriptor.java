/*
 * Describes an Azure DevOps work-item source for requirements tracing. It holds user-set filters
 * (areas, iterations, tags, item types, projects, custom fields, link roles) and turns them into
 * trigger parameters for the spec item synchronizer. validate checks every filter value for
 * characters a WIQL query cannot take, then runs the base checks, then contacts the server to map
 * link role names to ids. Those ids are kept in resolvedIncludedWorkItemLinkRoles and reused later
 * when the trigger is configured. A cleanup index named from the connector identifier is created
 * here, and the trigger is pointed at the same name.
 */
package com.melnevo.index.requirements_tracing.connectors.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.model.ExternalToolLinkRole;
import com.melnevo.index.issues.tfs.AzureDevOpsIssueConnectorUtils;
import com.melnevo.index.issues.tfs.TfsWorkItemFilterParameters;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.azure_devops.AzureDevOpsLinkResolver;
import com.melnevo.index.requirements_tracing.triggers.azure_devops.AzureDevOpsSpecItemChangeRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

@ConnectorDescriptor
public class AzureDevOpsRequirementsManagementToolConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase implements IExternalToolLinkRoleResolverProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Retry policy given to every TfsHttpConnection built here, both for link role loading and for
	 * the account check.
	 */
	private final HttpRequestRetryPolicy httpRequestRetryPolicy;

	private static final String ITEM_TYPE_PARAMETER_NAME = "Item Types";

	@ConfigExposed(name = "Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to extract work items from (full area paths). (case-insensitive)")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, "
			+ "work items from sub-areas are retrieved as well.\nOtherwise, just work items exactly matching "
			+ "one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	@ConfigExposed(name = "Excluded Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to exclude from extracting work items (full area paths). (case-insensitive)")
	private List<String> excludedAreas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Sub-Areas of Excluded Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, "
			+ "work items from sub-areas declared in \"Excluded Areas\" are excluded as well.\nOtherwise, just work items "
			+ "exactly matching one of the area paths are excluded.")
	private boolean excludeSubAreas = false;

	@ConfigExposed(name = "Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to extract work items from (full iteration paths). (case-insensitive)")
	private List<String> iterations = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, "
			+ "work items from sub-iterations are retrieved as well.\nOtherwise, just work items exactly matching "
			+ "one of the iteration paths are retrieved.")
	private boolean includeSubIterations = false;

	@ConfigExposed(name = "Excluded Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to exclude from extracting work items (full iteration paths). (case-insensitive)")
	private List<String> excludedIterations = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Sub-Iterations of Excluded Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, "
			+ "work items from sub-iterations declared in \"Excluded Iterations\" are excluded as well.\nOtherwise, just work items "
			+ "exactly matching one of the iteration paths are excluded.")
	private boolean excludeSubIterations = false;

	@ConfigExposed(name = "Tags", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Import work items with any of these tags only. (case-insensitive)")
	private List<String> tags = CollectionUtils.emptyList();

	@ConfigExposed(name = "Excluded Tags", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Do not import work items with any of these tags. (case-insensitive)")
	private List<String> excludedTags = CollectionUtils.emptyList();

	@ConfigExposed(name = ITEM_TYPE_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of work item types to retrieve. Leave empty for all item types. Specify type abbreviations after the arrow symbol. (case-insensitive)")
	private PairList<String, String> itemTypes = PairList.fromPairs(Pair.createPair("task", "T"));

	@ConfigExposed(name = "Closed states", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of states. If a work item is in one of the following states it is considered closed. (case-sensitive)")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, "
			+ "the full history of a work item is retrieved.\nThis can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	@ConfigExposed(name = "Included work item link roles", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Comma-separated list of work item link roles to read (e.g. \"Parent\", \"Duplicate\", \"Duplicate Of\").\n" +
			"The work item link roles not specified here will be filtered out. (case-sensitive)")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Name-to-id pairs built from includedWorkItemLinkRoles by validateAndResolveWorkItemLinks.
	 * Entries are only appended, and a size equal to includedWorkItemLinkRoles is read as "already
	 * resolved".
	 */
	private final PairList<String, String> resolvedIncludedWorkItemLinkRoles = new PairList<>();

	@ConfigExposed(name = "Projects", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of projects (or products) in the requirements management tool that work items are extracted from. (case-insensitive)")
	protected List<String> projects = CollectionUtils.emptyList();

	@ConfigExposed(name = "Custom Fields", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of custom fields to be included. This is a pair list of option name and a boolean indicating whether the content of the field should be interpreted as a username.\nExample: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	@ConfigExposed(name = "Item types representing test items", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Comma-separated list of item types (or the abbreviation) that represent test items, " +
			"which Melnevo should parse and treat as tests. (case-sensitive)")
	private List<String> itemTypesRepresentingTestCases = CollectionUtils.emptyList();

	@ConfigExposed(name = "Perform work item cleanup on every Nth poll", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Determines how often Melnevo should clean up work items that were deleted in Azure DevOps or moved out of the configured Area(s).\n"
			+ "Depending on the number of work items, such a cleanup operation can lead to more load on the Azure DevOps server.\n"
			+ "A value of zero or less indicates that these work items will never be deleted.\n"
			+ "A value of 1 indicates that Melnevo should check for deleted items during every poll.\n"
			+ "A value of 2 indicates every second poll, and so on...\n", changeRequiresReAnalysis = false)
	private int cleanupEveryNthPoll = 1;

	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(this::validateAccountDetails, false);

	public AzureDevOpsRequirementsManagementToolConnectorDescriptor() {
		// Production path; only the test constructor takes a custom retry policy.
		this(HttpRequestRetryPolicy.SYSTEM_DEFAULT);
	}

	@VisibleForTesting
	protected AzureDevOpsRequirementsManagementToolConnectorDescriptor(HttpRequestRetryPolicy httpRequestRetryPolicy) {
		super(ERequirementsManagementTool.AZURE_DEVOPS);
		this.httpRequestRetryPolicy = httpRequestRetryPolicy;
		// Field initializers have run by this point, so every exposed option still holds its
		// default when it is exposed.
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Index name built from connectorIdentifier; configureAdditionalIssueTrackerParameters
		// resolves its placeholder with the same call, so both places must stay in step.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class, WorkItemCleanupIndex.buildIndexName(connectorIdentifier));
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return AzureDevOpsSpecItemChangeRetriever.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Cheap local checks run first, so bad values fail before the base checks and before link
		// resolution, which needs credentials and a server call.
		validateWiqlValues();
		super.validate();
		validateAndResolveWorkItemLinks();
	}

	private void validateAndResolveWorkItemLinks() throws ConnectorValidationException {
		// With no link roles configured both sizes are zero and no server call is made. Example:
		// with ["Parent"] configured and nothing resolved, the roles are loaded once. After
		// success the list holds ("Parent", id), and later calls return here.
		if (includedWorkItemLinkRoles.size() == resolvedIncludedWorkItemLinkRoles.size()) {
			return;
		}

		// Validate that all included work item link roles exist
		try {
			// Lookup is by exact name, so matching is case-sensitive. Collectors.toMap throws
			// IllegalStateException if the server returns two roles with the same name.
			Map<String, ExternalToolLinkRole> linkRolesByName = getLinkRoleResolverWithoutValidation().loadLinkRoles()
					.stream().collect(Collectors.toMap(ExternalToolLinkRole::getName, Function.identity()));

			for (String includedWorkItemLinkRole : includedWorkItemLinkRoles) {
				ExternalToolLinkRole externalToolLinkRole = linkRolesByName.get(includedWorkItemLinkRole);
				if (externalToolLinkRole == null) {
					// The first unknown name stops the loop; pairs added for earlier names stay in
					// the resolved list.
					throw new ConnectorValidationException("Unknown Work Item link role: " + includedWorkItemLinkRole);
				}
				resolvedIncludedWorkItemLinkRoles.add(includedWorkItemLinkRole, externalToolLinkRole.getId());
			}
		} catch (ServiceCallException e) {
			// Server failures are reported as validation errors, keeping the message and cause.
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	@Override
	public IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException {
		// Only the base validation runs here; WIQL values and link role names are not checked on
		// this path.
		super.validate();
		return getLinkRoleResolverWithoutValidation();
	}

	private AzureDevOpsLinkResolver getLinkRoleResolverWithoutValidation() throws ConnectorValidationException {
		// A new account lookup, connection and REST client are built on each call; nothing is
		// cached.
		ExternalAccount externalAccount = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		return new AzureDevOpsLinkResolver(
				new TfsHttpConnection(externalAccount, httpRequestRetryPolicy, LOGGER).createWorkItemRestClient());
	}

	private void validateWiqlValues() throws ConnectorValidationException {
		// Collects every plain string option plus the item type names and keeps those
		// SimpleWiqlBuilder rejects. distinct lists a value once even if it appears in several
		// options. Example: tags ["a'b"] and excludedTags ["a'b"] give one entry, "a'b".
		List<String> invalidValues = Stream.concat(Stream.of(closedStates, projects, areas, excludedAreas, iterations, excludedIterations, tags, excludedTags).flatMap(Collection::stream), itemTypes.stream().map(ImmutablePair::getFirst))
				.filter(Predicate.not(SimpleWiqlBuilder::isValueValidForQuery))
				.distinct()
				.toList();
		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException("The following values may not be used in a query, as they contain ' or \": " + invalidValues);
		}

		// Only the field names are checked; the username flag of each custom field is not part of
		// the query.
		List<String> invalidFieldNames = customFields.stream()
				.map(ImmutablePair::getFirst)
				.filter(Predicate.not(SimpleWiqlBuilder::isFieldNameValidForQuery))
				.distinct()
				.toList();
		if (!invalidFieldNames.isEmpty()) {
			// The error names every rejected field at once rather than stopping at the first.
			throw new ConnectorValidationException("The following field names may not be used in a query, as they contain one of: ,;'\u00b4:~/\\*|?\"&%$!+=()[]{}<> :" + invalidFieldNames);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder specItemSynchronizer) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(specItemSynchronizer);

		// Areas and iterations carry include/exclude lists with sub-path flags; tags have
		// include/exclude lists only.
		getFilterParameters().setTriggerParameters(specItemSynchronizer);
		specItemSynchronizer.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		specItemSynchronizer.setTriggerParameter("closed-state", ITriggerParameter.of(closedStates));
		specItemSynchronizer.setTriggerParameter("include-history", includeHistory);
		specItemSynchronizer.setTriggerParameter("project", ITriggerParameter.of(projects));
		specItemSynchronizer.setTriggerParameter("item-types-representing-test-cases", ITriggerParameter.of(itemTypesRepresentingTestCases));
		// Makes sure the ids exist before they are handed to the trigger, even if validate did not
		// run first. After a successful validate the size check makes this return at once.
		validateAndResolveWorkItemLinks();
		specItemSynchronizer.setTriggerParameter("included-work-item-link-roles",
				ITriggerParameter.of(resolvedIncludedWorkItemLinkRoles));
		specItemSynchronizer.setTriggerParameter("custom-field", ITriggerParameter.of(customFields));
		specItemSynchronizer.setTriggerParameter("cleanupEveryNthPoll", cleanupEveryNthPoll);
		// Same name as the index created in configureIndices, so the trigger writes to that
		// project index.
		specItemSynchronizer.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder", WorkItemCleanupIndex.buildIndexName(connectorIdentifier));
	}

	/**
	 * Built fresh on each call from the current option values, so later option changes show up in
	 * the next call.
	 */
	private TfsWorkItemFilterParameters getFilterParameters() {
		return new TfsWorkItemFilterParameters(
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(areas, includeSubAreas,
						excludedAreas, excludeSubAreas),
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(iterations, includeSubIterations,
						excludedIterations, excludeSubIterations),
				new TfsWorkItemFilterParameters.IncludeExcludeFilterParameters(tags, excludedTags));
	}

	/**
	 * Uses the URL, user and password being checked rather than a stored account. The retrieval
	 * test uses the current projects, filters and item type names, so a filter that matches
	 * nothing or is invalid can also fail this check.
	 */
	private void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		IWorkItemRestClient workItemRestClient = new TfsHttpConnection(url, username, password, httpRequestRetryPolicy, LOGGER)
				.createWorkItemRestClient();
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, workItemRestClient, projects,
				getFilterParameters(), itemTypes.getFirstList());
	}

}
