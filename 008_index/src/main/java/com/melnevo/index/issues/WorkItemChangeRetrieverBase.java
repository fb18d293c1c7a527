package com.melnevo.index.issues;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.WorkItemChangeCache;
import com.melnevo.index.requirements_tracing.index.WorkItemChangeCacheIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.WorkItemUpdate;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves changes from the issue tracker and caches the results in an intermediate
 * format. The subclasses are responsible for fetching data from the specific issue tracker.
 *
 * @see IWorkItemChangeRetrieverStrategy
 */
public abstract class WorkItemChangeRetrieverBase<T extends MelnevoIssue>
        extends ChangeRetrieverAnalysisStep implements IPreAnnouncingAnalysisStep {

	/**
	 * Errors and warnings logged while a run is going feed the connector status through
	 * MelnevoLogAppender; see setConnectorStatus.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String PROJECT_PARAMETER = "project";
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";
	public static final String INITIAL_TIMESTAMP_PARAMETER = "initial-timestamp";
	public static final String IMPORT_ONLY_ITEMS_CHANGED_AFTER_PARAMETER = "import-only-items-changed-after";
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";
	public static final String POLLING_INTERVAL_PARAMETER = "polling-interval";
	/**
	 * The value 0 marks that no change is known yet, or that the optional time bound is not set.
	 */
	public static final long INITIAL_TIMESTAMP_VALUE = 0;
	private static final String CHANGE_AGGREGATION_GROUPER_PREFIX = "changeAggregationGrouper-";

	public static final String CHANGE_AGGREGATION_ENABLED_PARAMETER = CHANGE_AGGREGATION_GROUPER_PREFIX + "enabled";
	public static final String MAXIMUM_AGGREGATION_SPAN_PARAMETER = CHANGE_AGGREGATION_GROUPER_PREFIX + "maximumAggregationSpan";
	public static final String MAXIMUM_SESSION_LENGTH_PARAMETER = CHANGE_AGGREGATION_GROUPER_PREFIX + "maximumSessionLength";

	/**
	 * Identifier of the connector.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/** Duration to pass before the task is repeated. */
	@StepParameter(POLLING_INTERVAL_PARAMETER)
	protected Duration pollingInterval;

	/**
	 * Custom fields to be considered for issues. The first value of each pair is
	 * the field name.
	 */
	@StepParameter(value = CUSTOM_FIELD_PARAMETER, optional = true)
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** Names of projects that should be considered. */
	@StepParameter(value = PROJECT_PARAMETER, optional = true)
	protected final Set<String> projects = new HashSet<>();

	/**
	 * Timestamp from which (i.e. inclusive) on issues should be fetched.
	 */
	@StepParameter(value = INITIAL_TIMESTAMP_PARAMETER, optional = true)
	private long initialTimestamp = INITIAL_TIMESTAMP_VALUE;

	/**
	 * Timestamp after which changes to an issue must have been made to import it.
	 */
	@StepParameter(value = IMPORT_ONLY_ITEMS_CHANGED_AFTER_PARAMETER, optional = true)
	private long importOnlyItemsChangedAfter = INITIAL_TIMESTAMP_VALUE;

	/** Identifier of the external account used to access the issue tracker. */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * The grouper's own step parameters are read with the changeAggregationGrouper- prefix, which
	 * matches the three aggregation parameter names above.
	 */
	@StepParameterObject(namePrefix = CHANGE_AGGREGATION_GROUPER_PREFIX)
	private final WorkItemChangeAggregationGrouper changeAggregationGrouper = new WorkItemChangeAggregationGrouper();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalAccountIndex;

	/**
	 * Dynamic access, because the cache index is written during the run and cleared when the run
	 * ends.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private WorkItemChangeCacheIndex changeCacheIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectConnectorStatusIndex connectorStatusIndex;

	/** Cached url from the external account */
	private String url;
	/** Cached username from the external account */
	private String username;
	/** Cached password from the external account */
	private String password;

	/** The timestamp of the current import. */
	private Instant currentImportStart;

	/** The timestamp of the last change known before the current import. */
	private long originalLastChangeTimestamp = INITIAL_TIMESTAMP_VALUE;

	private @Nullable ExternalCredentials getExternalAccount() throws BugTrackerException {
		try {
			ExternalCredentials externalAccount = externalAccountIndex.getExternalCredentials(this.accountIdentifier);
			return externalAccount;
		} catch (StorageException e) {
			throw new BugTrackerException("Account '" + this.accountIdentifier + "' could not be retrieved.", e);
		}
	}

	@Override
	protected final Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> postTriggerActions = executeIssueTracker();
		LOGGER.debug("Finished with the following post trigger actions: {}", postTriggerActions);
		return postTriggerActions;
	}

	private @NonNull Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeIssueTracker() throws StorageException {
		try {
			// The INIT status is written before anything else, so a run that is still going, or
			// that ends with an exception other than BugTrackerException, leaves the connector
			// shown as not finished.
			storeConnectorInitStatus();

			initialize();

			return retrieveAndProcessUpdatedItems();

		} catch (BugTrackerException e) {

			// The cause's message is appended, so a wrapped failure such as a storage error is
			// still visible in the connector log line.
			String errorMessage = "Error updating issues: " + e.getMessage();
			if (e.getCause() != null) {
				errorMessage += ". Caused by: " + e.getCause().getMessage();
			}

			// If analysis fails, we log the error and store a down status for the connector.
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(errorMessage);
			// Only BugTrackerException is turned into an ERROR status here. StorageException from
			// the status index or the strategy is passed on to the caller.
			storeConnectorDownStatus(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Retrieves the changed items and saves them into the change cache index. Then processes the updated items.
	 *
	 * @return a collection of post-trigger actions.
	 */
	private Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> retrieveAndProcessUpdatedItems()
			throws BugTrackerException, StorageException {
		try {
			// The lower bound passed is the last change known before this run (0 on the first
			// run); the subclass uses initialTimestamp only when that is still 0.
			WorkItemUpdateResult<T> updateResult = retrieveUpdatedItems(originalLastChangeTimestamp, initialTimestamp,
					importOnlyItemsChangedAfter);
			// An empty result skips the strategy completely. The finally block below still updates
			// the status and clears the cache.
			if (updateResult.isEmpty()) {
				return Collections.emptyList();
			}
			LOGGER.atDebug().log("Updating {} items", updateResult.cache.getChanges().size());

			return processUpdatedItems(updateResult);
		} finally {
			// Runs on success, on an empty result and on failure. If a BugTrackerException
			// escapes, the outer handler stores an ERROR status afterwards, which overwrites the
			// HEALTHY or WARNING status written here.
			setConnectorStatus();
			// The change cache is only an intermediate store for one run. It is emptied even when
			// retrieval or processing throws, so the next run never sees stale changes.
			changeCacheIndex.clear();
		}
	}

	private Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> processUpdatedItems(WorkItemUpdateResult<T> updateResult) throws StorageException {
		var itemsPerCommit = updateResult.getChanges();
		// Changes are grouped per timestamp, and the grouper may merge several of these groups. It
		// gets a fresh builder over a new cache from changeCacheIndex.
		itemsPerCommit = changeAggregationGrouper.performAggregation(itemsPerCommit, resultBuilder());
		return getStrategy().updateWorkItemIndex(itemsPerCommit);
	}

	private void loadLastChangeTimestamp() throws StorageException {
		// With no change stored yet, this falls back to 0, which retrieveUpdatedItems reads as the
		// very first execution.
		this.originalLastChangeTimestamp = getStrategy().getLastChange().orElse(INITIAL_TIMESTAMP_VALUE);
	}

	protected abstract IWorkItemChangeRetrieverStrategy<T> getStrategy();

	/**
	 * Initializes the utilities required for the updating of the issue cache.
	 */
	private void initialize() throws BugTrackerException, StorageException {
		// This must run before retrieveUpdatedItems, because the lower bound of the fetch is read
		// from originalLastChangeTimestamp.
		loadLastChangeTimestamp();
		initializeFieldsFromExternalAccount();
		// The start instant is taken after the account has been checked, and before the subclass
		// init(), so init() can already read it through getCurrentImportStart().
		currentImportStart = DateTimeUtils.now();
		// The subclass hook runs last, so url, username and password are already filled in when it
		// is called.
		init();
	}

	protected void initializeFieldsFromExternalAccount() throws BugTrackerException {
		ExternalCredentials externalAccount = getExternalAccount();
		// A missing account and an account with an empty URI both abort the run through the
		// BugTrackerException path, which leaves an ERROR status.
		if (externalAccount == null) {
			throw new BugTrackerException("No external account found.");
		}
		if (StringUtils.isEmpty(externalAccount.uri)) {
			throw new BugTrackerException("URL must not be empty in account " + accountIdentifier);
		}

		url = externalAccount.uri;
		username = externalAccount.username;
		password = externalAccount.password;
	}

	protected Instant getCurrentImportStart() {
		return currentImportStart;
	}

	protected abstract void init() throws BugTrackerException;

	/**
	 * Called once after initialize to retrieve the changed items.
	 *
	 * @param lastChangeTimestamp           the last change timestamp known to the
	 *                                      connector. For the very first execution
	 *                                      this is 0.
	 * @param initialTimestamp              the timestamp to use as lower bound if
	 *                                      this is the very first execution
	 * @param importOnlyItemsChangedAfter   the timestamp after which items must have been changed to be imported.
	 * @return all updated items during the interval in form of a {@link WorkItemUpdateResult}.
	 */
	protected abstract WorkItemUpdateResult<T> retrieveUpdatedItems(long lastChangeTimestamp, long initialTimestamp,
																	long importOnlyItemsChangedAfter)
			throws BugTrackerException, StorageException;

	/**
	 * Each call creates a new cache from the index. Callers should therefore keep one builder for
	 * all additions of a run.
	 */
	protected final WorkItemUpdateResult.Builder<T> resultBuilder() {
		return createBuilder(changeCacheIndex.createCache());
	}

	@VisibleForTesting
	public static <T extends MelnevoIssue> WorkItemUpdateResult.Builder<T> createBuilder(WorkItemChangeCache<T> cache) {
		return new WorkItemUpdateResult.Builder<>(cache);
	}

	/**
	 * Lets a subclass replace the password taken from the account, for example with a derived
	 * token, before it connects.
	 */
	protected void setPassword(String password) {
		this.password = password;
	}

	protected String getPassword() {
		return password;
	}

	protected String getUsername() {
		return username;
	}

	protected String getUrl() {
		return url;
	}

	/**
	 * Collection of issues updated during {@link #retrieveUpdatedItems(long, long, long)}
	 */
	public static final class WorkItemUpdateResult<T extends MelnevoIssue> {

		private final WorkItemChangeCache<T> cache;

		private WorkItemUpdateResult(WorkItemChangeCache<T> cache) {
			this.cache = cache;
		}

		public boolean isEmpty() {
			return cache.isEmpty();
		}

		/** @return the changes which are sorted by the timestamp of their change item. */
		public NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> getChanges() throws StorageException {
			return cache.getChanges();
		}

		/** Builder for {@link WorkItemUpdateResult}. */
		public static final class Builder<T extends MelnevoIssue> {
			private final WorkItemChangeCache<T> cache;

			private Builder(WorkItemChangeCache<T> cache) {
				this.cache = cache;
			}

			/**
			 * Adds a collection of {@link MelnevoIssueId}s as deleted at the given timestamp.
			 */
			public Builder<T> addDeletions(Collection<MelnevoIssueId> deletedIds, long deletionTimestamp) throws StorageException {
				// Every id gets the same timestamp, so all of them end up in one list under a
				// single key.
				List<WorkItemDeletion<T>> deletions = deletedIds.stream().map(id -> new WorkItemDeletion<T>(id, deletionTimestamp)).toList();
				cache.addChanges(Map.of(deletionTimestamp, deletions));
				return this;
			}

			/**
			 * Adds the deletions together with the timestamp when they have been deleted. Assumes that multiple deletions may have happened at the
			 * same time.
			 */
			public Builder<T> addDeletions(Map<MelnevoIssueId, Long> deletedWithTimestamp) throws StorageException {
				Map<Long, List<WorkItemDeletion<T>>> deletionsByTimestamp = new HashMap<>();
				// Ids deleted at the same instant are collected under one key. For example {A: 5,
				// B: 5, C: 7} gives {5: [A, B], 7: [C]}.
				deletedWithTimestamp.forEach((id, timestamp) -> deletionsByTimestamp.computeIfAbsent(timestamp, ignored -> new ArrayList<>())
						.add(new WorkItemDeletion<>(id, timestamp)));
				cache.addChanges(deletionsByTimestamp);
				return this;
			}

			/** Adds a single item. */
			public Builder<T> addItem(T item) throws StorageException {
				return addItems(List.of(item));
			}

			/** Adds a collection of change items. */
			public Builder<T> addItems(Collection<T> items) throws StorageException {
				// Updates are keyed by the item's own updated timestamp. Items with the same
				// timestamp share one list, for example two items updated at 1000 give {1000: [u1,
				// u2]}.
				Map<Long, List<WorkItemUpdate<T>>> changesByTimestamp = items.stream().map(WorkItemUpdate::new)
						.collect(Collectors.groupingBy(update -> update.getUpdatedItem().getUpdated()));
				cache.addChanges(changesByTimestamp);
				return this;
			}

			/**
			 * Adds a collection of change items together with their authors.
			 */
			public Builder<T> addItemsWithAuthor(PairList<T, String> itemsWithAuthor) throws StorageException {
				Map<Long, List<WorkItemUpdate<T>>> changesByTimestamp = itemsWithAuthor.stream().map(item -> new WorkItemUpdate<>(item.getFirst(), item.getSecond()))
						.collect(Collectors.groupingBy(update -> update.getUpdatedItem().getUpdated()));
				cache.addChanges(changesByTimestamp);
				return this;
			}

			/**
			 * Adds a collection of change items together with the timestamp when they have been changed.
			 */
			public Builder<T> addItems(PairList<Long, T> itemsWithTimestamp) throws StorageException {
				// Here the timestamp given in each pair is used as the key, not the item's own
				// updated value.
				Map<Long, List<WorkItemUpdate<T>>> changesByTimestamp = itemsWithTimestamp.groupedByFirst(Collectors.mapping(WorkItemUpdate::new, Collectors.toList()));
				cache.addChanges(changesByTimestamp);
				return this;
			}

			/** Adds updated {@link WorkItemUpdate}s together with the timestamp and the authors of the modifications. */
			public Builder<T> addItemsWithTimestampAndAuthor(PairList<Long, ? extends Pair<T, String>> itemsWithTimestampAndAuthor) throws StorageException {
				// The key is the first value of each outer pair. The inner pair supplies the item
				// and its author.
				Map<Long, List<WorkItemUpdate<T>>> changesByTimestamp = itemsWithTimestampAndAuthor.groupedByFirst(Collectors.mapping(itemAndAuthor -> new WorkItemUpdate<>(itemAndAuthor.getFirst(), itemAndAuthor.getSecond()), Collectors.toList()));
				cache.addChanges(changesByTimestamp);
				return this;
			}

			Builder<T> addChanges(long timestamp, Collection<WorkItemChange<T>> changes) throws StorageException {
				cache.addChanges(Map.of(timestamp, changes));
				return this;
			}

			public WorkItemUpdateResult<T> build() {
				// The cache is frozen before it is handed out, so the builder is meant to be used
				// only once, right up to this call.
				cache.freeze();
				return new WorkItemUpdateResult<>(cache);
			}

		}
	}

	/**
	 * Filters a list of items to those that are not known in the index.
	 */
	protected Set<MelnevoIssueId> filterToUnknownIssues(List<MelnevoIssueId> issueIds) throws StorageException {
		return getStrategy().filterToUnknown(issueIds);
	}

	/** Filters a collection of external issue ids to those that are unknown in the index. */
	protected Set<String> filterToUnknownIssuesByExternalId(Collection<String> externalIssueIds) throws StorageException {
		// External ids are scoped to this connector's id before they are looked up, so the same
		// external id from another connector does not count as known.
		List<MelnevoIssueId> tsIssues = externalIssueIds.stream()
				.map(id -> new MelnevoIssueId(connectorId, id))
				.collect(Collectors.toList());
		return filterToUnknownIssues(tsIssues).stream()
				.map(MelnevoIssueId::getExternalId)
				.collect(Collectors.toSet());
	}

	protected void addFieldTypeMapping(String name, EKeyedObjectType type) {
		addFieldTypeMappings(Map.of(name, type));
	}

	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		getStrategy().addFieldTypeMappings(fieldTypeMapping);
	}

	private void setConnectorStatus() throws StorageException {
		List<LogEvent> errorsAndWarnings = MelnevoLogAppender.getErrorsAndWarnings();
		if (!errorsAndWarnings.isEmpty()) {
			// Only the first buffered error or warning becomes the status message, even when
			// several were logged.
			storeConnectorWarningStatus(getConnectorId(),
					errorsAndWarnings.getFirst().getMessage().getFormattedMessage());
		} else {
			storeConnectorUpStatus();
		}
	}

	public String getConnectorId() {
		return connectorId;
	}

	/**
	 * Stores a "down" status for the supplied connector.
	 *
	 * @param e The Exception that expresses what went wrong.
	 */
	private void storeConnectorDownStatus(Exception e) throws StorageException {
		storeConnectorDownStatus(getConnectorId(), "Error fetching new revisions: " + e.getMessage());
	}

	/** Stores a "down" status for the supplied connector. */
	private void storeConnectorDownStatus(String connectionIdentifier, String errorMessage) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.ERROR, errorMessage);
	}

	/** Stores a "ok" status for the supplied connector. */
	private void storeConnectorUpStatus() throws StorageException {
		connectorStatusIndex.storeConnectorStatus(getConnectorId(), ProjectConnectorStatus.EConnectorStatus.HEALTHY, null);
	}

	/** Stores a "analysis not finished" status for the supplied connector. */
	private void storeConnectorInitStatus() throws StorageException {
		connectorStatusIndex.storeConnectorStatus(getConnectorId(), ProjectConnectorStatus.EConnectorStatus.INIT, "Analysis not finished.");
	}

	/**
	 * Stores a "partially ok" status for the supplied connector.
	 */
	private void storeConnectorWarningStatus(String connectionIdentifier, String warningMessage) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.WARNING, warningMessage);
	}

}
