/*
 * Keeps a size metric for each work item in the work-item-metrics index. For updated items, the
 * size is the character length of the item's toString, stored under its uniform path. For deleted
 * ids, every metric in ALL_METRICS is removed for each uniform path the id could map to. Updates
 * run before removals.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Calculates and saves the size metric for the work items. */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class IssueMetricsUpdater extends IssueUpdaterBase {

	/** The name of the size metric for work items */
	public static final String WORK_ITEM_SIZE_METRIC_NAME = "-spec-item-size-";

	/**
	 * Lists every metric this class writes, so a removal clears exactly those metrics.
	 */
	private static final String[] ALL_METRICS = new String[] { WORK_ITEM_SIZE_METRIC_NAME };

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "work-item-metrics") private MetricsIndex metricsIndex;

	@Override
	protected void performUpdate(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds) throws Exception {
		updateWorkItemSize(updatedItems);
		removeDeletedEntries(deletedItemIds);
	}

	/**
	 * Removes all metrics for the possible uniform paths of the given deleted items.
	 */
	private void removeDeletedEntries(Collection<MelnevoIssueId> deletedItemIds) throws StorageException {
		// One id can map to several possible uniform paths; all of them are cleared, since the
		// item's actual path is not looked up.
		List<UniformPath> deletedUniformPaths = deletedItemIds.stream()
				.map(MelnevoIssueId::toPossibleUniformPaths)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		metricsIndex.removeEntriesForUniformPaths(deletedUniformPaths, ALL_METRICS);
	}

	/** Updates the size metric for all {@link MelnevoIssue}s. */
	private void updateWorkItemSize(Collection<? extends MelnevoIssue> updatedItems) throws StorageException {
		// The size counts characters of toString, not bytes; an item whose toString is "Bug 42"
		// gives the pair (path, 6).
		PairList<String, Integer> pairs = updatedItems.stream()
				.map(item -> new Pair<String, Integer>(item.getUniformPath().toString(),
						item.toString().length()))
				.collect(PairList.toPairList());

		metricsIndex.setMetricValues(pairs,
				WORK_ITEM_SIZE_METRIC_NAME);
	}

}
