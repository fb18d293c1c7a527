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
 * Manages the cluster status keys that are used to communicate between the {@link WorkerCluster}s. Also contains the
 * project scheduling filter data.
 */
@Index(name = WorkerIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
        WorkerClusterStatus.class,
        ProjectSchedulingFilter.class
})
public class WorkerIndex extends IndexBase implements IGlobalIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "worker";

    // Maximal age of a status entry when it is the only one stored.
    public static final Duration SINGLE_NODE_MAX_AGE_MILLIS = DurationUtils.ONE_HOUR;
    // Maximal age of each status entry when more than one is stored.
    public static final Duration ONE_OF_MANY_NODES_MAX_AGE = DurationUtils.ONE_MINUTE;

    // Delegate used only to create the distributed ID generator.
    private final DurableCollectionIndex<?> delegate;

    /** Constructor. */
    public WorkerIndex(IStore store) {
        super(store);
        this.delegate = new DurableCollectionIndex<>(store);
    }

    /** Returns access to worker cluster status keys. */
    public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
        return new WorkerClusterStatusAccess();
    }

    /** Provides access to {@link WorkerClusterStatus} objects. */
    public class WorkerClusterStatusAccess {

        /** The key prefix for a specific cluster status key. */
        private static final String PREFIX = "status:";

        /** Persists a cluster status. */
        public void persistClusterStatus(WorkerClusterStatus clusterStatus) throws StorageException {
            // One key per process ID, so a newer status of the same process overwrites the older
            // one.
            store.putWithString(PREFIX + clusterStatus.getProcessId(), StorageUtils.serialize(clusterStatus));
        }

        /** Returns all cluster status objects that have been refreshed within the maximal age in a list. */
        public List<WorkerClusterStatus> listAll() throws StorageException {
            ResultListCallback<WorkerClusterStatus> callback = new ResultListCallback<>();
            // Reads every status entry whose key starts with the status prefix.
            store.scan(PREFIX, callback);

            List<WorkerClusterStatus> statuses = callback.getResultOrThrowException();
            Duration maxAge;
            // The age limit depends on how many entries are stored, expired ones included; with
            // one entry it is an hour, otherwise a minute.
            if (statuses.size() == 1) {
                // A single cluster status gets a longer maximal age than one of many.
                maxAge = SINGLE_NODE_MAX_AGE_MILLIS;
            } else {
                maxAge = ONE_OF_MANY_NODES_MAX_AGE;
            }

            List<String> keysToDelete = new ArrayList<>();

            // Expired entries are left out of the result; their keys are gathered into
            // keysToDelete, but the stored entries stay in the store.
            statuses.removeIf(status -> {
                boolean maxAgeReached = DurationUtils.hasElapsed(maxAge, status.getLastRefreshed());
                if (maxAgeReached) {
                    keysToDelete.add(PREFIX + status.getProcessId());
                }
                return maxAgeReached;
            });

            return statuses;
        }
    }

    /** Returns access to the project scheduling filter. */
    public SchedulingFilterAccess getSchedulingFilterAccess() {
        return new SchedulingFilterAccess(store);
    }

    /** Provides access to {@link ProjectSchedulingFilter}. */
    public static class SchedulingFilterAccess {

        /** Storage key for the current filter. */
        private static final String KEY = "scheduler.filter";

        private final ConvenientStore store;

        private SchedulingFilterAccess(ConvenientStore store) {
            this.store = store;
        }

        /** Returns the current filter from the store. */
        public ProjectSchedulingFilter get() throws StorageException {
            byte[] value = store.getWithString(KEY);
            // No stored filter yields a new default filter, so callers never get null.
            if (value == null) {
                return new ProjectSchedulingFilter();
            }
            return StorageUtils.deserialize(value);
        }

        /**
         * Atomically modifies the filter inside the store.
         *
         * @param modifier The modifier you provide, which will be given access to the filter and should emit the value
         *            you wish to be returned on modify.
         * @return The return value emitted by your modifier.
         * @throws NullPointerException {@code modifier} is {@code null}.
         */
        public <T> T modify(Function<? super ProjectSchedulingFilter, ? extends T> modifier) throws StorageException {
            Objects.requireNonNull(modifier, "modifier");

            // The store lock on the key makes the read, the change and the write one step, so
            // concurrent modify calls do not lose each other's changes.
            Lock lock = store.obtainLock(KEY);
            lock.lock();
            try {
                ProjectSchedulingFilter filter = get();
                T result = modifier.apply(filter);
                // The filter is written back after every modifier call, even if it was not
                // changed; if the modifier throws, nothing is written and the lock is still
                // released.
                store.putWithString(KEY, StorageUtils.serialize(filter));
                return result;
            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * Creates a distributed ID generator that is used by all job threads to create IDs for jobs and deltas.
     *
     * @return The newly generated ID generator.
     */
    public DurableIdGenerator createJobAndDeltaIdGenerator() {
        // Every call for the same name "jobs-and-deltas" shares one distributed ID sequence.
        return delegate.createDistributedDurableIdGenerator("jobs-and-deltas");
    }
}
