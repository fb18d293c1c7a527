/*
 * Produces treemap slide data for one project path from an area metric and a color metric at the
 * report end timestamp. If the existing slide already holds render data and its parameters
 * describe the same treemap, that treemap is reused and only the comments are re-rendered.
 * Otherwise loadTreemapData resolves storage and schema, turns the metric names into value
 * positions, fills the query options and has TreemapService compute and lay out the tree. Builder
 * failures are rethrown as AssertionError.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.quality_report.slides.MetricTreemapSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapService;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import java.awt.Color;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Renders a {@link MetricTreemapSlide}. */
public class MetricTreemapSlideRenderer extends SlideRendererBase<MetricTreemapSlide.MetricTreemapSlideParameters> {

	/** Creates a new instance. */
	public MetricTreemapSlideRenderer(
			SlideRenderContext<MetricTreemapSlide.MetricTreemapSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public MetricTreemapSlide.MetricTreemapSlideResult createSlideResult(
			@Nullable ReportSlideWithRenderData existingSlide
	) throws StorageException {
		// The reuse path only applies when a previous render exists; comments are not part of the
		// equality check, so they are rendered fresh even when the treemap is reused.
		if (existingSlide != null) {
			// The cast assumes the existing slide was produced for a treemap slide.
			MetricTreemapSlide.MetricTreemapSlideResult existingSlideRenderData = (MetricTreemapSlide.MetricTreemapSlideResult) existingSlide.rawRenderData();
			if (existingSlideRenderData != null
					&& areTreemapDataParametersEqual((MetricTreemapSlide.MetricTreemapSlideParameters) existingSlide.slide().getSlideParameters(),
					getParameters())) {
				return new MetricTreemapSlide.MetricTreemapSlideResult(existingSlideRenderData.getTreemap(),
						getSlideCommentRenderData(getParameters().getProjectBranchPath(), getParameters().getComments()));
			}
		}
		try {
			return new MetricTreemapSlide.MetricTreemapSlideResult(loadTreemapData(),
					getSlideCommentRenderData(getParameters().getProjectBranchPath(), getParameters().getComments()));
		} catch (TreeMapBuilderException e) {
			// Turns the checked builder failure into an unchecked error, so callers see only
			// StorageException as a declared failure.
			throw new AssertionError("Failed to render treemap: " + e.getMessage(), e);
		}
	}

	/**
	 * Both parameters describe the same Treemap.
	 */
	private boolean areTreemapDataParametersEqual(MetricTreemapSlide.MetricTreemapSlideParameters p1,
												  MetricTreemapSlide.MetricTreemapSlideParameters p2) {
		// Comments are left out deliberately by this comparison; Objects.equals treats two nulls
		// as equal, so unset min or max values on both sides still count as equal.
		return Objects.equals(p1.getProjectBranchPath(), p2.getProjectBranchPath()) &&
				Objects.equals(p1.getColorMetricName(), p2.getColorMetricName()) &&
				Objects.equals(p1.getAreaMetricName(), p2.getAreaMetricName()) &&
				Objects.equals(p1.getColor(), p2.getColor()) &&
				Objects.equals(p1.getMinValue(), p2.getMinValue()) &&
				Objects.equals(p1.getMaxValue(), p2.getMaxValue()) &&
				Objects.equals(p1.getIncludePattern(), p2.getIncludePattern()) &&
				Objects.equals(p1.getExcludePattern(), p2.getExcludePattern());
	}

	private TreeMapNode loadTreemapData() throws StorageException, TreeMapBuilderException {
		ProjectBranchPath projectBranchPath = getParameters().getProjectBranchPath();
		// The path's type chooses the retrieval strategy below.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(projectBranchPath.getPath());
		IStorageInfo projectAwareStorageInfo = renderContext.resolveProjectAndReturnLocalStorageInfo(
				projectBranchPath);
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo,
				projectBranchPath);
		// Only the report end timestamp is used; the baseline plays no part in the treemap.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(branch,
				getReportProfile().getEndWithType().getTimestamp());

		ProjectStorageSystem projectStorageSystem = renderContext.getProjectStorageSystem(projectBranchPath.getProjectId());

		// The schema from the strategy serves only to turn metric names into value positions.
		MetricDirectorySchema metricDirectorySchema =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(), projectStorageSystem,
								renderContext.getGlobalStorageSystem(), renderContext.getUser(),
								new MetricSchemaRetrieverFactory(projectStorageSystem))
						.getMetricDirectorySchema();

		TreemapQueryOptions treemapParameters = new TreemapQueryOptions();
		treemapParameters.areaMetricIndex =
				metricDirectorySchema.getValuePosition(getParameters().getAreaMetricName());
		treemapParameters.colorMetricIndex =
				metricDirectorySchema.getValuePosition(getParameters().getColorMetricName());
		// Color.decode accepts forms such as "#3366FF" or "0x3366FF" and throws
		// NumberFormatException for anything else.
		treemapParameters.baseColorValue = Color.decode(getParameters().getColor());
		treemapParameters.specifiedMinValue = getParameters().getMinValue();
		treemapParameters.specifiedMaxValue = getParameters().getMaxValue();
		// Each line of the pattern text becomes one pattern string.
		treemapParameters.includePatternStrings =
				StringUtils.splitLinesAsList(getParameters().getIncludePattern());
		treemapParameters.excludePatternStrings =
				StringUtils.splitLinesAsList(getParameters().getExcludePattern());
		// Runs after every option is set, so it receives the fully filled options together with
		// the schema.
		treemapParameters.adjustTreemapRequestOptions(metricDirectorySchema, true);

		return TreemapService.computeAndLayoutTreemapNode(treemapParameters, uniformPath,
				historyAccessOption, projectStorageSystem, renderContext.getGlobalStorageSystem(),
				renderContext.getUser());
	}

}
