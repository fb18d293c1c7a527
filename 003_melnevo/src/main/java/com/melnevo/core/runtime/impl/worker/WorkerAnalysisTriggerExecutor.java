/*
 * Runs one scheduled analysis job on a worker thread: the constructor resolves the commit the job
 * targets, passes it with the trigger, project and shared services to the executor base, and then
 * registers the deltas the job requires. The overridden hooks supply the run's inputs and outputs:
 * index input comes from the job's stored deltas, fetched by ID and merged into one delta of the
 * index's delta class. Virtual stores open for reading from the job's recorded store IDs, or for
 * writing under an ID drawn once per store name and kept in a map that reports what the run wrote.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Analysis trigger executor for a worker thread. */
final class WorkerAnalysisTriggerExecutor extends AnalysisTriggerExecutorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ScheduledJob scheduledJob;
	private final Path tempDir;
	private final DeltaIndex deltaIndex;
	private final VirtualStoreIndex virtualStoreIndex;

	/** Virtual stores created during the trigger run, mapped from name to ID. */
	private final Map<String, Long> writtenVirtualStoreNameToId = new HashMap<>();
	/**
	 * Draws the IDs for virtual stores that this run opens for writing.
	 */
	private final DurableIdGenerator idGenerator;

	/**
	 * @param cdiContainer the scoped CDI container passed to the executor base.
	 */
	public WorkerAnalysisTriggerExecutor(ScheduledJob scheduledJob, TriggerDescription triggerDescriptor, Path tempDir,
			DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex, DurableIdGenerator idGenerator,
			ProjectStorageSystem projectStorageSystem, IParallelTaskExecutor parallelTaskExecutor,
			ILockProvider lockProvider, ScopedSeContainer cdiContainer) throws StorageException {
		// The commit is resolved by a static helper because no instance method may run before the
		// base constructor returns; a job without a scheduling commit passes null on.
		super(scheduledJob.getJob().getTriggerId().as(AnalysisStepBase.class),
				scheduledJob.getJob().getInternalProjectId(),
				resolveExecutionCommit(scheduledJob.getSchedulingCommit(), projectStorageSystem), triggerDescriptor,
				parallelTaskExecutor, lockProvider, cdiContainer);

		this.scheduledJob = scheduledJob;
		this.tempDir = tempDir;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		this.idGenerator = idGenerator;
		addExpectedDeltas(scheduledJob.getRequiredDeltas());
	}

	/**
	 * Resolve the {@link ParentedCommitDescriptor} to use for an executor based on a {@link ISchedulingCommit}. If no
	 * commit is given, this returns null.
	 *
	 * @throws IllegalStateException
	 * 		if a commit is referenced, but no such commit exists in the current repository and no
	 * 		{@link ParentedCommitDescriptor} is available for the given commit.
	 */
	private static ParentedCommitDescriptor resolveExecutionCommit(ISchedulingCommit schedulingCommit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		if (schedulingCommit == null) {
			return null;
		}
		// The commit descriptor index is asked first, so a commit still present in the repository
		// wins over any descriptor kept in the scheduling commit.
		ParentedCommitDescriptor verifiedCommit = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getCommit(schedulingCommit.commit());
		// Only a ParentedCommit variant can supply a fallback descriptor once the lookup fails;
		// any other variant whose commit is gone falls through to the exception.
		if (verifiedCommit != null) {
			// commit still exists
			return verifiedCommit;
		} else if (schedulingCommit instanceof ISchedulingCommit.ParentedCommit(ParentedCommitDescriptor parentedCommit)) {
			// commit has been deleted, but we were still able to keep a copy of its commit descriptor
			return parentedCommit;
		}
		throw new IllegalStateException("Scheduled job for non-existing commit: %s".formatted(schedulingCommit));
	}

	@Override
	protected IIndexDelta getDeltaForIndex(String indexName, Class<? extends IStorageIndex> indexType)
			throws StorageException {

		// The input delta IDs are recorded on the job per index name.
		List<Long> deltaIds = scheduledJob.getInputDeltaIdsForStore(indexName);

		Class<? extends IIndexDelta> expectedDeltaClass = IDeltaTranslatingIndex.getDeltaClass(indexType);
		// With no recorded deltas, an empty delta of the expected class is returned without
		// touching the delta index.
		if (deltaIds.isEmpty()) {
			return IIndexDelta.empty(expectedDeltaClass);
		}

		List<IIndexDelta> storedDeltas = deltaIndex.getDeltasForIds(deltaIds);

		// Each result is paired with the requested ID at the same position, so a missing delta is
		// reported under its own ID; for IDs [7, 9] with results [d7, null], the error names ID 9.
		for (int i = 0; i < storedDeltas.size(); i++) {
			if (storedDeltas.get(i) == null) {
				throw new AssertionError(
						"The delta for index \"%s\" with ID %d was not found in the store when preparing job %s@%s (current time %d)"
								.formatted(indexName, deltaIds.get(i), scheduledJob.getTriggerId(),
										scheduledJob.getSchedulingCommit(), System.currentTimeMillis()));
			}
		}

		// The guard skips streaming over all deltas to sum their sizes when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Combining {} deltas for index '{}' with a total size of {}", storedDeltas.size(), indexName,
					storedDeltas.stream().mapToLong(IIndexDelta::size).sum());
		}
		// The deltas are merged into one delta before it is returned to the caller.
		IIndexDelta resolvedDelta = IIndexDelta.combineAll(storedDeltas);

		// The merged delta must still be of the delta class the index type expects, or the
		// assertion fails and names the index.
		CCSMAssert.isTrue(expectedDeltaClass.isAssignableFrom(resolvedDelta.getClass()), () ->
				"Expected resolved delta class %s to be assignable to expected delta class %s for index %s (%s)"
						.formatted(resolvedDelta.getClass(), expectedDeltaClass, indexName, indexType));

		return resolvedDelta;
	}

	@Override
	protected IStore openVirtualStore(String storeName, boolean readOnly) throws StorageException {
		if (readOnly) {
			// Stores opened read-only are read from the IDs the job recorded for that store name.
			List<Long> storeIds = scheduledJob.getVirtualStoreIdsForStore(storeName);
			if (storeIds.isEmpty()) {
				// A store with no recorded IDs reads as an empty in-memory store, wrapped so it
				// cannot be written.
				return new ReadOnlyStore(new InMemoryStore());
			}
			return virtualStoreIndex.openVirtualStoreForReading(storeIds);
		} else {
			// The first write open of a name draws a fresh ID and records it; later write opens of
			// the same name reuse that ID, so opening "x" twice writes to one store.
			Long writeId = writtenVirtualStoreNameToId.get(storeName);
			if (writeId == null) {
				writeId = idGenerator.getNextId();
				writtenVirtualStoreNameToId.put(storeName, writeId);
			}
			return virtualStoreIndex.openVirtualStoreForWriting(writeId);
		}
	}

	@Override
	public Map<String, Long> getWrittenVirtualStoreNameToId() {
		// The live map is returned, so write opens made after this call also show up in it.
		return writtenVirtualStoreNameToId;
	}

	@Override
	protected Path getTempDir() {
		return tempDir;
	}

	@Override
	protected InternalProjectId getProjectId() {
		return scheduledJob.getProjectId();
	}

}
