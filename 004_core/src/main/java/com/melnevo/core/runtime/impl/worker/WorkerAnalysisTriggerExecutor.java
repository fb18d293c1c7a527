/*
 * Executes an analysis trigger on a worker for one scheduled job, resolving its inputs from stored
 * deltas and virtual stores. The constructor passes the job's trigger name and project to the base
 * class, resolves the execution commit against the project's commit index, and registers the job's
 * required deltas. The overridden getDeltaForIndex merges the job's stored deltas for one index.
 * The overridden openVirtualStore reads from the job's existing virtual stores or allocates one
 * new store id per name for writing. Those allocated ids collect in a map that callers read
 * through getWrittenVirtualStoreNameToId.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Analysis step executor acting in distributed mode on a worker node. Keys and Value will be read/written to the
 * {@link DeltaIndex} and {@link VirtualStoreIndex}
 */
class WorkerAnalysisTriggerExecutor extends AnalysisTriggerExecutorBase implements ITriggerExecutor {

    private final ScheduledJob scheduledJob;
    private final Path tempDir;

    private final DeltaIndex deltaIndex;
    private final VirtualStoreIndex virtualStoreIndex;

    /**
     * Filled lazily by openVirtualStore for writing, with at most one id per store name within
     * this executor.
     */
    private final Map<String, Long> writtenVirtualStoreNameToId = new HashMap<>();
    private final DurableIdGenerator idGenerator;
    private final IndexSchema indexSchema;

    public WorkerAnalysisTriggerExecutor(ScheduledJob scheduledJob, TriggerDescription triggerDescriptor, Path tempDir,
                                         DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex, DurableIdGenerator idGenerator,
                                         ProjectStorageSystem projectStorageSystem, IParallelTaskExecutor parallelTaskExecutor,
                                         ILockProvider lockProvider) throws StorageException {
        super(scheduledJob.getJob().getTriggerName(), scheduledJob.getJob().getInternalProjectId(), triggerDescriptor,
                parallelTaskExecutor, lockProvider);
        // Read later to decide, per index, whether multiple deltas are aggregated or combined.
        this.indexSchema = projectStorageSystem.getSchema();
        this.scheduledJob = scheduledJob;
        this.tempDir = tempDir;
        this.deltaIndex = deltaIndex;
        this.virtualStoreIndex = virtualStoreIndex;
        this.idGenerator = idGenerator;

        setCommit(resolveExecutionCommit(scheduledJob.getSchedulingCommit(), projectStorageSystem));
        addExpectedDeltas(scheduledJob.getRequiredDeltas());
    }

    private static CommitDescriptor resolveExecutionCommit(CommitDescriptor commit,
                                                           ProjectStorageSystem projectStorageSystem) throws StorageException {
        // A null scheduling commit stays null.
        if (commit == null) {
            return null;
        }

        // Looks the commit up in the project's commit index. If found, the stored parented
        // descriptor replaces the given one; otherwise the given descriptor is used unchanged.
        ParentedCommitDescriptor verifiedCommit = projectStorageSystem.openProjectIndex(
                        CommitDescriptorIndex.class, null)
                .getCommit(commit);
        if (verifiedCommit != null) {
            return verifiedCommit;
        }
        return commit;
    }

