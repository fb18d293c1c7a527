/*
 * Serves a DOT graph of the project's compiled triggers, optionally cut down to the part reachable
 * from named triggers or indexes. createTriggerGraph compiles all triggers from the project
 * TriggerIndex, and when slice nodes are given, limitToSlice picks starting triggers from those
 * names. It then builds delta-store edges over all triggers with getEdgeMap, walks them with
 * computeSlice and keeps only the reached triggers. Those are written with the node and store-edge
 * helpers of TriggerGraphService plus this class's own delta-edge and index-box helpers. Edges are
 * reversed for backward slicing, so the same walk finds either what the slice nodes influence or
 * what influences them.
 */
package com.melnevo.service.system.trigger;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Slices the trigger graph. We only support slicing at the level of triggers/indexes. In other words, we slice the
 * "global graph". A possible improvement might be to allow slicing for files, by starting at the writers of the given
 * file.
 */
@Path("api/projects/{project}/debug/triggers/graph/slice")
public class TriggerGraphSliceService extends ApiBase {

	/**
	 * The parameter names are constants so the annotations below and tests refer to the same
	 * strings.
	 */
	@VisibleForTesting
	static final String INCLUDE_INDICES_PARAMETER = "include-indexes";
	@VisibleForTesting
	static final String FORWARD_SLICE_PARAMETER = "forward-slice";
	@VisibleForTesting
	static final String SLICE_NODES_PARAMETER = "slice-nodes";

