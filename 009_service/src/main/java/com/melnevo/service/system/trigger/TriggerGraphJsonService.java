/*
 * Builds a JSON-ready array of nodes that describes the project's trigger graph. Triggers are read
 * from the TriggerIndex, compiled against the project and global schemas, and can be cut down to a
 * slice around named nodes. Two two-level maps then record which triggers write each store and
 * which stores each trigger reads. Each node lists its incoming edges in parentIds: trigger nodes
 * take the stores they read, or, when indexes are left out, the triggers that write their expected
 * delta stores; index nodes take the triggers that write them. Index nodes are added only when
 * include-indexes is set.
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
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Generates a JSON description of the {@link AnalysisTrigger} graph. */
@Path("api/projects/{project}/debug/triggers/graph-json")
public class TriggerGraphJsonService extends ApiBase {

	/**
	 * Under JAX-RS defaults, missing boolean query parameters arrive as false and a missing
	 * slice-nodes list arrives as empty, so a bare request returns the full graph without index
	 * nodes.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as JSON", description = "Returns a plain text GraphViz DOT description of the trigger graph", tags = {
			"Administration" })
	public TriggerGraphNode[] getTriggerGraphDot(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean includeIndexes,
			@Parameter(description = """
					Names of nodes in the graph that should be used to start slicing. This can be \
					trigger names or index names. To slice by index, use the index name, not the index-class name (e.g., check-phase-dependencies, not CheckPhaseResultDependencyIndex). All nodes that are not forward/backward \
					reachable from these nodes are not displayed.Nodes are matched exact, \
					so provide the exact names of triggers/indexes that you want to be included.If the list is empty, \
					the complete graph is returned.""") @QueryParam("slice-nodes") List<String> sliceNodes,
			@Parameter(description = """
					If true (forward slicing), only nodes influenced by the slice nodes are returned \
					(i.e., nodes that are executed "after" the slice nodes). If false (backward slicing), \
					we return only nodes that influence one of the slice nodes.""") @QueryParam("forward-slice") boolean forwardSlice) throws TriggerCompilationException, StorageException {
		return createTriggerGraph(includeIndexes, loadTriggers(sliceNodes, forwardSlice));
	}

	private List<AnalysisTrigger> loadTriggers(List<String> sliceNodes, boolean forwardSlice)
			throws StorageException, TriggerCompilationException {
		PairList<String, TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null)
				.getAllTriggers();
		// Compilation needs both schemas, and a TriggerCompilationException is passed on to the
		// caller unchanged.
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		// An empty list skips slicing; otherwise TriggerGraphSliceService keeps only the nodes
		// reachable forward or backward from the named nodes, depending on forwardSlice.
		if (!sliceNodes.isEmpty()) {
			triggers = TriggerGraphSliceService.limitToSlice(triggers, sliceNodes, forwardSlice);
		}
		return triggers;
	}

	private TriggerGraphNode[] createTriggerGraph(boolean includeIndexes, List<AnalysisTrigger> triggers) {
		// The first map runs store to writing trigger to WRITE; the second runs trigger to read
		// store to READ, BRANCHING_LAYER or DELTA, and it stays empty when indexes are excluded.
		TwoDimHashMap<String, String, EDependencyType> storeNameToWritingTriggerNames = new TwoDimHashMap<>();
		TwoDimHashMap<String, String, EDependencyType> triggerToReadingStoreDependencies = new TwoDimHashMap<>();

		for (AnalysisTrigger trigger : triggers) {
			for (String storeName : trigger.getWriteStores()) {
				storeNameToWritingTriggerNames.putValue(storeName, trigger.getName(), EDependencyType.WRITE);
			}

			// Read edges are recorded only when index nodes will be drawn, because without index
			// nodes a trigger's edges point straight at other triggers.
			if (includeIndexes) {
				for (String storeName : CollectionUtils.sort(trigger.getReadOnlyStores())) {
					triggerToReadingStoreDependencies.putValue(trigger.getName(), storeName, EDependencyType.READ);
				}

				for (String storeName : CollectionUtils.sort(trigger.getReadBranchingLayerStores())) {
					triggerToReadingStoreDependencies.putValue(trigger.getName(), storeName,
							EDependencyType.BRANCHING_LAYER);
				}

				for (String storeName : CollectionUtils.sort(trigger.getExpectedDeltaStoreNames())) {
					triggerToReadingStoreDependencies.putValue(trigger.getName(), storeName,
							EDependencyType.DELTA);
				}
			}
		}

		List<TriggerGraphNode> nodes = new ArrayList<>();
		// Trigger nodes are added first and index nodes after them, so in the returned array every
		// trigger comes before every index.
		addTriggerNodes(triggers, storeNameToWritingTriggerNames, nodes, triggerToReadingStoreDependencies, includeIndexes);
		if (includeIndexes) {
			addTriggerGraphIndexes(nodes, storeNameToWritingTriggerNames, triggerToReadingStoreDependencies);
		}
		return nodes.toArray(new TriggerGraphNode[0]);
	}

	private void addTriggerGraphIndexes(List<TriggerGraphNode> nodes,
										TwoDimHashMap<String, String, EDependencyType> storeNameToWritingTriggerNames,
										TwoDimHashMap<String, String, EDependencyType> triggerToReadingStoreDependencies) {
		// allStores holds every store that some trigger reads or writes; the loop below walks the
		// schema so that index nodes follow schema order and stores not in the project schema get
		// no node.
		Set<String> allStores = new HashSet<>();
		for (String trigger : triggerToReadingStoreDependencies.getFirstKeys()) {
			allStores.addAll(triggerToReadingStoreDependencies.getSecondKeys(trigger));
		}
		allStores.addAll(storeNameToWritingTriggerNames.getFirstKeys());

		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String indexName : schema.getEntryNames()) {
			if (!allStores.contains(indexName)) {
				continue;
			}
			SchemaEntry schemaEntry = schema.getEntry(indexName);

			// An index node's parents are the triggers that write it, each tagged WRITE, and it
			// has no attributes.
			nodes.add(
					new TriggerGraphNode(indexName, schemaEntry.getIndexClass(),
							EGraphNodeType.INDEX, storeNameToWritingTriggerNames.getSecondMap(indexName),
							new HashMap<>()));
		}
	}

	/**
	 * The given list is sorted in place, so it must be modifiable; with an empty list the method
	 * returns before sorting.
	 */
	private static void addTriggerNodes(List<AnalysisTrigger> triggers,
										TwoDimHashMap<String, String, EDependencyType> writers,
										List<TriggerGraphNode> nodes,
										TwoDimHashMap<String, String, EDependencyType> usedIndexes,
										boolean includeIndexes) {
		if (triggers.isEmpty()) {
			return;
		}
		//Sorting for consistent order
		triggers.sort(Comparator.comparing(AnalysisTrigger::getExecutionOrderIndex)
				.thenComparing(AnalysisTrigger::getName));

		for (AnalysisTrigger trigger : triggers) {
			Map<String, String> attributes = getAttributes(trigger);
			Map<String, EDependencyType> parents = getParentDependencies(writers, usedIndexes, includeIndexes, trigger);
			nodes.add(new TriggerGraphNode(trigger.getName(),
					trigger.getAnalysisStepInitializer().getFullAnalysisStepClassName(), EGraphNodeType.TRIGGER,
					parents, attributes));
		}
	}

