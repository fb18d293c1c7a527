/*
 * Orders compiled triggers so that each comes after the triggers whose delta-creating writes feed
 * the stores it reads, then derives each trigger's overall cost and transitive write stores.
 * Dependencies are built from store names, and the sort repeatedly takes every trigger whose
 * dependee set has become empty. When none is ready, a cycle is traced and reported together with
 * the stores it both reads and writes. The cost pass walks the sorted order backwards, so that
 * each trigger sees the final totals of the triggers its deltas activate. The sort empties the
 * dependee sets, so calculateExecutionOrder is meant to run once.
 */
package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** A top-sorter for triggers (cycles are not allowed). */
class TriggerTopSorter {

	/**
	 * A private copy, so the caller's list is never reordered.
	 */
	private final List<AnalysisTrigger> compiledTriggers = new ArrayList<>();

	/**
	 * Maps triggers to the set of triggers on which they depend.
	 */
	private final SetMap<TriggerId<? extends AnalysisStepBase>, TriggerId<? extends AnalysisStepBase>> dependeesByTrigger = new SetMap<>();

	public TriggerTopSorter(List<AnalysisTrigger> compiledTriggers) {
		this.compiledTriggers.addAll(compiledTriggers);
	}

	/**
	 * Sorts the triggers by their dependencies and calculates the expected overall
	 * costs and transitive write stores of each trigger.
	 */
	public void calculateExecutionOrder() throws TriggerCompilationException {
		fillDependeesByTrigger();
		List<AnalysisTrigger> sortedTriggers = performTopSort();

		calculateExpectedOverallCostsAndFillTransitiveStores(sortedTriggers);
	}

