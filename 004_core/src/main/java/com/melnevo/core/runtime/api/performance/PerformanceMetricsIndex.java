package com.melnevo.core.runtime.api.performance;

import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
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
 * An index holding performance metrics over time.
 */
@Index(name = "performance-metrics", options = EStorageOption.COMPRESSED, valueClasses = {
		PerformanceMetricsEntry.class })
public class PerformanceMetricsIndex extends IndexBase implements IGlobalIndex {

	private static final byte[] KEEP_KEY_PREFIX = new byte[] { 'k' };

	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/** Records the current metrics with the given time */
	public synchronized void recordMetrics(long timestamp, WorkerClusterStatus clusterStatus,
			CompletedRevisionSupport completedRevisions) throws StorageException {
		PerformanceMetricsEntry entry = new PerformanceMetricsEntry(timestamp, clusterStatus.getSchedulerLoad(),
				clusterStatus.getWorkerLoad(), completedRevisions.getCompletedRevisionsPerSecond(timestamp),
				clusterStatus.getJobQueueSize());
		byte[] serialized = StorageUtils.serialize(entry);

		PairList<byte[], byte[]> keysValues = new PairList<>();
		// Each sample is written under three keys: two ring-buffer slots that are overwritten
		// cyclically, and one per-minute key that is kept.
		for (byte[] key : determineStorageKeys(timestamp)) {
			keysValues.add(key, serialized);
		}
		store.put(keysValues);
	}

	/**
	 * Determines all the keys for the suffixes that should be persisted for the given timestamp. The distinct buckets mean
	 * that the most recent data is persisted at a higher resolution, whereas older time stamps are persisted at decreasing
	 * resolution.
	 */
	private static List<byte[]> determineStorageKeys(long timestamp) {
		// the last minute is stored each second
		// the last three minutes are stored each 5th second
		// then each full minute is stored with minute timestamps
		long roundedToSeconds = (timestamp + 500) / 1000;
		// Slot 0 to 59 by second within the minute, so this buffer holds the last 60 seconds; e.g.
		// 125 s maps to slot 5.
		byte[] oneSecondBufferKey = new byte[] { 'r', '1', (byte) (roundedToSeconds % 60) };
		// Seconds modulo 180 divided by 5 gives slots 0 to 35, one per five seconds over three
		// minutes; e.g. 125 s maps to slot 25.
		byte[] fiveSecondBufferKey = new byte[] { 'r', '5', (byte) ((roundedToSeconds % (3 * 60)) / 5) };
		byte[] keepKey = ByteArrayUtils.concat(KEEP_KEY_PREFIX,
				ByteArrayUtils.longToByteArray((roundedToSeconds - roundedToSeconds % 60) * 1000));
		return Arrays.asList(oneSecondBufferKey, fiveSecondBufferKey, keepKey);
	}

	/**
	 * Returns the scheduler's metrics (see {@link PerformanceMetricsEntry}) for the given time frame.
	 * <p>
	 * To limit the amount of data to transfer, we don't return all data points we have (since we have one data point per
	 * second), but only a limited number of data points. To guarantee that these are spaced in a reasonable way over the
	 * time frame, we use a set of different buckets (see {@link #determineStorageKeys(long)} for how they are calculated).
	 */
	public List<PerformanceMetricsEntry> getMetricsTrend(long startTime) throws StorageException {
		ResultListCallback<PerformanceMetricsEntry> callback = new ResultListCallback<>();
		// Scans from the first keep key at or after startTime to the end, so only the per-minute
		// entries are read, not the ring buffers.
		store.scan(ByteArrayUtils.concat(KEEP_KEY_PREFIX, ByteArrayUtils.longToByteArray(startTime)), null, callback);

		Set<Long> seenTimestamp = new HashSet<>();
		return callback.getResultOrThrowException().stream()
				.filter(entry -> entry.getTimestamp() >= startTime && seenTimestamp.add(entry.getTimestamp()))
				.sorted(Comparator.comparing(PerformanceMetricsEntry::getTimestamp)).collect(Collectors.toList());
	}

	/**
	 * Maintains information about completed revisions analyzed, which allows to deliver an aggregate per minute.
	 */
	public static class CompletedRevisionSupport {

		private static final Duration COMMIT_AGGREGATION_INTERVAL = DurationUtils.ONE_MINUTE;

		private final Map<Long, Integer> startTimeToCompletedRevisions = new HashMap<>();

		private int completedRevisionsSinceLastRecording;

		private long lastRecording = 0L;

		/**
		 * Records one completed revision.
		 */
		public synchronized void reportCompletedRevision() {
			completedRevisionsSinceLastRecording++;
		}

		/**
		 * Returns the number of completed revisions per second for the given timestamp.
		 * <p>
		 * The calculation is averaged over the revisions recorded within the aggregation interval before the given
		 * timestamp.
		 */
		private synchronized double getCompletedRevisionsPerSecond(long timestamp) {
			if (lastRecording > 0) {
				// The count gathered since the previous call is attributed to that call's
				// timestamp; the first call has no previous timestamp and drops its count.
				startTimeToCompletedRevisions.put(lastRecording, completedRevisionsSinceLastRecording);
			}
			completedRevisionsSinceLastRecording = 0;
			lastRecording = timestamp;

			long cutOffTime = timestamp - COMMIT_AGGREGATION_INTERVAL.toMillis();
			// Only buckets that started within the last minute are kept, which bounds the map
			// size.
			startTimeToCompletedRevisions.keySet().removeIf(startTime -> startTime < cutOffTime);
			// The sum is always divided by 60 seconds, even when less than a minute of data
			// exists, e.g. 30 revisions give 0.5 per second.
			return (double) startTimeToCompletedRevisions.values().stream().mapToInt(x -> x).sum()
					/ COMMIT_AGGREGATION_INTERVAL.toSeconds();
		}

	}

}
