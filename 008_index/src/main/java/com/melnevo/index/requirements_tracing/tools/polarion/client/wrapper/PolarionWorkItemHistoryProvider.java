/*
 * Builds the revision history of Polarion work items as spec items, with one background task per
 * work item. createOrUpdateWorkItemHistories reads the last revision already processed for each
 * item from the cache and runs a WorkItemHistoryRetrievalTask per item on a thread pool. Once all
 * tasks are done, it writes the advanced revisions back. Each task fetches the item's change list
 * and requests the item in every change that is newer than the known revision and not before the
 * configured initial timestamp. It passes those versions to the shared result builder. Link
 * additions and removals seen in those changes come back as LinkedWorkItemChange records, which
 * generateLinkedWorkItemHistory then fetches and adds as versions of the partner items.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfTns3FieldDiff;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfXsdAnyType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Change;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.FieldDiff;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedWorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestRevisionCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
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

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.jspecify.annotations.NonNull;

/**
 * Provides the workitem history, i.e., the revisions a workitem went through
 * since the configured initial timestamp. Therefore, each workitem of a given
 * list of workitems is checked for changes. If a change is found, the previous
 * version of that workitem is requested from Polarion and added to the result.
 */
public class PolarionWorkItemHistoryProvider {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Built when the class is initialised; if no DatatypeFactory implementation is available, the
	 * IllegalStateException makes loading this class fail. It turns a change Instant into the XML
	 * calendar that WorkItem.setUpdated takes.
	 */
	private static final DatatypeFactory DATATYPE_FACTORY = createDatatypeFactory();

	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy;
	private final PolarionLatestRevisionCacheSupport latestRevisionCacheSupport;
	private final PolarionServiceClient polarionClient;
	private final String workItemBaseUrl;
	private final PolarionImportConfiguration configuration;
	private final PolarionExternalElementCache elementCache;
	/**
	 * Receives every spec item produced here; it is written to from the worker threads through
	 * each task's result consumer as well as from the calling thread.
	 */
	private final WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder;

