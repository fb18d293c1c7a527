/*
 * Builds the code-search treemap from a given list of search hits. computeSearchCountValues counts
 * the hits per source name and matches each directory entry to those counts after stripping the
 * entry's architecture path prefix. It then passes the per-path numbers to the base class through
 * SearchHitData, which uses them for node colors and for the summary wrapper.
 */
package com.melnevo.service.search;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.search.result.SearchHitBase;

import java.awt.Color;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class RegularCodeSearchTreeMapBuilder extends CodeSearchTreemapBuilderBase {

	private final List<SearchHitBase> searchHits;

	public RegularCodeSearchTreeMapBuilder(String searchQuery, IMetricRetrievalStrategy metricRetrievalStrategy,
										   HistoryAccessOption historyAccessOption, int areaMetricIndex, int colorMetricIndex,
										   Object colorMetricDefault, Color baseColor, boolean isColorGradationActive,
										   List<SearchHitBase> searchHits) {
		// The color metric index, default and base color are packed into the builder parameters.
		// The search query and gradation flag go to the base class, which colors nodes by match
		// count.
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, new MetricTreemapBuilderParameters(
				null, null, colorMetricIndex, colorMetricDefault, baseColor), searchQuery, isColorGradationActive);
		this.searchHits = searchHits;
	}

	@Override
	protected FilteredTreeMapWrapper computeSearchCountValues(List<MetricDirectoryEntry> entries)
			throws StorageException {
		int filesIndex = metricDirectorySchemaSupplier.get().getValuePosition("Files");
		int locIndex = metricDirectorySchemaSupplier.get().getValuePosition("Lines of Code");
		// The first entry supplies the overall file count, so entries must not be empty here,
		// because get(0) on an empty list throws.
		int overallFiles = (int) entries.get(0).getDoubleValue(filesIndex);

		SearchHitData searchHitData = new SearchHitData();
		// Each hit adds one to its source name, so a file that appears three times in searchHits
		// ends with a count of 3.
		searchHits.forEach(result -> searchHitData.incrementHitsForPath(result.getSource().getSourceName()));

		for (MetricDirectoryEntry entry : entries) {
			// Entry paths carry an architecture prefix that the hits' source names lack, so the
			// prefix is stripped before the counts are looked up.
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());

			int hitsForPath = searchHitData.hitsByPath.getValue(cleanPath);

			searchHitData.updateDataForPath(hitsForPath, entry, locIndex);
		}

		// The treemap field is passed as it stands; getWrapper in the base class later sets the
		// freshly built treemap on this wrapper.
		return new FilteredTreeMapWrapper(
				searchHitData.affectedPaths,
				treemap,
				overallFiles,
				searchHitData.affectedLoc,
				searchHitData.affectedFiles,
				searchHitData.overallHits);
	}


}