	/**
	 * With indexes included, the parents are the trigger's read stores and their kinds, and the
	 * delta loop is skipped. Without indexes the read map is empty, so the parents are every
	 * trigger that writes one of this trigger's expected delta stores, tagged DELTA; for example,
	 * if B expects a delta of store s, which A and C write, B's parents are {A: DELTA, C: DELTA}.
	 */
	private static Map<String, EDependencyType> getParentDependencies(
			TwoDimHashMap<String, String, EDependencyType> writers,
			TwoDimHashMap<String, String, EDependencyType> usedIndexes,
			boolean includeIndexes,
			AnalysisTrigger trigger) {
		Map<String, EDependencyType> parents = new HashMap<>();

		UnmodifiableMap<String, EDependencyType> indexesForTrigger = usedIndexes.getSecondMap(trigger.getName());
		if (indexesForTrigger != null) {
			parents.putAll(indexesForTrigger);
		}

		if (!includeIndexes) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				for (String writingTrigger : CollectionUtils.sort(writers.getSecondKeys(store))) {
					parents.put(writingTrigger, EDependencyType.DELTA);
				}
			}
		}
		return parents;
	}

	/**
	 * Execution order and lower-cased concurrency are always included; the period entry appears
	 * only for periodic triggers and is read with Integer.MAX_VALUE as the argument.
	 */
	private static Map<String, String> getAttributes(AnalysisTrigger trigger) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("Execution Order", String.valueOf(trigger.getExecutionOrderIndex()));
		attributes.put("Concurrency", trigger.getConcurrency().name().toLowerCase());
		if (trigger.isPeriodic()) {
			attributes.put("Periodic (seconds)",
					String.valueOf(trigger.getPeriodSeconds(Integer.MAX_VALUE)));
		}
		return attributes;
	}

	/** A node of the trigger graph as used for JSON output */
	public record TriggerGraphNode(String id, String fullClassName, EGraphNodeType type,
								   Map<String, EDependencyType> parentIds,
								   Map<String, String> attributes) {
	}

	/** Types of graph nodes. */
	@ExportToTypeScript
	enum EGraphNodeType {

		/** Node is a trigger (and thus has attributes and may have dependencies to indexes). */
		TRIGGER,

		/** Node is an index (and thus has dependencies to triggers). */
		INDEX
	}

	/** The different types of dependency edges. */
	@ExportToTypeScript
	enum EDependencyType {
		/** The trigger reads from the linked node (index). */
		READ,

		/** The trigger writes to the linked node (index). */
		WRITE,

		/** Read from the branching layer. */
		BRANCHING_LAYER,

		/** Expected delta index */
		DELTA

	}

}
