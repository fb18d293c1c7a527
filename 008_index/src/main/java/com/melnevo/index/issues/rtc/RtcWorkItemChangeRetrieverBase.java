/*
 * Shared RTC logic for work-item retrievers. init creates the client from the configured URL and
 * credentials, then registers created and updated as date fields; init must run before any fetch.
 * Subclasses fetch items and pass them to retrieveIssueHistory. That method first finds which item
 * IDs are not yet known by external ID, then fetches each item's history and turns the versions
 * into issues through the abstract createIssue. Versions at or after a boundary timestamp are
 * emitted. For an unknown item, the last version before the analysis start is also added, stamped
 * with the start time.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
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
import org.jetbrains.annotations.VisibleForTesting;

public abstract class RtcWorkItemChangeRetrieverBase<T extends MelnevoIssue> extends WorkItemChangeRetrieverBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String FIELD_FILTER_PARAMETER = "field-filter";

	public static final String ITEM_TYPE_PARAMETER_NAME = "item-type";

	@StepParameter(FIELD_FILTER_PARAMETER)
	protected String additionalFieldFilter;

	/**
	 * Compared with the state group, the second element of a work item's state pair.
	 */
	protected static final String CLOSED_STATE_GROUP = "closed";

	/**
	 * Null until initClient runs; every fetch in this class and its subclasses goes through it.
	 */
	protected RtcWorkItemClient client;

	@Override
	protected void init() throws BugTrackerException {
		// The client is created before the field mappings are registered.
		initClient();
		determineStandardFieldTypeMappings();
	}

	@VisibleForTesting
	protected void initClient() {
		client = new RtcWorkItemClient(getUrl(), getUsername(), getPassword());
	}

	private void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	protected List<T> retrieveIssueHistory(List<RtcWorkItem> workItems, long lastScanTimestamp, long startTimestamp,
										   List<String> workItemLinks) throws StorageException {
		List<T> issues = new ArrayList<>();
		// Computed once for the whole batch from the decimal IDs, before any history is fetched.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(
				CollectionUtils.map(workItems, item -> Long.toString(item.getId())));
		for (RtcWorkItem workItem : workItems) {
			try {
				List<RtcWorkItem> history = client.fetchWorkItemHistory(workItem.getId(), customFields,
						workItemLinks);
				// A null history still yields one issue from the item itself, with its own
				// modification timestamp.
				if (history == null) {
					LOGGER.error("No history returned for work item {}. Continuing with other items.",
							workItem.getIdAsString());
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

	private void processAndAddWorkItemHistory(RtcWorkItem workItem, List<RtcWorkItem> history, Set<String> newIssues,
                                              long lastScanTimestamp, long startTimestamp,
                                              List<T> issues) {
		Optional<RtcWorkItem> startItem = Optional.empty();

		long boundaryTimestamp;
		// Example: a new item with startTimestamp 100 and versions at 80, 90 and 120 emits 120,
		// plus 90 re-stamped as 100. A known item with lastScanTimestamp 110 emits only 120.
		if (newIssues.contains(Long.toString(workItem.getId()))) {
			boundaryTimestamp = startTimestamp;
			// If the issue is new, i.e., it does not exist in the index, we add a pseudo-issue that represents the
			// state of the issue at the beginning of the analysis window.
			startItem = history.stream().filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
					.max(Comparator.comparingLong(RtcWorkItem::getModificationTimestamp));
		} else {
			boundaryTimestamp = lastScanTimestamp;
		}

		issues.addAll(CollectionUtils.filterAndMap(history,
				item -> item.getModificationTimestamp() >= boundaryTimestamp, issue -> {
					// The version whose timestamp equals the current item's is built from the
					// current work item rather than from the history copy.
					if (issue.getModificationTimestamp() == workItem.getModificationTimestamp()) {
						return createIssue(workItem, connectorId);
					}
					return createIssue(issue, connectorId);
				}));
		// Added after the windowed versions. It is absent for known items, or when no version
		// predates the boundary.
		startItem.ifPresent(item -> issues.add(this.createIssue(item, connectorId, startTimestamp)));
	}

	private T createIssue(RtcWorkItem workItem, String connectorId) {
		// 0 means no override, so the item's own modification timestamp is kept.
		return createIssue(workItem, connectorId, 0);
	}

	protected abstract T createIssue(RtcWorkItem workItem, String connectorId, long overrideModificationTimestamp);

	protected abstract Set<String> getItemTypes();
}
