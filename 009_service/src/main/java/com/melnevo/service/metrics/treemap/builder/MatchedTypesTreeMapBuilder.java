/*
 * Draws a treemap whose node areas come from the area metric and whose color marks membership
 * only: a node whose uniform path is in the given set gets the base color from the builder
 * parameters, any other node is white. Nodes carry an empty label, so no metric value is shown.
 */
package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Builds a treemap in which the matched types are shown in the base color and all other nodes in white.
 */
public class MatchedTypesTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Uniform paths compared exactly against each entry's path; a path missing here renders white.
	 */
	private final Set<String> matchedTypes;

	public MatchedTypesTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
									  HistoryAccessOption historyAccessOption, int areaMetricIndex,
									  MetricTreemapBuilderParameters parameters,
									  Set<String> matchedTypes) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
		this.matchedTypes = matchedTypes;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException, TreeMapBuilderException {
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), "", getColor(entry));
	}

	/**
	 * Returns the base color from the parameters, which may be null, for a matched path, and white
	 * otherwise.
	 */
	private @Nullable Color getColor(MetricDirectoryEntry entry) {
		return matchedTypes.contains(entry.getUniformPath()) ? builderParameters.baseColor : Color.WHITE;
	}
}
