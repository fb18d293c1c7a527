package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Slide that shows a line chart with the aggregated value of one assessment metric over all trend commits.
 */
@IndexValueClass(containedInBackup = true)
public class AssessmentTrendChartSlide
		extends ReportSlideBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	/**
	 * Part of the serialized form; these slides are stored in backups, so changing this value
	 * breaks reading previously saved instances.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.ASSESSMENT_TREND;
	}

	/**
	 * Writes straight into the parameter object, so the new path is visible to every holder of the
	 * same parameters instance.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Slide options for a {@link AssessmentTrendChartSlide}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class AssessmentTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Project that measure should be computed on.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		/**
		 * Title that should be used for the slide.
		 */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/**
		 * The name of the assessment metric id to show.
		 */
		@SlideParameter(formattedName = "Metric", type = ESlideOptionType.ASSESSMENT_METRIC)
		@JsonProperty("assessmentName")
		private String assessmentName;

		/** Whether the numbers should be shown as ratios. */
		@SlideParameter(formattedName = "Show ratios", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showRatios")
		private boolean showRatios;

		/** Whether the numbers should be shown as percentages. */
		@SlideParameter(formattedName = "Show percentages", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showPercentages")
		private boolean showPercentages;

		/** Whether the line chart should show dates on the x axis instead of commit numbers. */
		@SlideParameter(formattedName = "Show dates on X-Axis", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showDatesOnXAxis")
		private boolean showDatesOnXAxis;

		/**
		 * Whether to show the baselines.
		 */
		@SlideParameter(formattedName = "Show baselines", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showBaselines")
		private boolean showBaselines;

		/**
		 * Comments that should be shown on the slide
		 */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * No-argument constructor used by Jackson on deserialization; every field keeps its Java
		 * default (null or false) unless present in the JSON.
		 */
		@JsonCreator
		AssessmentTrendChartSlideParameters() {
		}

		/** Constructor. */
		public AssessmentTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				String assessmentName, boolean showRatios, boolean showPercentages, boolean showDatesOnXAxis,
				boolean showBaselines, List<ISlideComment> comments) {
			// Stores the comment list as given, without copying, so later changes to the caller's
			// list show through getComments.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.assessmentName = assessmentName;
			this.showRatios = showRatios;
			this.comments = comments;
			this.showPercentages = showPercentages;
			this.showDatesOnXAxis = showDatesOnXAxis;
			this.showBaselines = showBaselines;

		}

		/**
		 * The {@link ProjectBranchPath} this slide should be created.
		 */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * An unset path yields an empty list rather than a list holding null, so callers can
		 * iterate without null checks.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// At most one project is ever referenced, the one of the selected path.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		/**
		 * The name of the assessment metric id to show.
		 */
		public String getAssessmentName() {
			return assessmentName;
		}

		public boolean getShowRatios() {
			return showRatios;
		}

		public boolean getShowPercentages() {
			return showPercentages;
		}

		public boolean getShowDatesOnXAxis() {
			return showDatesOnXAxis;
		}

		public boolean getShowBaselines() {
			return showBaselines;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}
	}
}
