/*
 * Describes a report slide listing assessments of selected metrics for one project location, where
 * an option list controls whether assessments, metric values and trend deltas appear. The
 * parameter object holds the location, title, metric names, user overrides and include options.
 * The outer slide's resetUserOverwrites empties the overrides, and its setProjectBranchPath
 * replaces the location. The result pairs computed group assessments with rendered comments and is
 * built through its JSON-annotated constructor. The option enum gives each include choice a
 * readable label.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricOverride;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An overview of KPI Assessments displaying their value, assessment color and comments (optional).
 * <p>
 * In addition, the KPI value can be compared with the value of a snapshot in the past. This comparison is still part
 * of the same slide {@link SystemQualityOverviewSlide}.
 */
@IndexValueClass(containedInBackup = true)
public class SystemQualityOverviewSlide
		extends ReportSlideBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters, SystemQualityOverviewSlide.SystemQualityOverviewSlideResult> {

	private static final long serialVersionUID = 1L;

	/** Default slide title of system quality overview slides. */
	public static final String DEFAULT_SLIDE_TITLE = "System Quality Overview";

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.SYSTEM_QUALITY_OVERVIEW;
	}

	@Override
	protected void resetUserOverwrites() {
		// The list is cleared in place, not replaced, so metricOverrides must be non-null and
		// mutable; an immutable list such as one from List.of would throw
		// UnsupportedOperationException here.
		getSlideParameters().metricOverrides.clear();
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Replaces the default location by writing the nested private field directly.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Slide parameters for a system quality overview slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SystemQualityOverviewSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath = new ProjectBranchPath("", UniformPath.codeRoot().toString(), "");

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		@SlideParameter(formattedName = "Metric(s)", inputHint = "Maximum 10 lines in one column", type = ESlideOptionType.THRESHOLD_PROFILE_METRIC)
		@JsonProperty("metricNames")
		private List<String> metricNames;

		@SlideParameter(formattedName = "Metric Overrides", type = ESlideOptionType.METRIC_OVERRIDE)
		@JsonProperty("metricOverrides")
		private List<MetricOverride> metricOverrides;

		@SlideParameter(formattedName = "Include", inputHint = "Select options", type = ESlideOptionType.MULTISELECT_SYSTEM_QUALITY_OVERVIEW)
		@JsonProperty("includeOptions")
		private List<ESystemQualityOverviewSlideOption> includeOptions;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		public String getSlideTitle() {
			return this.slideTitle;
		}

		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<MetricOverride> getMetricOverrides() {
			return metricOverrides;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}

		/**
		 * Field initializers still run for this constructor, so projectBranchPath keeps its
		 * default unless the JSON sets it, while list fields absent from the JSON stay null.
		 */
		@JsonCreator
		SystemQualityOverviewSlideParameters() {
		}

		/**
		 * Every field is taken exactly as given, including the location, so passing null here
		 * replaces the non-null default and makes getReferencedProjects return an empty list.
		 */
		@VisibleForTesting
		public SystemQualityOverviewSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
													List<String> metricNames, List<MetricOverride> metricOverrides,
													List<ESystemQualityOverviewSlideOption> includeOptions,
													List<ISlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.metricNames = metricNames;
			this.metricOverrides = metricOverrides;
			this.includeOptions = includeOptions;
			this.comments = comments;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Because the field has a non-null default, this branch runs only when null was set
			// explicitly, through the constructor, JSON or setProjectBranchPath.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	/**
	 * The calculated assessments and comments of a system quality overview slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SystemQualityOverviewSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * These constants keep the field annotations and the constructor parameters on identical
		 * JSON keys; if they differed, Jackson could not match the creator arguments to the
		 * serialized fields.
		 */
		private static final String PROPERTY_ASSESSMENTS = "assessments";
		private static final String PROPERTY_COMMENTS = "comments";

		@JsonProperty(PROPERTY_ASSESSMENTS)
		private List<GroupAssessment> assessments;

		@JsonProperty(PROPERTY_COMMENTS)
		private List<SlideCommentRenderData> comments;

		@JsonCreator
		public SystemQualityOverviewSlideResult(@JsonProperty(PROPERTY_ASSESSMENTS) List<GroupAssessment> assessments,
												@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			this.assessments = assessments;
			this.comments = comments;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

		public List<GroupAssessment> getAssessments() {
			return assessments;
		}
	}

	/**
	 * Marked for TypeScript export, so renaming a constant changes its exported name and its
	 * serialized value; the readable name is only display text.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum ESystemQualityOverviewSlideOption {
		/**
		 * The split literal "Trend " + "delta" is joined at compile time into the single constant
		 * "Trend delta".
		 */
		INCLUDE_ASSESSMENTS("KPI Assessments"), INCLUDE_METRIC_VALUES("Metric values"), INCLUDE_TREND_DELTA("Trend " +
				"delta");

		private final String readableName;

		ESystemQualityOverviewSlideOption(String readableName) {
			this.readableName = readableName;
		}

		/** Returns a human-readable name */
		public String getReadableName() {
			return readableName;
		}
	}
}
