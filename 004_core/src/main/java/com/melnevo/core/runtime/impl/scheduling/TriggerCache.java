package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerDescription;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compiles triggers and caches them.
 */
public class TriggerCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Triggers that are periodically executed.
	 */
	private final List<AnalysisTrigger> periodicTriggers = new ArrayList<>();

	/**
	 * Triggers that can consume external data (e.g., coverage or external issues) and thus should be
	 * triggered when it is submitted.
	 */
	private final List<AnalysisTrigger> externalDataTriggers = new ArrayList<>();

	/**
	 * Triggers that should always run once a driver build is completed.
	 */
	private final List<AnalysisTrigger> postBuildCompletenessTriggers = new ArrayList<>();

	/**
	 * Privileged triggers that can run in parallel to new ordinary jobs.
	 */
	private final List<ITrigger> parallelPrivilegedTriggers = new ArrayList<>();

	/**
	 * Triggers, indexed by their names.
	 */
	private final Map<String, ITrigger> triggersByName = new HashMap<>();

	/**
	 * Triggers that should or may be triggered by their delta store.
	 */
	private final ListMap<String, AnalysisTrigger> triggersByDelta = new ListMap<>();

	/** Id of the managed project. */
	private final InternalProjectId projectId;

	private final IndexLayer indexLayer;

	/** Loads the project triggers from the trigger index and compiles them. */
	public TriggerCache(InternalProjectId projectId, IndexLayer partition)
			throws StorageException, TriggerCompilationException {
		this.projectId = projectId;
		this.indexLayer = partition;
		loadTriggers();
	}

	/** Inserts the given triggers, e.g., for testing. */
	public TriggerCache(AnalysisTrigger... triggers) {
		this.projectId = null;
		this.indexLayer = null;

		// Each trigger is registered exactly as inserted through the production path, but no
		// trigger index is consulted, so lookups of missing non-privileged triggers never reload.
		Arrays.asList(triggers).forEach(this::insertTrigger);
	}

	/**
	 * Returns the trigger referenced in the {@link JobDescriptor} of this job.
	 */
	public synchronized ITrigger getTrigger(ScheduledJob job) throws TriggerCompilationException {
		return getTrigger(job.getJob());
	}

	/**
	 * Returns the trigger referenced in the {@link JobDescriptor}.
	 */
	public synchronized ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		return getTrigger(job.getTriggerName(), job.getTriggerType(), job.getInternalProjectId());
	}

	/**
	 * Looks up the trigger with the given name in the trigger cache, or creates the trigger for a privileged trigger.
	 */
	public synchronized ITrigger getTrigger(String triggerName, ETriggerType triggerType, InternalProjectId projectId)
			throws TriggerCompilationException {
		return findTrigger(triggerName, triggerType, projectId)
				.orElseThrow(() -> {
					// The assertion helper is expected to throw; the explicit throw only satisfies
					// the compiler so the lambda always ends by throwing.
					CCSMAssert.fail("Fatal error. Trigger " + triggerName + " in project " + projectId
							+ " of type " + triggerType + " was null, but was not expected to be!");
					throw new AssertionError();
				});
	}

	/**
	 * Looks up the trigger referenced in the {@link JobDescriptor} in the trigger cache.
	 */
	public synchronized Optional<ITrigger> findTrigger(JobDescriptor job) throws TriggerCompilationException {
		return findTrigger(job.getTriggerName(), job.getTriggerType(), job.getInternalProjectId());
	}

	/** Looks up the trigger with the given name in the trigger cache, or creates the trigger for a privileged trigger. */
	private synchronized Optional<ITrigger> findTrigger(String triggerName, ETriggerType triggerType,
														InternalProjectId projectId)
			throws TriggerCompilationException, AssertionError {
		// Privileged triggers are not stored in the trigger index; they are created on first
		// lookup and kept in the name map from then on.
		ITrigger trigger = triggersByName.get(triggerName);
		if (trigger == null && triggerType == ETriggerType.PRIVILEGED) {
			trigger = PrivilegedTrigger.createTrigger(triggerName);
			triggersByName.put(triggerName, trigger);
			// Only privileged triggers created here are added to the parallel list, so that list
			// fills lazily as such triggers are first requested.
			if (trigger.getConcurrency() == ETriggerConcurrency.MAINTENANCE_PARALLEL) {
				parallelPrivilegedTriggers.add(trigger);
			}
		}

		// A miss forces a full reload, which clears every cached trigger list; callers holding a
		// list returned earlier see it emptied and refilled, since the getters return the live
		// lists.
		if (trigger == null && this.projectId != null && this.indexLayer != null) {
			LOGGER.warn("Trigger " + triggerName + " was missing in project " + projectId
					+ ". Attempting trigger reload!");
			// Reload swallows storage and compilation errors, so a failed reload leaves the cache
			// empty and this lookup yields an empty result.
			reload();

			trigger = triggersByName.get(triggerName);
		}

		if (trigger == null) {
			LOGGER.warn("Fatal error. Trigger " + triggerName + " in project " + projectId + " was null!");
		}
		return Optional.ofNullable(trigger);
	}

	/** Loads the project triggers from the trigger index and compiles them. */
	private synchronized void loadTriggers() throws StorageException, TriggerCompilationException {
		if (this.projectId == null || this.indexLayer == null) {
			// The cache was instantiated for testing.
			return;
		}

		// The maintenance project has no stored triggers; its jobs resolve only through privileged
		// triggers created on demand.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return;
		}

		ProjectStorageSystem partition = this.indexLayer.openProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalTriggerStore = this.indexLayer.openGlobalStorageSystem();
		PairList<String, TriggerDescription> allTriggersWithName = partition.openProjectIndex(TriggerIndex.class, null)
				.getAllTriggers();

		// A single entry with an empty name or a null description aborts the whole load, leaving
		// the cache with no triggers rather than a partial set.
		Optional<String> errorIfEmpty = getEmptyTriggerErrorMessage(projectId, allTriggersWithName);
		if (errorIfEmpty.isPresent()) {
			LOGGER.error(errorIfEmpty.get());
			return;
		}

		List<AnalysisTrigger> compiledTriggers =
				new TriggerCompiler(partition.getSchema(), globalTriggerStore.getSchema())
						.compile(allTriggersWithName);

		for (AnalysisTrigger trigger : compiledTriggers) {
			insertTrigger(trigger);
		}
	}

	/**
	 * A trigger may land in several category lists at once; its name entry overwrites any earlier
	 * trigger of the same name, while the category and delta lists would keep both.
	 */
	private void insertTrigger(AnalysisTrigger trigger) {
		triggersByName.put(trigger.getName(), trigger);
		for (String delta : trigger.getExpectedDeltaStoreNames()) {
			triggersByDelta.add(delta, trigger);
		}

		if (trigger.isPeriodic()) {
			periodicTriggers.add(trigger);
		}
		if (trigger.isExternalDataTrigger()) {
			externalDataTriggers.add(trigger);
		}
		if (trigger.shouldRunPostBuildCompleteness()) {
			postBuildCompletenessTriggers.add(trigger);
		}
	}

	private static Optional<String> getEmptyTriggerErrorMessage(InternalProjectId projectId,
																PairList<String, TriggerDescription> allTriggersWithName) {
		List<String> errors = new ArrayList<>();

		for (Pair<String, TriggerDescription> trigger : allTriggersWithName) {
			String triggerName = trigger.getFirst();
			TriggerDescription description = trigger.getSecond();
			// Empty covers both null and the empty string for the name; the description is only
			// checked for null.
			if (StringUtils.isEmpty(triggerName) && description == null) {
				errors.add("Fatal: Empty name and empty description");
			} else if (StringUtils.isEmpty(triggerName)) {
				errors.add("Empty name for description: " + description);
			} else if (description == null) {
				errors.add("Empty description for trigger: " + triggerName);
			}
		}
		if (errors.isEmpty()) {
			return Optional.empty();
		}

		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Empty triggers for ").append(projectId).append(":");
		for (String error : errors) {
			errorMessage.append("\n").append(error);
		}

		return Optional.of(errorMessage.toString());
	}

	/**
	 * Returns all triggers that are periodically executed.
	 */
	public synchronized List<AnalysisTrigger> getPeriodicTriggers() {
		// The live mutable list is returned, not a copy; it changes under the caller on reload.
		return periodicTriggers;
	}

	/**
	 * Returns all triggers that can consume external data (e.g., coverage or external issues) and thus should be
	 * triggered when it is submitted.
	 */
	public synchronized List<AnalysisTrigger> getExternalDataTriggers() {
		return externalDataTriggers;
	}

	/**
	 * Returns all triggers that should always run once a driver build is completed.
	 */
	public synchronized List<AnalysisTrigger> getPostBuildCompletenessTriggers() {
		return postBuildCompletenessTriggers;
	}

	/**
	 * Returns all privileged triggers that can run in parallel to new ordinary jobs.
	 */
	public synchronized List<ITrigger> getParallelPrivilegedTriggers() {
		return parallelPrivilegedTriggers;
	}

	/**
	 * Returns names of all delta stores known by the triggers.
	 */
	public synchronized Set<String> getAllDeltaStores() {
		return triggersByDelta.getKeys();
	}

	/**
	 * Returns the list of triggers that should or may be triggered by their delta store.
	 */
	public synchronized List<AnalysisTrigger> getTriggersConsumingDelta(String deltaStoreName) {
		return triggersByDelta.getCollectionOrEmpty(deltaStoreName);
	}

	/**
	 * Reloads the project triggers
	 */
	public synchronized void reload() {
		// The parallel privileged list is not cleared here, matching the name map losing
		// privileged triggers that are then recreated on next lookup and appended again.
		periodicTriggers.clear();
		externalDataTriggers.clear();
		postBuildCompletenessTriggers.clear();
		triggersByName.clear();
		triggersByDelta.clear();

		try {
			loadTriggers();
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error("Reloading of trigger data failed: " + e.getMessage(), e);
		}
	}
}
