package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Holds the info which privileged jobs write to which external stores. This allows the
 * {@link PrivilegedTriggerSchedulingService} to trigger privileged jobs writing to that same store.
 * <p>
 * Initialized at bean construction time with the write-stores that can already be determined statically via
 * {@link com.melnevo.core.analysis.trigger.PrivilegedTriggerBase#getWriteStores()}. Stores that can only be
 * determined after running fall back onto new additions.
 */
@ApplicationScoped
public class PrivilegedTriggerWriteStoreOracle {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * In-memory map of trigger-id to written stores.
	 */
	private final Map<TriggerId<? extends PrivilegedTriggerBase>, Set<String>> writeStoresByTrigger = new ConcurrentHashMap<>();

	/**
	 * Instantiates every concrete {@link PrivilegedTriggerBase} reflectively via its no-arg constructor and unions
	 * {@link PrivilegedTriggerBase#getWriteStores()} with
	 * {@link PrivilegedTriggerBase#getTransitiveWriteStores()}. This seeds the map with everything determinable
	 * statically.
	 * <p>
	 * Triggers without a no-arg constructor or that cannot be instantiated are skipped.
	 */
	@PostConstruct
	@VisibleForTesting
	void initializeAllDeclaredWriteStores() {
		// Runs once after bean construction, before any runtime additions. The map is concurrent,
		// so later additions can safely happen alongside it.
		ClassIndexUtils.getConcreteSubclasses(PrivilegedTriggerBase.class)
				.map(TriggerId::ofPrivilegedTrigger)
				.forEach(this::initializeDeclaredWriteStoresForTrigger);
	}

	private void initializeDeclaredWriteStoresForTrigger(TriggerId<? extends PrivilegedTriggerBase> triggerId) {
		try {
			// The instance is created only to read its declared stores and is discarded
			// afterwards.
			PrivilegedTriggerBase trigger = triggerId.getStepClass().getConstructor().newInstance();
			addWriteStores(triggerId,
					CollectionUtils.unionSet(trigger.getWriteStores(), trigger.getTransitiveWriteStores()));
		} catch (NoSuchMethodException e) {
			LOGGER.debug("Privileged trigger {} has no no-arg constructor; not seeding declared write stores.",
					triggerId.getName());
		} catch (ReflectiveOperationException e) {
			LOGGER.warn("Could not instantiate privileged trigger {} to seed its declared write stores.",
					triggerId.getName(), e);
		}
	}

	/**
	 * Adds the given stores to the write stores of the given trigger. No-op if nothing is provided
	 *
	 * @return the stores that were newly added (i.e. not contained in the set before). Used when not initializing, to
	 * identify if there were new write stores for a trigger.
	 */
	Set<String> addWriteStores(TriggerId<? extends PrivilegedTriggerBase> trigger, Set<String> writeStores) {
		// An empty input never creates a map entry, so getWriteStores keeps returning an empty set
		// for such triggers.
		if (writeStores.isEmpty()) {
			return Set.of();
		}

		// A concurrent key set is used so that additions from several threads to one trigger do
		// not lose entries, and add reports each new store exactly once.
		Set<String> known = writeStoresByTrigger.computeIfAbsent(trigger, ignored -> ConcurrentHashMap.newKeySet());
		Set<String> newlyAdded = new HashSet<>();
		for (String store : writeStores) {
			if (known.add(store)) {
				newlyAdded.add(store);
			}
		}
		return newlyAdded;
	}

	/**
	 * Returns the stores a given trigger has described it writes to
	 */
	Set<String> getWriteStores(TriggerId<? extends PrivilegedTriggerBase> trigger) {
		// An unknown trigger yields an empty set. The view is read-only but live, so later
		// additions show through it.
		return Collections.unmodifiableSet(CollectionUtils.emptyIfNull(writeStoresByTrigger.get(trigger)));
	}

}