	private static DatatypeFactory createDatatypeFactory() {
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException("Failed to create DatatypeFactory", e);
		}

	}

	public PolarionWorkItemHistoryProvider(IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy,
										   SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
										   PolarionServiceClient polarionClient, String workItemBaseUrl,
										   PolarionImportConfiguration configuration,
										   PolarionExternalElementCache elementCache,
										   WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder) {
		this.changeRetrieverStrategy = changeRetrieverStrategy;
		this.elementCache = elementCache;
		this.resultBuilder = resultBuilder;
		// Cache access is bound to the connector id from the configuration, so revisions are kept
		// per connector.
		this.latestRevisionCacheSupport = new PolarionLatestRevisionCacheSupport(specItemLatestRevisionCacheIndex,
				configuration.getConnectorId());
		this.polarionClient = polarionClient;
		this.workItemBaseUrl = workItemBaseUrl;
		this.configuration = configuration;
	}

	/**
	 * Creates {@link com.melnevo.wia.SpecItem}s for all old revisions of the
	 * passed {@link WorkItem}s and adds them to the
	 * {@link WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder}. Returns the
	 * changes to linked work items found in the histories.
	 * <p>
	 * The method also takes care of updating the {@link SpecItemLatestRevisionCacheIndex}.
	 */
	public Set<LinkedWorkItemChange> createOrUpdateWorkItemHistories(List<WorkItem> workItems, Map<String, String> possibleStatuses) throws StorageException, InterruptedException {
		// A new pool on each call; the finally block shuts it down even when loading, processing
		// or storing revisions throws. shutdown does not wait, but by then every task future has
		// been awaited unless an exception cut the loop short.
		ExecutorService executorService = buildExecutorService();
		try {
			// Maps work item id to the last processed revision as a string; ids missing from the
			// map are treated as unknown later on.
			Map<String, String> latestRevisionById = latestRevisionCacheSupport.retrieveLatestKnownRevisions(workItems);

			Set<LinkedWorkItemChange> linkedWorkItemChanges = createOrUpdateWorkItemHistories(workItems, possibleStatuses, latestRevisionById, executorService);

			// Only reached when every task was awaited; an InterruptedException or
			// StorageException skips storing, so the cache keeps its old revisions and the next
			// run fetches the same changes again.
			latestRevisionCacheSupport.storeLatestKnownRevisions(latestRevisionById);
			return linkedWorkItemChanges;
		} finally {
			executorService.shutdown();
		}
	}

	private Set<LinkedWorkItemChange> createOrUpdateWorkItemHistories(List<WorkItem> workItemChunk, Map<String, String> possibleStatuses, Map<String, String> latestRevisionById, ExecutorService executorService) throws InterruptedException, StorageException {
		Map<WorkItemHistoryRetrievalTask, Future<?>> tasks = scheduleWorkItemHistoryRetrievalTasks(workItemChunk, latestRevisionById, executorService, possibleStatuses);

		Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();

		for (Map.Entry<WorkItemHistoryRetrievalTask, Future<?>> taskEntry : tasks.entrySet()) {
			WorkItemHistoryRetrievalTask retrievalTask = taskEntry.getKey();
			try {
				// Blocks until that task ends; the tasks run in parallel, and this loop only waits
				// for them one at a time in the map's iteration order, which HashMap leaves
				// unspecified.
				taskEntry.getValue().get();
				additionalChangedWorkItems.addAll(retrievalTask.getAdditionalChangedWorkItems());
			} catch (ExecutionException e) {
				WorkItem item = retrievalTask.workItem;
				handleExecutionException(e, item);
				// A failed task contributes no history; instead the item's current version is
				// added, stamped with its updated time and without an author, so the item still
				// appears in the result.
				SpecItem latestItem = PolarionWorkToSpecItemResolvingUtils.buildSpecItem(item,
						configuration.getConnectorId(), possibleStatuses, workItemBaseUrl, configuration, elementCache);
				resultBuilder.addItems(PairList.from((long) item.getUpdated().toGregorianCalendar().getTimeInMillis(), latestItem));
			}
			// Also runs for failed tasks: the stored value is whatever revision the task had
			// reached, which is its starting value, e.g. -1 for an unknown item, if it failed
			// before collecting any change.
			latestRevisionById.put(retrievalTask.workItem.getId(), String.valueOf(retrievalTask.getLatestKnownRevision()));
		}
		return additionalChangedWorkItems;
	}

	private static void handleExecutionException(ExecutionException executionException, WorkItem item) {
		Throwable cause = executionException.getCause();
		String workItemUri = item.getUri();
		// Polarion server failures are logged as warnings and any other cause as an error; in both
		// cases the caller's loop goes on with the next task.
		if (cause instanceof PolarionServerException) {
			LOGGER.warn(
					"Could not generate history for the work item {}. Skipping to next work item.", workItemUri,
					executionException
			);
		} else {
			LOGGER.error(
					"Unexpected failure, while generating history for work item {}. Skipping to next work item.",
					workItemUri, executionException
			);
		}
	}

	private @NonNull Map<PolarionWorkItemHistoryProvider.WorkItemHistoryRetrievalTask, Future<?>> scheduleWorkItemHistoryRetrievalTasks(List<WorkItem> workItemChunk,
																																			Map<String, String> latestRevisionById,
																																			ExecutorService executorService,
																																			Map<String, String> possibleStatuses) {
		Map<WorkItemHistoryRetrievalTask, Future<?>> tasks = new HashMap<>();
		for (WorkItem item : workItemChunk) {
			// Unknown ids default to -1, which is below every non-negative revision, so all
			// changes not before the initial timestamp are fetched. Example: a cached "42" means
			// changes up to revision 42 are skipped.
			WorkItemHistoryRetrievalTask task = new WorkItemHistoryRetrievalTask(configuration, polarionClient, item, Integer.parseInt(latestRevisionById.getOrDefault(item.getId(), "-1")), ((workItemInRevisions, createdWorkItems) -> {
				// Runs on the worker thread at the end of call(), turning the collected versions
				// with their authors, plus the created ones, into spec items.
				resultBuilder.addItemsWithTimestampAndAuthor(PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(workItemInRevisions, possibleStatuses, workItemBaseUrl, configuration, createdWorkItems, elementCache));
			}));
			// Tasks do not override equals or hashCode, so each is its own key; a work item listed
			// twice gets two tasks, and whichever revision is written back last wins.
			tasks.put(task, executorService.submit(task));
		}
		return tasks;
	}

	private ExecutorService buildExecutorService() {
		// Numbers the worker threads from 0 within this pool, e.g.
		// "<connectorId>-polarion-import-worker-0".
		AtomicInteger threadIndex = new AtomicInteger(0);
		return MoreExecutors.newCachedThreadPool(
				1,
				PolarionImportConfiguration.MAXIMUM_PARALLELISM,
				r -> new Thread(r, configuration.getConnectorId() + "-polarion-import-worker-" + threadIndex.getAndIncrement())
		);
	}

	/**
	 * Creates {@link com.melnevo.wia.SpecItem}s for all the additionally changed (linked) work items,
	 * fetched in the revision of the respective {@link LinkedWorkItemChange}. Only linked work items that
	 * were updated or are already known are considered.
	 */
	public void generateLinkedWorkItemHistory(Map<String, String> possibleStatuses, Set<MelnevoIssueId> updatedSpecItemIds, Set<LinkedWorkItemChange> additionalChangedWorkItems) throws StorageException, InterruptedException {
		// All revision requests are issued before any is awaited, so they may complete while
		// earlier ones are still being read below.
		Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> itemsInRevision = scheduleAdditionChangedWorkItemRetrievals(additionalChangedWorkItems);
		PairList<WorkItem, String> workItems = new PairList<>(itemsInRevision.size());

		for (var entry :
				itemsInRevision.entrySet()) {
			LinkedWorkItemChange additionalChangedWorkItem = entry.getKey();
			try {
				WorkItem itemInRevision = entry.getValue().getWithException();
				MelnevoIssueId linkedItemId = new MelnevoIssueId(configuration.getConnectorId(), itemInRevision.getId());

				// filter for linked items that should be updated or are already known in Melnevo
				if (!updatedSpecItemIds.contains(linkedItemId) && !changeRetrieverStrategy.getAllKnownIds().contains(linkedItemId)) {
					continue;
				}

				// we need to set the updated time, so it matches the time of the revision that we fetched.
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis(additionalChangedWorkItem.changeTimestamp.toEpochMilli());
				itemInRevision.setUpdated(DATATYPE_FACTORY.newXMLGregorianCalendar(gc));
				// The author paired with this version is the user who changed the link, not the
				// partner item's own last editor.
				workItems.add(itemInRevision, additionalChangedWorkItem.changeAuthor);
			} catch (PolarionServerException | RuntimeException e) {
				// A failed fetch or a runtime error skips only this linked item; the others are
				// still added.
				LOGGER.warn("Could not generate work item history for linked work item {}, link will only be visible once the item was updated", additionalChangedWorkItem.workItemUri);
			}
		}

		// All kept versions go to the builder in one call with an empty created list, so none is
		// treated as a creation.
		resultBuilder.addItemsWithTimestampAndAuthor(PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(workItems, possibleStatuses, workItemBaseUrl, configuration, Collections.emptyList(), elementCache));
	}

	private @NonNull Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> scheduleAdditionChangedWorkItemRetrievals(Set<LinkedWorkItemChange> additionalChangedWorkItems) {
		Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> itemsInRevision = new HashMap<>();
		for (LinkedWorkItemChange additionalChangedWorkItem : additionalChangedWorkItems) {
			// LinkedWorkItemChange is a record, so equality covers all four components; the same
			// item changed in two revisions yields two requests, while exact duplicates were
			// already merged by the set.
			itemsInRevision.computeIfAbsent(additionalChangedWorkItem, ignored ->
					polarionClient.getWorkItemInRevision(additionalChangedWorkItem.workItemUri(), additionalChangedWorkItem.revision(), configuration.getAllFieldIdsToBeFetched()));
		}
		return itemsInRevision;
	}

	/**
	 * One link addition or removal seen in a change: the partner item's URI, plus the revision,
	 * time and author of the change that touched the link.
	 */
	public record LinkedWorkItemChange(String workItemUri, String revision, Instant changeTimestamp,
									   String changeAuthor) {
	}

	/**
	 * Holds mutable per-item state: latestKnownRevision advances as revisions are collected, and
	 * additionalChangedWorkItems fills while changes are inspected. The caller reads both after
	 * the future completes.
	 */
	private static class WorkItemHistoryRetrievalTask implements Callable<Void> {
		private final PolarionImportConfiguration configuration;
		private final PolarionServiceClient polarionClient;
		private final WorkItem workItem;
		private int latestKnownRevision;
		private final Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();
		private final BiConsumerWithTwoExceptions<PairList<WorkItem, String>, List<WorkItem>, InterruptedException, StorageException> resultConsumer;

		private WorkItemHistoryRetrievalTask(PolarionImportConfiguration configuration, PolarionServiceClient polarionClient, WorkItem workItem, int latestKnownRevision, BiConsumerWithTwoExceptions<PairList<WorkItem, String>, List<WorkItem>, InterruptedException, StorageException> resultConsumer) {
			this.configuration = configuration;
			this.polarionClient = polarionClient;
			this.workItem = workItem;
			this.latestKnownRevision = latestKnownRevision;
			this.resultConsumer = resultConsumer;
		}

		@Override
		synchronized public Void call() throws InterruptedException, PolarionServerException, StorageException {
			String workItemUri = workItem.getUri();

			List<Change> workItemHistory = getWorkItemHistory(workItemUri);
			// Requests every needed revision before waiting for any, in history order, which the
			// LinkedHashMap keeps.
			Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests = getWorkItemsForChange(workItemHistory, workItemUri);

			// Collect the retrieved workitems in revisions
			PairList<WorkItem, String> workItemInRevisions = new PairList<>();
			List<WorkItem> createdWorkItems = new ArrayList<>();
			// Throws on the first failed revision request, leaving later results unread and the
			// consumer uncalled.
			collectWorkItemRevisions(openRequests, workItemInRevisions, createdWorkItems);

			// If we have not yet retrieved any workitems, handle the current item
			if (latestKnownRevision < 0 && !workItemHistory.isEmpty()) {
				Change latestChange = Objects.requireNonNull(CollectionUtils.getLast(workItemHistory));
				workItemInRevisions.add(workItem, latestChange.getUser());
				latestKnownRevision = Integer.parseInt(latestChange.getRevision());
			}

			ensureLatestRevisionIsPresent(workItem, workItemInRevisions);

			resultConsumer.accept(workItemInRevisions, createdWorkItems);
			return null;
		}

		private List<Change> getWorkItemHistory(String workItemUri) throws InterruptedException, PolarionServerException {
			// The configured ignored fields are passed with the URI to the history request; the
			// call blocks until the history arrives.
			return polarionClient.getWorkItemChangeHistory(workItemUri, configuration.getCustomFieldConfiguration().getIgnoredFields()).getWithException();
		}

		private Map<Change, FutureWithException<WorkItem, PolarionServerException>> getWorkItemsForChange(List<Change> changes, String workItemUri) {
			Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests = new LinkedHashMap<>();
			for (Change change : changes) {
				if (shouldSkipChange(latestKnownRevision, change)) {
					continue;
				}

				openRequests.put(change, polarionClient.getWorkItemInRevision(workItemUri, change.getRevision(), configuration.getAllFieldIdsToBeFetched()));
				// Only changes that were not skipped are searched for link changes.
				investigateFieldChanges(change);
			}
			return openRequests;
		}

		private void collectWorkItemRevisions(Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests, PairList<WorkItem, String> workItemInRevisions, List<WorkItem> createdWorkItems) throws InterruptedException, PolarionServerException {
			for (var openRequest : openRequests.entrySet()) {
				Change change = openRequest.getKey();
				WorkItem workItemInRevision = openRequest.getValue().getWithException();
				workItemInRevisions.add(workItemInRevision, change.getUser());
				if (change.isCreation()) {
					createdWorkItems.add(workItemInRevision);
				}
				// track the revision of the latest collected change
				latestKnownRevision = Integer.parseInt(change.getRevision());
			}
		}

		private boolean shouldSkipChange(int latestKnownRevision, Change change) {
			// Example with latestKnownRevision 42: revision 40 is skipped; revision 45 dated
			// before the initial timestamp is skipped; revision 45 dated after it is fetched.
			return latestKnownRevision >= Integer.parseInt(change.getRevision()) || change.getDate().toGregorianCalendar().toInstant().isBefore(configuration.getInitialTimestamp());
		}

		/**
		 * Search the field changes for relevant changes
		 */
		private void investigateFieldChanges(Change change) {
			ArrayOfTns3FieldDiff diffsWrapper = change.getDiffs();
			// If there are no differences in this revision, ignore it
			if (diffsWrapper == null) {
				return;
			}
			List<FieldDiff> diffs = diffsWrapper.getItem();

			for (FieldDiff diff : diffs) {
				// we only need the linked work items, so we discard info about other changes
				if (!EPolarionDefaultWorkItemField.LINKED_WORK_ITEMS.getPolarionFieldName().equals(diff.getFieldName())) {
					continue;
				}

				// Both added and removed links are collected, so a link that was taken away also
				// marks the partner item as changed.
				List<Object> added = unwrapItems(diff.getAdded());
				List<Object> removed = unwrapItems(diff.getRemoved());

				// we need to store the revision and the user to then fetch and generate the specitem
				Stream.of(added, removed).flatMap(Collection::stream)
						// only handle relevant links that will mark a partner change
						.filter(LinkedWorkItem.class::isInstance).map(LinkedWorkItem.class::cast)
						// only consider the configured link roles
						.filter(linkedWorkItem -> configuration.getResolvedIncludedPolarionWorkItemLinkRoles().containsKey(linkedWorkItem.getRole().getId())).map(LinkedWorkItem::getWorkItemURI)
						// record the revision, timestamp and author of the change for each linked work item
						.map(wiu -> new LinkedWorkItemChange(wiu, change.getRevision(), change.getDate().toGregorianCalendar().toInstant(), change.getUser()))
						.forEach(additionalChangedWorkItems::add);
			}
		}

		private static List<Object> unwrapItems(ArrayOfXsdAnyType wrapper) {
			// Null wrappers from the SOAP model become empty lists, so the stream below needs no
			// null checks.
			if (wrapper == null) {
				return Collections.emptyList();
			}

			return wrapper.getItem();
		}

		private void ensureLatestRevisionIsPresent(WorkItem workItem, PairList<WorkItem, String> workItemInRevisions) {
			// XMLGregorianCalendar.compare returns a negative value only for LESSER, so equal or
			// indeterminate times do not append. Example: if the last collected version was
			// updated at 09:00 and the current item at 11:00, the current item is appended with no
			// author; an empty list always gets it appended.
			if (workItemInRevisions.isEmpty() || Objects.requireNonNull(CollectionUtils.getLast(workItemInRevisions.getFirstList())).getUpdated().compare(workItem.getUpdated()) < 0) {
				// append the current workitem if it is newer than the last collected revision
				workItemInRevisions.add(workItem, null);
			}
		}

		private synchronized int getLatestKnownRevision() {
			return latestKnownRevision;
		}

		/**
		 * Returns the live set, not a copy; it is read only after the task has finished.
		 */
		private synchronized Set<LinkedWorkItemChange> getAdditionalChangedWorkItems() {
			return additionalChangedWorkItems;
		}
	}
}
