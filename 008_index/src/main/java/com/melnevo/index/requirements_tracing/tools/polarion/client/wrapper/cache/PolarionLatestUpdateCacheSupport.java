package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class for filtering work items at the latest update timestamp.
 */
public class PolarionLatestUpdateCacheSupport {

	private final long lastScanTimestamp;

	public PolarionLatestUpdateCacheSupport(long lastScanTimestamp) {
		this.lastScanTimestamp = lastScanTimestamp;
	}

	/**
	 * @param specItems the given list of spec items.
	 * @return the spec items that are updated based on their updated value field. All work items updated at or before
	 *         the lastScanTimestamp are filtered out.
	 */
	public List<WorkItem> determineWorkItemsUpdatedAfterLatestPolling(List<WorkItem> specItems) {
		List<WorkItem> workItemsUpdatedAfterLatestPolling = new ArrayList<>();
		for (WorkItem workItem : specItems) {
			// The comparison is inclusive: an item whose updated time equals lastScanTimestamp in
			// milliseconds is treated as already seen. For example, with lastScanTimestamp 1000,
			// an item updated at 1000 is skipped and one updated at 1001 is kept.
			if (lastScanTimestamp >= workItem.getUpdated().toGregorianCalendar().getTimeInMillis()) {
				continue; // skip: not updated after last scan
			}
			workItemsUpdatedAfterLatestPolling.add(workItem);
		}
		return workItemsUpdatedAfterLatestPolling;
	}
}
