/*
 * Builds a findings treemap and returns it with counts about that treemap. The area metric is
 * looked up in the metric schema, and a missing metric is rejected as a bad request. The filtered
 * findings, the retrieval strategy, the commit access and the architecture mapping index are
 * passed to FindingsTreeMapBuilder. The built tree is then walked twice: once to sum the area of
 * colored leaves and collect their paths, and once to count leaves as files. The findings count is
 * the size of the filtered list, not a count taken from the tree.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.ElementFindingsServiceBase;
import com.melnevo.service.metrics.treemap.builder.FindingsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Handles the creation of the findings {@link TreeMapNode} and the transfer into a
 * {@link IFindingsTreeMapServiceApi.FindingsTreemapWrapper} object.
 */
@Path("api/projects/{project}/findings/treemap")
public class FindingsTreeMapService extends ElementFindingsServiceBase implements IFindingsTreeMapServiceApi {

	/**
	 * Name looked up in the metric directory schema to find the value position that the builder
	 * uses for rectangle sizes.
	 */
	private static final String AREA_METRIC = "Lines of Code";

	@Override
	public FindingsTreemapWrapper getFindingsTreemap(UniformPath uniformPath, Color mainColor,
			FindingsFilterSettings findingsFilterSettings) throws StorageException, TreeMapBuilderException {
		// The commit from the filter settings is resolved once, and the same read access serves
		// the schema, the mapping index and the builder, so all of them see one commit.
		CommitDescriptor commitDescriptor = resolve(findingsFilterSettings.getCommit());
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commitDescriptor);
		// The strategy is chosen by the type of the requested path, so the schema and values come
		// from the matching metric source.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), null, getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						true);
		// The schema is read through the unbranched form of the access option, not the
		// branch-specific one.
		MetricDirectorySchema schema = metricRetrievalStrategy
				.getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption());
		int valuePosition = schema.getValuePosition(AREA_METRIC);
		// A value position of -1 means the schema has no column for the area metric; this becomes
		// a 400 response before any findings are loaded.
		if (valuePosition == -1) {
			throw new BadRequestException("The area metric " + AREA_METRIC + " is not available in the schema.");
		}
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// The third argument of this inherited call is passed as true; only the resulting findings
		// list is kept.
		List<ExtendedTrackedFinding> findings = retrieveFilteredFindings(uniformPath, findingsFilterSettings, true)
				.getFindings();
		FindingsTreeMapBuilder treeMapBuilder = new FindingsTreeMapBuilder(
				findings, metricRetrievalStrategy, historyAccessOption, valuePosition, mainColor,
				mappingIndex);
		FindingsTreemapWrapper treemapWrapper = new FindingsTreemapWrapper();
		// The tree must be stored first, because the next two lines read it from the wrapper.
		treemapWrapper.treemap = treeMapBuilder.buildTreeMap(uniformPath);
		// Besides returning the summed area, this call fills the wrapper's affectedUniformPaths
		// set, which is a TreeSet, so the paths come out sorted and without duplicates.
		treemapWrapper.coloredAreaSize = getColoredAreaSize(treemapWrapper.treemap, treemapWrapper.affectedUniformPaths);
		treemapWrapper.overallFiles = getOverallFiles(treemapWrapper.treemap);
		// Counts every filtered finding, even ones whose file is not colored in the tree.
		treemapWrapper.overallFindings = findings.size();
		return treemapWrapper;
	}

	/**
	 * Counts all files that are represented by nodes in this treemap
	 */
	private int getOverallFiles(ITreeMapNode<MetricDirectoryEntry> treemap) {
		// A node without children counts as one file; this is also the result for a tree that is
		// only a root.
		if (treemap.getChildren().isEmpty()) {
			return 1;
		}
		// Sums the leaf counts of the subtrees recursively; for example, a root with two
		// directories holding 3 and 2 files gives 5.
		return treemap.getChildren().stream().mapToInt(this::getOverallFiles).sum();
	}

	/**
	 * Determines the number of lines of code that was actually colored and the list of their uniform paths
	 */
	private static double getColoredAreaSize(TreeMapNode treemap, Set<String> uniformPaths) {
		double coloredAreaSize = 0;
		// Uses an explicit deque instead of recursion. Order does not matter here, because only a
		// sum and a set are built.
		Deque<ITreeMapNode<MetricDirectoryEntry>> nodesToBeProcessed = new ArrayDeque<>(
				Collections.singleton(treemap));
		while (!nodesToBeProcessed.isEmpty()) {
			ITreeMapNode<MetricDirectoryEntry> current = nodesToBeProcessed.pop();
			Collection<ITreeMapNode<MetricDirectoryEntry>> children = current.getChildren();
			// Only leaves count as area; inner nodes are expanded, so their aggregated areas are
			// never added twice.
			if (CollectionUtils.isNullOrEmpty(children)) {
				// White marks a leaf with nothing to show; any other color adds its area and its
				// text to the affected paths.
				if (!Color.WHITE.equals(current.getColor())) {
					// in case this leaf is colored in, take its area
					coloredAreaSize += current.getArea();
					uniformPaths.add(current.getText());
				}
			} else {
				// Children are queued so that every level below is visited.
				nodesToBeProcessed.addAll(children);
			}
		}
		return coloredAreaSize;
	}

}
