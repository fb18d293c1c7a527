/*
 * Defines the report slide for an assessment trend over time, pairing its parameter class with the
 * trend-chart result type of MetricTrendChartSlide. getSlideType ties the slide to
 * EReportSlide.ASSESSMENT_TREND, whose constructor reads the @SlideParameter fields of the nested
 * parameters class by reflection to describe them to the frontend. The parameters are filled
 * either by Jackson through the no-argument constructor or by the full constructor.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Slide that shows a trend of an assessment over time. */
@IndexValueClass(containedInBackup = true)
public class AssessmentTrendChartSlide
		extends ReportSlideBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public EReportSlide getSlideType() {
		// EReportSlide.ASSESSMENT_TREND lists this class and AssessmentTrendChartSlideParameters,
		// so this return links the slide to those parameter descriptors.
		return EReportSlide.ASSESSMENT_TREND;
	}

	/** Parameters for {@link AssessmentTrendChartSlide}. */
	@IndexValueClass(containedInBackup = true)
	public static class AssessmentTrendChartSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;

		/**
		 * EReportSlide uses the field name, not the JSON name, as the descriptor name, so renaming
		 * this field changes what the frontend sees even though both names match today.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		@SlideParameter(formattedName = "Metric", type = ESlideOptionType.ASSESSMENT_METRIC)
		@JsonProperty("assessmentName")
		private String assessmentName;

		@SlideParameter(formattedName = "Show ratios", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showRatios")
		private boolean showRatios;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;


		/**
		 * Used by Jackson; fields start as null or false until set from JSON.
		 */
		@JsonCreator
		AssessmentTrendChartSlideParameters() {
		}

		/** Constructor. */
		public AssessmentTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
												   String assessmentName, boolean showRatios, List<ISlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.assessmentName = assessmentName;
			this.showRatios = showRatios;
			this.comments = comments;
		}

		/** Returns the {@link ProjectBranchPath}. */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Covers a parameters object with no project set, e.g. one built by the no-argument
			// constructor, by reporting no project.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		/** Returns the assessment name. */
		public String getAssessmentName() {
			return assessmentName;
		}

		/** Returns the slide title. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Returns the comments. */
		public List<ISlideComment> getComments() {
			// Returns the list that was passed in or deserialized, not a copy.
			return comments;
		}
	}
}
