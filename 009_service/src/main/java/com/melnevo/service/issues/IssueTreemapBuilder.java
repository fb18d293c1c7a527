package com.melnevo.service.issues;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;
import com.melnevo.service.metrics.treemap.TreemapSummaryQueryOptions;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.TreemapSummaryUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Color;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Builds a treemap of file resources and their related issues.
 */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer, RelatedIssuesTreeMapNode> {

	/** The map of issue IDs for each path. */
	private final SetMap<String, MelnevoIssueId> issuesByPath;

	/**
	 * These are the paths whose issue counts calculateValues reports.
	 */
	private final Set<String> uniformPaths;

	private final boolean excludeNonReferencedFiles;
	private final TreemapSummaryQueryOptions treemapSummaryParameters;
	/**
	 * Both fields hold the averages set by afterEntryPreparation and stay null until it has run.
	 */
	private Object metricOverAll;
	private Object metricOverIssueReferenced;

	/**
	 * @param includePattern
	 *            The pattern of paths to include.
	 * @param excludePattern
	 *            The pattern of paths to exclude.
	 * @param metricRetrievalStrategy
	 *            The retrieval source for metric data.
	 * @param historyAccessOption
	 *            The history access option.
	 * @param areaMetricIndex
	 *            The index of the metric to use for the size of the rectangles in
	 *            the treemap.
	 * @param colorMetricDefault
	 *            The default value for the color metric.
	 * @param baseColor
	 *            The base color of the treemap.
	 * @param issuesByPath
	 *            The issue IDs for each path.
	 * @param uniformPaths
	 *            The paths to calculate issue counts for.
	 * @param excludeNonReferencedFiles
	 *            Whether files without referenced issues are excluded.
	 * @param treemapSummaryParameters
	 *            Options to determine summary metric.
	 */
	public IssueTreemapBuilder(Pattern includePattern, Pattern excludePattern,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, Object colorMetricDefault, Color baseColor,
			SetMap<String, MelnevoIssueId> issuesByPath, Set<String> uniformPaths,
			boolean excludeNonReferencedFiles, TreemapSummaryQueryOptions treemapSummaryParameters) {
		// The 0.0, -1.0 and false arguments are passed to the base builder unchanged.
		super(includePattern, excludePattern, historyAccessOption, metricRetrievalStrategy, areaMetricIndex,
				colorMetricDefault, baseColor, 0.0, -1.0, false);
		this.issuesByPath = issuesByPath;
		this.uniformPaths = uniformPaths;
		this.excludeNonReferencedFiles = excludeNonReferencedFiles;
		this.treemapSummaryParameters = treemapSummaryParameters;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) {
		DoubleSummaryStatistics overall = new DoubleSummaryStatistics();
		DoubleSummaryStatistics overIssueReferenced = new DoubleSummaryStatistics();
		for (MetricDirectoryEntry entry : entries) {
			// Only leaf entries (files) contribute, so directory values are not counted twice.
			if (entry.hasChildren()) {
				continue;
			}
			Double currentAreaMetricValue = (Double) entry.getValueOrDefault(areaMetricIndex, 0.0);
			int numIssues = issuesByPath.getCollectionOrEmpty(entry.getUniformPath()).size();
			DoubleSummaryStatistics newAggregation = TreemapSummaryUtils
					.calculateStatisticsToAdd(treemapSummaryParameters.getSummaryType(),
							treemapSummaryParameters.getViolationThreshold(), false, numIssues,
							currentAreaMetricValue);
			overall.combine(newAggregation);
			// Only files with at least one issue feed the issue-referenced statistic, while every
			// file feeds the overall one.
			if (numIssues > 0) {
				overIssueReferenced.combine(newAggregation);
			}
		}
		// DoubleSummaryStatistics.getAverage returns 0.0 when nothing was added, so an empty tree
		// yields 0.0 rather than NaN.
		this.metricOverAll = overall.getAverage();
		this.metricOverIssueReferenced = overIssueReferenced.getAverage();
	}


	public Object getMetricOverAll() {
		return metricOverAll;
	}

	public Object getMetricOverIssueReferenced() {
		return metricOverIssueReferenced;
	}

	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String startPath) {
		// When only referenced files are kept, filtering goes by the include/exclude patterns plus
		// isIncluded, skipping the base filter.
		if (excludeNonReferencedFiles) {
			return filterByIncludeExcludePattern(entries, startPath);
		}

		return super.filterEntries(entries, startPath);
	}

	@Override
	protected boolean isIncluded(String uniformPath) {
		// A path counts as referenced only if it has a non-empty issue set; both a missing key and
		// an empty set exclude it.
		if (excludeNonReferencedFiles && (!issuesByPath.containsCollection(uniformPath)
				|| issuesByPath.getCollection(uniformPath).isEmpty())) {
			return false;
		}

		return super.isIncluded(uniformPath);
	}

	@Override
	protected RelatedIssuesTreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		return new RelatedIssuesTreeMapNode(entry.getUniformPath(),
				issuesByPath.getCollectionOrEmpty(entry.getUniformPath()), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault)),
				determineColor(entry));
	}

	@Override
	protected @Nullable Color determineColor(MetricDirectoryEntry entry) throws StorageException {
		// Directories get no color of their own.
		if (entry.hasChildren()) {
			return null;
		}

		// Files without issues are always gray, whatever their color metric value.
		if (issuesByPath.getCollectionOrEmpty(entry.getUniformPath()).isEmpty()) {
			return Color.GRAY;
		}

		return super.determineColor(entry);
	}

	@Override
	protected Map<String, Integer> calculateValues(String startPath) {
		Map<String, Integer> issueCountsByPath = new HashMap<>();
		// Only paths listed in uniformPaths get an entry; a path without issues maps to 0. The
		// startPath argument is not used.
		for (String path : uniformPaths) {
			issueCountsByPath.put(path, issuesByPath.getCollectionOrEmpty(path).size());
		}
		return issueCountsByPath;
	}


}
