package com.melnevo.core.runtime.api.performance;

import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * {@link IGlobalIndex global index} that stores {@link PerformanceMetricsEntry performance metric entries} in an efficient fashion
 * in order to be displayed as trend chart.
 */
@Index(name = "performance-metrics", options = { EStorageOption.COMPRESSED }, valueClasses = PerformanceMetricsEntry.class)
public class PerformanceMetricsIndex extends IndexBase implements IGlobalIndex {

	/**
	 * Prefix for the keys that are kept permanently (one per minute).
	 */
	private static final byte[] KEEP_KEY_PREFIX = { 'k' };

	/**
	 * Constructor required by IndexBase
	 */
	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/**
	 * Records performance metrics including resource utilization and queue status.
	 * Metrics are stored in multiple buffers with different retention periods.
	 *
	 * @param timestamp The timestamp to associate with this metrics entry
	 * @param clusterStatus The current worker cluster status including lane metrics and queue size
	 * @param completedRevisions The aggregator for completed revision counts
	 * @throws StorageException when writing to the index failed.
	 */
	public synchronized void recordMetrics(
			long timestamp,
			WorkerClusterStatus clusterStatus,
			CompletedRevisionSupport completedRevisions) throws StorageException {

		// Every lane is given an entry, even an idle one, so each recorded entry covers the full
		// set of lanes.
		Map<EWorkerLane, PerformanceMetricsEntry.LaneMetrics> laneMetrics = new EnumMap<>(EWorkerLane.class);

		for (EWorkerLane workerLane : EWorkerLane.values()) {
			WorkerClusterStatus.WorkerLaneStatus laneStatus = clusterStatus.getLaneStatus(workerLane);
			laneMetrics.put(workerLane, new PerformanceMetricsEntry.LaneMetrics(
					laneStatus.getSchedulerLoad(),
					laneStatus.getWorkerLoad()
			));
		}

		PerformanceMetricsEntry entry = new PerformanceMetricsEntry(
				timestamp,
				laneMetrics,
				completedRevisions.getCompletedRevisionsPerSecond(timestamp),
				clusterStatus.getJobQueueSize()
		);

		// The entry is serialized once and the same bytes are written under all three keys.
		byte[] serialized = StorageUtils.serialize(entry);

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (byte[] key : determineStorageKeys(timestamp)) {
			keysValues.add(key, serialized);
		}

		store.put(keysValues);
	}

	/**
	 * We store the data in various ways,
	 * so we may choose the granularity for the data upon retrieval time.
	 * Three types of buckets exist: 60 one-second slots for the last minute, 36 five-second slots for the last three
	 * minutes, and one key per minute that is preserved.
	 *
	 * @return List of keys in which the data needs to be stored to store it in the various buffers.
	 */
	private static List<byte[]> determineStorageKeys(long timestamp) {
		// Rounds to the nearest second, e.g. 12499 ms gives 12 and 12500 ms gives 13.
		long roundedToSeconds = (timestamp + 500) / 1000;

		// One buffer with second resolution
		byte[] oneSecondBufferKey = { 'r', '1', (byte) (roundedToSeconds % 60) };
		// A buffer with 5s resolution
		byte[] fiveSecondBufferKey = { 'r', '5', (byte) ((roundedToSeconds % 180) / 5) };

		// One buffer containing keys in minute resolution
		byte[] keepKey = ByteArrayUtils.concat(KEEP_KEY_PREFIX,
				ByteArrayUtils.longToByteArray(((roundedToSeconds - (roundedToSeconds % 60)) * 1000)));

		return Arrays.asList(oneSecondBufferKey, fiveSecondBufferKey, keepKey);
	}

	/**
	 * Retrieves all kept metric entries with a timestamp at or after the given start time, without duplicates.
	 *
	 * @return The metric entries, sorted by timestamp
	 * @throws StorageException  when reading from the index failed.
	 */
	public List<PerformanceMetricsEntry> getMetricsTrend(long startTime) throws StorageException {
		ResultListCallback<PerformanceMetricsEntry> callback = new ResultListCallback<>();

		// The scan begins at the exact start time, so a kept minute that began before it is
		// skipped; the filter below also drops entries with earlier timestamps.
		store.scan(ByteArrayUtils.concat(KEEP_KEY_PREFIX, ByteArrayUtils.longToByteArray(startTime)), null, callback);
		Set<Long> seenTimestamp = new HashSet<>();
		// The seen-set drops any entry whose timestamp was already returned.
		return callback.getResultOrThrowException().stream()
				.filter(entry -> entry.timestamp() >= startTime && seenTimestamp.add(entry.timestamp()))
				.sorted(Comparator.comparing(PerformanceMetricsEntry::timestamp)).collect(Collectors.toList());
	}

	/**
	 * Aggregates metrics of completed revisions. Aggregation is done through linear average over a
	 * certain period of time.
	 */
	public static class CompletedRevisionSupport {

		/**
		 * The interval over which completed revisions are averaged.
		 */
		private final static java.time.Duration COMMIT_AGGREGATION_INTERVAL = DurationUtils.ONE_MINUTE;

		private final Map<Long, Integer> startTimeToCompletedRevisions = new HashMap<>();

		private int completedRevisionsSinceLastRecording;

		private long lastRecording = 0;

		/**
		 * Report a completed revision.
		 */
		synchronized public void reportCompletedRevision() {
			completedRevisionsSinceLastRecording++;
		}

		/**
		 * Retrieve the average number of completed commits according to {@link #COMMIT_AGGREGATION_INTERVAL}.
		 */
		private synchronized double getCompletedRevisionsPerSecond(long timestamp) {
			// The first call only sets the baseline, so revisions completed before it are
			// discarded and the rate starts at zero.
			if (lastRecording > 0) {
				startTimeToCompletedRevisions.put(lastRecording, completedRevisionsSinceLastRecording);
			}

			completedRevisionsSinceLastRecording = 0;
			lastRecording = timestamp;

			long cutOffTime = timestamp - COMMIT_AGGREGATION_INTERVAL.toMillis();

			// Buckets that started before the cut-off are dropped, so only the last minute of
			// completed revisions is counted.
			startTimeToCompletedRevisions.keySet().removeIf(startTime -> startTime < cutOffTime);
			// The sum is always divided by the full 60 seconds, even when less history exists,
			// e.g. 30 revisions give 0.5 per second.
			return (double) startTimeToCompletedRevisions.values().stream().mapToInt(x -> x).sum()
					/ COMMIT_AGGREGATION_INTERVAL.toSeconds();
		}
	}
}
