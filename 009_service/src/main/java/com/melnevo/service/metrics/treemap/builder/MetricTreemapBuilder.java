/*
 * Builds a treemap for a single metric, where the area metric sizes each node and the label shows
 * the formatted color metric value, falling back to the configured default. Color choice is left
 * to the inherited determineColor.
 */
package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Builds a Treemap for a given metric. */
public class MetricTreemapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {
	public MetricTreemapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
								HistoryAccessOption historyAccessOption,
								int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		// The color metric index and default come from the builder parameters given to the
		// constructor.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(entry.getValueOrDefault(builderParameters.colorMetricIndex,
						builderParameters.colorMetricDefault)),
				determineColor(entry));
	}
}
