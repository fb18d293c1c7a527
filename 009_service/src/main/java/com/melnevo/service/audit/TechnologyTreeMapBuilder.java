/*
 * Builds a metric treemap whose nodes are labelled and colored by the third-party dependencies
 * that the extractor finds for each entry's path. afterEntryPreparation makes one pass over all
 * entries. That pass counts affected files, dependency hits and summed area, records the highest
 * dependency count and creates the wrapper. createNode then builds each node, and
 * determineValueRangeForColorMetric returns 0 to that highest count for color scaling. getWrapper
 * builds the tree and attaches it to the wrapper, so afterEntryPreparation must already have
 * assigned the wrapper.
 */
package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builder for a treemap constructed from the respective third-party
 * dependencies.
 */
public class TechnologyTreeMapBuilder
		extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * When true, nodes with dependencies get a color scaled by their dependency count; when false,
	 * they are all solid blue.
	 */
	private final boolean isColorGradationActive;
	private FilteredTreeMapWrapper treemapWrapper;
	/**
	 * Largest number of dependencies on any single entry, recomputed on every preparation pass and
	 * used as the upper bound of the color range.
	 */
	private double colorMetricMaxValue;
	/**
	 * Holds the most recently built tree; the wrapper created during preparation receives whatever
	 * this held at that moment, and getWrapper then replaces it with the fresh tree.
	 */
	private TreeMapNode treemap;
	private final ThirdPartyDependencyExtractor dependencyExtractor;

	protected TechnologyTreeMapBuilder(Pattern includePattern,
			Pattern excludePattern, IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption,
			int areaMetricIndex, int colorMetricIndex,
			Object colorMetricDefault, Color baseColor,
			ThirdPartyDependencyExtractor dependencyExtractor,
			boolean isColorGradationActive) {
		// The include and exclude patterns and the color settings travel to the base class bundled
		// in one parameters object, while the area metric index is passed separately.
		super(metricRetrievalStrategy,
				historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern,
						colorMetricIndex, colorMetricDefault, baseColor));
		this.dependencyExtractor = dependencyExtractor;
		this.isColorGradationActive = isColorGradationActive;

	}

	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		String uniformPath = entry.getUniformPath();

		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		Set<String> dependencies = dependencyExtractor.retrieveDependencies(uniformPath);
		// The architecture prefix is stripped only for the dependency lookup; the node itself
		// keeps the unstripped path so it matches the entry's position in the tree.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				getDependencyNames(dependencies), getDependencyColor(dependencies));
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {

		// Reset so that a maximum from an earlier build cannot widen the color range of this one.
		colorMetricMaxValue = 0;
		int filesIndex = metricDirectorySchemaSupplier.get().getValuePosition("Files");
		// The overall file count is read from the first entry's "Files" value, so an empty entry
		// list throws here.
		int overallFiles = (int) entries.get(0).getDoubleValue(filesIndex);
		int affectedFiles = 0;
		int affectedLoc = 0;
		int overallHits = 0;

		ArrayList<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			String uniformPath = entry.getUniformPath();
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
			Set<String> dependencies = dependencyExtractor.retrieveDependencies(uniformPath);
			// Example: an entry with dependencies {a.b, c.d} adds 1 to affectedFiles, its area
			// value to affectedLoc and 2 to overallHits.
			if (!dependencies.isEmpty()) {
				affectedFiles++;
				affectedLoc += (int) entry.getDoubleValue(areaMetricIndex);
				overallHits+=dependencies.size();
				affectedPaths.add(entry.getUniformPath());
			}
			// Entries without dependencies still take part, but they contribute 0 and cannot raise
			// the maximum.
			colorMetricMaxValue = Math.max(dependencies.size(), colorMetricMaxValue);
		}
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles
		, overallHits);
	}

	private static String getDependencyNames(Set<String> dependencies) {
		return StringUtils.concat(dependencies, ",\n");
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// The range ignores the entries argument and relies on the maximum computed in
		// afterEntryPreparation, so for counts 0, 2 and 5 the range is (0, 5).
		return new Pair<>(0d, colorMetricMaxValue);
	}

	private Color getDependencyColor(Set<String> dependencies) {
		// Files without third-party dependencies are always white, whatever the gradation setting.
		if (dependencies.isEmpty()) {
			return Color.WHITE;
		}

		if (isColorGradationActive) {
			return determineColorForNumber(dependencies.size());
		}
		return Color.BLUE;
	}

}
