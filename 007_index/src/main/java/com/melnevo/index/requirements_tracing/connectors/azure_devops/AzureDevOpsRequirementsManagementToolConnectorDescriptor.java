/*
 * Configures an Azure DevOps requirements connector: it exposes work item filters, item types,
 * closed states, link roles, custom fields and cleanup frequency as options, checks them, and
 * hands them to the spec item synchronizer as trigger parameters. validate() runs in a fixed
 * order: a local check that every query value and field name is allowed in WIQL, then the base
 * class checks, then a REST lookup that turns configured link role names into ids. Those ids are
 * stored in resolvedIncludedWorkItemLinkRoles, which is shared state.
 * configureAdditionalIssueTrackerParameters resolves the ids again and then forwards the resolved
 * pairs rather than the raw names. The cleanup index is created under a name built from
 * connectorIdentifier, and the synchronizer's index is renamed to that same name.
 */
package com.melnevo.index.requirements_tracing.connectors.azure_devops;

import static com.melnevo.core.analysis.configuration.ITriggerParameter.of;
import static com.melnevo.index.issues.tfs.AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval;
import static java.util.Arrays.asList;
import static org.solmerio.lib.commons.collections.CollectionUtils.emptyList;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase.IIndexCreator;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.model.ExternalToolLinkRole;
import com.melnevo.index.issues.tfs.TfsWorkItemFilterParameters;
import com.melnevo.index.issues.tfs.TfsWorkItemFilterParameters.IncludeExcludeFilterParameters;
import com.melnevo.index.issues.tfs.TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.azure_devops.AzureDevOpsLinkResolver;
import com.melnevo.index.requirements_tracing.triggers.azure_devops.AzureDevOpsSpecItemSynchronizer;

import java.util.ArrayList;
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
import org.jetbrains.annotations.TestOnly;

