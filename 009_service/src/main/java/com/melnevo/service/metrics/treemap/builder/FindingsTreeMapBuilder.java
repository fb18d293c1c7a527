/*
 * Counts the findings per uniform path and supplies those counts as the integer values of the
 * numeric treemap base class, which colors file nodes by finding count. When the path prefix is an
 * architecture artifact path, each finding path found in the recursive mapping is first redirected
 * to its mapped path. The counts stay in a shared counter field, and the value range override
 * reads that same field, so it relies on calculateValues having run first.
 */
package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds a TreeMap whose node colors are based on the number of findings
 * in each file.
 */
public class FindingsTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer, TreeMapNode> {
	private final List<? extends TrackedFinding> findings;
	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;
	/**
	 * Filled by calculateValues and read by determineValueRangeFromMetric; entries are never
	 * removed.
	 */
	private final CounterSet<String> pathsWithFindingCount = new CounterSet<>();

	/**
	 * @param findings                findings on which the tree map should be based
	 * @param metricRetrievalStrategy metric retrieval strategy
	 * @param historyAccessOption     revision of analysis
	 * @param areaMetricIndex         index of area metric
	 * @param baseColor               base color of tree map
	 * @param mappingIndex            {@link MetricsToArchitectureMetricsMappingIndex} as Mapping Metric Index
	 *                                for architecture metric paths
	 */
	public FindingsTreeMapBuilder(List<? extends TrackedFinding> findings, IMetricRetrievalStrategy metricRetrievalStrategy,
								  HistoryAccessOption historyAccessOption, int areaMetricIndex,
								  Color baseColor, MetricsToArchitectureMetricsMappingIndex mappingIndex) {
		super(null, null, historyAccessOption, metricRetrievalStrategy, areaMetricIndex, null, baseColor,
				-1.0, -1.0, false);
		this.findings = findings;
		this.mappingIndex = mappingIndex;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		// Starts empty so that for non-architecture prefixes no finding path is redirected.
		Map<String, String> alreadyFoundUniformPathMap = new HashMap<>();
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			alreadyFoundUniformPathMap = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex, pathPrefix);
		}
		for (TrackedFinding finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			// Example: if the mapping holds "src/A.java" -> "arch/core", a finding in src/A.java
			// is counted under "arch/core" instead.
			if (alreadyFoundUniformPathMap.containsKey(uniformPath)) {
				uniformPath = alreadyFoundUniformPathMap.get(finding.getLocation().getUniformPath());
			}
			// Several findings at one path each add one, so the map returned below holds totals
			// per path.
			pathsWithFindingCount.inc(uniformPath);
		}
		return pathsWithFindingCount.toMap();
	}

	@Override
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex, List<MetricDirectoryEntry> entries) {
		// With no counted findings the range collapses to 0 to 0, regardless of the entries.
		if (pathsWithFindingCount.isEmpty()) {
			return Pair.createPair(0D, 0D);
		}
		// The metricIndex argument is not used; min and max come from the finding counts of the
		// given entries. Both start null so the first entry sets them; an empty entry list leaves
		// both null in the result.
		Double min = null;
		Double max = null;

		for (MetricDirectoryEntry entry : entries) {
			int findingCount = pathsWithFindingCount.getValue(entry.getUniformPath());

			// Example: entries with counts 3, 0 and 5 give the range (0.0, 5.0).
			if (min == null || findingCount < min) {
				min = (double) findingCount;
			}
			if (max == null || findingCount > max) {
				max = (double) findingCount;
			}
		}

		return Pair.createPair(min, max);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		// Area comes from the area metric, the label from the color metric or its default, and the
		// color from the inherited determineColor.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
			formatMetricValue(entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault)),
			determineColor(entry));
	}

}
