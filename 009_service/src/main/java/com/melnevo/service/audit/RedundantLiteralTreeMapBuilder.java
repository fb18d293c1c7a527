package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Treemap builder for redundant literals.
 */
public class RedundantLiteralTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {

	/** Maps files (by path) to literal occurrences. */
	private final Map<String, CounterSet<String>> fileToLiteralCount = new HashMap<>();

	/**
	 * Starts at 1 so that dividing by it never divides by zero, even before the value range is
	 * determined.
	 */
	private int maxLiteralInSingleFile = 1;

	/** The wrapper for the treemap. */
	private FilteredTreeMapWrapper treemapWrapper;

	/** Reference to the actual treemap. */
	private TreeMapNode treemap;

	/** Flag to set whether color gradation is active */
	private final boolean isColorGradationActive;

	/**
	 * Inverts the literal infos into per-file counters. Each literal adds 1 per file it occurs in,
	 * not its per-file hit count.
	 */
	public RedundantLiteralTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption,
			int areaMetricIndex, List<RedundantLiteralService.RedundantLiteralInfo> infos,
			boolean isColorGradationActive) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex);
		this.isColorGradationActive = isColorGradationActive;

		for (RedundantLiteralService.RedundantLiteralInfo info : infos) {
			for (String file : info.getFiles()) {
				if (!fileToLiteralCount.containsKey(file)) {
					fileToLiteralCount.put(file, new CounterSet<>());
				}
				fileToLiteralCount.get(file).inc(info.getLiteral());
			}
		}
	}

	/** Builds the treemap for the given path and returns the wrapper containing it. */
	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		// The wrapper is assigned during the build, in afterEntryPreparation, so it must be built
		// before the tree is attached.
		this.treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	/**
	 * Return true if a given path (file or directory) is affected by redundant literals.
	 */
	private boolean pathHasRedundantLiterals(String path) {
		// Plain string prefix match, so a file path matches itself and any directory path it lies
		// under.
		return fileToLiteralCount.keySet().stream()
				.anyMatch(file -> file.startsWith(path));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Obtains the maximum occurrence count for a single file.
	 */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		// Falls back to 1 when no file has literals, which keeps the division in createNode
		// defined.
		maxLiteralInSingleFile = fileToLiteralCount.values().stream()
				.map(CounterSet::getTotal)
				.max(Comparator.naturalOrder())
				.orElse(1);
	}

	/** {@inheritDoc} */
	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Get indexes of needed metrics
		int filesIndex = metricDirectorySchemaSupplier.get().getValuePosition("Files");
		// Footer totals are taken from the "Files" and "Lines of Code" metrics of the schema.
		int locIndex = metricDirectorySchemaSupplier.get().getValuePosition("Lines of Code");

		// Get values for footer
		int overallFiles = (int) entries.get(0).getDoubleValue(filesIndex);

		// Only entries that are themselves files with literals are counted. Directory entries add
		// no files, lines or hits.
		int affectedFiles = 0;
		int affectedLoc = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			// If entry is related to architecture, we are only interested in the path part
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());

			// For a file path, the aggregated counter is that file's own counter. Prefixes of
			// other files would add to it too.
			CounterSet<String> literalCounter = getAggredatedLiteralCountForPath(cleanPath);

			// Sum up values for footer
			if (pathHasRedundantLiterals(cleanPath) && fileToLiteralCount.containsKey(cleanPath)) {
				affectedFiles++;
				affectedLoc += entry.getDoubleValue(locIndex);
				overallHits += literalCounter.getTotal();
				affectedPaths.add(entry.getUniformPath());
			}
		}

		// Create wrapper containing data for footer & list of paths
		this.treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc,
				affectedFiles, overallHits);
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {

		// Defaults used for paths with no literals: zero total and a white node.
		String searchResult = "No redundant literals found.";
		double relativeValue = 0;
		int total = 0;

		// If entry is related to architecture, we are only interested in the path part
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());

		// Directories get the summed count in the label but keep relativeValue 0.
		if (pathHasRedundantLiterals(cleanPath)) {
			CounterSet<String> literalCounter = getAggredatedLiteralCountForPath(cleanPath);
			total = literalCounter.getTotal();
			searchResult = total + " redundant literals";
			if (fileToLiteralCount.containsKey(cleanPath)) {
				// Shares are relative to the busiest file. For example, 5 literals where the
				// maximum is 10 gives 0.5.
				relativeValue = total * 1.0 / maxLiteralInSingleFile;
			}
		}

		// With gradation, the node color is blended between white and blue by relativeValue.
		// Without it, any node with literals is solid blue.
		Color nodeColor = Color.WHITE;
		if (isColorGradationActive) {
			nodeColor = ColorUtils.blend(relativeValue, Color.BLUE, Color.WHITE);
		} else if (total != 0) {
			nodeColor = Color.BLUE;
		}
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				searchResult, nodeColor);
	}

	/**
	 * @return The literal counter for a given path. If the path points to a file, this is the counter contained in
	 * {@link #fileToLiteralCount}. If the path points to a directory, all literal counters for children are summed up
	 */
	private CounterSet<String> getAggredatedLiteralCountForPath(String uniformPath) {
		// Sums the counters of every file whose path starts with the given path.
		CounterSet<String> literalCounter = new CounterSet<>();
		for (Map.Entry<String, CounterSet<String>> entry : fileToLiteralCount.entrySet()) {
			if (entry.getKey().startsWith(uniformPath)) {
				literalCounter.add(entry.getValue());
			}
		}
		return literalCounter;
	}
}
