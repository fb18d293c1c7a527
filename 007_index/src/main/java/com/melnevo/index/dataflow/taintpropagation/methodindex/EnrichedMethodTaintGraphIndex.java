/*
 * Keeps the taint graphs of methods grouped into one stored value per uniform path, where the path
 * is derived from each method identifier. An update works file by file: removed identifiers and
 * new graphs are grouped by path, and each affected path's current value is read in one batch and
 * changed in memory. The value is then either rewritten or deleted. Both grouping maps and the
 * fetched values are matched by position in one shared path list.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = EnrichedMethodTaintGraphIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class EnrichedMethodTaintGraphIndex extends MethodTaintGraphIndexBase<MethodTaintGraphWithPaths> {

	public static final String INDEX_NAME = "enriched-method-taint-graphs";

	public EnrichedMethodTaintGraphIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the enriched method taint graphs. See
	 * {@link MethodTaintGraphIndex#updateMethodTaintGraphs(Map, Set)}.
	 */
	public void updateMethodTaintGraphs(Map<String, MethodTaintGraphWithPaths> taintGraphsToUpdateByMethodId,
	                                    Set<String> removedMethodIdentifiers) throws StorageException {

		// Groups removed identifiers by their file, so each stored value is loaded once however
		// many of its methods change.
		Map<String, List<String>> removedByUniformPath = removedMethodIdentifiers.stream().collect(Collectors.groupingBy(
				TaintAnalysisUtils::getUniformPathFromMethodIdentifier));
		Map<String, List<MethodTaintGraphWithPaths>> updatedByUniformPath =
				taintGraphsToUpdateByMethodId.values().stream()
						.collect(Collectors.groupingBy(graph -> TaintAnalysisUtils.getUniformPathFromMethodIdentifier(graph.getMethodIdentifier())));
		// The union covers paths that only lose methods, only gain them, or both; the list fixes
		// an order that the fetched values below follow by index.
		List<String> uniformPaths = new ArrayList<>(CollectionUtils.unionSet(removedByUniformPath.keySet(),
				updatedByUniformPath.keySet()));
		List<byte[]> rawValues = store.getWithStrings(uniformPaths);
		PairList<String, byte[]> keysValuesToWrite = new PairList<>();
		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			Map<String, MethodTaintGraphWithPaths> taintGraphsByMethodId = deserializeToMap(rawValues.get(i));
			// Removal runs before the puts, so an identifier that is both removed and updated ends
			// up with its new graph.
			CollectionUtils.removeAll(taintGraphsByMethodId.keySet(),
					removedByUniformPath.getOrDefault(uniformPath, Collections.emptyList()));
			for (MethodTaintGraphWithPaths graph :
					updatedByUniformPath.getOrDefault(uniformPath, Collections.emptyList())) {
				taintGraphsByMethodId.put(graph.getMethodIdentifier(), graph);
			}
			// A path whose last method was removed is deleted instead of being stored as an empty
			// value.
			if (taintGraphsByMethodId.isEmpty()) {
				keysToDelete.add(uniformPath);
			} else {
				keysValuesToWrite.add(uniformPath, sortAndSerialize(taintGraphsByMethodId.values()));
			}
		}
		// Each batch call is skipped when it has nothing to do.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
		if (!keysValuesToWrite.isEmpty()) {
			store.putWithStrings(keysValuesToWrite);
		}
	}
}
