/*
 * Holds the user-set options of a TFS work-item connector and turns them into index setup, issue
 * tracker trigger parameters and validation checks. The area, iteration and tag fields are bundled
 * by getFilterParameters into one TfsWorkItemFilterParameters object. That object is rebuilt on
 * each call and used both when writing trigger parameters and when checking account details
 * against the server. validate runs the base checks first, then rejects any value in closedStates,
 * itemTypes or areas that the WIQL builder refuses. Both constructors set the retry policy and the
 * commit pattern before autoExpose is called.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Contains the configuration fields for TFS connections.
 */
@ConnectorDescriptor
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/**
	 * Handed to TfsHttpConnection when account details are checked, so connection messages go to
	 * this class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The area filter determines which work items in specific areas will be
	 * extracted (and potentially included by the filters defined below).
	 */
	@ConfigExposed(name = "Areas", description = "Comma-separated list of areas to extract work items from (full area paths). (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> areas = CollectionUtils.emptyList();

	/**
	 * Read only as the recursion flag paired with areas in getFilterParameters; it has no effect
	 * on its own here.
	 */
	@ConfigExposed(name = "Include Sub-Areas", description = """
			If checked, work items from sub-areas are retrieved as well.
			Otherwise, just work items exactly matching one of the area paths are retrieved.""", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean includeSubAreas = false;

	/**
	 * Counterpart of the include version above. Any work item that matches these
	 * paths will be dropped from ITS extraction.
	 */
	@ConfigExposed(name = "Excluded Areas", description = "Comma-separated list of areas to exclude from extracting work items (full area paths). (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> excludedAreas = CollectionUtils.emptyList();

	/**
	 * Paired with excludedAreas in the same recursive filter as includeSubAreas, so include and
	 * exclude recursion are set independently.
	 */
	@ConfigExposed(name = "Exclude Sub-Areas of Excluded Areas", description = """
			If checked, work items from sub-areas declared in "Excluded Areas" are excluded as well.
			Otherwise, just work items exactly matching one of the area paths are excluded.""", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean excludeSubAreas = false;

	/**
	 * The iteration filter determines which work items in specific iterations
	 * will be extracted (and potentially included by the filters defined below).
	 */
	@ConfigExposed(name = "Iterations", description = "Comma-separated list of iterations to extract work items from (full iteration paths). (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> iterations = CollectionUtils.emptyList();

	/**
	 * Paired with iterations in the second recursive filter built by getFilterParameters.
	 */
	@ConfigExposed(name = "Include Sub-Iterations", description = """
			If checked, work items from sub-iterations are retrieved as well.
			Otherwise, just work items exactly matching one of the iteration paths are retrieved.""", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean includeSubIterations = false;

	/**
	 * Counterpart of the include version above. Any work item that matches these
	 * paths will be dropped from ITS extraction.
	 */
	@ConfigExposed(name = "Excluded Iterations", description = "Comma-separated list of iterations to exclude from extracting work items (full iteration paths). (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> excludedIterations = CollectionUtils.emptyList();

	/**
	 * Paired with excludedIterations in that second recursive filter.
	 */
	@ConfigExposed(name = "Exclude Sub-Iterations or Excluded Iterations", description = """
			If checked, work items from sub-iterations declared in "Excluded Iterations" are excluded as well.
			Otherwise, just work items exactly matching one of the iteration paths are excluded.""", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean excludeSubIterations = false;

	/**
	 * The tag filter determines which work items with certain tags will be
	 * included.
	 */
	@ConfigExposed(name = "Tags", description = "Comma-separated list of tags. Import work items with any of these tags only. (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> tags = CollectionUtils.emptyList();

	/**
	 * Paired with tags in the non-recursive include/exclude filter, so tags have no sub-level
	 * flag.
	 */
	@ConfigExposed(name = "Excluded Tags", description = "Comma-separated list of tags. Do not import work items with any of these tags. (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> excludedTags = CollectionUtils.emptyList();

	/**
	 * Sent as the "item-type" trigger parameter, passed to the retrieval check in
	 * validateAccountDetails, and checked for quote characters by validateWiqlValues.
	 */
	@ConfigExposed(name = "Item Types", description = "Comma-separated list of work item types to retrieve. Leave empty for all item types. (case-insensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * Arrays.asList gives a fixed-size list, so the default cannot be grown in place; the values
	 * are sent as "closed-state" and must pass the WIQL check.
	 */
	@ConfigExposed(name = "Closed states", description = "Comma-separated list of states. If a work item is in one of the following states it is considered closed. (case-sensitive)", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	/**
	 * Sent to the synchronizer as the "include-history" trigger parameter.
	 */
	@ConfigExposed(name = "Retrieve history", description = """
			If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.""",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean includeHistory = true;

	/**
	 * Sent to the synchronizer as the "include-links" trigger parameter.
	 */
	@ConfigExposed(name = "Retrieve parent links", description = """
			If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.""",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean includeLinks = false;

	/**
	 * Set once by a constructor and used only to build the TfsHttpConnection in
	 * validateAccountDetails.
	 */
	private final HttpRequestRetryPolicy httpRequestRetryPolicy;

	/**
	 * The commit pattern captures the digits after "WI#", so a message with "WI#123" yields group
	 * "123". autoExpose comes last so the fields above are already set.
	 */
	public TfsWorkItemTrackerConnectorDescriptor() {
		super(EIssueTracker.TFS);
		this.httpRequestRetryPolicy = HttpRequestRetryPolicy.AZURE_DEVOPS;
		crIssueInCommitPattern = "WI#(\\d+)";
		autoExpose();
	}

	/**
	 * Lets tests supply credentials and a retry policy of their own instead of the fixed default.
	 */
	@TestOnly
	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials, HttpRequestRetryPolicy retryPolicy) {
		super(EIssueTracker.TFS, credentials);
		this.httpRequestRetryPolicy = retryPolicy;
		crIssueInCommitPattern = "WI#(\\d+)";
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The cleanup index name is derived from the connector identifier; renameIndex in
		// configureAdditionalIssueTrackerParameters builds the same name, so both calls must stay
		// in step.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return TfsWorkItemSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// The filter object writes its own area, iteration and tag parameters into the builder.
		getFilterParameters().setTriggerParameters(issueTrackerTriggerBuilder);

		// Lists are wrapped with ITriggerParameter.of, while the two booleans below are passed as
		// they are.
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		issueTrackerTriggerBuilder.setTriggerParameter("closed-state", ITriggerParameter.of(closedStates));
		issueTrackerTriggerBuilder.setTriggerParameter("include-history", includeHistory);
		issueTrackerTriggerBuilder.setTriggerParameter("include-links", includeLinks);

		// Maps the generic "work-item-cleanup-index" name to the per-connector index created in
		// configureIndices.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index", WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors are reported before any WIQL value error.
		super.validate();
		validateWiqlValues();
	}

	private void validateWiqlValues() throws ConnectorValidationException {
		// Only these three lists are checked. For example, closedStates ["Done", "Won't fix"],
		// itemTypes ["Bug"] and empty areas give ["Won't fix"]; distinct keeps a value that occurs
		// in two lists from being listed twice.
		Collection<String> invalidValues = Stream.of(closedStates, itemTypes, areas)
				.flatMap(Collection::stream)
				.filter(Predicate.not(SimpleWiqlBuilder::isValueValidForQuery))
				.distinct().toList();
		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException(
					"The following values may not be used in a query, as they contain ' or \": " + invalidValues);
		}
	}

	/**
	 * Left empty on purpose, since validateAccountDetails already builds a connection to the same
	 * URL.
	 */
	@Override
	protected void validateHttpConnection(String url) {
		// is already done in validateAccountDetails
	}

	/**
	 * Builds a work-item client with the configured retry policy, then asks
	 * AzureDevOpsIssueConnectorUtils to try a retrieval with the projects, filters and item types.
	 */
	protected void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		IWorkItemRestClient client = new TfsHttpConnection(url, username, password, httpRequestRetryPolicy, LOGGER)
				.createWorkItemRestClient();
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, client, projects, getFilterParameters(), itemTypes);
	}

	/**
	 * A new object is built on each call, so it always reflects the current field values.
	 */
	private TfsWorkItemFilterParameters getFilterParameters() {
		return new TfsWorkItemFilterParameters(
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(areas, includeSubAreas,
						excludedAreas, excludeSubAreas),
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(iterations, includeSubIterations,
						excludedIterations, excludeSubIterations),
				new TfsWorkItemFilterParameters.IncludeExcludeFilterParameters(tags, excludedTags)
		);
	}

}
