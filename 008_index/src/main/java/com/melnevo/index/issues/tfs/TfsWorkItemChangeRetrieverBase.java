package com.melnevo.index.issues.tfs;

import com.google.common.collect.Iterators;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.OnceEveryNthPollCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Root data retriever for change data of work items from Azure DevOps. In order to use it as change data retriever for
 * your implementation define a subclass actually containing the code to convert the {@link TfsWorkItem} to an
 * {@link MelnevoIssue}.
 */
public abstract class TfsWorkItemChangeRetrieverBase<T extends MelnevoIssue> extends WorkItemChangeRetrieverBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String ITEM_TYPE_PARAMETER = "item-type";

	/** Parameter that allows to define the set of all states that indicate closed work items. */
	public static final String CLOSED_STATE_PARAMETER = "closed-state";

	public static final String INCLUDE_HISTORY_PARAMETER = "include-history";

	/**
	 * See {@link TfsWorkItemChangeRetrieverBase#INCLUDE_HISTORY_PARAMETER}
	 */
	@StepParameter(value = INCLUDE_HISTORY_PARAMETER, optional = true)
	private boolean includeHistory = true;

	/**
	 * Configures how requests to Azure DevOps should be retried.
	 */
	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters(
			new HttpRequestRetryPolicy(
					MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
					Duration.ofMillis(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue())
			)
	);

	/** Cleanup options. */
	@StepParameterObject
	private final OnceEveryNthPollCleanupStrategy cleanupStrategy = new OnceEveryNthPollCleanupStrategy();

	/**
	 * Parameters to filter the work item ids (like 'IterationPath Under [PROJECT]\[Iteration]').
	 */
	@StepParameterObject
	private final TfsWorkItemFilterParameters filterParameters = new TfsWorkItemFilterParameters();

	/**
	 * Allows to define which states indicate a closed work item.
	 */
	@StepParameter(value = CLOSED_STATE_PARAMETER, optional = true)
	protected final Set<String> closedStates = new HashSet<>();

	/** Webservice client object used. */
	protected IWorkItemRestClient workItemRestClient;

	private TfsWorkItemRevisionFetcher revisionFetcher;

	/**
	 * List of fields that are always queried from Azure DevOps as additional fields list. These fields
	 * must be included in the list to create {@link MelnevoIssue} instances even if no additional fields
	 * are defined.
	 */
	public static final Set<String> FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = Set.of(
			"System.Id", "System.Title", "System.AssignedTo", "System.CreatedBy", "System.Description",
			"Microsoft.VSTS.TCM.ReproSteps", "System.CreatedDate", "System.ChangedDate", "System.State",
			"System.AreaPath", "System.TeamProject", "System.WorkItemType");

	/**
	 * Field that always contains the work item type like 'User Story', independently of the
	 * project process.
	 */
	public static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	/** Mapping between actual field names and their corresponding reference names */
	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	@Override
	protected void init() throws BugTrackerException {
		workItemRestClient = new TfsHttpConnection(getUrl(), getUsername(), getPassword(), retryPolicy.createRetryPolicy(),
				LogManager.getLogger(getClass())).createWorkItemRestClient();
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient);

		try {
			// The name mapping must be loaded before checkCustomFields and before any query,
			// because getFieldReferenceName reads it without a null check.
			fieldNameToReferenceNameMapping =
					workItemRestClient.getFieldDefinitions().getNameToReferenceNameMapping();
			checkCustomFields();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}

		determineStandardFieldTypeMappings();
	}

	/** Adds type mappings for all built-in fields */
	private void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/** Checks whether custom fields exist in the repository and logs a warning if not */
	private void checkCustomFields() {
		for (String customField : customFields.getFirstList()) {
			if (getFieldReferenceName(customField) == null) {
				LOGGER.warn(String.format("The custom field '%s' does not exist in the repository", customField));
			}
		}
	}

	@Override
	protected WorkItemUpdateResult<T> retrieveUpdatedItems(
			long lastScanTimestamp, long startTimestamp, long onlyItemsChangedAfterTimestamp
	) throws BugTrackerException, StorageException {
		// Items are queried from the later of the two timestamps, so a cutoff set by
		// onlyItemsChangedAfterTimestamp is never undercut by an older last scan.
		long afterTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);

		List<String> ids = getWorkItemIds(afterTimestamp, 0);
		// Ids are sent in chunks of 150 per work item request, and each chunk becomes one
		// comma-separated id string. For example, 400 ids become three requests of 150, 150 and
		// 100.
		Iterator<List<String>> partition = Iterators.partition(ids.iterator(), 150);

		PairList<T, String> issues = new PairList<>();
		while (partition.hasNext()) {
			String idString = String.join(",", partition.next());
			List<TfsWorkItem> workItems;
			try {
				if (shouldFetchRelations()) {
					// With relations requested, the configured field list is not passed, so the
					// item fields come from whatever this call returns by default.
					workItems = workItemRestClient.getWorkItemsWithRelations(idString).getWorkItems();
				} else {
					workItems = workItemRestClient.getWorkItems(idString, getFieldsQueryString()).getWorkItems();
				}
				// Only keep items that were actually changed after the requested timestamp.
				workItems = workItems.stream().filter(item -> item.getUpdatedOnTimestamp() > afterTimestamp).toList();
				issues.addAll(retrieveConvertedIssueHistory(workItems, lastScanTimestamp, startTimestamp));
			} catch (ServiceCallException e) {
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}

		// This runs after all chunks are converted, so an override sees every update of this run
		// at once.
		issues = withAdditionalUpdatedItems(lastScanTimestamp, issues);

		// Deletions come only from the cleaner. An item that is missing from the id query in this
		// run is not deleted here.
		return resultBuilder().addItemsWithAuthor(issues).addDeletions(performCleanupIfNecessary()).build();
	}

	private Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		return new WorkItemCleaner<T>(getStrategy(), cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(),
						() -> new HashSet<>(getWorkItemIds(-1, 0)));
	}

	/**
	 * Returns a list of ids of all work items that were changed after the given timestamp with the specified
	 * configuration.
	 */
	private List<String> getWorkItemIds(long afterTimestamp, long olderThanId) throws BugTrackerException {
		return getWorkItemIds(projects, filterParameters, getItemTypes(), Collections.singletonList("id"),
				afterTimestamp, olderThanId, workItemRestClient);
	}

	/**
	 * Retrieves a list of ids of all work items that comply with the passed parameters.
	 *
	 * @param afterTimestamp The time stamp from which on the work items should be imported in milliseconds
	 * 						 since the start of the epoch.
	 * @param olderThanId The maximum ID to consider.
	 * */
	@VisibleForTesting
	protected static List<String> getWorkItemIds(Set<String> projects, TfsWorkItemFilterParameters filterParameters,
												 Set<String> itemTypes, List<String> fields, long afterTimestamp, long olderThanId,
												 IWorkItemRestClient workItemRestClient) throws BugTrackerException {
		EntryMessage entryMessage = LOGGER.traceEntry("getWorkItemIds(projects={}, filterParameters={}, itemTypes={}, fields={}, afterTimestamp={}, olderThanId={}, workItemRestClient={})", projects, filterParameters, itemTypes, fields, afterTimestamp, olderThanId, workItemRestClient);
		String wiql = TfsWiqlHelper.createWiqlQueryString(afterTimestamp, olderThanId, projects, filterParameters,
				itemTypes, fields);
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		List<String> ids;
		try {
			ids = workItemRestClient.getWorkItemIds(query).getWorkItemIds();
			LOGGER.debug("Retrieved {} work items for wiql query {}", ids.size(), wiql);
			// A full page of 19999 ids is taken to mean the query was capped, so the next query
			// asks only for ids below the last one returned. The recursion passes 0 as
			// afterTimestamp, so every follow-up batch ignores the change-time filter that the
			// first query applied.
			if (ids.size() == 19999
					// Stops the recursion once the last id is 0.
					&& !ids.getLast().equals("0")) {
				// Fetch the older items in a further batch.
				String oldestId = ids.getLast();
				// Each recursive call appends at most one more page. An id list that never ends in
				// "0" and keeps returning full pages keeps recursing, one stack frame per page.
				ids.addAll(getWorkItemIds(projects, filterParameters, itemTypes, fields, 0, Long.parseLong(oldestId), workItemRestClient));
			}
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);
		}
		return LOGGER.traceExit(entryMessage, ids);
	}

	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();
		for (String field : customFields.getFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		// The fixed fields are appended after the custom ones without removing duplicates, so a
		// custom field naming one of them appears twice in the query string.
		fields.addAll(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS);
		return StringUtils.concat(fields, ",");
	}

	private String getFieldReferenceName(String nameOrReferenceName) {
		// A reference name is accepted as given. A display name is translated, and unknown names
		// yield null and are skipped by the callers.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			return nameOrReferenceName;
		} else if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		} else {
			return null;
		}
	}

	/**
	 * Retrieve updates since the last run of the change retriever. The point where one should start looking for
	 * new updates is determined by the boundary timestamp of each work item.
	 *
	 * @return Pairs of converted issue and the changed by field of the revision.
	 */
	private PairList<T, String> retrieveConvertedIssueHistory(
			List<TfsWorkItem> workItems, long lastScanTimestamp, long startTimestamp
	) throws BugTrackerException, StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("retrieveConvertedIssueHistory(workItems={}, lastScanTimestamp={})", workItems, lastScanTimestamp);
		// Without history, only the current state of each item is converted. Items not updated
		// after the last scan are dropped again, even when a later afterTimestamp already filtered
		// them.
		if (!includeHistory) {
			PairList<T, String> result = workItems.stream()
					.filter(item -> item.getUpdatedOnTimestamp() > lastScanTimestamp).map(this::convertIssue).collect(PairList.toPairList());
			return LOGGER.traceExit(entryMessage, result);
		}

		// Whether an item is new is decided once per chunk, before any conversion. A duplicate id
		// in the chunk therefore gets the same answer both times.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(CollectionUtils.map(workItems, TfsWorkItem::getId));

		PairList<T, String> result = new PairList<>();
		for (TfsWorkItem workItem : workItems) {
			List<TfsWorkItem> revisions = getRevisionsForWorkItem(workItem);

			boolean isNew = newIssues.contains(workItem.getId());
			long boundaryTimestamp = determineBoundaryTimestamp(lastScanTimestamp, startTimestamp, isNew);
			Optional<TfsWorkItem> lowerBoundary = Optional.empty();

			// For a new item, the latest revision before the boundary is kept as well, so the
			// item's state at the boundary is not lost. Known items skip this.
			if (isNew) {
				lowerBoundary = revisions.stream()
						.filter(revision -> revision.getUpdatedOnTimestamp() < boundaryTimestamp)
						.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			}

			// A revision exactly at the boundary is kept. For a known item, the boundary is
			// lastScanTimestamp + 1, so a revision made at the exact last-scan instant is skipped.
			for (TfsWorkItem revision : revisions) {
				if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
					continue;
				}
				result.add(convertIssue(revision));
			}
			// The boundary revision is added after the newer revisions. Its update time is
			// replaced by the boundary timestamp, because convertIssue only overrides values above
			// 0.
			lowerBoundary.ifPresent(tfsWorkItem -> result.add(convertIssue(tfsWorkItem, boundaryTimestamp)));
		}

		return LOGGER.traceExit(entryMessage, result);
	}

	/**
	 * Determines the timestamp before which revisions of a work item are not retrieved.
	 */
	protected abstract long determineBoundaryTimestamp(long lastScanTimestamp, long startTimestamp, boolean isNew);

	private List<TfsWorkItem> getRevisionsForWorkItem(TfsWorkItem workItem) throws BugTrackerException {
		List<TfsWorkItem> allRevisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());

		// Only keep the revision with the highest revision number per update timestamp.
		Map<Long, TfsWorkItem> deduplicatedItems = new LinkedHashMap<>();
		for (TfsWorkItem revision : allRevisions) {
			deduplicatedItems.merge(revision.getUpdatedOnTimestamp(), revision,
					(first, second) -> first.getRevisionNumber() > second.getRevisionNumber() ? first : second);
		}
		return new ArrayList<>(deduplicatedItems.values());
	}

	/**
	 * Returns the expand option used when fetching revisions.
	 */
	private String getExpandOption() {
		// The expand value must stay in step with the relations choice in retrieveUpdatedItems.
		// Otherwise revisions and current items would differ in whether they carry parent links.
		if (shouldFetchRelations()) {
			return "relations";
		} else {
			return null;
		}
	}

	/**
	 * Can be overridden to update the work items in a more optimal, problem specific way.
	 *
	 * @param lastScanTimestamp The time stamp of the last scan time.
	 * @param issueUpdates The pairs of issue and author of the last change.
	 * @return The updated version of the issue updates.
	 */
	protected PairList<T, String> withAdditionalUpdatedItems(
			long lastScanTimestamp, PairList<T, String> issueUpdates
	) throws BugTrackerException, StorageException {
		return issueUpdates;
	}

	/**
	 * To be overridden in order to decide whether relations are fetched.
	 */
	protected abstract boolean shouldFetchRelations();

	/**
	 * Uses the specified parameters to convert the Azure DevOps work item details to a MelnevoIssue.
	 *
	 * @param issue Issue details of the taskOrUserStory.
	 * @return Pair of the workItem and the changed by field of the last work item revision.
	 */
	private Pair<T, String> convertIssue(TfsWorkItem issue) {
		return convertIssue(issue, 0);
	}

	private Pair<T, String> convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {
		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();
		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();
		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}
		// Closed state is an exact, case-sensitive match against the configured states. When none
		// are configured, no item is closed.
		boolean closed = closedStates.contains(status);

		String issueUrl = issue.createWorkItemLink(getUrl());

		List<String> additionalFieldNames = new ArrayList<>(customFields.getFirstList());

		// The work item type is always added as an additional field, but only when it is not
		// already configured, so it never appears twice.
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}

		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);

		String parentId = issue.getParentId();

		MelnevoIssue melnevoIssue = new MelnevoIssue(new MelnevoIssueId(connectorId, id), subject,
				assignee, author, description, created, updated, status, closed, issueUrl,
				additionalFieldNames, additionalFieldValues, parentId);

		return new Pair<>(
				createIssue(melnevoIssue, issue, getAdditionalFieldValue(issue, WORK_ITEM_TYPE_FIELD_NAME)),
				issue.getChangedBy());
	}

	/**
	 * @param customFieldNames The custom field names.
	 * @return The values of the custom fields in the order of the given field names.
	 */
	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames, fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	/**
	 * @return The value contained in the additional field specified by the given fieldName.
	 */
	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);
		// A configured field that has no reference name, or that is absent from this revision,
		// gives null, so the value list always matches the name list in length.
		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}
		return null;
	}

	/**
	 * Subclasses must implement this to add their own properties. The instance will already have all standard
	 * properties and the dynamically configured ones set. For calculating own properties the tfsWorkItem
	 * can be used.
	 */
	protected abstract T createIssue(
			MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type
	);

	/**
	 * Allows subclasses to decide which type of work items they want to handle.
	 */
	protected abstract Set<String> getItemTypes();
}