    /**
     * Returns an index delta for the given index name from the {@link DeltaIndex}.
     *
     * @param indexName The name of the index.
     * @return The index delta.
     * @throws StorageException If any error is thrown by the underlying storage system.
     */
    @Override
    protected IIndexDelta getDeltaForIndex(String indexName, Class<? extends IStorageIndex> indexType)
            throws StorageException {
        // Ids come from the scheduled job, not from the delta index, and an index with no ids gets
        // an empty delta of the class its index type expects.
        List<Long> deltaIds = scheduledJob.getInputDeltaIdsForStore(indexName);
        Class<? extends IIndexDelta> expectedDeltaClass = IDeltaTranslatingIndex.getDeltaClass(indexType);
        if (deltaIds.isEmpty()) {
            return IIndexDelta.empty(expectedDeltaClass);
        }

        // Results are matched to ids by position, so a null at position i names the i-th id as
        // missing, and any missing delta aborts with AssertionError.
        List<IIndexDelta> storedDeltas = deltaIndex.getDeltasForIds(deltaIds);
        for (int i = 0; i < storedDeltas.size(); i++) {
            if (storedDeltas.get(i) == null) {
                throw new AssertionError(
                        "The delta for index \"" + indexName + "\" with ID " + deltaIds.get(i) + " was not found in " +
                                "the store when preparing job " + scheduledJob.getTriggerName() + "@" +
                                scheduledJob.getSchedulingCommit() + " (current time " + System.currentTimeMillis() +
                                ")");
            }
        }

        IIndexDelta resolvedDelta;
        // A single delta is used as is. For ids [4, 7, 9], delta 4 receives deltas 7 and 9:
        // aggregated when this index's schema entry has AGGREGATE_DELTAS, combined otherwise.
        if (storedDeltas.size() == 1) {
            resolvedDelta = storedDeltas.getFirst();
        } else if (indexSchema.getEntry(indexName).usesOption(EStorageOption.AGGREGATE_DELTAS)) {
            resolvedDelta = storedDeltas.getFirst()
                    .aggregate(storedDeltas.subList(1, storedDeltas.size()));
        } else {
            resolvedDelta = storedDeltas.getFirst()
                    .combine(storedDeltas.subList(1, storedDeltas.size()));
        }

        // Checks that merging yielded a delta type the index expects; on failure the message names
        // both classes and the index.
        CCSMAssert.isTrue(expectedDeltaClass.isAssignableFrom(resolvedDelta.getClass()),
                () -> "Expected resolved delta class %s to be assignable to expected delta class %s for index %s (%s)"
                        .formatted(resolvedDelta.getClass(), expectedDeltaClass, indexName, indexType));

        return resolvedDelta;
    }

    /**
     * Returns a virtual store with the given name from the {@link VirtualStoreIndex}. For reading, an empty read-only
     * store is returned if no store exists.
     */
    @Override
    protected IStore openVirtualStore(String storeName, boolean readOnly) throws StorageException {
        if (readOnly) {
            // Reading with no existing ids yields an empty read-only in-memory store rather than
            // failing.
            List<Long> storeIds = scheduledJob.getVirtualStoreIdsForStore(storeName);
            if (storeIds.isEmpty()) {
                return new ReadOnlyStore(new InMemoryStore());
            }
            // All ids for the name are opened together as one store for reading.
            return virtualStoreIndex.openVirtualStoreForReading(storeIds);
        }

        // Repeated write opens for the same name reuse the first allocated id; for example, two
        // opens of one store both write to the id drawn on the first call.
        Long writeId = writtenVirtualStoreNameToId.get(storeName);
        if (writeId == null) {
            writeId = idGenerator.getNextId();
            writtenVirtualStoreNameToId.put(storeName, writeId);
        }
        return virtualStoreIndex.openVirtualStoreForWriting(writeId);
    }

    /**
     * Maps store names to virtual store IDs, which are newly written in this execution (and therefore not present in
     * {@link ScheduledJob#getVirtualStoreIdsForStore(String)}).
     */
    @Override
    public Map<String, Long> getWrittenVirtualStoreNameToId() {
        // Returns the executor's own map, not a snapshot, so it reflects every store opened for
        // writing so far.
        return writtenVirtualStoreNameToId;
    }

    @Override
    protected Path getTempDir() {
        return tempDir;
    }

    @Override
    protected InternalProjectId getProjectId() {
        // Project id comes from the scheduled job, not from the internal project id passed to the
        // base class.
        return scheduledJob.getProjectId();
    }
}
