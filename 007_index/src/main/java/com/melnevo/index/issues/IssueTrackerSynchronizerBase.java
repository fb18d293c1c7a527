package com.melnevo.index.issues;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChangeCache;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChangeCacheFactory;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemUpdate;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for synchronizing the issues in an issue tracker. The class provides the base functionality for
 * retrieving updates based on {@link MelnevoIssue#getUpdated()}.
 */
public abstract class IssueTrackerSynchronizerBase<T extends MelnevoIssue>
		extends ChangeRetrieverAnalysisStep implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parameter keys for the step. See {@link StepParameter}.
	 */
	public static final String PROJECT_PARAMETER = "project";
	/** Custom fields that should be made available to analyzers */
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";
	/** Only include items updated after a given timestamp */
	public static final String INITIAL_TIMESTAMP_PARAMETER = "initial-timestamp";
	/** Only include items changed after a given timestamp */
	public static final String IMPORT_ONLY_ITEMS_CHANGED_AFTER_PARAMETER = "import-only-items-changed-after";
	/** The connector's ID from the project configuration */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";
	/** The Interval in which we update. */
	public static final String POLLING_INTERVAL_SECONDS_PARAMETER = "polling-interval-seconds";
	/** Default value for the {@link #INITIAL_TIMESTAMP_PARAMETER} */
	public static final long INITIAL_TIMESTAMP_VALUE = 0;

	/** Prefix used for parameters of the {@link WorkItemChangeAggregationGrouper}. */
	private static final String CHANGE_AGGREGATION_GROUPER_PREFIX = "changeAggregationGrouper-";

	/** Configuration option for whether aggregation should be used */
	public static final String CHANGE_AGGREGATION_ENABLED_PARAMETER = "changeAggregationGrouper-enabled";

	/** Maximum span in seconds for each aggregation */
	public static final String MAXIMUM_AGGREGATION_SPAN_PARAMETER = "changeAggregationGrouper-maximumAggregationSpan";

	/** Maximum length of a session */
	public static final String MAXIMUM_SESSION_LENGTH_PARAMETER = "changeAggregationGrouper-maximumSessionLength";

	/** The ID of the connector from the configuration. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/** The interval in which the connector executes. */
	@StepParameter(POLLING_INTERVAL_SECONDS_PARAMETER)
	protected long pollingIntervalSeconds;

	/** List of custom fields to be imported, as pairs (Custom field name, optional) */
	@StepParameter(value = CUSTOM_FIELD_PARAMETER, optional = true)
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** List of projects to be analyzed. */
	@StepParameter(value = PROJECT_PARAMETER, optional = true)
	protected final Set<String> projects = new HashSet<>();

	/**
	 * Only synchronize with the server items updated after this timestamp
	 */
	@StepParameter(value = INITIAL_TIMESTAMP_PARAMETER, optional = true)
	private long initialTimestamp = INITIAL_TIMESTAMP_VALUE;

	/**
	 * Only include items changed after this timestamp.
	 */
	@StepParameter(value = IMPORT_ONLY_ITEMS_CHANGED_AFTER_PARAMETER, optional = true)
	private long importOnlyItemsChangedAfter = INITIAL_TIMESTAMP_VALUE;

	/**
	 * The account ID
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/** Used for configuring the change aggregation. */
	@StepParameterObject(namePrefix = CHANGE_AGGREGATION_GROUPER_PREFIX)
	private final WorkItemChangeAggregationGrouper changeAggregationGrouper = new WorkItemChangeAggregationGrouper();

	/** Index containing API credentials to various APIs */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Index for temporarily storing work item changes between commits.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "temp-spec-items")
	private TempWorkItemIndex tempWorkItemIndex;

	/**
	 * Index describing which commits were affecting each issue.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-specitemchanges")
	private SpecItemChangesIndex changesIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "commit-descriptors")
	private CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Updates the connector status
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectConnectorStatusIndex connectorStatusIndex;

	/**
	 * This is set at the start of every fetch run and cleared in its finally block. resultBuilder
	 * depends on it.
	 */
	private WorkItemChangeCacheFactory changeCacheFactory;

	/** Url of the bugtracker. */
	private String url;
	/** Username used to access the bugtracker. */
	private String username;
	/** Password used to access the bugtracker's REST API. */
	private String password;

	/**
	 * This is set in initialize. It is null until the first fetch run of this instance.
	 */
	private Instant currentImportStart;

	/**
	 * The commit date of the last revision that was analyzed.
	 */
	private long originalLastChangeTimestamp = 0;

	private @Nullable ExternalCredentials getExternalCredentials() throws BugTrackerException {
		try {
			ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
			return externalCredentials;
		} catch (StorageException exception) {
			throw new BugTrackerException("Account '" + accountIdentifier + "' could not be retrieved.", exception);
		}
	}

	@Override
	protected @Nullable CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		String branchName = SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connectorId);
		loadLastChangeTimestamp(branchName);

		CommitDescriptor parent = getParent(branchName);

		// Without a scheduling commit nothing is fetched yet. A hint commit one millisecond after
		// the last processed change is announced, so the next run is scheduled with a timestamp
		// newer than the stored last change, and it then takes the fetch branch below. For
		// example, a last change of 1000 yields a hint at 1001.
		if (getSchedulingCommit() == null) {
			// Without a scheduling commit, we create a hint commit and an empty rich commit
			ParentedCommitDescriptor schedulingHint = new ParentedCommitDescriptor(
					new CommitDescriptor(branchName, originalLastChangeTimestamp + 1),
					asCommitList(parent));
			return new RichCommitDescriptor(schedulingHint,
					asCommitList(parent),
					Collections.singletonList(schedulingHint),
					Collections.emptyList());
		}

		// A scheduling commit newer than the last stored change means new data must be fetched
		// from the tracker. An older or equal one is a hint announced by an earlier run, whose
		// changes were already stored in the temp index and are only replayed here.
		if (getSchedulingCommit().getTimestamp() > originalLastChangeTimestamp) {
			try {
				// The status is set to INIT before contacting the tracker. It is replaced by the
				// final status in retrieveAndProcessUpdatedItems, or by the error status in the
				// catch block.
				storeConnectorInitStatus();
				initialize();
				return retrieveAndProcessUpdatedItems(branchName, parent);
			} catch (BugTrackerException e) {
				String errorMessage = "Error updating issues: " + e.getMessage();
				if (e.getCause() != null) {
					errorMessage += ". Caused by: " + e.getCause().getMessage();
				}
				LOGGER.atError().withMarker(LoggingUtils.DOWN_CONNECTOR_STATUS).withThrowable(e).log(errorMessage);
				storeConnectorDownStatus(e);
				return null;
			}
		} else {
			// Replaying a hint commit reads back the changes stored for exactly this commit by
			// updateTempWorkItemIndex and turns them into change entries, without contacting the
			// tracker.
			List<TempWorkItemIndex.WorkItemChange> workItemChanges = tempWorkItemIndex.getChangesForCommit(getSchedulingCommit());
			List<RepositoryChangeEntry> changes = buildRepositoryChangeEntries(workItemChanges);
			changesIndex.addChangedFiles(changes);
			return getSchedulingCommit();
		}
	}

	private @Nullable CommitDescriptor retrieveAndProcessUpdatedItems(String branchName, CommitDescriptor parent) throws BugTrackerException, StorageException {
		// The factory must be set before retrieveUpdatedItems, because resultBuilder uses it to
		// create the cache.
		changeCacheFactory = tempWorkItemIndex.getWorkItemChangeCacheFactory();
		try {
			WorkItemUpdateResult updateResult = retrieveUpdatedItems(originalLastChangeTimestamp, initialTimestamp,
					importOnlyItemsChangedAfter);
			// An empty result produces no commit, and the last change timestamp stays unchanged.
			if (updateResult.isEmpty()) {
				return null;
			}
			LOGGER.atDebug().log("Updating {} items", updateResult.cache.getChanges().size());
			return processUpdatedItems(branchName, parent, updateResult);
		} finally {
			setConnectorStatus();
			changeCacheFactory.clearCaches();
		}
	}

	/**
	 * Only indexes not declared BRANCHED are written directly. Branched indexes go through temp
	 * storage and hint commits, so every change gets its own commit on the branch.
	 */
	private boolean shouldUpdateIndexDirectly() {
		return Arrays.stream(IStorageIndex.getIndexAnnotation(getWorkItemIndex().getClass()).options())
				.noneMatch(EStorageOption.BRANCHED::equals);
	}

	private List<RepositoryChangeEntry> buildRepositoryChangeEntries(List<WorkItemChange> workItemChanges) throws StorageException {
		List<RepositoryChangeEntry> changes = new ArrayList<>();
		for (WorkItemChange workItemChange : workItemChanges) {
			String revision;
			ERepositoryChangeType changeType;
			UniformPath path;
			switch (workItemChange.getChangeType()) {
				case UPDATE:
					MelnevoIssue updatedItem = workItemChange.getUpdatedItem();
					// The revision of an update is the item's update timestamp, and that of a
					// deletion is the deletion timestamp.
					revision = String.valueOf(updatedItem.getUpdated());
					changeType = determineRepositoryChangeType(updatedItem);
					path = updatedItem.getUniformPath();
					break;
				case DELETION:
					revision = String.valueOf(workItemChange.getDeletionTimestamp());
					changeType = ERepositoryChangeType.DELETE;
					T previousIssue = getWorkItemIndex().getIssue(workItemChange.getWorkItemId());
					// A deletion of an issue that is absent from the index cannot be mapped to a
					// path. It is skipped with a warning instead of failing the whole commit.
					if (previousIssue == null) {
						LOGGER.atWarn().log("Cannot delete not present issue {} at {}", workItemChange.getWorkItemId(), getSchedulingCommit());
						continue;
					}
					path = previousIssue.getUniformPath();
					break;
				default:
					throw new UnsupportedOperationException("Unexpected value: " + workItemChange.getChangeType());
			}
			changes.add(new RepositoryChangeEntry(path, revision, changeType, getSchedulingCommit(), EChangeEntryOrigin.ISSUE_UPDATE));
		}
		return changes;
	}

	private static @NonNull List<CommitDescriptor> asCommitList(@Nullable CommitDescriptor commit) {
		if (commit == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(commit);
	}

	/**
	 * The change type is ADD when the issue is not yet in the work item index, and EDIT otherwise.
	 * This must be decided before the index is updated.
	 */
	private @NonNull ERepositoryChangeType determineRepositoryChangeType(MelnevoIssue item) throws StorageException {
		ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
		if (getWorkItemIndex().getIssue(item.getId()) != null) {
			changeType = ERepositoryChangeType.EDIT;
		}
		return changeType;
	}

	private @Nullable CommitDescriptor processUpdatedItems(String branchName, CommitDescriptor parent,
														WorkItemUpdateResult updateResult) throws StorageException {
		NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> itemsPerCommit = updateResult.getChanges();
		if (itemsPerCommit.isEmpty()) {
			return null;
		}
		itemsPerCommit = changeAggregationGrouper.performAggregation(itemsPerCommit, resultBuilder());
		CommitDescriptor resultCommit;
		if (shouldUpdateIndexDirectly()) {
			resultCommit = updateWorkItemIndex(itemsPerCommit);
		} else {
			resultCommit = updateTempWorkItemIndex(branchName, parent, itemsPerCommit);
		}
		// The map may have been emptied by the timestamp filter, and lastKey would throw on an
		// empty map. The last change advances only when commits remain.
		if (!itemsPerCommit.isEmpty()) {
			tempWorkItemIndex.setLastChange(itemsPerCommit.lastKey());
		}
		return resultCommit;
	}

	private @Nullable RichCommitDescriptor updateTempWorkItemIndex(String branchName, CommitDescriptor parent,
																SortedMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> itemsPerCommit) throws StorageException {
		// This must run before the hints are built, or commits at or before the current head would
		// be announced.
		handleUpdatesBeforeLastChangeTimestamp(itemsPerCommit);
		if (itemsPerCommit.isEmpty()) {
			return null;
		}
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		// The sorted map yields ascending timestamps, so each hint commit is chained onto the
		// previous one as its parent and the hints form a linear history on the branch.
		for (Entry<Long, SupplierWithException<List<WorkItemChange>, StorageException>> commitWithChanges : itemsPerCommit.entrySet()) {
			long timestamp = commitWithChanges.getKey();
			CommitDescriptor commit = new RichCommitDescriptor(new CommitDescriptor(branchName, timestamp), asCommitList(parent), Collections.emptyList(), Collections.emptyList());
			schedulingHints.add(commit);
			tempWorkItemIndex.storeChangesForCommit(commit, commitWithChanges.getValue().get());
			parent = commit;
		}
		// The result is anchored at the newest hint, and all hints are announced, so each one is
		// later scheduled and replayed through the else branch of executeAndReturnCommitResult.
		return new RichCommitDescriptor(parent, Collections.emptyList(), schedulingHints, schedulingHints);
	}

	private CommitDescriptor updateWorkItemIndex(SortedMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> itemsPerCommit) throws StorageException {
		Iterator<Entry<Long, SupplierWithException<List<WorkItemChange>, StorageException>>> itemUpdatesIterator = itemsPerCommit.entrySet().iterator();
		while (itemUpdatesIterator.hasNext()) {
			Map<MelnevoIssueId, T> itemsToStore = new HashMap<>();
			Set<MelnevoIssueId> itemsToDelete = new HashSet<>();
			PairList<Long, T> historyEntries = new PairList<>();
			Map<Long, List<MelnevoIssueId>> historyDeletions = new HashMap<>();
			fillWithNextChangeBatch(itemUpdatesIterator, itemsToStore, itemsToDelete, historyEntries, historyDeletions);
			// Stores and removals are written per batch, so memory stays bounded even for large
			// imports.
			getWorkItemIndex().setIssues(itemsToStore.values());
			getWorkItemIndex().removeIssues(itemsToDelete);
			getIssueHistoryIndex().store(historyEntries);
			for (Entry<Long, List<MelnevoIssueId>> entry : historyDeletions.entrySet()) {
				getIssueHistoryIndex().remove(entry.getValue(), entry.getKey());
			}
		}
		// This is reached only with a non-empty map, because processUpdatedItems returns early
		// when the map is empty.
		getWorkItemIndex().setLastChange(connectorId, itemsPerCommit.lastKey());
		return new CommitDescriptor(Objects.requireNonNull(getSchedulingCommit()));
	}

	/**
	 * Fills the out parameters itemsToStore and itemsToDelete with a reasonable amount of data to avoid too large batches
	 */
	private void fillWithNextChangeBatch(Iterator<Entry<Long, SupplierWithException<List<WorkItemChange>, StorageException>>> itemUpdatesIterator,
										 Map<MelnevoIssueId, T> itemsToStore,
										 Set<MelnevoIssueId> itemsToDelete,
										 PairList<Long, T> historyEntries, Map<Long, List<MelnevoIssueId>> historyDeletions) throws StorageException {
		int changeCount = 0;
		// The limit is checked before an entry is taken, and whole entries are always consumed. A
		// batch can therefore exceed it: 99,999 changes followed by an entry of 5 gives 100,004.
		int maxChangeCount = 100000;
		while (itemUpdatesIterator.hasNext() && changeCount < maxChangeCount) {
			Entry<Long, SupplierWithException<List<WorkItemChange>, StorageException>> entry = itemUpdatesIterator.next();
			long timestamp = entry.getKey();
			List<WorkItemChange> changes = entry.getValue().get();
			changeCount += changes.size();
			IssueTrackerContentUpdaterBase.GroupedWorkItemChanges<T> groupedWorkItemChanges = IssueTrackerContentUpdaterBase.groupChangesIntoUpdatesAndDeletions(changes);
			for (T updatedItem : groupedWorkItemChanges.updatedItems()) {
				LOGGER.atTrace().log("Updated item {} at timestamp: {}", updatedItem.getId(), timestamp);
				// Entries arrive in ascending timestamp order, so a later update overrides an
				// earlier deletion of the same item within one batch, and vice versa. Each id
				// therefore ends up in at most one of the two collections.
				itemsToDelete.remove(updatedItem.getId());
				itemsToStore.put(updatedItem.getId(), updatedItem);
				// History keeps every update with its timestamp, while the store map keeps only
				// the latest state per item.
				historyEntries.add(timestamp, updatedItem);
			}
			for (MelnevoIssueId deletedItemId : groupedWorkItemChanges.deletedItemIds()) {
				LOGGER.atTrace().log("Deleted item {} at timestamp: {}", deletedItemId.getInternalId(), timestamp);
				itemsToStore.remove(deletedItemId);
				itemsToDelete.add(deletedItemId);
				historyDeletions.computeIfAbsent(timestamp, ignored -> new ArrayList<>()).add(deletedItemId);
			}
		}
	}

	/**
	 * Entries older than the last processed change, or older than the configured initial
	 * timestamp, are dropped so the branch never receives commits before its head. headMap is
	 * exclusive, so with a last change of 1000 and an initial timestamp of 500 the minimum is
	 * 1001, and keys up to and including 1000 are removed.
	 */
	private void handleUpdatesBeforeLastChangeTimestamp(SortedMap<Long, ?> itemsPerCommit) {
		// we avoid rollbacks in this index by only using the later updated timestamp for tracking.
		long minimumTimestamp = Math.max(originalLastChangeTimestamp + 1, initialTimestamp);
		SortedMap<Long, ?> changesBeforeLastChangeTimestamp = itemsPerCommit.headMap(minimumTimestamp);
		if (!changesBeforeLastChangeTimestamp.isEmpty()) {
			LOGGER.atWarn().log("Got changes that happened before the minimum timestamp ({}). To avoid rollbacks, "
					+ "they will be ignored: {}", minimumTimestamp, changesBeforeLastChangeTimestamp.keySet());
			// Clearing the headMap view removes those entries from the caller's map, so the caller
			// sees the trimmed map.
			changesBeforeLastChangeTimestamp.clear();
		}
	}

	/**
	 * Zero means no change has been processed yet, so the first commit has no parent.
	 */
	private CommitDescriptor getParent(String branchName) {
		if (originalLastChangeTimestamp == 0) {
			return null;
		}
		return new CommitDescriptor(branchName, originalLastChangeTimestamp);
	}

	/**
	 * A negative stored last change marks a rollback, and its absolute value is the rollback
	 * timestamp. The newest commit on the branch at or before that time becomes the new starting
	 * point. For example, -1500 with branch commits at 1000, 1400 and 1600 gives 1400. If no such
	 * commit exists, the field keeps its previous value and the negative marker stays in the
	 * index.
	 */
	private void loadLastChangeTimestamp(String branchName) throws StorageException {
		OptionalLong lastChange = tempWorkItemIndex.getLastChange();
		if (lastChange.isEmpty()) {
			originalLastChangeTimestamp = 0;
		} else if (lastChange.getAsLong() < 0) {
			long rollbackTimestamp = - lastChange.getAsLong();
			OptionalLong lastChangeBeforeRollback = commitDescriptorIndex.getCommitsForBranch(branchName).stream()
					.mapToLong(CommitDescriptor::getTimestamp)
					.filter(t -> t <= rollbackTimestamp)
					.max();
			if (lastChangeBeforeRollback.isPresent()) {
				originalLastChangeTimestamp = lastChangeBeforeRollback.getAsLong();
				// Writing back the positive value clears the rollback marker, so the lookup is not
				// repeated on the next run.
				tempWorkItemIndex.setLastChange(originalLastChangeTimestamp);
			}
		} else {
			originalLastChangeTimestamp = lastChange.getAsLong();
		}
	}

	/**
	 * Return the history index for the work items
	 */
	protected abstract IIssueHistoryIndex<T> getIssueHistoryIndex();

	/**
	 * Return the work item index.
	 */
	protected abstract IssueIndexBase<T> getWorkItemIndex();

	/**
	 * Performs any setup required for the import. By default, sets the URL, username and password from the external
	 * account, records the import start and calls {@link #init()}.
	 *
	 * @see #init()
	 */
	protected void initialize() throws BugTrackerException {
		initializeFieldsFromExternalAccount();
		// The start is captured once per run, so all calls during retrieveUpdatedItems see the
		// same instant.
		currentImportStart = DateTimeUtils.now();
		init();
	}

	/**
	 * Retrieves the BugTracker access via. the global account index.
	 */
	protected void initializeFieldsFromExternalAccount() throws BugTrackerException {
		// A missing account and an empty URI both abort the import with a BugTrackerException,
		// which the caller reports as a down connector.
		ExternalCredentials externalCredentials = getExternalCredentials();
		if (externalCredentials == null) {
			throw new BugTrackerException("No external account found.");
		}
		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new BugTrackerException("URL must not be empty in account " + accountIdentifier);
		}
		url = externalCredentials.uri;
		username = externalCredentials.username;
		password = externalCredentials.password;
	}

	/**
	 * Gets the time the current import was started (see {@link DateTimeUtils#now()}). If this method is called from
	 * {@link #retrieveUpdatedItems(long, long, long)} then this method is guaranteed to yield the same result during
	 * every execution of that method to avoid race conditions due to time shifts between the individual calls to this
	 * method.
	 */
	protected Instant getCurrentImportStart() {
		return currentImportStart;
	}

	/** Performs custom initialization. */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Retrieve all updated issues since a given timestamp.
	 *
	 * @param lastChangeTimestamp the last change known to the item index. No updates that happened before this
	 *                            timestamp should be returned
	 * @param initialTimestamp the initial timestamp configured by the step.
	 * @param importOnlyItemsChangedAfter The configured timestamp used to filter items based on their creation date.
	 * @return the result containing the fetched issue updates and deletions.
	 */
	protected abstract WorkItemUpdateResult retrieveUpdatedItems(long lastChangeTimestamp, long initialTimestamp,
			long importOnlyItemsChangedAfter) throws BugTrackerException, StorageException;

	/**
	 * Creates a new {@link WorkItemUpdateResult.Builder}. The subclass can then add {@link WorkItemChange}s to the
	 * builder, from which an update result can be built.
	 */
	protected final WorkItemUpdateResult.Builder<T> resultBuilder() {
		return createBuilder(changeCacheFactory.createCache());
	}

	/** Exposed for tests */
	@VisibleForTesting
	public static <T extends MelnevoIssue> WorkItemUpdateResult.Builder<T> createBuilder(WorkItemChangeCache cache) {
		return new WorkItemUpdateResult.Builder<>(cache);
	}

	/**
	 * Updates the password.
	 */
	protected void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the password used to access the bugtracker's REST APIs.
	 */
	protected String getPassword() {
		return password;
	}

	/**
	 * Returns the username used to access the bugtracker's REST APIs.
	 */
	protected String getUsername() {
		return username;
	}

	/**
	 * Returns the URL for accessing the bugtracker's REST APIs.
	 */
	protected String getUrl() {
		return url;
	}

	/**
	 * Wrapper for the list of updated items and deletions that an {@link IssueTrackerSynchronizerBase} gets from
	 * the {@link IssueTrackerSynchronizerBase#retrieveUpdatedItems(long, long, long)} method.
	 */
	public static final class WorkItemUpdateResult {

		private final WorkItemChangeCache cache;

		private WorkItemUpdateResult(WorkItemChangeCache cache) {
			this.cache = cache;
		}

		public boolean isEmpty() {
			return cache.isEmpty();
		}

		public NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> getChanges() throws StorageException {
			return cache.getChanges();
		}

		/**
		 * Builder object for {@link WorkItemUpdateResult}
		 */
		public static final class Builder<T extends MelnevoIssue> {

			private final WorkItemChangeCache cache;

			private Builder(WorkItemChangeCache cache) {
				this.cache = cache;
			}

			/**
			 * Adds the given {@link MelnevoIssueId}s as deleted at the given timestamp.
			 */
			public Builder<T> addDeletions(Collection<MelnevoIssueId> deletedIds, long deletionTimestamp) throws StorageException {
				// All given ids share one deletion timestamp, so they become a single commit
				// entry.
				List<WorkItemDeletion> deletions = deletedIds.stream().map(id -> new WorkItemDeletion(id, deletionTimestamp)).toList();
				cache.addChanges(Map.of(deletionTimestamp, deletions));
				return this;
			}

			/**
			 * Deletions are grouped by their own timestamps, so each distinct time becomes a
			 * separate entry. An empty map adds an empty change map.
			 */
			public Builder<T> addDeletions(Map<MelnevoIssueId, Long> deletedWithTimestamp) throws StorageException {
				Map<Long, List<WorkItemDeletion>> deletionsByTimestamp = new HashMap<>();
				deletedWithTimestamp.forEach((id, timestamp) -> {
					deletionsByTimestamp.computeIfAbsent(timestamp, ignored -> new ArrayList<>())
							.add(new WorkItemDeletion(id, timestamp));
				});
				cache.addChanges(deletionsByTimestamp);
				return this;
			}

			public Builder<T> addItem(T item) throws StorageException {
				return addItems(List.of(item));
			}

			/**
			 * Items are grouped by their update timestamp, so items updated at the same time land
			 * in the same commit.
			 */
			public Builder<T> addItems(Collection<? extends T> items) throws StorageException {
				Map<Long, List<WorkItemUpdate>> changesByTimestamp = items.stream().map(WorkItemUpdate::new)
						.collect(Collectors.groupingBy(update -> update.getUpdatedItem().getUpdated()));

				cache.addChanges(changesByTimestamp);
				return this;
			}

			public Builder<T> addItemsWithAuthor(PairList<? extends T, String> itemsWithAuthor) throws StorageException {
				Map<Long, List<WorkItemUpdate>> changesByTimestamp = itemsWithAuthor.stream()
						.map(item -> new WorkItemUpdate(item.getFirst(), item.getSecond()))
						.collect(Collectors.groupingBy(update -> update.getUpdatedItem().getUpdated()));

				cache.addChanges(changesByTimestamp);
				return this;
			}

			/**
			 * Here the explicit timestamp of each pair is used instead of the item's update time.
			 */
			public Builder<T> addItems(PairList<Long, ? extends T> itemsWithTimestamp) throws StorageException {
				Map<Long, List<WorkItemUpdate>> changesByTimestamp = itemsWithTimestamp.groupedByFirst(
						Collectors.mapping(WorkItemUpdate::new, Collectors.toList()));
				cache.addChanges(changesByTimestamp);
				return this;
			}

			public Builder<T> addItemsWithTimestampAndAuthor(PairList<Long, ? extends Pair<? extends T, String>> itemsWithTimestampAndAuthor)
					throws StorageException {
				Map<Long, List<WorkItemUpdate>> changesByTimestamp = itemsWithTimestampAndAuthor.groupedByFirst(
						Collectors.mapping(itemAndAuthor -> new WorkItemUpdate(itemAndAuthor.getFirst(), itemAndAuthor.getSecond()),
								Collectors.toList()));
				cache.addChanges(changesByTimestamp);
				return this;
			}

			Builder<T> addChanges(long timestamp, Collection<WorkItemChange> changes) throws StorageException {
				cache.addChanges(Map.of(timestamp, changes));
				return this;
			}

			/**
			 * Builds the {@link WorkItemUpdateResult} object.
			 */
			public WorkItemUpdateResult build() {
				// The cache is frozen before the result is handed out, so the synchronizer reads a
				// fixed set of changes.
				cache.freeze();
				return new WorkItemUpdateResult(cache);
			}

		}
	}

	/** Filter issue ids by keeping those not found yet in the index. */
	protected Set<MelnevoIssueId> filterToUnknownIssues(List<MelnevoIssueId> issueIds) throws StorageException {
		return CollectionUtils.differenceSet(issueIds, getWorkItemIndex().getContainedKeys(issueIds));
	}

	/**
	 * Filter issue ids by keeping those not found yet in the index. Prepends the connector's ID to retrieve MelnevoIssueIds
	 * and returns them as external IDs again
	 */
	protected Set<String> filterToUnknownIssuesByExternalId(Collection<String> externalIssueIds) throws StorageException {
		// External ids are qualified with this connector's id before the lookup and mapped back
		// afterwards, so the returned set contains the same external id form as the input.
		return filterToUnknownIssues(externalIssueIds.stream()
				.map(id -> new MelnevoIssueId(connectorId, id)).collect(Collectors.toList()))
				.stream().map(MelnevoIssueId::getExternalId).collect(Collectors.toSet());
	}

	/**
	 * Adds the custom fields mapping given by the arguments to the internal mapping
	 */
	protected void addFieldTypeMapping(String name, EKeyedObjectType type) {
		addFieldTypeMappings(Map.of(name, type));
	}

	/**
	 * Adds the custom fields mappings given by the arguments to the internal mapping
	 */
	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		getIssueHistoryIndex().getDescriber().addFieldTypeMappings(fieldTypeMapping);
	}

	/* ------------------------------------------ Feedback to Melnevo ------------------------------------------ */

	private void setConnectorStatus() throws StorageException {
		// Only the first logged error or warning is shown in the status. Without any, the
		// connector is reported as healthy.
		List<LogEvent> errorsAndWarnings = MelnevoLogAppender.getErrorsAndWarnings();
		if (!errorsAndWarnings.isEmpty()) {
			storeConnectorWarningStatus(getConnectorId(),
					errorsAndWarnings.getFirst().getMessage().getFormattedMessage());
		} else {
			this.storeConnectorUpStatus();
		}
	}

	/** Return the connector ID configured in the project. */
	public String getConnectorId() {
		return connectorId;
	}

	private void storeConnectorDownStatus(Exception e) throws StorageException {
		storeConnectorDownStatus(getConnectorId(), "Error fetching new revisions: " + e.getMessage());
	}

	private void storeConnectorDownStatus(String connectionIdentifier, String errorMessage) throws StorageException {
		ProjectConnectorStatusIndex projectConnectorStatusIndex = connectorStatusIndex;
		projectConnectorStatusIndex
				.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.ERROR, errorMessage);
	}

	private void storeConnectorUpStatus() throws StorageException {
		ProjectConnectorStatusIndex projectConnectorStatusIndex = connectorStatusIndex;
		projectConnectorStatusIndex
				.storeConnectorStatus(getConnectorId(), ProjectConnectorStatus.EConnectorStatus.HEALTHY, null);
	}

	private void storeConnectorInitStatus() throws StorageException {
		ProjectConnectorStatusIndex projectConnectorStatusIndex = connectorStatusIndex;
		projectConnectorStatusIndex.storeConnectorStatus(getConnectorId(),
				ProjectConnectorStatus.EConnectorStatus.INIT, "Analysis not finished.");
	}

	private void storeConnectorWarningStatus(String connectionIdentifier, String warningMessage) throws StorageException {
		ProjectConnectorStatusIndex projectConnectorStatusIndex = connectorStatusIndex;
		projectConnectorStatusIndex.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.WARNING,
				warningMessage);
	}

}
