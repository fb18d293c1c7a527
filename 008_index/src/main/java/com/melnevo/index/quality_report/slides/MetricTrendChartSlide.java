/*
 * Describes a report slide that plots one time trend for each selected metric. The parameter
 * object keeps the project location, the title, the ordered metric selection and the comments, and
 * the outer slide's setProjectBranchPath writes the location field directly. The result is a list
 * of SingleTrendResult entries, one per metric series, plus rendered comments. Each entry carries
 * timestamps, values and optional color, percentage and baseline data. Both result types are built
 * by Jackson through constructors with named properties, and their fields are assigned only in
 * those constructors.
 */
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

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.baseline.FrequencyData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a slide displaying metric trend plots. Each plot displays the trend over time for a specific metric.
 */
@IndexValueClass(containedInBackup = true)
public class MetricTrendChartSlide
		extends ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Writes the nested private field directly; getSlideParameters must return a non-null
		// object or this throws.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Slide parameters for a metric trend chart slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.TREND_CHART_METRIC)
		@JsonProperty("slideMetrics")
		private List<TrendChartMetric> slideMetrics;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * This package-private constructor is only for Jackson; any property missing from the JSON
		 * leaves its field null, slideMetrics included.
		 */
		@JsonCreator
		MetricTrendChartSlideParameters() {
		}

		/**
		 * Returns the project, branch and path the metric trend chart slide will display.
		 */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Without a chosen location the slide references no project, so the result is empty
			// rather than failing on getProjectId.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// The one referenced project is taken from the location; singletonList returns an
			// immutable list.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public List<TrendChartMetric> getSlideMetrics() {
			return slideMetrics;
		}

		/**
		 * Returns all metric names in order the way the user selected them.
		 */
		public List<String> getMetricNames() {
			// Each TrendChartMetric maps to its name and list order is kept; for example, metrics
			// named A then B give the list [A, B].
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getName);
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}
	}

	/**
	 * The result of the metric trend chart slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("trendHistory")
		private List<SingleTrendResult> trendHistory;

		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		/**
		 * Both arguments are bound by JSON name, so these names must match the field annotations
		 * or serialized and deserialized forms would diverge.
		 */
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
	 * Represents the trend of a single metric.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SingleTrendResult implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("metricName")
		private String metricName;

		@JsonProperty("metricTimestamps")
		private List<Long> metricTimestamps;

		/**
		 * The values are typed as plain objects, and the Swagger Schema annotation makes the
		 * generated API description use MetricDirectoryEntry.MetricValues instead of an untyped
		 * object.
		 */
		@JsonProperty("metricValues")
		@Schema(implementation = MetricDirectoryEntry.MetricValues.class)
		private List<Object> metricValues;

		/**
		 * Color, percentages and baselines are optional and may be null; their getters return null
		 * unchanged, so readers must check.
		 */
		@JsonProperty("metricColor")
		private @Nullable String metricColor;

		@JsonProperty("metricPercentages")
		private @Nullable List<FrequencyData> metricPercentages;

		@JsonProperty("projectBaselines")
		private @Nullable List<BaselineInfo> projectBaselines;

		/**
		 * All six values are stored exactly as given, with no copying or validation, so the lists
		 * remain shared with the caller.
		 */
		@JsonCreator
		public SingleTrendResult(@JsonProperty("metricName") String metricName,
								 @JsonProperty("metricTimestamps") List<Long> metricTimestamps,
								 @JsonProperty("metricValues") List<Object> metricValues,
								 @JsonProperty("metricColor") @Nullable String metricColor,
								 @JsonProperty("metricPercentages") @Nullable List<FrequencyData> metricPercentages,
								 @JsonProperty("projectBaselines") @Nullable List<BaselineInfo> projectBaselines) {
			this.metricName = metricName;
			this.metricTimestamps = metricTimestamps;
			this.metricValues = metricValues;
			this.metricColor = metricColor;
			this.metricPercentages = metricPercentages;
			this.projectBaselines = projectBaselines;
		}

		public @Nullable String getMetricColor() {
			return metricColor;
		}

		public @Nullable List<BaselineInfo> getProjectBaselines() {
			return projectBaselines;
		}

		public @Nullable List<FrequencyData> getMetricPercentages() {
			return metricPercentages;
		}
	}
}
