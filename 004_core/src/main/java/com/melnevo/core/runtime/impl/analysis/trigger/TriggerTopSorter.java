package com.melnevo.core.runtime.impl.analysis.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class is used to determine the execution order of a set of
 * {@linkplain AnalysisTrigger analysis triggers}. Furthermore, it uses this
 * order as well as the write dependencies to populate the
 * {@linkplain AnalysisTrigger#getExpectedOverallCost() expected overall cost}
 * and the transitive write and write-blocking stores of each trigger.
 */
class TriggerTopSorter {

	/** The triggers that should be considered. */
	private final List<AnalysisTrigger> compiledTriggers = new ArrayList<>();

	/** The {@link IndexSchema}. */
	private final IndexSchema projectSchema;

	/**
	 * Maps trigger names to the names of those triggers that must be executed
	 * before this trigger is executable.
	 */
	private final SetMap<String, String> dependeesByTrigger = new SetMap<>();

	/** Constructor. */
	public TriggerTopSorter(List<AnalysisTrigger> compiledTriggers, IndexSchema projectSchema) {
		// The list is copied so later changes to the caller's list do not affect sorting or cycle
		// reporting.
		this.compiledTriggers.addAll(compiledTriggers);
		this.projectSchema = projectSchema;
	}

	/**
	 * Calculates the executionOrder and the expected overall costs of the given
	 * triggers.
	 */
	public void calculateExecutionOrder() throws TriggerCompilationException {
		// The order matters: the top sort consumes the dependency graph, and the cost pass relies
		// on the sorted order.
		fillDependeesByTrigger();

		List<AnalysisTrigger> sortedTriggers = performTopSort();

		calculateExpectedOverallCostsAndFillTransitiveStores(sortedTriggers);
	}

	/**
	 * Creates the dependency graph used for the topsort. For each trigger the graph
	 * contains the names of those triggers which should be executed before the
	 * respective trigger.
	 */
	private void fillDependeesByTrigger() {
		// Several triggers may write the same store, so each store maps to a set of writer names.
		SetMap<String, String> writingTriggersByStore = new SetMap<>();
		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String writeStore : compiledTrigger.getWriteStores()) {
				writingTriggersByStore.add(writeStore, compiledTrigger.getName());
			}
		}

		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String inputStore : compiledTrigger.getAllInputStoresForCurrentRevision()) {
				Set<String> writers = writingTriggersByStore.getCollection(inputStore);
				// Stores that no trigger writes add no dependency, so such inputs never block a
				// trigger.
				if (writers != null) {
					// add writers of each input as dependee
					dependeesByTrigger.addAll(compiledTrigger.getName(), writers);
				}
			}
		}
	}

	/**
	 * @return the triggers in the right order (all dependees of a trigger occur
	 *         before the trigger in the list).
	 * @throws TriggerCompilationException if the trigger graph contains a cycle.
	 */
	private List<AnalysisTrigger> performTopSort() throws TriggerCompilationException {
		// Identity semantics keep two distinct triggers apart even if they compare equal.
		Set<AnalysisTrigger> triggersLeft = new IdentityHashSet<>(compiledTriggers);
		List<AnalysisTrigger> orderedTriggers = new ArrayList<>();

		while (!triggersLeft.isEmpty()) {
			List<AnalysisTrigger> executableTriggers = findReadyTriggers(triggersLeft);
			if (executableTriggers.isEmpty()) {
				// reportCycle always throws, so the loop never continues without progress.
				reportCycle(triggersLeft);
			}

			CollectionUtils.removeAll(triggersLeft, executableTriggers);
			for (AnalysisTrigger trigger : executableTriggers) {
				orderedTriggers.add(trigger);
				// Removing the finished trigger's name from every dependee set is what makes its
				// dependents ready in a later round. For example, with B depending on A, round one
				// emits A and round two emits B.
				for (String key : dependeesByTrigger.getKeys()) {
					Set<String> dependents = dependeesByTrigger.getCollection(key);
					dependents.remove(trigger.getName());
				}
			}
		}
		return orderedTriggers;
	}

	/** Returns the triggers of the given set that have no remaining dependees. */
	private List<AnalysisTrigger> findReadyTriggers(Set<AnalysisTrigger> triggersLeft) {
		List<AnalysisTrigger> readyTriggers = new ArrayList<>();
		for (AnalysisTrigger trigger : triggersLeft) {
			Set<String> dependees = dependeesByTrigger.getCollection(trigger.getName());
			// A trigger with no map entry, or an entry emptied by earlier rounds, is ready.
			if (CollectionUtils.isNullOrEmpty(dependees)) {
				readyTriggers.add(trigger);
			}
		}
		return readyTriggers;
	}

	/** Finds a cycle in the given trigger graph and throws an exception. */
	private void reportCycle(Set<AnalysisTrigger> triggersLeft) throws TriggerCompilationException {
		List<String> triggerNames = new ArrayList<>();
		// Every remaining trigger has a remaining dependee, so following any dependee from any
		// start must eventually revisit a name.
		String currentName = CollectionUtils.getAny(triggersLeft).getName();

		while (!triggerNames.contains(currentName)) {
			triggerNames.add(currentName);
			// The dependee is also unfinished, because finished names were removed from every set,
			// so the walk stays inside the remaining triggers.
			currentName = CollectionUtils.getAny(dependeesByTrigger.getCollection(currentName));
		}

		// This drops the lead-in path before the first repeated name. For example, the walk A, B,
		// C, B keeps only B and C.
		while (!triggerNames.get(0).equals(currentName)) {
			triggerNames.remove(0);
		}

		List<AnalysisTrigger> triggersInCycle = new ArrayList<>();
		for (String name : triggerNames) {
			compiledTriggers.stream().filter(trigger -> trigger.getName().equals(name))
					.forEach(triggersInCycle::add);
		}

		Set<String> inputs = new HashSet<>();
		Set<String> outputs = new HashSet<>();
		for (AnalysisTrigger blockTrigger : triggersInCycle) {
			inputs.addAll(blockTrigger.getAllInputStoresForCurrentRevision());
			outputs.addAll(blockTrigger.getWriteStores());
		}

		// Stores that are both read and written inside the cycle are the likely links that close
		// it.
		throw new TriggerCompilationException(
				"Found a cycle in the trigger graph involving the following triggers: "
						+ StringUtils.concat(triggersInCycle, ", ") + " Probably the following in/outputs are"
						+ " the problem: " + CollectionUtils.intersectionSet(inputs, outputs));
	}

	/**
	 * Calculates the expected overall cost of each trigger and fills its
	 * transitive write and write-blocking stores, based on the already processed
	 * triggers that are activated by the trigger's write stores.
	 */
	private void calculateExpectedOverallCostsAndFillTransitiveStores(List<AnalysisTrigger> sortedTriggers) {
		ListMap<String, AnalysisTrigger> triggersForDelta = new ListMap<>();

		// traverse the triggers in reverse order, as this order ensures that
		// a trigger appears only once all consuming triggers have been
		// already processed.
		for (AnalysisTrigger trigger : CollectionUtils.reverse(sortedTriggers)) {
			int cost = trigger.getExpectedCost().getCost();

			for (String writeStore : trigger.getWriteStores()) {
				if (!triggersForDelta.containsCollection(writeStore)) {
					// this means no other trigger is dependent on this
					// store.
					continue;
				}
				for (AnalysisTrigger activatedTrigger : triggersForDelta.getCollection(writeStore)) {
					// Overall cost is the trigger's own cost plus the overall cost of each
					// consumer of each written store. For example, own cost 2 plus consumers
					// costing 3 and 4 gives 9. A consumer reached through two written stores is
					// counted twice.
					cost += activatedTrigger.getExpectedOverallCost();
					trigger.addTransitiveWriteStores(activatedTrigger.getTransitiveWriteStores());
					trigger.addTransitiveWriteBlockingReadStores(activatedTrigger.getTransitiveWriteBlockingReadStores());
				}
			}
			trigger.setExpectedOverallCost(cost);
			// This must run before the trigger is registered below, so that writers of its delta
			// stores see its own stores as well.
			fillWriteBlockingStores(trigger);

			// now, register the current trigger for the delta stores it
			// expects, so that triggers writing to them account for it.
			for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
				triggersForDelta.add(deltaName, trigger);
			}
		}
	}

	/** Adds the trigger's own write and write-blocking stores to it. */
	private void fillWriteBlockingStores(AnalysisTrigger trigger) {
		trigger.addTransitiveWriteStores(trigger.getWriteStores());
		trigger.addTransitiveWriteBlockingReadStores(trigger.getReadBranchingLayerStores());
		for (String store : trigger.getReadOnlyStores()) {
			// Read-only stores that are branched or commit-isolated do not block writers.
			if (!isCommitIsolated(store)) {
				trigger.addTransitiveWriteBlockingReadStores(Collections.singleton(store));
			}
		}
		for (String store : trigger.getWriteStores()) {
			if (!isCommitIsolated(store)) {
				trigger.addCrossCommitWriteBlockingStore(store);
			}
		}
	}

	/**
	 * @return true if the store uses the {@link EStorageOption#BRANCHED} or the
	 *         {@link EStorageOption#COMMIT_ISOLATED} option.
	 * @throws AssertionError when no schema entry for the store exists
	 */
	private boolean isCommitIsolated(String store) throws AssertionError {
		SchemaEntry entry = projectSchema.getEntry(store);
		CCSMAssert.isNotNull(entry, "Entry should not be null here, as this was checked in earlier stages of the compiler!");
		return entry.usesOption(EStorageOption.BRANCHED)
				|| entry.usesOption(EStorageOption.COMMIT_ISOLATED);
	}
}