	/**
	 * For example, if A writes S with a delta and B reads S, then B depends on A. A trigger that
	 * reads a store it writes with a delta depends on itself and is later reported as a
	 * one-trigger cycle.
	 */
	private void fillDependeesByTrigger() {
		SetMap<String, TriggerId<? extends AnalysisStepBase>> writingTriggersByStore = new SetMap<>();
		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String writeStore : getDeltaCreatingWriteStores(compiledTrigger)) {
				writingTriggersByStore.add(writeStore, compiledTrigger.getId());
			}
		}

		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String inputStore : compiledTrigger.getAllInputStoresForCurrentRevision()) {
				Set<TriggerId<? extends AnalysisStepBase>> writers = writingTriggersByStore.getCollection(inputStore);
				if (writers != null) {
					dependeesByTrigger.addAll(compiledTrigger.getId(), writers);
				}
			}
		}
	}

	private @NonNull HashSet<String> getDeltaCreatingWriteStores(AnalysisTrigger compiledTrigger) {
		return CollectionUtils.differenceSet(compiledTrigger.getWriteStores(),
				compiledTrigger.getNoDeltaCreatingWriteStores());
	}

	private List<AnalysisTrigger> performTopSort() throws TriggerCompilationException {
		// Identity-based, so triggers are tracked as objects, not by equals.
		Set<AnalysisTrigger> triggersLeft = new IdentityHashSet<>(compiledTriggers);

		List<AnalysisTrigger> orderedTriggers = new ArrayList<>();

		while (!triggersLeft.isEmpty()) {
			List<AnalysisTrigger> executableTriggers = findReadyTriggers(triggersLeft);
			// No ready trigger while some remain means every remaining trigger waits on another
			// remaining one; reportCycle always throws.
			if (executableTriggers.isEmpty()) {
				reportCycle(triggersLeft);
			}

			// remove
			CollectionUtils.removeAll(triggersLeft, executableTriggers);

			for (AnalysisTrigger trigger : executableTriggers) {
				orderedTriggers.add(trigger);

				// Removing the finished id from every dependee set lets its dependents become
				// ready in a later round.
				for (TriggerId<? extends AnalysisStepBase> key : dependeesByTrigger.getKeys()) {
					dependeesByTrigger.getCollection(key).remove(trigger.getId());
				}
			}

		}
		return orderedTriggers;
	}

	private List<AnalysisTrigger> findReadyTriggers(Set<AnalysisTrigger> triggersLeft) {
		List<AnalysisTrigger> readyTriggers = new ArrayList<>();
		for (AnalysisTrigger trigger : triggersLeft) {
			Set<TriggerId<? extends AnalysisStepBase>> dependees = dependeesByTrigger.getCollection(trigger.getId());
			if (CollectionUtils.isNullOrEmpty(dependees)) {
				readyTriggers.add(trigger);
			}
		}
		return readyTriggers;
	}

	/**
	 * reports a cycle in the trigger graph to the caller.
	 */
	private void reportCycle(Set<AnalysisTrigger> triggersLeft) throws TriggerCompilationException {
		// first: find cycle
		List<TriggerId<? extends AnalysisStepBase>> triggerIds = new ArrayList<>();
		// Follows arbitrary dependee edges; every remaining trigger still has one, so the walk
		// must revisit an id. For example, the path A, B, C leading back to B is trimmed to the
		// cycle [B, C].
		TriggerId<? extends AnalysisStepBase> currentId = CollectionUtils.getAny(triggersLeft).getId();
		while (!triggerIds.contains(currentId)) {
			triggerIds.add(currentId);
			currentId = CollectionUtils.getAny(dependeesByTrigger.getCollection(currentId));
		}
		// we reached currentId again, so reduce to cycle
		while (!triggerIds.getFirst().equals(currentId)) {
			triggerIds.removeFirst();
		}

		// second turn into real blocks
		List<AnalysisTrigger> triggersInCycle = new ArrayList<>();
		for (TriggerId<? extends AnalysisStepBase> id : triggerIds) {
			// Matching is by id, so all triggers sharing an id in the cycle are included.
			compiledTriggers.stream().filter(trigger -> trigger.getId().equals(id)).forEach(triggersInCycle::add);
		}

		// third calculate in and out and find problems
		Set<String> inputs = new HashSet<>();
		Set<String> outputs = new HashSet<>();
		for (AnalysisTrigger blockTrigger : triggersInCycle) {
			inputs.addAll(blockTrigger.getAllInputStoresForCurrentRevision());
			outputs.addAll(blockTrigger.getWriteStores());
		}
		// The suggested culprits are the stores that the cycle's triggers both read and write.
		throw new TriggerCompilationException(
				"Found a cycle in the trigger graph involving the following triggers: " + StringUtils.concat(
						triggersInCycle, ", ") + " Probably the following in/outputs are the problem: " + CollectionUtils
						.intersectionSet(inputs, outputs));
	}

	/**
	 * Calculates, in reverse topological order, the transitive store writes of each
	 * trigger and its expected overall cost, i.e. its own cost plus the overall
	 * costs of the triggers activated by its deltas.
	 */
	private void calculateExpectedOverallCostsAndFillTransitiveStores(List<AnalysisTrigger> sortedTriggers) {
		ListMap<String, AnalysisTrigger> triggersForDelta = new ListMap<>();

		// Working from the end of the order, every trigger expecting one of this trigger's deltas
		// is already finished and registered under that delta name. For example, T2 (cost 3)
		// expects delta S and gets an overall cost of 3; then T1 (cost 2), which writes S, gets 2
		// + 3 = 5.
		for (AnalysisTrigger trigger : sortedTriggers.reversed()) {
			int cost = trigger.getExpectedCost().getCost();

			for (String deltaStore : getDeltaCreatingWriteStores(trigger)) {
				for (AnalysisTrigger activatedTrigger : triggersForDelta.getCollectionOrEmpty(deltaStore)) {
					// this is the actual recursion
					cost += activatedTrigger.getExpectedOverallCost();
					trigger.addTransitiveWriteStores(activatedTrigger.getTransitiveWriteStores());
				}
			}
			trigger.setExpectedOverallCost(cost);
			// Its own delta stores are added to the stores inherited from the triggers it
			// activates.
			trigger.addTransitiveWriteStores(getDeltaCreatingWriteStores(trigger));

			for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
				triggersForDelta.add(deltaName, trigger);
			}

		}
	}

}
