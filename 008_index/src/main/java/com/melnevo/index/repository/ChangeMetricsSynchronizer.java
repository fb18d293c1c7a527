package com.melnevo.index.repository;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A change processor to update metrics about the change history of elements: the date of last change and the change
 * count.
 */
public class ChangeMetricsSynchronizer extends ChangeProcessorAnalysisStep {

	public static final String LAST_CHANGED_METRICS_INDEX_PARTITION = "last-changed";
	public static final String CHANGE_COUNT_METRICS_INDEX_PARTITION = "change-count";

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, name = "metrics")
	private MetricsIndex previousMetricsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta changes;

	@Override
	public void execute() throws Exception {
		// Index i of this list matches index i of the history entries, and the helpers below
		// depend on that alignment.
		List<String> addedOrChangedPaths = changes.getAddedOrChangedKeysAsStrings();
		List<ElementHistoryEntry> historyEntries = elementHistoryIndex.getHistoryEntries(addedOrChangedPaths);
		CommitDescriptor schedulingCommit = getSchedulingCommit();

		// Last-changed values are written only for paths changed by this very commit; other paths
		// keep their stored value.
		metricsIndex
				.setMetricValues(
						computeLastChangedValues(schedulingCommit, addedOrChangedPaths, historyEntries),
						LAST_CHANGED_METRICS_INDEX_PARTITION);
		// Old counts are read from this branch's index before the new values are written, so each
		// edit adds exactly one.
		updateChangeCount(addedOrChangedPaths, historyEntries);
		metricsIndex.removeEntries(changes.getDeletedKeysAsStrings(),
				LAST_CHANGED_METRICS_INDEX_PARTITION,
				CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/** Computes the new last changed values for all given paths using their history entries. */
	private static PairList<String, Long> computeLastChangedValues(CommitDescriptor schedulingCommit,
			List<String> uniformPaths,
			List<ElementHistoryEntry> historyEntries) {
		PairList<String, Long> values = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			if (historyEntry == null) {
				continue;
			}
			// A history entry from an older commit means this commit did not touch the path, so no
			// timestamp is set.
			if (historyEntry.getCommit().equals(schedulingCommit)) {
				values.add(uniformPaths.get(i), schedulingCommit.getTimestamp());
			}
		}
		return values;
	}

	/**
	 * Updates the change counts for all added or changed files.
	 */
	private void updateChangeCount(List<String> addedOrChangedPaths, List<ElementHistoryEntry> historyEntries)
			throws StorageException {

		// get old values
		PairList<String, String> partitionsAndPaths = new PairList<>();
		for (String added : addedOrChangedPaths) {
			partitionsAndPaths.add(CHANGE_COUNT_METRICS_INDEX_PARTITION, added);
		}
		List<Object> oldMetricValues = metricsIndex
				.getMetricValues(partitionsAndPaths);

		// compute new values
		metricsIndex.setMetricValues(
				computeChangeCountValues(
						partitionsAndPaths.getSecondList(),
						historyEntries,
						oldMetricValues,
						previousMetricsIndex),
				CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/**
	 * Compute the change count values for all added or changed paths from their history entries.
	 */
	@VisibleForTesting
	static PairList<String, Double> computeChangeCountValues(List<String> uniformPaths,
			List<ElementHistoryEntry> historyEntries, List<Object> oldChangeCounts, MetricsIndex previousMetricsIndex)
			throws AssertionError, StorageException {
		PairList<String, Double> newValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			double changeCount = 0;
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			if (historyEntry != null) {
				switch (historyEntry.getChangeType()) {
				// Added or uploaded elements start at a count of 0; each later edit adds one, e.g.
				// a third edit after two gives 3.
				case EXTERNAL_ANALYSIS_UPLOAD:
				case ADD:
					// for added elements leaving the count at 0 is fine
					break;
				case EDIT:
					changeCount = 1 + getPriorChangeCountForEdit(uniformPaths.get(i), oldChangeCounts.get(i),
							previousMetricsIndex);
					break;
				case MOVE:
				case COPY:
					// A moved or copied element inherits the origin's count with no increment for
					// the move itself, and gets 0 when the origin has none.
					changeCount = getPreviousChangeCount(historyEntry.getOriginPath(), previousMetricsIndex);
					break;
				case DELETE:
					// No break follows, so if fail returned, the default branch would also run.
					CCSMAssert.fail("Not expected to be called for deleted keys");
				default:
					CCSMAssert.fail("Unknown change type: " + historyEntry.getChangeType());
				}
			}
			newValues.add(uniformPaths.get(i), changeCount);
		}
		return newValues;
	}

	/** Gets the change-count value for the given edited path from the current branch value if available or from the previous index. */
	private static double getPriorChangeCountForEdit(String uniformPath, @Nullable Object currentBranchValue,
			MetricsIndex previousMetricsIndex) throws StorageException {
		if (currentBranchValue != null) {
			// Assumes values in this partition are stored as Double; any other type throws
			// ClassCastException.
			return (Double) currentBranchValue;
		}
		// only if that fails we look into the previous MetricsIndex
		Double previousValue = previousMetricsIndex.getMetricValue(CHANGE_COUNT_METRICS_INDEX_PARTITION,
				uniformPath);
		return previousValue != null ? previousValue : 0;
	}

	/** Extracts the previous value from the index. */
	private static int getPreviousChangeCount(String uniformPath, MetricsIndex previousMetricsIndex)
			throws StorageException {
		Double previousValue = previousMetricsIndex.getMetricValue(CHANGE_COUNT_METRICS_INDEX_PARTITION,
				uniformPath);
		// The fraction is cut off, e.g. 4.0 gives 4; counts are whole numbers in practice.
		return previousValue != null ? previousValue.intValue() : 0;
	}
}
