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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis that synchronizes the built-in last-changed and change-count metric
 * with repository state. Uses the history index to determine the change types
 * of changed resources.
 */
public class ChangeMetricsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Partition name for last changed data. */
	public static final String LAST_CHANGED_METRICS_INDEX_PARTITION = "last-changed";

	/** Partition name for change count data. */
	public static final String CHANGE_COUNT_METRICS_INDEX_PARTITION = "change-count";

	/** Metrics index that is updated. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** Unmodifiable version of the metrics index, used for getting previous data */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MetricsIndex previousMetricsIndex;

	/** Element history index. */
	@IndexAccess(indexName = "elementhistory", value = EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	/** Resources that changed between last and current revision. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta changes;

	/** {@inheritDoc} */
	@Override
	public void execute() throws Exception {
		// Every added or changed path gets the scheduling commit's timestamp as its last-changed
		// value.
		long timestamp = getSchedulingCommit().getTimestamp();

		PairList<String, Long> values = new PairList<>();
		for (String resourcePath : changes.getAddedOrChangedKeysAsStrings()) {
			values.add(resourcePath, timestamp);
		}

		// Last-changed values are written before the change count is updated; the change count
		// reads the same metrics index in its other partition.
		metricsIndex.setMetricValues(values, LAST_CHANGED_METRICS_INDEX_PARTITION);
		updateChangeCount();

		// Deleted paths are removed from both partitions, so computeChangeCountValues never sees a
		// DELETE entry for a live key.
		metricsIndex.removeEntries(changes.getDeletedKeysAsStrings(),
				new String[] { LAST_CHANGED_METRICS_INDEX_PARTITION, CHANGE_COUNT_METRICS_INDEX_PARTITION });
	}

	/**
	 * Updates the change-count metric. This is quite tricky, since it depends on the state of the change-count metric
	 * stored in the metrics index at the previous commit, the previous paths of files at the current commit and the
	 * origin path of the file at the current commit.
	 */
	private void updateChangeCount() throws StorageException {

		// Pairs are built in the same order as the history lookup below, so index i refers to the
		// same path in all three lists.
		PairList<String, String> partitionsAndPaths = new PairList<>();
		for (String uniformPath : changes.getAddedOrChangedKeysAsStrings()) {
			partitionsAndPaths.add(CHANGE_COUNT_METRICS_INDEX_PARTITION, uniformPath);
		}

		List<ElementHistoryEntry> historyEntries =
				elementHistoryIndex.getHistoryEntries(changes.getAddedOrChangedKeysAsStrings());
		List<Object> oldMetricValues = metricsIndex.getMetricValues(partitionsAndPaths);

		PairList<String, Double> newValues = computeChangeCountValues(partitionsAndPaths.extractSecondList(),
				historyEntries, oldMetricValues);

		metricsIndex.setMetricValues(newValues, CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/**
	 * The three lists are parallel and indexed together, so they must have equal length and order.
	 * A null history entry or old count is allowed.
	 */
	private PairList<String, Double> computeChangeCountValues(List<String> uniformPaths,
			List<ElementHistoryEntry> historyEntries, List<Object> oldChangeCounts)
			throws AssertionError, StorageException {
		PairList<String, Double> newValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			double changeCount = 0.0;
			ElementHistoryEntry historyEntry = historyEntries.get(i);

			if (historyEntry == null) {
				// no history entry for this path; keep change count of 0
			} else {
				// Example: an EDIT with a stored count of 3.0 gives 4.0. A MOVE or COPY takes over
				// the origin's previous count. ADD and uploads restart at 0.
				switch (historyEntry.getChangeType()) {
					case ADD: // keep change count of 0
						break;

					case EDIT:
						// If an edited path has no stored count, the error is logged and the count
						// falls back to 0 instead of failing.
						if (oldChangeCounts.get(i) != null) {
							changeCount = (Double) oldChangeCounts.get(i) + 1;
						} else {
							LOGGER.error("Expecting metric value for edited path: " + uniformPaths.get(i));
						}
						break;

					case MOVE:
					case COPY:
						// The origin count is read from the previous-revision index, because at
						// this commit the origin path may already be gone or rewritten.
						changeCount = getPreviousChangeCount(historyEntry.getOriginPath());
						break;

					case EXTERNAL_ANALYSIS_UPLOAD:
						// keep change count of 0
						break;

					case DELETE:
						CCSMAssert.fail("Not expected to be called for deleted keys");
						break;

					default:
						CCSMAssert.fail("Unknown change type: " + historyEntry.getChangeType());
				}
			}

			newValues.add(uniformPaths.get(i), changeCount);
		}
		return newValues;
	}

	/**
	 * Returns the previous stored change count value for the given path, or 0 if no
	 * value was stored at all.
	 */
	private int getPreviousChangeCount(String uniformPath) throws StorageException {
		Double previousValue = (Double) previousMetricsIndex.getMetricValue(
				CHANGE_COUNT_METRICS_INDEX_PARTITION, uniformPath);

		if (previousValue != null) {
			// Any fractional part is dropped, e.g. 2.7 becomes 2, before the value is widened back
			// to double.
			return previousValue.intValue();
		}
		return 0;
	}

}
