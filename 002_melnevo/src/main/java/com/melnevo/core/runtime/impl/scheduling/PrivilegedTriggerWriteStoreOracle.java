package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.commons.annotation.ClassIndexUtils;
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
 * Keeps track of the store IDs written by privileged triggers, keyed by the trigger name. The stores each privileged
 * trigger declares are seeded on startup.
 */
@ApplicationScoped
public class PrivilegedTriggerWriteStoreOracle {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Store IDs known to be written by each privileged trigger, keyed by its trigger name. */
	private final Map<String, Set<String>> writeStoresByTriggerName = new ConcurrentHashMap<>();

	/**
	 * Seeds the store IDs each known privileged trigger declares it writes (its write stores and its transitive write
	 * stores).
	 */
	@PostConstruct
	@VisibleForTesting
	void initializeAllDeclaredWriteStores() {
		// Runs once after construction, so every privileged trigger's declared stores are known
		// before the first lookup.
		ClassIndexUtils.getConcreteSubclasses(PrivilegedTriggerBase.class)
				.forEach(this::initializeDeclaredWriteStoresForTrigger);
	}

	private void initializeDeclaredWriteStoresForTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		try {
			// A throwaway instance is created only to read its declarations; it is keyed by class
			// name, which the triggers are expected to use as their trigger name.
			PrivilegedTriggerBase trigger = triggerClass.getConstructor().newInstance();
			addWriteStores(triggerClass.getName(),
					CollectionUtils.unionSet(trigger.getWriteStores(), trigger.getTransitiveWriteStores()));
		} catch (NoSuchMethodException e) {
			LOGGER.debug("Privileged trigger {} has no no-arg constructor; not seeding declared write stores.",
					triggerClass.getName());
		} catch (ReflectiveOperationException e) {
			LOGGER.warn("Could not instantiate privileged trigger {} to seed its declared write stores.",
					triggerClass.getName(), e);
		}
	}

	/**
	 * Records the given store IDs as written by {@code triggerName} and returns the subset that was not previously
	 * known for this trigger.
	 */
	Set<String> addWriteStores(String triggerName, Set<String> writeStores) {
		if (writeStores.isEmpty()) {
			return Set.of();
		}
		// Concurrent key sets let several threads add stores to the same trigger without losing
		// entries.
		Set<String> known = writeStoresByTriggerName.computeIfAbsent(triggerName,
				ignored -> ConcurrentHashMap.newKeySet());
		Set<String> newlyAdded = new HashSet<>();
		for (String store : writeStores) {
			// Set.add reports whether the store was absent, so under concurrent calls each store
			// counts as new for exactly one caller.
			if (known.add(store)) {
				newlyAdded.add(store);
			}
		}
		return newlyAdded;
	}

	/** Returns an unmodifiable view of the store IDs known to be written by {@code triggerName}. */
	Set<String> getWriteStores(String triggerName) {
		// An unknown trigger gives an empty set, never null; the view still reflects stores added
		// later.
		return Collections.unmodifiableSet(CollectionUtils.emptyIfNull(writeStoresByTriggerName.get(triggerName)));
	}
}