	/** Generates a graph viz representation of the trigger graph. */
	@GET
	@Operation(summary = "Get visualization of the trigger graph", description = "Retrieves a visualization of the "
			+ "trigger graph. The service returns the graph in dot format (graph viz). To render a picture from that, I recommend "
			+ "online tools (e.g., https://graph-renderer.example/).\n"
			+ "\n"
			+ "If you specified a slice node, "
			+ "but get an empty graph, we could probably not match the given string to a node. "
			+ "Download a complete graph and copy the name from there.", tags = { "Debugging" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String generateGraph(
			@Parameter(description = "If this parameter is \'true\', then the read/written indexes are included in the graph.") @QueryParam(INCLUDE_INDICES_PARAMETER) boolean includeIndexes,
			@Parameter(description = "Names of nodes in the graph that should be used to start slicing. This can be trigger "
					+ "names or index names. To slice by index, use the index name, not the index-class name (e.g., "
					+ "check-phase-dependencies, not CheckPhaseResultDependencyIndex). "
					+ "All nodes that are not forward/backward reachable from these nodes are not displayed."
					+ "Nodes are matched exact, so provide the exact names of triggers/indexes that you want to be included."
					+ "If the list is empty, the complete graph is returned.") @QueryParam(SLICE_NODES_PARAMETER) List<String> sliceNodes,
			@Parameter(description = "If true (forward slicing), only nodes influenced by the slice nodes are returned "
					+ "(i.e., nodes that are executed \"after\" the slice nodes). If false (backward slicing), we "
					+ "return only nodes that influence one of the slice nodes.") @QueryParam(FORWARD_SLICE_PARAMETER) boolean forwardSlice)
			throws StorageException {
		// Compilation failures become an HTTP 500, while StorageException passes through
		// unchanged.
		try {
			return createTriggerGraph(includeIndexes, sliceNodes, forwardSlice);
		} catch (TriggerCompilationException e) {
			throw new InternalServerErrorException("Failed to construct the trigger graph.", e);
		}
	}

	private String createTriggerGraph(boolean includeIndices, List<String> sliceNodes, boolean forwardSlice)
			throws StorageException, TriggerCompilationException {
		PairList<String, TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);
		List<AnalysisTrigger> remainingTriggers = triggers;
		// An empty slice-nodes list keeps every compiled trigger; otherwise only the slice is
		// drawn.
		if (!sliceNodes.isEmpty()) {
			remainingTriggers = limitToSlice(triggers, sliceNodes, forwardSlice);
		}

		StringBuilder builder = new StringBuilder("digraph {" + StringUtils.LINE_SEPARATOR);
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		// addTriggerNodes sorts remainingTriggers in place by execution order and name before the
		// edge helpers run.
		TriggerGraphService.addTriggerNodes(remainingTriggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		addTriggerDeltaEdges(remainingTriggers, builder);
		if (includeIndices) {
			// Unlike the unsliced graph, only stores touched by the remaining triggers become
			// boxes, so indexes outside the slice are left out.
			addTriggerGraphIndexes(remainingTriggers, builder);
			TriggerGraphService.addTriggerToIndexEdges(remainingTriggers, builder);
		}
		builder.append("}" + StringUtils.LINE_SEPARATOR);

		return builder.toString();
	}

	/** Removes all triggers that are not in the forward/backward slice of the given nodes. */
	static List<AnalysisTrigger> limitToSlice(List<AnalysisTrigger> triggers, List<String> sliceNodeNames,
			boolean forwardSlice) {
		// Names are matched exactly; a trigger that is named and also writes a named store is
		// added twice, which computeSlice tolerates.
		List<AnalysisTrigger> spawnTriggers = new ArrayList<>(
				CollectionUtils.filter(triggers, candidate -> sliceNodeNames.contains(candidate.getName())));
		for (AnalysisTrigger trigger : triggers) {
			// A named index pulls in every trigger that writes it in both directions, e.g. a
			// backward slice from store x starts at x's writers and then follows what those
			// writers depend on.
			for (String store : trigger.getWriteStores()) {
				if (sliceNodeNames.contains(store)) {
					spawnTriggers.add(trigger);
				}
			}
		}

		// for the forward slice, triggers reading one of the slice indexes are also
		// used as starting points
		if (forwardSlice) {
			for (AnalysisTrigger trigger : triggers) {
				// unionSet merges the three kinds of read stores, so a trigger reading one store
				// in several ways is added once per store.
				for (String store : CollectionUtils.unionSet(trigger.getReadBranchingLayerStores(),
						trigger.getReadOnlyStores(), trigger.getReadStores())) {
					if (sliceNodeNames.contains(store)) {
						spawnTriggers.add(trigger);
					}
				}
			}
		}

		// Edges are built over all compiled triggers, so the walk can pass through triggers that
		// no slice node names.
		Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap = getEdgeMap(triggers, forwardSlice);
		// If no name matches, the start list is empty, the slice is empty, and the response
		// contains only empty clusters.
		Set<AnalysisTrigger> slice = computeSlice(spawnTriggers, edgeMap);
		// Sorting by name makes the result independent of set iteration order; addTriggerNodes
		// later reorders it by execution order.
		return CollectionUtils.sort(slice, Comparator.comparing(AnalysisTrigger::getName));
	}

	/** Computes the set of triggers reachable from the given nodes using the edgeMap. */
	private static @NonNull Set<AnalysisTrigger> computeSlice(List<AnalysisTrigger> spawnTriggers,
			Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap) {
		// standard work list algorithm
		Set<AnalysisTrigger> slice = new HashSet<>();
		// pop takes from the front and addAll appends at the back, so triggers are visited breadth
		// first.
		Deque<AnalysisTrigger> workqueue = new ArrayDeque<>(spawnTriggers);
		while (!workqueue.isEmpty()) {
			AnalysisTrigger current = workqueue.pop();
			// Each trigger is expanded at most once, so cycles in the edge map and duplicate start
			// triggers still terminate.
			if (slice.contains(current)) {
				continue;
			}
			slice.add(current);
			// Triggers without outgoing edges have no map entry and add nothing.
			workqueue.addAll(edgeMap.getOrDefault(current, Collections.emptySet()));
		}
		return slice;
	}

	private static void addTriggerGraphIndexes(List<AnalysisTrigger> remainingTriggers,
			StringBuilder builder) {
		// Collects every store that a remaining trigger writes or reads, in any of the four store
		// kinds, into one set so each box appears once.
		Set<String> stores = new HashSet<>();
		for (AnalysisTrigger trigger : remainingTriggers) {
			stores.addAll(CollectionUtils.unionSet(trigger.getWriteStores(), trigger.getReadBranchingLayerStores(),
					trigger.getReadOnlyStores(), trigger.getReadStores()));
		}

		for (String indexName : CollectionUtils.sort(stores)) {
			// Boxes carry only the store name, without the index class shown in the unsliced
			// graph.
			builder.append("  \"" + indexName + "\"" + "[shape=box, label=\"" + indexName + "\"];" + StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Adds blue edges from writers to readers of delta indexes to the given
	 * graph builder.
	 */
	private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// Only the given triggers are registered as writers, so no blue edge starts at a trigger
		// outside the slice.
		ListMap<String, String> writers = new ListMap<>();
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		Set<String> triggerNamesInSlice = triggers.stream().map(AnalysisTrigger::getName).collect(Collectors.toSet());

		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}
				for (String writingTrigger : CollectionUtils.filter(writingTriggers, triggerNamesInSlice::contains)) {
					builder.append("\"" + writingTrigger + "\"" + "->" + "\"" + trigger.getName() + "\""
							+ "[color=blue, label=\"" + store + "\"];" + StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

	/**
	 * Computes the edges for the trigger graph. If forwards is true, computes
	 * forward edges, otherwise reversed edges
	 */
	private static Map<AnalysisTrigger, Set<AnalysisTrigger>> getEdgeMap(List<AnalysisTrigger> allTriggers,
			boolean forwards) {
		// Uses the same rule as the blue delta edges: only expected delta stores connect triggers,
		// while plain reads add no edge.
		ListMap<String, AnalysisTrigger> writers = new ListMap<>();
		for (AnalysisTrigger trigger : allTriggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger);
			}
		}

		Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap = new HashMap<>();
		for (AnalysisTrigger trigger : allTriggers) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<AnalysisTrigger> writingTriggers = writers.getCollection(store);
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}
				for (AnalysisTrigger writingTrigger : writingTriggers) {
					// Forward edges run from writer to reader and backward edges from reader to
					// writer; with A writing x and B expecting x's deltas, forward gives A to B
					// and backward gives B to A, so a backward slice from B reaches A.
					AnalysisTrigger fromTrigger = forwards ? writingTrigger : trigger;
					AnalysisTrigger toTrigger = forwards ? trigger : writingTrigger;
					// Targets are kept in a set, so two triggers linked through several stores
					// still get a single edge.
					edgeMap.putIfAbsent(fromTrigger, new HashSet<>());
					edgeMap.get(fromTrigger).add(toTrigger);
				}
			}
		}
		return edgeMap;
	}

}