@ConnectorDescriptor
public class AzureDevOpsRequirementsManagementToolConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase implements
		IExternalToolLinkRoleResolverProvider {

	/**
	 * Logger handed to each TfsHttpConnection this class creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Retry policy passed to every TfsHttpConnection built here; the no-argument constructor sets
	 * it to HttpRequestRetryPolicy.SYSTEM_DEFAULT.
	 */
	private final HttpRequestRetryPolicy httpRequestRetryPolicy;

	/** Name of the item types option. */
	private static final String ITEM_TYPE_PARAMETER_NAME = "Item Types";

	/**
	 * Included areas; with includeSubAreas, excludedAreas and excludeSubAreas they form the
	 * recursive area filter in getFilterParameters, and each value must pass the WIQL value check.
	 */
	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to extract work items from (full area paths). (case-insensitive)")
	private List<String> areas = emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, work items from sub-areas are retrieved as well.\n" +
			"Otherwise, just work items exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	@ConfigExposed(name = "Excluded Areas", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to exclude from extracting work items (full area paths). (case-insensitive)")
	private List<String> excludedAreas = emptyList();

	@ConfigExposed(name = "Exclude Sub-Areas of Excluded Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, work items from sub-areas declared in \"Excluded Areas\" are excluded as well.\n"
			+ "Otherwise, just work items exactly matching one of the area paths are excluded.")
	private boolean excludeSubAreas = false;

	@ConfigExposed(name = "Iterations", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to extract work items from (full iteration paths). (case-insensitive)")
	private List<String> iterations = emptyList();

	@ConfigExposed(name = "Include Sub-Iterations", visibility = EConfigVisibility.ADVANCED, description = "If checked, work items from sub-iterations are retrieved as well.\n" +
			"Otherwise, just work items exactly matching one of the iteration paths are retrieved.")
	private boolean includeSubIterations = false;

	@ConfigExposed(name = "Excluded Iterations", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to exclude from extracting work items (full iteration paths). (case-insensitive)")
	private List<String> excludedIterations = emptyList();

	@ConfigExposed(name = "Exclude Sub-Iterations of Excluded Iterations", visibility = EConfigVisibility.ADVANCED, description = "If checked, work items from sub-iterations declared in \"Excluded Iterations\" are excluded as well.\n"
			+ "Otherwise, just work items exactly matching one of the iteration paths are excluded.")
	private boolean excludeSubIterations = false;

	@ConfigExposed(name = "Tags", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Import work items with any of these tags only. (case-insensitive)")
	private List<String> tags = emptyList();

	@ConfigExposed(name = "Excluded Tags", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Do not import work items with any of these tags. (case-insensitive)")
	private List<String> excludedTags = emptyList();

	/**
	 * Pairs of type name and abbreviation, defaulting to "task" -> "T". Only the type names are
	 * WIQL-checked and used in the account check, while the full pair list is sent as "item-type".
	 */
	@ConfigExposed(name = ITEM_TYPE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of work item types to retrieve. Leave empty for all item types. Specify type abbreviations after the arrow symbol. (case-insensitive)")
	private PairList<String, String> itemTypes = PairList.fromPairs(Pair.createPair("task", "T"));

	/**
	 * Defaults to three states; each is also WIQL-checked in validateWiqlValues.
	 */
	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of states. If a work item is in one of the following states it is considered closed. (case-sensitive)")
	private List<String> closedStates = asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved.\n" +
			"This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	/**
	 * Configured link role names. They are never forwarded directly; only their resolved ids reach
	 * the synchronizer.
	 */
	@ConfigExposed(name = "Included work item link roles", visibility = EConfigVisibility.EXPERT, description = "Comma-separated list of work item link roles to read (e.g. \"Parent\", \"Duplicate\", \"Duplicate Of\").\n"
			+ "The work item link roles not specified here will be filtered out. (case-sensitive)")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Pairs of link role name and id, appended by validateAndResolveWorkItemLinks in the order of
	 * includedWorkItemLinkRoles. When its size equals that list's size, the REST lookup is
	 * skipped.
	 */
	private final PairList<String, String> resolvedIncludedWorkItemLinkRoles = new PairList<>();

	/**
	 * Project filter; it feeds the WIQL check, the "project" trigger parameter and the retrieval
	 * check in validateAccountDetails.
	 */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of projects (or products) in the requirements management tool that work items are extracted from. (case-insensitive)")
	protected List<String> projects = emptyList();

	/**
	 * Field name paired with a username flag. Only the names are checked, with
	 * isFieldNameValidForQuery, which is stricter than the value check.
	 */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description = "Comma-separated list of custom fields to be included. This is a pair list of option name and a boolean indicating whether the content of the field should be interpreted as a username.\n" +
			"Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Passed to the synchronizer unchanged; nothing in this class validates these entries.
	 */
	@ConfigExposed(name = "Item types representing test items", visibility = EConfigVisibility.EXPERT, description = "Comma-separated list of item types (or the abbreviation) that represent test items, which Melnevo should parse and treat as tests. (case-sensitive)")
	private List<String> itemTypesRepresentingTestCases = CollectionUtils.emptyList();


	/**
	 * Sent as-is as "cleanupEveryNthPoll". Per the option text, a value of zero or less turns
	 * cleanup off, 1 means every poll and 3 means every third poll.
	 */
	@ConfigExposed(name = "Perform work item cleanup on every Nth poll", visibility = EConfigVisibility.ADVANCED, description = "Determines how often Melnevo should clean up work items that were deleted in Azure DevOps or moved out of the configured Area(s).\n" +
			"Depending on the number of work items, such a cleanup operation can lead to more load on the Azure DevOps server.\n" +
			"A value of zero or less indicates that these work items will never be deleted.\n" +
			"A value of 1 indicates that Melnevo should check for deleted items during every poll.\n" +
			"A value of 2 indicates every second poll, and so on...\n", changeRequiresReAnalysis = false)
	private int cleanupEveryNthPoll = 1;

	/**
	 * Builds a connector with no credentials and the system default retry policy.
	 */
	public AzureDevOpsRequirementsManagementToolConnectorDescriptor() {
		this(null, HttpRequestRetryPolicy.SYSTEM_DEFAULT);
	}

	public AzureDevOpsRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials,
																	HttpRequestRetryPolicy httpRequestRetryPolicy) {
		// Java runs the field initializers after this super call and before the next lines, so
		// autoExpose sees the default option values.
		super(ERequirementsManagementTool.AZURE_DEVOPS, credentials);
		this.httpRequestRetryPolicy = httpRequestRetryPolicy;
		autoExpose();
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// The index name comes from connectorIdentifier, so each connector gets its own cleanup
		// index. The same name is used by renameIndex below.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class, WorkItemCleanupIndex.buildIndexName(connectorIdentifier));
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AzureDevOpsSpecItemSynchronizer.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The WIQL check needs no network and runs first; link resolution calls the server, so it
		// comes after the base checks.
		validateWiqlValues();
		super.validate();
		validateAndResolveWorkItemLinks();
	}

	private void validateAndResolveWorkItemLinks() throws ConnectorValidationException {
		if (includedWorkItemLinkRoles.size() == resolvedIncludedWorkItemLinkRoles.size()) {
			// no need to fetch all work item link roles in case every included work item link role already has a resolved
			// id
			return;
		}

		try {
			// Fetches every link role from the server and keys them by exact name, so lookups are
			// case-sensitive. If two roles share a name, Collectors.toMap throws
			// IllegalStateException.
			Map<String, ExternalToolLinkRole> linkRolesByName = getLinkRoleResolverWithoutValidation().loadLinkRoles().stream()
					.collect(Collectors.toMap(ExternalToolLinkRole::getName, Function.identity()));
			for (String includedWorkItemLinkRole : includedWorkItemLinkRoles) {
				ExternalToolLinkRole externalToolLinkRole = linkRolesByName.get(includedWorkItemLinkRole);
				// Fails on the first configured name that has no match, and reports that name.
				if (externalToolLinkRole == null) {
					throw new ConnectorValidationException("Unknown Work Item link role: " + includedWorkItemLinkRole);
				}
				resolvedIncludedWorkItemLinkRoles.add(includedWorkItemLinkRole, externalToolLinkRole.getId());
			}
		} catch (ServiceCallException e) {
			// Wraps the service failure so that callers only deal with
			// ConnectorValidationException.
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	@Override
	public IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException {
		super.validate(); // we need to validate the credentials, at least
		return getLinkRoleResolverWithoutValidation();
	}

	private AzureDevOpsLinkResolver getLinkRoleResolverWithoutValidation() throws ConnectorValidationException {
		// Builds a new connection and REST client on each call, using credentials resolved by the
		// base class.
		ExternalCredentials externalCredentials = resolveExternalCredentials();
		return new AzureDevOpsLinkResolver(new TfsHttpConnection(externalCredentials, httpRequestRetryPolicy, LOGGER)
				.createWorkItemRestClient());
	}

	private void validateWiqlValues() throws ConnectorValidationException {
		// Collects values from eight string lists plus the type names in itemTypes, keeps those
		// that fail isValueValidForQuery, and removes duplicates. For example, closed states
		// ["Done", "It's done"] would produce the error list [It's done]. Item type abbreviations
		// are not part of this check.
		List<String> invalidValues = Stream.concat(Stream.of(closedStates, projects, areas, excludedAreas,
												iterations, excludedIterations, tags, excludedTags).flatMap(Collection::stream), //
										itemTypes.stream().map(ImmutablePair::getFirst)) //
				.filter(Predicate.not(SimpleWiqlBuilder::isValueValidForQuery)).distinct().toList();
		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException(
					"The following values may not be used in a query, as they contain ' or \": " + invalidValues);
		}

		// For example, a custom field "release-relevant" would be reported here if
		// isFieldNameValidForQuery rejects it. The error message lists the characters that are not
		// allowed.
		List<String> invalidFieldNames = customFields.stream().map(ImmutablePair::getFirst)
				.filter(Predicate.not(SimpleWiqlBuilder::isFieldNameValidForQuery)).distinct().toList();
		if (!invalidFieldNames.isEmpty()) {
			throw new ConnectorValidationException(
					"The following field names may not be used in a query, as they contain one of: ,;'´:~/\\*|?\"&%$!+=()[]{}<> :" + invalidFieldNames);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder specItemSynchronizer) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(specItemSynchronizer);
		// The area, iteration and tag filters are written as trigger parameters before the
		// remaining options.
		getFilterParameters().setTriggerParameters(specItemSynchronizer);
		specItemSynchronizer.setTriggerParameter("item-type", of(itemTypes));
		specItemSynchronizer.setTriggerParameter("closed-state", of(closedStates));
		specItemSynchronizer.setTriggerParameter("include-history", includeHistory);
		specItemSynchronizer.setTriggerParameter("project", of(projects));
		specItemSynchronizer.setTriggerParameter("item-types-representing-test-cases", of(itemTypesRepresentingTestCases));
		// Makes sure the resolved id list is filled before it is forwarded. If validate() already
		// resolved every role, the size check returns at once without a server call.
		validateAndResolveWorkItemLinks();
		specItemSynchronizer.setTriggerParameter("included-work-item-link-roles", of(resolvedIncludedWorkItemLinkRoles));
		specItemSynchronizer.setTriggerParameter("custom-field", of(customFields));
		specItemSynchronizer.setTriggerParameter("cleanupEveryNthPoll", cleanupEveryNthPoll);
		// Points the synchronizer's "work-item-cleanup-index" at the per-connector index created
		// in configureIndices.
		specItemSynchronizer.renameIndex("work-item-cleanup-index", WorkItemCleanupIndex.buildIndexName(connectorIdentifier));
	}

	/**
	 * Builds a new filter object from the current field values on each call. Areas and iterations
	 * use the recursive variant; tags use the plain include/exclude variant.
	 */
	private TfsWorkItemFilterParameters getFilterParameters() {
		return new TfsWorkItemFilterParameters(new IncludeExcludeRecursiveFilterParameters(areas, includeSubAreas, excludedAreas, excludeSubAreas),
				new IncludeExcludeRecursiveFilterParameters(iterations, includeSubIterations, excludedIterations, excludeSubIterations),
				new IncludeExcludeFilterParameters(tags, excludedTags));
	}

	/**
	 * Connects with the given URL, username and password rather than resolved credentials. It then
	 * checks that work items can be retrieved using the current projects, filters and item type
	 * names, without abbreviations.
	 */
	protected void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		IWorkItemRestClient workItemRestClient = new TfsHttpConnection(url, username, password, httpRequestRetryPolicy, LOGGER)
				.createWorkItemRestClient();
		checkWorkItemRetrieval(url, workItemRestClient, projects, getFilterParameters(), itemTypes.getFirstList());
	}

	@TestOnly
	public void setProjectsForTesting(String project) {
		// Replaces the project list with a mutable list holding only the given project.
		projects = new ArrayList<>();
		projects.add(project);
	}
}
