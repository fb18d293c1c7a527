/*
 * Builds a trend chart slide result with one series per requested metric, covering the span
 * between the report profile's baseline and end timestamps. createSlideResult resolves storage for
 * the slide's project branch path and loads the metric directory schema. It then maps each metric
 * name to its value position and fetches the metric history between two commits on the branch, one
 * made from each timestamp. collectResult slices every history entry's value array at those
 * positions. Subclasses supply the branch path, metric names, colors and comments through the
 * abstract hooks, which are called while rendering.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.metrics.history.MetricHistoryService;
import com.melnevo.service.metrics.history.MetricTrendEntry;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for slides which render a single metric trend chart with series for multiple other metrics.
 *
 * @param <Parameters> Type of the parameters class
 */
public abstract class TrendChartSlideRendererBase<Parameters extends SlideParametersBase>
		extends SlideRendererBase<Parameters> {

	/** Constructor */
	public TrendChartSlideRendererBase(SlideRenderContext<Parameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public MetricTrendChartSlide.TrendChartSlideResult createSlideResult(@Nullable ReportSlideWithRenderData existingSlide)
			throws StorageException {
		// Every later lookup uses the project and global storage systems from this resolved info.
		IStorageInfo projectAwareStorageInfo =
				renderContext.resolveProjectAndReturnLocalStorageInfo(getProjectBranchPath());
		UniformPath uniformPath = ReportUtils.determineUniformPath(getProjectBranchPath());
		// Positions taken from this schema later index each history entry's value array in
		// collectResult.
		MetricDirectorySchema metricSchema =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
								projectAwareStorageInfo.getProjectStorageSystem(),
								projectAwareStorageInfo.getGlobalStorageSystem(), renderContext.getUser(),
								new MetricSchemaRetrieverFactory(projectAwareStorageInfo.getProjectStorageSystem()))
						.getMetricDirectorySchema();
		// If any requested metric is unknown to the schema, the assertion fails here, before any
		// history is loaded.
		List<Integer> relevantMetricIndices = loadAndAssertRelevantMetricIndices(metricSchema, getMetricNames());
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo, getProjectBranchPath());
		// Commits are described only by branch name and timestamp; no lookup of an actual commit
		// happens in this class.
		CommitDescriptor startCommit = getCommitForTimestamp(branch, getReportProfile().getBaselineWithType().getTimestamp());
		CommitDescriptor endCommit = getCommitForTimestamp(branch, getReportProfile().getEndWithType().getTimestamp());
		List<MetricTrendEntry> history =
				MetricHistoryService.calculateMetricHistoryResult(uniformPath, startCommit, endCommit,
						projectAwareStorageInfo.getProjectStorageSystem(), projectAwareStorageInfo.getGlobalStorageSystem(),
						renderContext.getUser(), null);

		return collectResult(history, relevantMetricIndices, metricSchema);
	}

	private MetricTrendChartSlide.TrendChartSlideResult collectResult(List<MetricTrendEntry> history, List<Integer> relevantMetricIndices,
			MetricDirectorySchema metricSchema) throws StorageException {
		List<MetricTrendChartSlide.SingleTrendResult> results = new ArrayList<>();
		// Each metric yields one series, and every series gets its own copy of the same
		// timestamps, one point per history entry. For example, 3 metrics and 10 history entries
		// give 3 series of 10 points each.
		for (Integer index : relevantMetricIndices) {
			List<Long> timestampList = new ArrayList<>();
			List<Object> valueList = new ArrayList<>();
			for (MetricTrendEntry entry : history) {
				timestampList.add(entry.getTimestamp());
				// index is a schema value position, so it picks this metric's value out of the
				// entry's array.
				valueList.add(entry.getValue()[index]);
			}
			String metricName = metricSchema.getEntry(index).getName();
			results.add(
					new MetricTrendChartSlide.SingleTrendResult(metricName, timestampList, valueList, getMetricColor(metricName),
							null, null));
		}
		// Comments are rendered against the same project branch path as the chart data.
		return new MetricTrendChartSlide.TrendChartSlideResult(results,
				getSlideCommentRenderData(getProjectBranchPath(), getComments()));
	}

	/**
	 * Finds the index in the directory schema of each of the metrics, throws assertion error if any of them is not
	 * found.
	 */
	private static List<Integer> loadAndAssertRelevantMetricIndices(MetricDirectorySchema schema,
			List<String> metricNames) {
		List<Integer> metricIndices = new ArrayList<>();
		for (String metricName : metricNames) {
			// A negative position means the schema has no metric of that name. Such names are
			// skipped here and caught by the size check below.
			int index = schema.getValuePosition(metricName);
			if (index >= 0) {
				metricIndices.add(index);
			}
		}
		// Comparing sizes detects a missing metric. For names [a, b] where b is unknown, only one
		// index is collected; 2 differs from 1, and the assertion fails with a message built from
		// the schema and the requested names.
		CCSMAssert.isTrue(metricNames.size() == metricIndices.size(),
				ReportUtils.getMetricSchemaAssertionErrorMessage(schema, metricNames));
		return metricIndices;
	}

	private static CommitDescriptor getCommitForTimestamp(String branchName, long timestamp) {
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Returns a list of comments which should be rendered in the slide */
	protected abstract List<ISlideComment> getComments();

	/** Returns the project branch path which is used for the slide */
	protected abstract ProjectBranchPath getProjectBranchPath();

	/** Returns the metric names */
	protected abstract List<String> getMetricNames();

	/** Returns the color for the given metric */
	protected abstract String getMetricColor(String metricName);

}
