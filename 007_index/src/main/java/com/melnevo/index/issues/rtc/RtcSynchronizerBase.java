package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.rtc.client.RtcWorkItemClient;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for the Melnevo RTC synchronizer used in the metrics phase. This class retrieves all {@link RtcWorkItem}s (of the
 * given work item type) from the RTC backend since the last scan and extracts all necessary information as Json strings
 * to populate the {@link WorkItem}s table.
 */
public abstract class RtcSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Configuration option name for additional field filter in the config key. */
	public static final String FIELD_FILTER_PARAMETER = "field-filter";

	/** Configuration option name for the RTC work item types to scan in the config key. */
	public static final String ITEM_TYPE_PARAMETER_NAME = "item-type";

	/** An additional field filter to be used in the Melnevo client during querying. */
	@StepParameter(FIELD_FILTER_PARAMETER)
	protected String additionalFieldFilter;

	/** The state group name identifying a closed work item. */
	protected static final String CLOSED_STATE_GROUP = "closed";

	/** RTC work item client to fetch work items from RTC. */
	protected RtcWorkItemClient client;

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		// The client must exist before any retrieval call, since retrieveIssueHistory dereferences
		// it for every work item.
		setClient(new RtcWorkItemClient(getUrl(), getUsername(), getPassword()));
		determineStandardFieldTypeMappings();
	}

	/** Sets the Rtc client for communication with RTC. */
	protected void setClient(RtcWorkItemClient client) {
		this.client = client;
	}

	/** Determines the field type mapping for standard fields to the respective type. */
	protected void determineStandardFieldTypeMappings() {
		this.addFieldTypeMapping("created", EKeyedObjectType.DATE);
		this.addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/**
	 * Retrieves and processes the history of work items from RTC and returns them as a list of {@link T}.
	 * Specifically, the method extracts all history entries which were modified after lastScanTimestamp (as listed in
	 * RTC's modified field).
	 *
	 * @param workItems          all work items whose history should be retrieved from RTC.
	 * @param lastScanTimestamp  the timestamp of the last scan.
	 * @param startTimestamp     the timestamp at the beginning of the current scan as epoch milliseconds.
	 * @param workItemLinks      all links between work items which should be fetched from RTC.
	 * @return a {@link List} of {@link T}s containing the process data of a single work item.
	 * @throws StorageException if the {@link Store} indices could not be accessed.
	 */
	protected List<T> retrieveIssueHistory(List<RtcWorkItem> workItems, long lastScanTimestamp, long startTimestamp,
			List<String> workItemLinks) throws StorageException {
		List<T> issues = new ArrayList<>();

		// Ids are compared as decimal strings, so the same Long.toString form must be used here
		// and in the contains check of processAndAddWorkItemHistory.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(
				CollectionUtils.map(workItems, item -> Long.toString(item.getId())));

		for (RtcWorkItem workItem : workItems) {
			try {
				// A ServiceCallException for one item is logged and that item is dropped from the
				// result, so one failing item does not abort the whole scan.
				List<RtcWorkItem> history = client.fetchWorkItemHistory(workItem.getId(), customFields, workItemLinks);
				if (history == null) {
					LOGGER.error("No history returned for work item {}. Continuing with other items.",
							workItem.getIdAsString());
					// With no history the current state is still recorded, keyed by its own
					// modification timestamp.
					issues.add(createIssue(workItem, connectorId));
					continue;
				}

				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, startTimestamp, issues);
			} catch (ServiceCallException e) {
				LOGGER.error("Failed to fetch history of work item {}. Continuing with other items.", workItem.getId(),
						e);
			}
		}

		return issues;
	}

	/**
	 * Filters the given work item history, converts it to {@link T} and adds it to the given list of {@link T}.
	 *
	 * @param workItem           the current work item.
	 * @param history            the history entries to process.
	 * @param newIssues          the ids of all work items which are not in the index yet.
	 * @param lastScanTimestamp  the timestamp of the last scan.
	 * @param startTimestamp     the timestamp at the beginning of the current scan as epoch milliseconds.
	 * @param issues             the {@link T} list to add the work item history to.
	 */
	private void processAndAddWorkItemHistory(RtcWorkItem workItem, List<RtcWorkItem> history, Set<String> newIssues,
			long lastScanTimestamp, long startTimestamp, List<T> issues) {
		long timestamp;
		Optional<RtcWorkItem> startItem = Optional.empty();

		// New items take every history entry since the scan start and also get a synthetic entry
		// for the last state before it; known items take only entries since the last scan.
		if (newIssues.contains(Long.toString(workItem.getId()))) {
			timestamp = startTimestamp;
			// create a "fake" history item for the first time this item was put into the work items table
			startItem = history.stream().filter(item -> item.getModificationTimestamp() < timestamp)
					.max(Comparator.comparingLong(RtcWorkItem::getModificationTimestamp));
		} else {
			timestamp = lastScanTimestamp;
		}

		// The bound is inclusive, so an entry modified exactly at the last scan timestamp is
		// emitted again in this scan.
		issues.addAll(CollectionUtils.filterAndMap(history, item -> item.getModificationTimestamp() >= timestamp,
				issue -> {
					// Matching is by exact millisecond equality; the current work item is used in
					// place of that history entry.
					if (issue.getModificationTimestamp() == workItem.getModificationTimestamp()) {
						// if the last history entry matches the current work item's modification timestamp, we skip any copied data
						return createIssue(workItem, connectorId);
					} else {
						return createIssue(issue, connectorId);
					}
				}));

		// The synthetic entry is keyed by the scan start timestamp rather than its own
		// modification time, so it cannot collide with the key of a real history entry.
		startItem.ifPresent(item -> issues.add(createIssue(item, connectorId, startTimestamp)));
	}

	private T createIssue(RtcWorkItem workItem, String connectorId) {
		// A zero key timestamp means the work item's own modification timestamp is used in the
		// primary key.
		return createIssue(workItem, connectorId, 0);
	}

	/**
	 * @param workItem                    The work item to be used to create the {@link T}.
	 * @param connectorId                 The ID of the connector that is used for synchronization.
	 * @param modificationTimestampForKey If this value is non-zero, the timestamp is used in the primary key instead
	 *                                    of {@link RtcWorkItem#getModificationTimestamp()}.
	 * @return the {@link T} containing the given workItem. The item is augmented with the work items set custom
	 * fields for all entries of field mapping.
	 */
	protected abstract T createIssue(RtcWorkItem workItem, String connectorId, long modificationTimestampForKey);

	/** Gets the work item types to scan. */
	protected abstract Set<String> getItemTypes();

}
