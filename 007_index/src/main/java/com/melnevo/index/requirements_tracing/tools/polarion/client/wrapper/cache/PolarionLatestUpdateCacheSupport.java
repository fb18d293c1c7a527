package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helper class to determine if a {@link com.polarion.alm.ws.client.types.tracker.WorkItem} has been updated since the
 * latest polling in Melnevo.
 *
 */
public class PolarionLatestUpdateCacheSupport {

	private final IssueIndexBase<SpecItem> previousSpecItemIndex;
	private final String connectorId;

	public PolarionLatestUpdateCacheSupport(IssueIndexBase<SpecItem> previousSpecItemIndex, String connectorId) {
		this.previousSpecItemIndex = previousSpecItemIndex;
		this.connectorId = connectorId;
	}

	/**
	 * Determines all {@link WorkItem}s contained in {@code specItems} which have not been retrieved yet from Polarion
	 * or which have been updated since the latest polling. Updated in this context means that the {@link WorkItem}'s
	 * update timestamp is after the Melnevo lastUpdated timestamp of the latest polling.
	 */
	public List<WorkItem> determineWorkItemsUpdatedAfterLatestPolling(List<WorkItem> specItems)
			throws StorageException {
		Set<MelnevoIssueId> specItemIds = specItems.stream().map(WorkItem::getId)
				.map(externalId -> new MelnevoIssueId(connectorId, externalId))
				.collect(Collectors.toSet());
		// getIssues may return null for IDs not yet in the previous index; those are filtered out
		// so toMap sees no nulls, and such items fall back to the default below.
		Map<MelnevoIssueId, Long> existingSpecItemIdsByLastUpdatedTimestamp = previousSpecItemIndex.getIssues(specItemIds)
				.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(MelnevoIssue::getId, MelnevoIssue::getUpdated));

		List<WorkItem> workItemsUpdatedAfterLatestPolling = new ArrayList<>();

		for (WorkItem workItem : specItems) {
			// Long.MIN_VALUE as default makes every work item unknown to Melnevo count as
			// updated, since no real timestamp is smaller.
			long latestUpdateKnownToMelnevo = existingSpecItemIdsByLastUpdatedTimestamp
					.getOrDefault(new MelnevoIssueId(connectorId, workItem.getId()), Long.MIN_VALUE);
			// Equal timestamps count as already known, so an item updated exactly at the stored
			// time is skipped. Example: stored 1000, Polarion 1000 skips; Polarion 1001 is
			// included.
			if (latestUpdateKnownToMelnevo >= workItem.getUpdated().getTimeInMillis()) {
				continue;
			}

			workItemsUpdatedAfterLatestPolling.add(workItem);
		}

		return workItemsUpdatedAfterLatestPolling;
	}

}
