package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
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

/** Index for {@link WorkerClusterStatus} and {@link ProjectSchedulingFilter}. */
@Index(name = WorkerIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = { WorkerClusterStatus.class,
		ProjectSchedulingFilter.class })
public class WorkerIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "worker";

	/** Maximum age of a {@link WorkerClusterStatus} in a single node setup. */
	public static final Duration SINGLE_NODE_MAX_AGE_MILLIS = DurationUtils.ONE_HOUR;

	/**
	 * Maximum age of a {@link WorkerClusterStatus} when there are multiple processes using the index.
	 */
	public static final Duration ONE_OF_MANY_NODES_MAX_AGE = DurationUtils.ONE_MINUTE;

	/** Used to create {@link DurableIdGenerator}s. */
	private final DurableCollectionIndex<?> delegate;

	/** Constructor */
	public WorkerIndex(IStore store) {
		super(store);
		delegate = new DurableCollectionIndex<>(store);
	}

	/** Returns access to write and manage cluster status. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		return new WorkerClusterStatusAccess();
	}

	/** Provides methods to write and manage the cluster status. */
	public class WorkerClusterStatusAccess {

		/** A prefix used to store keys. */
		private static final String PREFIX = "status:";

		/** Saves the given cluster status to the index. */
		public void persistClusterStatus(WorkerClusterStatus clusterStatus) throws StorageException {
			// One entry per process, so each persist overwrites that process's previous status.
			store.putWithString(PREFIX + clusterStatus.getProcessId(), StorageUtils.serialize(clusterStatus));
		}

		/**
		 * Returns a list of all statuses in the prefixed key-space, without the expired ones.
		 */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			ResultListCallback<WorkerClusterStatus> callback = new ResultListCallback<>();
			store.scan(PREFIX, callback);

			List<WorkerClusterStatus> statuses = callback.getResultOrThrowException();

			Duration maxAge;
			// A lone status gets the longer one-hour age so a single slow node is not dropped;
			// with zero or several statuses, the one-minute age applies.
			if (statuses.size() == 1) {
				maxAge = SINGLE_NODE_MAX_AGE_MILLIS;
			} else {
				maxAge = ONE_OF_MANY_NODES_MAX_AGE;
			}

			List<String> keysToDelete = new ArrayList<>();
			// Expired statuses are dropped from the result, and their keys are collected in
			// keysToDelete; add always returns true, so it never changes the filter decision.
			statuses.removeIf(
					status -> DurationUtils.hasElapsed(maxAge, status.getLastRefreshed()) && keysToDelete.add(PREFIX + status.getProcessId()));

			return statuses;
		}

	}

	/** Returns a {@link SchedulingFilterAccess}, to modify the existing scheduling filter. */
	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess(store);
	}

	/** Wrapper for {@link ProjectSchedulingFilter} to read/modify the value stored in the index. */
	public static class SchedulingFilterAccess {

		/** To keep track over modifications. */
		private static final AtomicLong MODIFICATION_STAMP = new AtomicLong();

		/** The key of the entry. */
		private static final String KEY = "scheduler.filter";

		/** The underlying store */
		private final ConvenientStore store;

		/** Returns the modification state of the entry. */
		public static long getModificationStamp() {
			return MODIFICATION_STAMP.get();
		}

		/** Constructor. */
		private SchedulingFilterAccess(ConvenientStore store) {
			this.store = store;
		}

		/** Returns the stored {@link ProjectSchedulingFilter}. */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);

			if (value == null) {
				return new ProjectSchedulingFilter();
			}

			return StorageUtils.deserialize(value);
		}

		/**
		 * Modifies the stored entry via the given method. Calls {@link #get} first and stores the filter after the
		 * given method has been called.
		 */
		public <T> T modify(Function<? super ProjectSchedulingFilter, ? extends T> modifier) throws StorageException {
			Objects.requireNonNull(modifier, "modifier");

			// The store lock serializes read-modify-write, so two concurrent modifiers cannot lose
			// each other's changes to the filter.
			Lock lock = store.obtainLock(KEY);
			lock.lock();
			try {
				// A missing entry yields a fresh filter, so the first modify creates the stored
				// entry.
				ProjectSchedulingFilter filter = get();
				T result = modifier.apply(filter);
				// The filter is written back even if the modifier changed nothing; if the modifier
				// throws, nothing is stored and the stamp stays the same.
				store.putWithString(KEY, StorageUtils.serialize(filter));
				// Counted only in this process after a successful write, so readers can detect
				// local changes by comparing stamps.
				MODIFICATION_STAMP.incrementAndGet();
				return result;
			} finally {
				lock.unlock();
			}
		}
	}

	/** Creates a id generator to be used for jobs and deltas. */
	public DurableIdGenerator createJobAndDeltaIdGenerator() {
		// The generator name is fixed, so every process shares the same id sequence.
		return delegate.createDistributedDurableIdGenerator("jobs-and-deltas");
	}
}
