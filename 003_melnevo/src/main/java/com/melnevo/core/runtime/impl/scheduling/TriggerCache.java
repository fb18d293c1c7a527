package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.jetbrains.annotations.TestOnly;

/**
 * Caches the runtime triggers for a single {@link InternalProjectId}.
 */
public class TriggerCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Immutable, consistent snapshot of the compiled triggers for the project. Replaced atomically as a whole on
	 * reload.
	 */
	private volatile CompiledTriggers compiled;

	/**
	 * {@link ConcurrentMap} cache with {@link TriggerId} as the key and privileged {@link ITrigger} as value that have
	 * been accessed so far
	 */
	private final ConcurrentMap<TriggerId<?>, ITrigger> privilegedById = new ConcurrentHashMap<>();

	private final List<ITrigger> parallelPrivilegedTriggers = new CopyOnWriteArrayList<>();

	private final InternalProjectId projectId;

	private final IndexLayer indexLayer;

	/**
	 * Creates a cache for the given project and loads and compiles the project's triggers through the index layer.
	 *
	 * @throws StorageException if loading trigger descriptions from storage fails.
	 * @throws TriggerCompilationException if a trigger cannot be compiled.
	 */
	public TriggerCache(InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException, TriggerCompilationException {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		this.compiled = loadCompiledTriggers();
	}

	/** Test-only constructor that bypasses storage and compiles the given triggers directly. */
	@TestOnly
	public TriggerCache(AnalysisTrigger... triggers) {
		this(Arrays.asList(triggers));
	}

	/** Test-only constructor that bypasses storage and compiles the given triggers directly. */
	@TestOnly
	public TriggerCache(Collection<AnalysisTrigger> triggers) {
		this.projectId = null;
		this.indexLayer = null;
		this.compiled = CompiledTriggers.of(triggers);
	}

	/** Returns the cached trigger for the given trigger id, if any. Never loads triggers from storage. */
	public Optional<ITrigger> findCachedTrigger(TriggerId<?> triggerId) {
		// Privileged triggers are checked first; an id present in both maps resolves to the
		// privileged instance.
		ITrigger privileged = privilegedById.get(triggerId);
		if (privileged != null) {
			return Optional.of(privileged);
		}
		// Reads the volatile snapshot once, so the lookup sees one consistent set even while
		// reload swaps it.
		return Optional.ofNullable(compiled.byId()
				.get(triggerId));
	}

	/**
	 * Attempts to load the trigger for the given {@link ScheduledJob} into memory.
	 *
	 * @throws TriggerCompilationException if a {@link TriggerDescription} can't be compiled.
	 */
	public ITrigger getTrigger(ScheduledJob scheduledJob) throws TriggerCompilationException {
		return getTrigger(scheduledJob.getJob());
	}

	/**
	 * Attempts to load the trigger for the given {@link JobDescriptor} into memory.
	 *
	 * @throws TriggerCompilationException if a {@link TriggerDescription} can't be compiled.
	 */
	public ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		return getTrigger(job.getTriggerId(), job.getInternalProjectId());
	}

	public ITrigger getTrigger(TriggerId<?> triggerId, InternalProjectId projectId)
			throws TriggerCompilationException {
		return findTrigger(triggerId, projectId).orElseThrow(() -> {
			CCSMAssert.fail(
					"Fatal error. Trigger %s in project %s was null, but was not expected to be!".formatted(triggerId,
							projectId));
			// Reached only if CCSMAssert.fail returns, which it is not expected to do; the throw
			// satisfies the compiler and never yields null to callers.
			throw null;
		});
	}

	public Optional<ITrigger> findTrigger(JobDescriptor job) throws TriggerCompilationException {
		return findTrigger(job.getTriggerId(), job.getInternalProjectId());
	}

	public Optional<ITrigger> findTrigger(TriggerId<?> triggerId) throws TriggerCompilationException {
		return findTrigger(triggerId, projectId);
	}

	private Optional<ITrigger> findTrigger(TriggerId<?> triggerId, InternalProjectId projectId)
			throws TriggerCompilationException, AssertionError {
		Optional<ITrigger> cached = findCachedTrigger(triggerId);
		if (cached.isPresent()) {
			return cached;
		}
		return resolveMissingTrigger(triggerId, projectId);
	}

	/**
	 * Slow path invoked on a cache miss. Synchronized so concurrent threads reload the in-memory model together and
	 * privileged triggers are instantiated exactly once per id. Re-checks the cache first to avoid redundant work when
	 * another thread already resolved the trigger.
	 */
	private synchronized Optional<ITrigger> resolveMissingTrigger(TriggerId<?> triggerId, InternalProjectId projectId)
			throws TriggerCompilationException, AssertionError {
		// Re-check under the lock: another thread may have created the privileged trigger or
		// reloaded while this one waited, so a second reload or a second privileged instance is
		// avoided.
		Optional<ITrigger> cached = findCachedTrigger(triggerId);
		if (cached.isPresent()) {
			return cached;
		}

		// Privileged triggers are never part of the compiled snapshot, so a reload could not find
		// them; they are created on demand instead.
		if (triggerId.getTriggerType() == ETriggerType.PRIVILEGED) {
			return Optional.of(createPrivilegedTrigger(triggerId));
		}

		// Test instances built from a fixed trigger list have no project or index layer, so a miss
		// there stays a miss instead of reloading.
		if (this.projectId != null && indexLayer != null) {
			LOGGER.warn("Trigger {} was missing in project {}. Attempting trigger reload!", triggerId, projectId);
			// Reload replaces the whole snapshot; if it fails, the old snapshot stays and the
			// lookup below still misses.
			reload();
			cached = findCachedTrigger(triggerId);
		}

		if (cached.isEmpty()) {
			LOGGER.warn("Fatal error. Trigger {} in project {} was null!", triggerId, projectId);
		}

		return cached;
	}

	private ITrigger createPrivilegedTrigger(TriggerId<?> triggerId) throws TriggerCompilationException {
		ITrigger trigger = PrivilegedTrigger.createTrigger(triggerId.as(PrivilegedTriggerBase.class));

		// Only reached under the synchronized resolve path, so each privileged id is put and, if
		// parallel, added to the list once.
		privilegedById.put(triggerId, trigger);
		if (trigger.getConcurrency() == ETriggerConcurrency.MAINTENANCE_PARALLEL) {
			parallelPrivilegedTriggers.add(trigger);
		}
		return trigger;
	}

	private CompiledTriggers loadCompiledTriggers() throws StorageException, TriggerCompilationException {
		// Maintenance projects and test instances have no stored triggers; they get an empty
		// snapshot, and all their triggers come from the privileged path.
		if (this.projectId == null || this.indexLayer == null || SchedulingConstants.isMaintenance(this.projectId)) {
			return CompiledTriggers.of(List.of());
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		List<TriggerDescription> triggerDescriptions = projectStorageSystem.openProjectIndex(TriggerIndex.class, null)
				.getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(projectStorageSystem.getSchema(),
				globalStorageSystem.getSchema()).compile(triggerDescriptions);

		return CompiledTriggers.of(triggers);
	}

	/** Returns the periodic analysis triggers. */
	public List<AnalysisTrigger> getPeriodicTriggers() {
		return compiled.periodic();
	}

	public List<AnalysisTrigger> getChangeRetrieverTriggers() {
		return compiled.changeRetrievers();
	}

	/** Returns all external-data triggers. */
	public List<AnalysisTrigger> getExternalDataTriggers() {
		return compiled.externalData();
	}

	/** Returns the triggers that should run after build completeness has been reached. */
	public List<AnalysisTrigger> getPostBuildCompletenessTriggers() {
		return compiled.postBuildCompleteness();
	}

	public List<ITrigger> getParallelPrivilegedTriggers() {
		// Returns the live copy-on-write list; it grows as parallel privileged triggers are first
		// resolved, and iteration is unaffected by concurrent additions.
		return parallelPrivilegedTriggers;
	}

	/** Returns the names of all delta stores referenced by data-bound triggers in the project. */
	public Set<String> getAllDeltaStores() {
		return compiled.byDelta().getKeys();
	}

	/**
	 * Returns an empty list for an unknown store name rather than null.
	 */
	public List<AnalysisTrigger> getTriggersConsumingDelta(String storeName) {
		return compiled.byDelta().getCollectionOrEmpty(storeName);
	}

	/**
	 * Reloads the triggers from the trigger index. If the reload fails, the current triggers remain untouched.
	 */
	public synchronized void reload() {
		try {
			// The new snapshot is only assigned after loading and compiling both succeed, so
			// readers never see a half-built set.
			this.compiled = loadCompiledTriggers();
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error("Reloading of trigger data failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Consistent, type-safe snapshot of the compiled triggers of a project. All lookups (by id, delta store, and type)
	 * are derived from the same trigger list, so they can never diverge.
	 */
	private record CompiledTriggers(Map<TriggerId<?>, AnalysisTrigger> byId, ListMap<String, AnalysisTrigger> byDelta,
									List<AnalysisTrigger> periodic, List<AnalysisTrigger> changeRetrievers,
									List<AnalysisTrigger> externalData,
									List<AnalysisTrigger> postBuildCompleteness) {

		/** Builds all immutable lookups in a single pass over the compiled triggers. */
		private static CompiledTriggers of(Collection<AnalysisTrigger> triggers) {
			Map<TriggerId<?>, AnalysisTrigger> byId = new HashMap<>();
			ListMap<String, AnalysisTrigger> byDelta = new ListMap<>();
			List<AnalysisTrigger> periodic = new ArrayList<>();
			List<AnalysisTrigger> changeRetrievers = new ArrayList<>();
			List<AnalysisTrigger> externalData = new ArrayList<>();
			List<AnalysisTrigger> postBuildCompleteness = new ArrayList<>();

			for (AnalysisTrigger trigger : triggers) {
				// A later trigger with the same id replaces an earlier one in this map, while both
				// stay in the type lists.
				byId.put(trigger.getId(), trigger);

				// One trigger may appear under several delta stores; getAllDeltaStores reflects
				// exactly the stores named here.
				for (String deltaStore : trigger.getExpectedDeltaStoreNames()) {
					byDelta.add(deltaStore, trigger);
				}

				// The type flags are independent, so one trigger can land in several lists.
				if (trigger.isPeriodic()) {
					periodic.add(trigger);
				}
				if (trigger.isChangeRetriever()) {
					changeRetrievers.add(trigger);
				}
				if (trigger.isExternalDataTrigger()) {
					externalData.add(trigger);
				}
				if (trigger.shouldRunPostBuildCompleteness()) {
					postBuildCompleteness.add(trigger);
				}
			}

			// Copies make the lists and id map immutable; byDelta is passed as built and is not
			// copied.
			return new CompiledTriggers(Map.copyOf(byId), byDelta, List.copyOf(periodic), List.copyOf(changeRetrievers),
					List.copyOf(externalData), List.copyOf(postBuildCompleteness));
		}
	}
}
