package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.FieldDiff;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestRevisionCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;

/** Provides the change history for polarion work items. */
public class PolarionWorkItemHistoryProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IssueIndexBase<SpecItem> previousSpecItemIndex;
	private final PolarionLatestRevisionCacheSupport latestRevisionCacheSupport;
	private final PolarionServiceClient polarionClient;
	private final String workItemBaseUrl;
	private final PolarionImportConfiguration configuration;
	private final PolarionExternalElementCache elementCache;
	private final IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder;

	public PolarionWorkItemHistoryProvider(IssueIndexBase<SpecItem> previousSpecItemIndex,
			SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex, PolarionServiceClient polarionClient,
			String workItemBaseUrl, PolarionImportConfiguration configuration, PolarionExternalElementCache elementCache,
			IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder) {
		this.previousSpecItemIndex = previousSpecItemIndex;
		this.elementCache = elementCache;
		this.resultBuilder = resultBuilder;
		this.latestRevisionCacheSupport = new PolarionLatestRevisionCacheSupport(specItemLatestRevisionCacheIndex,
				configuration.getConnectorId());
		this.polarionClient = polarionClient;
		this.workItemBaseUrl = workItemBaseUrl;
		this.configuration = configuration;
	}

	/**
	 * Retrieves the history for all new or updated work items, generates the {@link SpecItem}s with associated history
	 * for the Melnevo index and saves them.
	 */
	public Set<LinkedWorkItemChange> createOrUpdateWorkItemHistories(List<WorkItem> workItems,
			Map<String, String> possibleStatuses)
			throws StorageException, InterruptedException {
		// The pool is created per call and shut down in finally, so worker threads do not outlive
		// one import run, even on failure.
		ExecutorService executorService = buildExecutorService();
		try {
			Map<String, String> latestRevisionById = latestRevisionCacheSupport.retrieveLatestKnownRevisions(workItems);
			Set<LinkedWorkItemChange> linkedWorkItemChanges = createOrUpdateWorkItemHistories(workItems, possibleStatuses,
					latestRevisionById, executorService);
			// Revisions are stored only after all tasks have been awaited; if an exception escapes
			// first, nothing is stored and the next run starts again from the old revisions.
			latestRevisionCacheSupport.storeLatestKnownRevisions(latestRevisionById);
			return linkedWorkItemChanges;
		} finally {
			executorService.shutdown();
		}
	}

	/**
	 * Returns the linked work item changes found in the new revisions; tasks that failed
	 * contribute none.
	 */
	private Set<LinkedWorkItemChange> createOrUpdateWorkItemHistories(List<WorkItem> workItems,
			Map<String, String> possibleStatuses, Map<String, String> latestRevisionById,
			ExecutorService executorService)
			throws InterruptedException, StorageException {
		// Process all WorkItems
		Map<WorkItemHistoryRetrievalTask, Future<?>> tasks = scheduleWorkItemHistoryRetrievalTasks(workItems, latestRevisionById, executorService, possibleStatuses);

		// Evaluate all results
		Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();
		for (Map.Entry<WorkItemHistoryRetrievalTask, Future<?>> taskEntry : tasks.entrySet()) {
			WorkItemHistoryRetrievalTask retrievalTask = taskEntry.getKey();
			try {
				// Await completion of the tasks and inspect potential errors
				taskEntry.getValue().get();
				additionalChangedWorkItems.addAll(retrievalTask.getAdditionalChangedWorkItems());
			} catch (ExecutionException e) {
				WorkItem item = retrievalTask.workItem;
				handleExecutionException(e, item);
				// We know a revision exists, but could not load it. To ensure we do not miss the latest revision, we create
				// a spec item from the latest known work item state.
				SpecItem latestItem = PolarionWorkToSpecItemResolvingUtils.buildSpecItem(item, configuration.getConnectorId(),
						possibleStatuses, workItemBaseUrl, configuration, elementCache);
				// The fallback spec item is stamped with the work item's last update time, so it
				// sorts as the newest state.
				resultBuilder.addItems(PairList.from(item.getUpdated().getTimeInMillis(),
						latestItem));
			}
			// Runs for failed tasks too: the task may already have raised its revision from
			// changes it read before failing, and that value is stored.
			latestRevisionById.put(retrievalTask.workItem.getId(), String.valueOf(retrievalTask.getLatestKnownRevision()));
		}

		return additionalChangedWorkItems;
	}

	private static void handleExecutionException(ExecutionException executionException, WorkItem item) {
		Throwable cause = executionException.getCause();
		String workItemUri = item.getUri();
		// Server errors are expected and only warned about; any other cause is logged as an error,
		// and in both cases processing goes on.
		if (cause instanceof PolarionServerException) {
			LOGGER.warn("Could not generate history for the work item {}. Skipping to next work item.", workItemUri,
					executionException);
		} else {
			LOGGER.error(
					"Unexpected failure, while generating history for work item {}. Skipping to next work item.",
					workItemUri, executionException);
		}
	}

	private @NonNull Map<WorkItemHistoryRetrievalTask, Future<?>> scheduleWorkItemHistoryRetrievalTasks(List<WorkItem> workItems,
			Map<String, String> latestRevisionById,
			ExecutorService executorService,
			Map<String, String> possibleStatuses) {
		Map<WorkItemHistoryRetrievalTask, Future<?>> tasks = new HashMap<>();
		for (WorkItem item : workItems) {
			// A work item without a cached revision gets -1, which is below every real revision,
			// so its whole history is loaded. The cached value must parse as an int or scheduling
			// fails.
			WorkItemHistoryRetrievalTask task = new WorkItemHistoryRetrievalTask(configuration,
					polarionClient, item, Integer.parseInt(latestRevisionById.getOrDefault(item.getId(), "-1")),
					(workItemInRevisions, createdWorkItems) -> resultBuilder
							.addItemsWithTimestampAndAuthor(PolarionWorkToSpecItemResolvingUtils
									.buildSpecItemsWithLastUpdatedTimestamp(workItemInRevisions, possibleStatuses, workItemBaseUrl,
											configuration, createdWorkItems, elementCache)));

			tasks.put(task, executorService.submit(task));
		}
		return tasks;
	}

	/**
	 * Pool grows from one thread up to MAXIMUM_PARALLELISM; threads are named after the connector
	 * and numbered from 0 so the logs show which import they belong to.
	 */
	private ExecutorService buildExecutorService() {
		AtomicInteger threadIndex = new AtomicInteger(0);
		return MoreExecutors.newCachedThreadPool(1, PolarionImportConfiguration.MAXIMUM_PARALLELISM,
				r -> new Thread(r, configuration.getConnectorId() + "-polarion-import-worker-"
						+ threadIndex.getAndIncrement()));
	}

	/**
	 * Generates the histories for all passed linked work item changes. Work items that are neither in
	 * {@code updatedSpecItemIds} nor already present in the index are skipped. The {@code updatedSpecItemIds} serves to
	 * fast search, if a {@link SpecItem} is, or will be available after the import.
	 *
	 * @param possibleStatuses         States in which items are stored in the underlying store.
	 * @param updatedSpecItemIds       Set of spec item IDs, which are present or will be made available.
	 * @param additionalChangedWorkItems  set of linked work item changes, for which history should be generated.
	 */
	public void generateLinkedWorkItemHistory(Map<String, String> possibleStatuses, Set<MelnevoIssueId> updatedSpecItemIds,
			Set<LinkedWorkItemChange> additionalChangedWorkItems)
			throws StorageException, InterruptedException {
		// All fetches are started before any result is awaited, so the requests can run
		// concurrently.
		Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> itemsInRevision = scheduleAdditionChangedWorkItemRetrievals(additionalChangedWorkItems);

		PairList<WorkItem, String> workItems = new PairList<>(itemsInRevision.size());
		for (Map.Entry<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> entry : itemsInRevision
				.entrySet()) {
			LinkedWorkItemChange additionalChangedWorkItem = entry.getKey();
			try {
				WorkItem itemInRevision = entry.getValue().getWithException();
				MelnevoIssueId linkedItemId = new MelnevoIssueId(configuration.getConnectorId(), itemInRevision.getId());

				// Linked items that are neither being imported nor already indexed are left out,
				// so no spec item is created only because of a link.
				if (updatedSpecItemIds.contains(linkedItemId)
						|| previousSpecItemIndex.getIssue(linkedItemId) != null) {
					// The item's update time is replaced with the time of the link change, so the
					// resulting spec item is dated at that change, not at the item's own last
					// update.
					itemInRevision.getUpdated().setTimeInMillis(additionalChangedWorkItem.changeTimestamp().toEpochMilli());

					workItems.add(itemInRevision, additionalChangedWorkItem.changeAuthor);
				}
			} catch (PolarionServerException | RuntimeException e) {
				LOGGER.warn("Could not generate work item history for linked work item {}, link will only be visible once the item was updated",
						additionalChangedWorkItem.workItemUri());
			}
		}

		resultBuilder.addItemsWithTimestampAndAuthor(PolarionWorkToSpecItemResolvingUtils
				.buildSpecItemsWithLastUpdatedTimestamp(workItems, possibleStatuses, workItemBaseUrl, configuration,
						Collections.emptyList(), elementCache));
	}

	private @NonNull Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> scheduleAdditionChangedWorkItemRetrievals(
			Set<LinkedWorkItemChange> additionalChangedWorkItems) {
		Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> itemsInRevision = new HashMap<>();
		for (LinkedWorkItemChange additionalChangedWorkItem : additionalChangedWorkItems) {
			// computeIfAbsent relies on the record's equality: duplicate changes with the same
			// URI, revision, time and author are fetched only once.
			itemsInRevision.computeIfAbsent(additionalChangedWorkItem,
					ignored -> polarionClient.getWorkItemInRevision(additionalChangedWorkItem.workItemUri(),
							additionalChangedWorkItem.revision(), configuration.getAllFieldIdsToBeFetched()));
		}
		return itemsInRevision;
	}

	/**
	 * Containing the necessary information about a change of a linked work item.
	 *
	 * @param workItemUri     URI of the work item for which the change occurred.
	 * @param revision        Revision outlining the change revision.
	 * @param changeTimestamp Timestamp of the change.
	 * @param changeAuthor    The user who made the change.
	 */
	public record LinkedWorkItemChange(String workItemUri, String revision, Instant changeTimestamp, String changeAuthor) {
	}

	/**
	 * Loads the revisions of one work item newer than its known revision and hands them to the
	 * result consumer. call and the getters are synchronized so the evaluating thread sees the
	 * revision and link changes written by the worker.
	 */
	private static class WorkItemHistoryRetrievalTask implements Callable<Void> {

		private final PolarionImportConfiguration configuration;
		private final PolarionServiceClient polarionClient;
		private final WorkItem workItem;
		private int latestKnownRevision;
		private final Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();
		private final BiConsumerWithTwoExceptions<PairList<WorkItem, String>, List<WorkItem>, InterruptedException, StorageException> resultConsumer;

		private WorkItemHistoryRetrievalTask(PolarionImportConfiguration configuration, PolarionServiceClient polarionClient,
				WorkItem workItem, int latestKnownRevision,
				BiConsumerWithTwoExceptions<PairList<WorkItem, String>, List<WorkItem>, InterruptedException, StorageException> resultConsumer) {
			this.configuration = configuration;
			this.polarionClient = polarionClient;
			this.workItem = workItem;
			this.latestKnownRevision = latestKnownRevision;
			this.resultConsumer = resultConsumer;
		}

		@Override
		public synchronized Void call() throws InterruptedException, PolarionServerException, StorageException {
			String workItemUri = workItem.getUri();

			List<Change> workItemHistory = getWorkItemHistory(workItemUri);
			Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests = getWorkItemsForChange(workItemHistory,
					workItemUri);

			PairList<WorkItem, String> workItemInRevisions = new PairList<>();
			List<WorkItem> createdWorkItems = new ArrayList<>();
			collectWorkItemRevisions(openRequests, workItemInRevisions, createdWorkItems);

			// If no revision is known yet but a history exists, the current state is recorded for the latest change.
			if (latestKnownRevision < 0 && !workItemHistory.isEmpty()) {
				Change latestChange = Objects.requireNonNull(CollectionUtils.getLast(workItemHistory));

				// Ensures that if no diffs are evaluated the correct timestamp of the latest version is considered.
				workItemInRevisions.add(workItem, latestChange.getUser());

				// Stops the next import from reading this history again from the start.
				latestKnownRevision = Integer.parseInt(latestChange.getRevision());
			}
			ensureLatestRevisionIsPresent(workItem, workItemInRevisions);

			resultConsumer.accept(workItemInRevisions, createdWorkItems);

			return null;
		}

		private List<Change> getWorkItemHistory(String workItemUri) throws InterruptedException, PolarionServerException {
			return polarionClient
					.getWorkItemChangeHistory(workItemUri, configuration.getCustomFieldConfiguration().getIgnoredFields())
					.getWithException();
		}

		private Map<Change, FutureWithException<WorkItem, PolarionServerException>> getWorkItemsForChange(List<Change> changes,
				String workItemUri) {
			Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests = new LinkedHashMap<>();
			for (Change change : changes) {
				// The field is passed in, not a later value, but it only changes in
				// collectWorkItemRevisions, which runs after this loop.
				if (shouldSkipChange(latestKnownRevision, change)) {
					continue;
				}
				// LinkedHashMap keeps the history order, so collectWorkItemRevisions sees
				// revisions in that order and the last one becomes the known revision.
				openRequests.put(change, polarionClient.getWorkItemInRevision(workItemUri, change.getRevision(),
						configuration.getAllFieldIdsToBeFetched()));

				// we check here, whether any of the changed fields might require us to do a deeper analysis
				investigateFieldChanges(change);
			}
			return openRequests;
		}

		private void collectWorkItemRevisions(
				Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests,
				PairList<WorkItem, String> workItemInRevisions, List<WorkItem> createdWorkItems)
				throws InterruptedException, PolarionServerException {
			for (Map.Entry<Change, FutureWithException<WorkItem, PolarionServerException>> openRequest : openRequests
					.entrySet()) {
				Change change = openRequest.getKey();
				WorkItem workItemInRevision = openRequest.getValue().getWithException();
				workItemInRevisions.add(workItemInRevision, change.getUser());
				if (change.isCreation()) {
					createdWorkItems.add(workItemInRevision);
				}
				// Each successful fetch raises the revision, so a failure on a later change keeps
				// the last one fully read.
				latestKnownRevision = Integer.parseInt(change.getRevision());
			}
		}

		private boolean shouldSkipChange(int latestKnownRevision, Change change) {
			// A change is skipped if it is at or below the known revision, or dated before the
			// configured initial timestamp. Example: known revision 120 skips revisions 118 and
			// 120 and keeps 125.
			return latestKnownRevision >= Integer.parseInt(change.getRevision()) || change.getDate().getTime().toInstant()
					.isBefore(configuration.getInitialTimestamp());
		}

		private void investigateFieldChanges(Change change) {
			for (FieldDiff diff : change.getDiffs()) {
				if (EPolarionDefaultWorkItemField.LINKED_WORK_ITEMS.getPolarionFieldName().equals(diff.getFieldName())) {
					// Both added and removed links count, since either changes the linked item's
					// view; only roles in the resolved include map are kept.
					Stream.of(diff.getAdded(), diff.getRemoved())
							.flatMap(Arrays::stream)
							.filter(LinkedWorkItem.class::isInstance)
							.map(LinkedWorkItem.class::cast)
							.filter(linkedWorkItem -> configuration.getResolvedIncludedPolarionWorkItemLinkRoles()
									.containsKey(linkedWorkItem.getRole().getId()))
							.map(LinkedWorkItem::getWorkItemURI)
							.map(wiu -> new LinkedWorkItemChange(wiu, change.getRevision(),
									change.getDate().toInstant(),
									change.getUser()))
							.forEach(additionalChangedWorkItems::add);
				}
			}
		}

		private void ensureLatestRevisionIsPresent(WorkItem workItem, PairList<WorkItem, String> workItemInRevisions) {
			// workItemInRevisions will be empty, if the latest known revision of the database does not exist anymore in the
			// polarion data.

			if (workItemInRevisions.isEmpty() ||
					// We need to ensure, that the resulting spec item contains the latest content in the index,
					// even if that was creating from a revision before our first import.
					// This might happen, when a work item is modified but did not detect a revision since.
					Objects.requireNonNull(CollectionUtils.getLast(workItemInRevisions.getFirstList())).getUpdated()
							.before(workItem.getUpdated())) {
				// The null author marks an entry that comes from the current state and not from a
				// specific change.
				workItemInRevisions.add(workItem, null);
			}
		}

		private synchronized int getLatestKnownRevision() {
			return latestKnownRevision;
		}

		private synchronized Set<LinkedWorkItemChange> getAdditionalChangedWorkItems() {
			return additionalChangedWorkItems;
		}
	}
}
