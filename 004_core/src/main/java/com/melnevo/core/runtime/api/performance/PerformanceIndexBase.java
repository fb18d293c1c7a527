package com.melnevo.core.runtime.api.performance;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.ProcessIdManager;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.performance.GlobalPerformanceIndex;
import com.melnevo.core.runtime.impl.performance.ProjectPerformanceIndex;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Persists information about metrics about the finished jobs in this process over time, aggregated by {@link EAnalysisState}
 * (see {@link PerformanceAggregateEntry}) and also detailed by worker and start time of the update interval (see
 * {@link PerformanceDetailEntry}).
 */
public abstract class PerformanceIndexBase extends IndexBase {

	/**
	 * One monitor per project and trigger, shared by all instances in this process; entries are
	 * never removed, so the map grows with each distinct combination.
	 */
	private static final Map<String, Object> AGGREGATE_UPDATE_LOCK = new HashMap<>();

	/**
	 * Key prefixes keep aggregates and details in separate scan ranges; state-change keys are a
	 * single ordinal byte and so stay distinct from these as long as ordinals differ from the
	 * prefix bytes.
	 */
	private static final byte[] AGGREGATE_KEY_PREFIX = new byte[] { '2' };
	private static final byte[] DETAIL_KEY_PREFIX = new byte[] { '3' };

	protected PerformanceIndexBase(IStore store) {
		super(store);
	}

	/** Returns the performance index implementation to use for the given project */
	public static PerformanceIndexBase open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return indexLayer.openGlobalIndex(GlobalPerformanceIndex.class);
		} else {
			return indexLayer.openNonHistorizedProjectIndex(ProjectPerformanceIndex.class, projectId);
		}
	}

	/**
	 * Reports that the current process has completed analysis until the given revision in the given mode (or at least
	 * started analysing the revision in live mode).
	 * <p>
	 * Calling this is idempotent, i.e., if the reachedState is already in the index, it won't be updated with a
	 * potentially new time stamp.
	 */
	public void setStateChange(EAnalysisState reachedState) throws StorageException {
		// Only the first time a state is reached is kept; the existence check makes later calls
		// no-ops.
		byte[] key = makeStateChangeKey(reachedState);
		if (store.get(key) != null) {
			return;
		}
		store.put(key, ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
	}

	private static byte[] makeStateChangeKey(EAnalysisState reachedState) {
		// Keys depend on enum ordinals, so reordering or inserting EAnalysisState constants
		// changes which stored timestamps belong to which state.
		return new byte[] { (byte) (reachedState.ordinal()) };
	}

	/** Updates the aggregate to include the given details */
	public void updateAggregate(PerformanceDetailEntry entry) throws StorageException {
		byte[] key = makeAggregateKey(entry);

		Object lock;
		// The map itself is guarded briefly so that concurrent callers for the same project and
		// trigger receive the same lock object.
		synchronized (AGGREGATE_UPDATE_LOCK) {
			// Project id and trigger are concatenated without a separator, so different pairs can
			// produce the same string and share a lock.
			lock = AGGREGATE_UPDATE_LOCK.computeIfAbsent(entry.getProjectId() + entry.getTrigger(), x -> new Object());
		}

		// also synchronize to be robust against updates from different entities in the same process
		synchronized (lock) {
			// Read, update and write must happen under one lock, otherwise two concurrent updates
			// could each read the old aggregate and one contribution would be lost.
			PerformanceAggregateEntry aggregate = StorageUtils.deserialize(store.get(key));
			if (aggregate == null) {
				aggregate = new PerformanceAggregateEntry(entry.getState(), entry.getTrigger());
			}
			aggregate.update(entry);
			store.put(key, StorageUtils.serialize(aggregate));
		}
	}

	private static byte[] makeAggregateKey(PerformanceDetailEntry entry) {
		// The key includes the process id, so each process keeps its own aggregate per state and
		// trigger.
		return ByteArrayUtils.concat(AGGREGATE_KEY_PREFIX, StringUtils.stringToBytes(ProcessIdManager.getProcessId()),
				makeStateChangeKey(entry.getState()), StringUtils.stringToBytes(entry.getTrigger()));
	}

	/** Adds the given {@link PerformanceDetailEntry} */
	public void addDetailEntry(PerformanceDetailEntry entry) throws StorageException {
		store.put(makeDetailKey(entry), StorageUtils.serialize(entry));
	}

	private static byte[] makeDetailKey(PerformanceDetailEntry entry) {
		// Keys start with the big-endian start time in millis, so a prefix scan returns details in
		// start-time order; entries from different workers at the same time differ by worker id.
		return ByteArrayUtils.concat(DETAIL_KEY_PREFIX,
				ByteArrayUtils.longToByteArray(entry.getMainWorkerPerformance().startTime().toEpochMilli()),
				StringUtils.stringToBytes(entry.getMainWorkerPerformance().workerId()));
	}

	/** Returns all aggregates for the current process */
	public List<PerformanceAggregateEntry> getAllAggregates() throws StorageException {
		Map<String, PerformanceAggregateEntry> result = new HashMap<>();

		// aggregates entries for all states
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				PerformanceAggregateEntry entry = StorageUtils.deserialize(value);
				// Aggregates from different processes share trigger and state, so they are merged
				// into one entry per pair here.
				String resultKey = entry.getTrigger() + "-" + entry.getState();
				result.merge(resultKey, entry, PerformanceAggregateEntry::merge);
			}
		};
		store.scan(AGGREGATE_KEY_PREFIX, callback);

		// Exceptions thrown inside the callback are collected during the scan and rethrown only
		// here.
		callback.throwCaughtException();
		return new ArrayList<>(result.values());
	}

	/** Returns all details for the current process */
	public List<PerformanceDetailEntry> getAllDetails() throws StorageException {
		ResultListCallback<PerformanceDetailEntry> callback = new ResultListCallback<>();
		store.scan(DETAIL_KEY_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns the timestamps for all {@link EAnalysisState}s that have been reached, indicating when they were first
	 * reached. States not yet reached have no entry.
	 */
	public Map<EAnalysisState, Long> getStateChangeTimestamps() throws StorageException {
		Map<EAnalysisState, Long> result = new EnumMap<>(EAnalysisState.class);
		for (EAnalysisState state : EAnalysisState.values()) {
			byte[] value = store.get(makeStateChangeKey(state));
			if (value != null) {
				result.put(state, ByteArrayUtils.byteArrayToLong(value));
			}
		}
		return result;
	}

}
