/*
 * Defines the system quality overview report slide as a ReportSlideBase typed by an editable
 * parameters class and a result class of render data, both mapped to JSON through Jackson property
 * names. The parameters hold a project branch path, a title, metric names, per-metric overrides,
 * chosen include options and comments. The result holds group assessments and rendered comments.
 * Resetting user overwrites works on the override list inside the parameters, so parameters with a
 * non-null override list must be present before that call.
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
import org.jetbrains.annotations.VisibleForTesting;

/** Report slide: System Quality Overview */
@IndexValueClass(containedInBackup = true)
public class SystemQualityOverviewSlide
		extends
		ReportSlideBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters, SystemQualityOverviewSlide.SystemQualityOverviewSlideResult> {

	private static final long serialVersionUID = 1;

	/** The default slide title */
	public static final String DEFAULT_SLIDE_TITLE = "System Quality Overview";

	/**
	 * Returns the fixed slide kind, which matches the SYSTEM_QUALITY_OVERVIEW name under which the
	 * parameters class is registered for JSON typing.
	 */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.SYSTEM_QUALITY_OVERVIEW;
	}

	/**
	 * Empties the override list in place instead of replacing it, so anyone holding the same list
	 * sees it emptied, and the other parameters are left as they are. A null list makes clear
	 * throw NullPointerException.
	 */
	@Override
	protected void resetUserOverwrites() {
		getSlideParameters().metricOverrides.clear();
	}

	/** @see SystemQualityOverviewSlide */
	@IndexValueClass(containedInBackup = true)
	public static class SystemQualityOverviewSlideParameters extends SlideParametersBase {
		
		private static final long serialVersionUID = 1;

		/**
		 * Starts as a path of three empty strings, so parameters read from JSON without this
		 * property still have a non-null path. The six-argument constructor overwrites it with
		 * whatever it gets, null included.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath = new ProjectBranchPath("", "", "");

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/**
		 * The ten-line limit in the hint is only text for the editor; nothing in this class checks
		 * the size of the list.
		 */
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
			return slideTitle;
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
		 * Jackson calls this package-private constructor and then fills the fields by their
		 * property names, so missing properties keep their initial values: the empty path, a null
		 * title and null lists.
		 */
		@JsonCreator
		/* package */SystemQualityOverviewSlideParameters() {
			// default constructor for serialization
		}

		/**
		 * Stores every argument by reference without copying, so later changes to the passed lists
		 * show through these parameters.
		 */
		@VisibleForTesting
		public SystemQualityOverviewSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<String> metricNames, List<MetricOverride> metricOverrides,
				List<ESystemQualityOverviewSlideOption> includeOptions, List<ISlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.metricNames = metricNames;
			this.metricOverrides = metricOverrides;
			this.includeOptions = includeOptions;
			this.comments = comments;
		}

		/**
		 * Reports at most one project: an empty list when the path is null, otherwise an immutable
		 * one-element list with the path's project id, which is also returned for the default
		 * empty path.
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
	 * @see SystemQualityOverviewSlide
	 * @see SlideRenderDataBase
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SystemQualityOverviewSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1;

		private static final String PROPERTY_ASSESSMENTS = "assessments";

		private static final String PROPERTY_COMMENTS = "comments";

		@JsonProperty(PROPERTY_ASSESSMENTS)
		private List<GroupAssessment> assessments;

		@JsonProperty(PROPERTY_COMMENTS)
		private List<SlideCommentRenderData> comments;

		/**
		 * Constructor
		 * 
		 * @param assessments
		 *            {@link #assessments}
		 * @param comments
		 *            {@link #comments}
		 */
		@JsonCreator
		public SystemQualityOverviewSlideResult(@JsonProperty(PROPERTY_ASSESSMENTS ) List<GroupAssessment> assessments,
				@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			// constructor for serialization
			this.assessments = assessments;
			// Both lists are kept as passed, with no null check or copy, and are exposed unchanged
			// through the getters below.
			this.comments = comments;
		}

		/** Return {@link #comments} */
		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

		/** Return {@link #assessments} */
		public List<GroupAssessment> getAssessments() {
			return assessments;
		}
	}

	/** Options that can be included in the slide. */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum ESystemQualityOverviewSlideOption {
		
		/** Include the KPI assessments. */
		INCLUDE_ASSESSMENTS("KPI Assessments"),

		/** Include the metric values. */
		INCLUDE_METRIC_VALUES("Metric values"),

		/** Include the trend delta. */
		INCLUDE_TREND_DELTA("Trend delta");

		/** the human readable name of the option */
		private final String readableName;

		/** CTOR */
		private ESystemQualityOverviewSlideOption(String readableName) {
			this.readableName = readableName;
		}

		/** @see #readableName */
		public String getReadableName() {
			// Returns the display label, for example "Trend delta" for INCLUDE_TREND_DELTA.
			return readableName;
		}
	}
}
