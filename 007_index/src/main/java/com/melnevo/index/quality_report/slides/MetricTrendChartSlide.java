package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Shows a trend of the metric values over the given interval.
 */
@IndexValueClass(containedInBackup = true)
public class MetricTrendChartSlide
		extends ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifies this slide as a metric trend chart.
	 */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	/** Trend chart slide parameters for the report. */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;

		/** The project, branch and path to use for building the trend chart */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		/** The title of the trend chart slide */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/** The metrics to render */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.TREND_CHART_METRIC)
		@JsonProperty("slideMetrics")
		private List<TrendChartMetric> slideMetrics;

		/** Comments shown on the slide */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/** For Jackson. */
		@JsonCreator
		MetricTrendChartSlideParameters() {
			// For Jackson
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// With no project, branch and path set, the slide references no projects.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			} else {
				// getProjectId may return null for an empty project, so the returned list may hold
				// null.
				return Collections.singletonList(projectBranchPath.getProjectId());
			}
		}

		public List<TrendChartMetric> getSlideMetrics() {
			return slideMetrics;
		}

		/** Returns a list of names of the selected metrics. */
		public List<String> getMetricNames() {
			// Throws if slideMetrics was never set. The order of the names follows the selected
			// metrics.
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getName);
		}

		/** Returns the slide title. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Returns the ordered list of slide comments. */
		public List<ISlideComment> getComments() {
			return comments;
		}

	}

	/**
	 * Complete result of the metric trend chart. Contains all information required
	 * to render a slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/** The trend data as result of this slide's computation. */
		@JsonProperty("trendHistory")
		private List<SingleTrendResult> trendHistory;

		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		/** Constructor. */
		@JsonCreator
		public TrendChartSlideResult(@JsonProperty("trendHistory") List<SingleTrendResult> trendHistory,
				@JsonProperty("comments") List<SlideCommentRenderData> comments) {
			this.trendHistory = trendHistory;
			this.comments = comments;
		}

		public List<SingleTrendResult> getTrendHistory() {
			return trendHistory;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

	}

	/**
	 * A single series of the chart. metricTimestamps and metricValues are parallel lists, and
	 * index i of one matches index i of the other.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SingleTrendResult implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("metricName")
		private String metricName;

		@JsonProperty("metricTimestamps")
		private List<Long> metricTimestamps;

		/** The list of metric values, one per timestamp. */
		@JsonProperty("metricValues")
		@Schema(implementation = MetricDirectoryEntry.MetricValues.class)
		private List<Object> metricValues;

		/**
		 * Null when the series has no explicit color.
		 */
		@JsonProperty("metricColor")
		private @Nullable String metricColor;

		/** For Jackson. */
		@JsonCreator
		public SingleTrendResult(@JsonProperty("metricName") String metricName,
				@JsonProperty("metricTimestamps") List<Long> metricTimestamps,
				@JsonProperty("metricValues") List<Object> metricValues,
				@JsonProperty("metricColor") @Nullable String metricColor) {
			this.metricName = metricName;
			this.metricTimestamps = metricTimestamps;
			this.metricValues = metricValues;
			this.metricColor = metricColor;
		}

	}

}
