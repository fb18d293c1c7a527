package com.melnevo.service.search;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Base class for treemap builders that color files by the number of search matches. */
public class CodeSearchTreemapBuilderBase extends MetricTreemapBuilderBase<TreeMapNode> {

	private final String searchQuery;
	private final boolean isColorGradationActive;

	/**
	 * Filled by SearchHitData.updateDataForPath during computeSearchCountValues; paths with no
	 * entry count as zero matches in createNode.
	 */
	private Map<String, Integer> matchCountByUniformPath;

	/**
	 * Upper bound of the color range; starts at 0.0 per build and only grows, so files with more
	 * hits than any seen before raise it.
	 */
	private double colorMetricMaxValue;

	protected TreeMapNode treemap;
	protected FilteredTreeMapWrapper treemapWrapper;

	protected CodeSearchTreemapBuilderBase(IMetricRetrievalStrategy metricRetrievalStrategy,
										   HistoryAccessOption historyAccessOption, int areaMetricIndex, MetricTreemapBuilderParameters parameters,
										   String searchQuery, boolean isColorGradationActive) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
		this.searchQuery = searchQuery;
		this.isColorGradationActive = isColorGradationActive;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		// Area comes from the metric at areaMetricIndex, independent of whether the file matches.
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);

		// With an empty query every node is white and matchCountByUniformPath is never consulted.
		if (StringUtils.isEmpty(searchQuery)) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue,
					"No search term.", Color.WHITE);
		}

		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		String searchResult = "Not found";

		// Files without hits stay white regardless of the gradation setting, so only matching
		// files get color.
		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.WHITE);
		} else {
			searchResult = "Matches " + searchQuery + " " + matchCount + " times";
		}

		// Gradation maps the count onto the range from determineValueRangeForColorMetric, i.e. 0
		// up to the largest hit count.
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult,
					determineColorForNumber(matchCount));
		}

		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.BLUE);
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Reset before each build so a previous search's maximum and counts do not leak into this
		// one.
		colorMetricMaxValue = 0.0;
		matchCountByUniformPath = new HashMap<>(entries.size());

		if (StringUtils.isEmpty(searchQuery)) {
			// if there is no search query, we don't need to compute search count values.
			// we create an empty wrapper, which will just show no colors at all
			treemapWrapper = new FilteredTreeMapWrapper(
					new ArrayList<>(), null, 1, 0, 0, 0);
		} else {
			// Subclasses must return a wrapper here; the base version returns null, which would
			// make getWrapper fail.
			treemapWrapper = computeSearchCountValues(entries);
		}
	}

	/** In order to compute the statistics for the found files/lines of code, we need to override this method in every
	 * subclass.
	 */
	protected FilteredTreeMapWrapper computeSearchCountValues(List<MetricDirectoryEntry> entries)
			throws StorageException {
		return null;
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// Lower bound is fixed at zero; upper bound is only valid after afterEntryPreparation has
		// run.
		return new Pair<>(0.0, colorMetricMaxValue);
	}

	public FilteredTreeMapWrapper getWrapper(UniformPath uniformPath) throws StorageException,
			TreeMapBuilderException {
		// buildTreeMap drives afterEntryPreparation and createNode, so the wrapper is replaced
		// before setTreemap is called on it.
		treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	/** Wrapper class that contains all occurrences of the search query together with some meta-data. */
	protected class SearchHitData {

		protected int affectedLoc = 0;
		protected int affectedFiles = 0;
		protected int overallHits = 0;

		protected ArrayList<String> affectedPaths = new ArrayList<>();

		/** maps the paths inside the treemap to the number of hits of this particular path. */
		protected CounterSet<String> hitsByPath = new CounterSet<>();

		/**
		 * Called once per hit, so a file with three hits reaches a count of three.
		 */
		protected void incrementHitsForPath(String pathName) {
			hitsByPath.inc(pathName);
		}

		protected void updateDataForPath(int hitsForPath, MetricDirectoryEntry entry, int locIndex) {
			// Only files with at least one hit add to the affected file count, path list and lines
			// of code.
			if (hitsForPath != 0) {
				affectedFiles += 1;
				affectedPaths.add(entry.getUniformPath());
				affectedLoc += (int) entry.getDoubleValue(locIndex);
			}

			overallHits += hitsForPath;

			// Stored even for zero hits; createNode treats a missing and a zero entry alike.
			matchCountByUniformPath.put(entry.getUniformPath(), hitsForPath);
			// Writes the enclosing builder's fields, so this class only makes sense inside a
			// builder instance.
			colorMetricMaxValue = Math.max(hitsForPath, colorMetricMaxValue);
		}

	}
}
