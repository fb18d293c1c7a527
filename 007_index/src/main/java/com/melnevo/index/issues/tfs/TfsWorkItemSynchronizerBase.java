package com.melnevo.index.issues.tfs;

import com.google.common.collect.Iterators;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.OnceEveryNthPollCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Base class for TFS issue tracker classes. Contains common functionality.
 */
public abstract class TfsWorkItemSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String ITEM_TYPE_PARAMETER = "item-type";

	public static final String CLOSED_STATE_PARAMETER = "closed-state";

	/** Name of the parameter which if set to false turns off the history queries. */
	public static final String INCLUDE_HISTORY_PARAMETER = "include-history";

	@StepParameter(value = INCLUDE_HISTORY_PARAMETER, optional = true)
	private boolean includeHistory = true;

	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters(
			HttpRequestRetryPolicy.AZURE_DEVOPS);

	@StepParameterObject
	private final OnceEveryNthPollCleanupStrategy cleanupStrategy = new OnceEveryNthPollCleanupStrategy();

	@StepParameterObject
	private final TfsWorkItemFilterParameters filterParameters = new TfsWorkItemFilterParameters();

	/** The states that signal that an issue is closed. */
	@StepParameter(value = CLOSED_STATE_PARAMETER, optional = true)
	protected final Set<String> closedStates = new HashSet<>();

	/** REST client for work items. */
	protected IWorkItemRestClient workItemRestClient;

	/** The work item revision fetcher to use to fetch work item history. */
	private TfsWorkItemRevisionFetcher revisionFetcher;

	private static final String[] FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = new String[] { "System.Id", "System.Title",
			"System.AssignedTo", "System.CreatedBy", "System.Description", "Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate", "System.ChangedDate", "System.State", "System.AreaPath", "System.TeamProject",
			"System.WorkItemType" };

	public static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	@Override
	protected void init() throws BugTrackerException {
		workItemRestClient = new TfsHttpConnection(getUrl(), getUsername(), getPassword(),
				retryPolicy.createRetryPolicy(), LogManager.getLogger(getClass())).createWorkItemRestClient();
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient);
		try {
			// The mapping must be loaded before checkCustomFields and any field lookup, which
			// dereference it without a null check.
			fieldNameToReferenceNameMapping = workItemRestClient.getFieldDefinitions().getNameToReferenceNameMapping();
			checkCustomFields();
		} catch (ServiceCallException e) {
			// A failing mapping request aborts initialization, since later conversions depend on
			// it.
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}

		determineStandardFieldTypeMappings();
	}

	/** Add field type information for standard (non-custom) fields. */
	private void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	private void checkCustomFields() {
		for (String fieldName : customFields.extractFirstList()) {
			// Unknown custom fields only log a warning; they are left out of queries and convert
			// to null values.
			if (getFieldReferenceName(fieldName) == null) {
				LOGGER.warn(String.format("The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		// Takes the later of the two limits, e.g. last scan 1000 and lower bound 500 gives 1000,
		// so no item is fetched twice across scans.
		long afterTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);

		List<String> ids = getWorkItemIds(afterTimestamp, 0);

		// Ids are sent in batches of 150 joined by commas, e.g. 400 ids become three requests of
		// 150, 150 and 100, which keeps each request's id list bounded.
		Iterator<List<String>> iterator = Iterators.partition(ids.iterator(), 150);
		PairList<T, String> issues = new PairList<>();
		while (iterator.hasNext()) {
			String idString = String.join(",", iterator.next());
			try {
				List<TfsWorkItem> workItems;
				// With relations the full work item is requested without the field list, so custom
				// fields come from whatever the server returns.
				if (shouldFetchRelations()) {
					workItems = workItemRestClient.getWorkItemsWithRelations(idString).getWorkItems();
				} else {
					workItems = workItemRestClient.getWorkItems(idString, getFieldsQueryString()).getWorkItems();
				}
				// The id query may return items at or before the boundary; only items strictly
				// newer than afterTimestamp are converted, so an item updated exactly at the
				// boundary is skipped.
				workItems = workItems.stream().filter(item -> item.getUpdatedOnTimestamp() > afterTimestamp).toList();
				issues.addAll(retrieveConvertedIssueHistory(workItems, lastScanTimestamp, startTimestamp));
			} catch (ServiceCallException _e) {
				throw new BugTrackerException("Retrieving the work items from the repository failed.", _e);
			}
		}

		// Additional items are added after the batches, and cleanup deletions are computed only
		// after all updates are collected.
		issues = withAdditionalUpdatedItems(lastScanTimestamp, issues);
		return resultBuilder().addItemsWithAuthor(issues).addDeletions(performCleanupIfNecessary()).build();
	}

	private Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		return new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), connectorId, cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(), () -> {
					try {
						// Passing -1 as timestamp asks for every matching id regardless of update
						// time, giving the full set of ids the cleaner compares against stored
						// items.
						return new HashSet<>(getWorkItemIds(-1, 0));
					} catch (BugTrackerException _e) {
						// The supplier cannot throw checked exceptions, so the BugTrackerException
						// is rethrown unchecked and still reaches callers of this method.
						throw sneakyThrow(_e);
					}
				});
	}

	/**
	 * Queries TFS for the work item ids that are included by this synchronizer. If
	 * {@code afterTimestamp > 0} only those work items that have been updated
	 * after {@code afterTimestamp} are returned.
	 *
	 * <p>
	 * To get older ids when the result limit of a query is reached, set
	 * {@code olderThanId} to a non zero value.
	 */
	private List<String> getWorkItemIds(long afterTimestamp, long olderThanId) throws BugTrackerException {
		return getWorkItemIds(projects, filterParameters, getItemTypes(), Collections.singletonList("id"),
				afterTimestamp, olderThanId, workItemRestClient);
	}

	/**
	 * Queries TFS for the work items defined by the given parameters.
	 *
	 * @param projects                    The projects to which the analysis should
	 *                                    regard the work items
	 * @param filterParameters            The parameters that define a TFS wiql work
	 *                                    item filter to apply.
	 * @param workItemTypesToSynchronize  A set containing all work item types to
	 *                                    synchronize. If this set is empty, all work
	 *                                    items (of all types) will be synchronized.
	 * @param fields                      The list of all fields that should appear
	 *                                    in this query.
	 * @param afterTimestamp              If set to time stamp, only items whose
	 *                                    last update is more recent are returned.
	 *                                    Use 0 to receive all matching work items.
	 * @param olderThanId                 If not 0, used to query the work items
	 *                                    older than the one with this id.
	 * @param workItemRestClient          The REST client to fetch work items to.
	 * @return The TFS work item ids as strings.
	 */
	@VisibleForTesting
	protected static List<String> getWorkItemIds(Set<String> projects, TfsWorkItemFilterParameters filterParameters,
			Set<String> workItemTypesToSynchronize, List<String> fields, long afterTimestamp, long olderThanId,
			IWorkItemRestClient workItemRestClient) throws BugTrackerException {
		EntryMessage entryMessage = LOGGER.traceEntry(
				"getWorkItemIds(projects={}, filterParameters={}, itemTypes={}, fields={}, afterTimestamp={}, olderThanId={}, workItemRestClient={})",
				projects, filterParameters, workItemTypesToSynchronize, fields, afterTimestamp, olderThanId,
				workItemRestClient);

		String wiql = TfsWiqlHelper.createWiqlQueryString(afterTimestamp, olderThanId, projects, filterParameters,
				workItemTypesToSynchronize, fields);
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		List<String> ids;
		try {
			ids = workItemRestClient.getWorkItemIds(query).getWorkItemIds();
			LOGGER.debug("Retrieved {} work items for wiql query {}", ids.size(), wiql);

			// the result limit may have been reached, so there may be more items. We
			// continue with queries for work items older than the oldest received id. This
			// may result in some ids queried multiple times, but that is fine. It does not
			// corrupt the results.
			if (ids.size() == 19999 && !ids.get(ids.size() - 1).equals("0")) {
				String oldestId = ids.get(ids.size() - 1);
				// Recursion continues until a page is shorter than the cap, so the list may hold
				// duplicate ids across pages.
				ids.addAll(getWorkItemIds(projects, filterParameters, workItemTypesToSynchronize, fields, 0,
						Long.parseLong(oldestId), workItemRestClient));
			}
		} catch (ServiceCallException _e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", _e);
		}
		return LOGGER.traceExit(entryMessage, ids);
	}

	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();
		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		// Resolved custom fields come first, then the fixed fields; a field in both lists appears
		// twice.
		fields.addAll(Arrays.asList(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS));
		return StringUtils.concat(fields, ",");
	}

	private String getFieldReferenceName(String nameOrReferenceName) {
		// Reference names are checked first, so a value that is both a display name and a
		// reference name is returned unchanged.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			// when the second value exists in our mapping, it is already a field reference
			// name
			return nameOrReferenceName;
		} else if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		}
		// Unknown fields yield null; callers skip them in the query and store null as their value.
		return null;
	}

	/**
	 * Converts the raw work items to issues, including their history. For new
	 * issues, the state at the lower import boundary is included as well.
	 */
	private PairList<T, String> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems, long lastScanTimestamp,
			long startTimestamp) throws BugTrackerException, StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("retrieveConvertedIssueHistory(workItems={}, lastScanTimestamp={})",
				workItems, lastScanTimestamp);

		// Without history only the current state is converted; revisions and the pseudo start
		// state are not fetched.
		if (!includeHistory) {
			PairList<T, String> result = workItems.stream()
					.filter(item -> item.getUpdatedOnTimestamp() > lastScanTimestamp).map(this::convertIssue)
					.collect(PairList.toPairList());
			return LOGGER.traceExit(entryMessage, result);
		}

		Set<String> newIssues = filterToUnknownIssuesByExternalId(CollectionUtils.map(workItems, TfsWorkItem::getId));

		PairList<T, String> result = new PairList<T, String>();

		for (TfsWorkItem workItem : workItems) {
			List<TfsWorkItem> revisions = getRevisionsForWorkItem(workItem);

			boolean isNew = newIssues.contains(workItem.getId());

			long boundaryTimestamp = determineBoundaryTimestamp(lastScanTimestamp, startTimestamp, isNew);
			Optional<TfsWorkItem> lowerBoundary = Optional.empty();

			// We include the state of the work item at the lower timestamp boundary so that
			// updates in
			// the future have and old values for changes. This is different for issues with
			// a known start
			// and those with entirely new ones. For the latter we need a pseudo start state
			// that is
			// set to the last revision before the most recent issue update before the last
			// import
			// boundary. This isn't necessary for issues with a known start, as they were
			// reported
			// by a previous import and all information about their relevant start state
			// is
			// already in the storage.
			if (isNew) {
				// For new issues the newest revision strictly before the boundary becomes a pseudo
				// start state; empty if every revision is at or after the boundary.
				lowerBoundary = revisions.stream()
						.filter(revision -> revision.getUpdatedOnTimestamp() < boundaryTimestamp)
						.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			}

			for (TfsWorkItem revision : revisions) {
				// we skip all revisions that happened before the last boundary, as they have
				// already been imported
				// in a previous step
				if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
					continue;
				}
				result.add(convertIssue(revision));
			}

			// The start state is stamped with the boundary timestamp instead of its own, so it
			// sorts at the import boundary rather than at its real change time.
			lowerBoundary.ifPresent(tfsWorkItem -> result.add(convertIssue(tfsWorkItem, boundaryTimestamp)));
		}

		return LOGGER.traceExit(entryMessage, result);
	}

	/**
	 * Determines the lower boundary timestamp for the import.
	 */
	protected abstract long determineBoundaryTimestamp(long lastScanTimestamp, long startTimestamp, boolean isNew);

	/** Requests the revisions and deduplicates equal.updated timestamps. */
	private List<TfsWorkItem> getRevisionsForWorkItem(TfsWorkItem workItem) throws BugTrackerException {
		List<TfsWorkItem> allRevisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());

		// Deduplicate timestamps and take the entry with the most recent revision number
		Map<Long, TfsWorkItem> deduplicatedItems = new LinkedHashMap<>();
		for (TfsWorkItem revision : allRevisions) {
			// Revisions sharing one updated timestamp collapse to the one with the highest
			// revision number; LinkedHashMap keeps the order in which each timestamp first
			// appeared.
			deduplicatedItems.merge(revision.getUpdatedOnTimestamp(), revision, (r1, r2) -> {
				return r1.getRevisionNumber() > r2.getRevisionNumber() ? r1 : r2;
			});
		}

		return new ArrayList<>(deduplicatedItems.values());
	}

	private String getExpandOption() {
		if (shouldFetchRelations()) {
			return "relations";
		}

		// null means no expand option is passed to the revision fetcher.
		return null;
	}

	/**
	 * Adds an additional updated items from the repository to the give update
	 * results. This can be used to get additionally updated work items, which do
	 * not show up in the standard query.
	 */
	protected PairList<T, String> withAdditionalUpdatedItems(long lastScanTimestamp, PairList<T, String> issueUpdates)
			throws BugTrackerException, StorageException {
		// Returns the updates unchanged; subclasses may add items the standard query misses.
		return issueUpdates;
	}

	/** Whether to fetch relations in work item meta data scans or not. */
	protected abstract boolean shouldFetchRelations();

	/** Converts a single {@link TfsWorkItem} object to a Melnevo issue */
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
		// 0 means no override, so a boundary timestamp of 0 or less leaves the revision's own
		// timestamp in place.
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}
		boolean closed = closedStates.contains(status);
		String issueUrl = issue.createWorkItemLink(getUrl());

		List<String> additionalFieldNames = customFields.extractFirstList();
		// The work item type is always stored as an additional field, even when not configured as
		// a custom field, since createIssue receives its value.
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}

		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);
		String parentId = issue.getParentId();
		MelnevoIssue melnevoIssue = new MelnevoIssue(new MelnevoIssueId(connectorId, id), subject, assignee,
				author, description, created, updated, status, closed, issueUrl, additionalFieldNames,
				additionalFieldValues, parentId);
		return new Pair<>(createIssue(melnevoIssue, issue, getAdditionalFieldValue(issue, WORK_ITEM_TYPE_FIELD_NAME)),
				issue.getChangedBy());
	}

	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames, fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);

		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		} else {
			return null;
		}
	}

	/** Creates the melnevo issue and fills the domain specific fields. */
	protected abstract T createIssue(MelnevoIssue issue, TfsWorkItem workItem, String workItemType);

	/**
	 * Returns the work item types to synchronize, or an empty set if all should be
	 * used.
	 */
	protected abstract Set<String> getItemTypes();

	/** Rethrows the given throwable without declaring it as checked exception. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The unchecked cast to E is erased at runtime, so the checked exception passes through
		// unchanged while callers such as a Supplier lambda need not declare it; the return type
		// only lets callers write "throw sneakyThrow(e)".
		throw (E) thrown;
	}
}
