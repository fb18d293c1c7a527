package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndex;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * The type of index that stores worker data such as the worker cluster statuses and the scheduling filter.
 */
@Index(name = WorkerIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = { WorkerClusterStatus.class,
		ProjectSchedulingFilter.class })
public class WorkerIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "worker";

	/**
	 * The maximum age a cluster status can have if only a single status is stored, before it is no longer listed.
	 */
	public static final Duration SINGLE_NODE_MAX_AGE_MILLIS = DurationUtils.ONE_HOUR;

	/**
	 * The maximum age a cluster status can have if more than one status is stored, before it is no longer listed.
	 */
	public static final Duration ONE_OF_MANY_NODES_MAX_AGE = DurationUtils.ONE_MINUTE;

	/** The delegate index as collection index */
	private final DurableCollectionIndex<?> delegate;

	/** Create index. */
	public WorkerIndex(IStore store) {
		super(store);
		delegate = new DurableCollectionIndex<Object>(store);
	}

	/** Returns the {@link WorkerClusterStatusAccess} which can be used to access previously persisted data. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		return new WorkerClusterStatusAccess();
	}

	/** Accesses the persisted status map. */
	public class WorkerClusterStatusAccess {

		private static final String PREFIX = "status:";

		/** Persists the status info of one worker cluster instance. */
		public void persistClusterStatus(WorkerClusterStatus clusterStatus) throws StorageException {
			// There is one entry per process ID, so a later persist of the same process overwrites
			// the previous status.
			store.putWithString(PREFIX + clusterStatus.getProcessId(), StorageUtils.serialize(clusterStatus));
		}

		/** Lists all statuses, leaving out outdated entries. */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			ResultListCallback<WorkerClusterStatus> callback = new ResultListCallback<>();
			store.scan(PREFIX, callback);
			List<WorkerClusterStatus> statuses = callback.getResultOrThrowException();

			Duration maxAge;
			// A lone status is kept for up to an hour, but with two or more statuses each is
			// dropped after one minute without a refresh.
			if (statuses.size() == 1) {
				maxAge = SINGLE_NODE_MAX_AGE_MILLIS;
			} else {
				maxAge = ONE_OF_MANY_NODES_MAX_AGE;
			}

			List<String> keysToDelete = new ArrayList<>();
			// removeIf with && only records the key of an expired status; keysToDelete is not used
			// afterwards, so nothing is removed from the store.
			statuses.removeIf(status -> DurationUtils.elapsed(maxAge, status.getLastRefreshed())
					&& keysToDelete.add(PREFIX + status.getProcessId()));

			return statuses;
		}
	}

	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess(this.store);
	}

	/** Accesses the persisted scheduling filter. */
	public static class SchedulingFilterAccess {

		private static final String KEY = "scheduler.filter";

		private final ConvenientStore store;

		private SchedulingFilterAccess(ConvenientStore store) {
			this.store = store;
		}

		/** Obtain the persisted scheduling filter. */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);
			// With no stored filter, a new default filter is returned; it is only persisted by
			// modify.
			if (value == null) {
				return new ProjectSchedulingFilter();
			}
			return StorageUtils.deserialize(value);
		}

		/** Atomically modifies the persisted scheduling filter. */
		public <T> T modify(Function<? super ProjectSchedulingFilter, ? extends T> modifier) throws StorageException {
			Objects.requireNonNull(modifier, "modifier");

			// The store lock on the key covers the whole read, modify and write, so concurrent
			// modify calls on the same store do not lose each other's updates.
			Lock lock = store.obtainLock(KEY);
			lock.lock();
			try {
				ProjectSchedulingFilter filter = get();
				T result = modifier.apply(filter);

				// The filter is written back even when the modifier changed nothing, because the
				// function is expected to mutate it in place.
				store.putWithString(KEY, StorageUtils.serialize(filter));
				return result;
			} finally {
				lock.unlock();
			}
		}
	}

	/** Creates an {@link DurableIdGenerator} for job and delta ids. */
	public DurableIdGenerator createJobAndDeltaIdGenerator() {
		return delegate.createDistributedDurableIdGenerator("jobs-and-deltas");
	}

}
