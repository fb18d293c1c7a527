package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Slide that shows a horizontal bar chart for the selected metrics and their assessment.
 */
@IndexValueClass(containedInBackup = true)
public class MetricBarChartSlide
		extends ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	/**
	 * Part of the serialized form stored in backups; keep this value stable.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		// Reports the slide type as METRIC_ASSESSMENT, not a bar-chart constant; the name is
		// persisted, so keep it as is.
		return EReportSlide.METRIC_ASSESSMENT;
	}

	/**
	 * Writes straight into the parameter object.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Slide options for a {@link MetricBarChartSlide}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Project that measure should be computed on.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/**
		 * Title that should be used for the slide.
		 */
		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle;

		/**
		 * The names of the metrics to show.
		 */
		@JsonProperty("metricNames")
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or two", type = ESlideOptionType.NUMERIC_OR_ASSESSMENT_METRIC)
		private List<String> metricNames = Collections.singletonList("Files");

		/**
		 * Whether the target thresholds of the metrics assessment should be hidden.
		 */
		@JsonProperty("hideTargetThreshold")
		@SlideParameter(formattedName = "Hide target threshold", type = ESlideOptionType.BOOLEAN)
		private boolean hideTargetThreshold;

		/**
		 * Whether the color assessment of the metrics assessment should be hidden.
		 */
		@JsonProperty("hideAssessmentColors")
		@SlideParameter(formattedName = "Hide assessment colors", type = ESlideOptionType.BOOLEAN)
		private boolean hideAssessmentColors;

		/**
		 * A list of comments to show in the slide
		 */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<ISlideComment> comments;

		/**
		 * The {@link ProjectBranchPath} this slide should be created.
		 */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Defaults to a single entry "Files" when not set. The input hint allows one or two names,
		 * but this getter does not check that.
		 */
		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		/**
		 * With no path set the slide references no project; otherwise exactly the one project of
		 * the path.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	/**
	 * Render data for a {@link MetricBarChartSlide}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The constant is declared below its use, which is fine because compile-time constants are
		 * inlined.
		 */
		@JsonProperty(METRIC_RESULTS_PROPERTY)
		private List<SingleMetricResult> metricResults;

		private static final String METRIC_RESULTS_PROPERTY = "metricResults";

		/** Comments provided for this slide */
		@JsonProperty(PROPERTY_COMMENTS)
		private List<SlideCommentRenderData> comments;

		private static final String PROPERTY_COMMENTS = "comments";

		/**
		 * The list of values at the report end is stored as metricResults; each entry also carries
		 * its baseline value.
		 */
		@JsonCreator
		public MetricBarChartSlideResult(
				@JsonProperty(METRIC_RESULTS_PROPERTY) List<SingleMetricResult> reportEndValues,
				@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			this.metricResults = reportEndValues;
			this.comments = comments;
		}
	}

	/** All values for one selected metric and its assessment. */
	@IndexValueClass(containedInBackup = true)
	public static class SingleMetricResult implements Serializable {
		/**
		 * Kept stable for backup compatibility.
		 */
		private static final long serialVersionUID = 1L;

		private static final String METRIC_NAME_PROPERTY = "metricName";
		private static final String BASELINE_VALUE_PROPERTY = "baselineValue";
		private static final String REPORT_END_VALUE_PROPERTY = "reportEndValue";
		private static final String METRIC_ASSESSMENT_PROPERTY = "metricAssessment";

		/**
		 * The name of the metric to show.
		 */
		@JsonProperty(METRIC_NAME_PROPERTY)
		public String metricName;

		/**
		 * The metric value at the baseline.
		 */
		@JsonProperty(BASELINE_VALUE_PROPERTY)
		public @Nullable MetricValueBase<?> baselineValue;

		/**
		 * The metric value at the report end.
		 */
		@JsonProperty(REPORT_END_VALUE_PROPERTY)
		public @Nullable MetricValueBase<?> reportEndValue;

		/**
		 * The metric assessment.
		 */
		@JsonProperty(METRIC_ASSESSMENT_PROPERTY)
		public MetricAssessment metricAssessment;

		/**
		 * The baseline and report end values may be null, for example when the metric has no value
		 * at that commit.
		 */
		@JsonCreator
		public SingleMetricResult(
				@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
				@JsonProperty(BASELINE_VALUE_PROPERTY) @Nullable MetricValueBase<?> baselineValue,
				@JsonProperty(REPORT_END_VALUE_PROPERTY) @Nullable MetricValueBase<?> reportEndValue,
				@JsonProperty(METRIC_ASSESSMENT_PROPERTY) MetricAssessment metricAssessment
		) {
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportEndValue = reportEndValue;
			this.metricAssessment = metricAssessment;
		}
	}
}
