package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Shows a metric treemap for the specified project, branch and path.
 */
@IndexValueClass(containedInBackup = true)
public class MetricTreemapSlide extends
		ReportSlideBase<MetricTreemapSlide.MetricTreemapSlideParameters, MetricTreemapSlide.MetricTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifies this slide as a metric treemap; this value must stay unique among slide types.
	 */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREEMAP;
	}

	/** Metric treemap slide parameters for the report. */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTreemapSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;

		/** The project, branch and path to use for building the treemap */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/** The title of the metric treemap slide */
		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle;

		/** The colorMetric used for the treemap */
		@JsonProperty("colorMetric")
		@SlideParameter(formattedName = "Color Metric", inputHint = "The metric to use for the color.", type = ESlideOptionType.COLOR_METRIC)
		private MetricTreemapColorMetric colorMetric = new MetricTreemapColorMetric("Clone Coverage", null);

		/** A flag to control whether the metric badge (legend) is shown. */
		@JsonProperty("hideMetricBadge")
		@SlideParameter(formattedName = "Hide Metric Badge", type = ESlideOptionType.BOOLEAN)
		private boolean hideMetricBadge = false;

		/** The areaMetricName used for the treemap */
		@JsonProperty("areaMetricName")
		@SlideParameter(formattedName = "Area Metric", inputHint = "The metric to use for the area.", type = ESlideOptionType.AREA_METRIC)
		private String areaMetricName = "Lines of Code";

		/** Minimum value that is represented in the treemap */
		@JsonProperty("minValue")
		@SlideParameter(formattedName = "Minimum value", inputHint = "All values equal or below this value are colored white. Use -1 to automatically use the lowest metric value as minimum value.", type = ESlideOptionType.SIZE)
		private int minValue = -1;

		/** Maximum value that is represented in the treemap */
		@JsonProperty("maxValue")
		@SlideParameter(formattedName = "Maximum value", inputHint = "All values equal or greater this value are colored with the specified color. Use -1 to automatically use the largest metric value as maximum value.", type = ESlideOptionType.SIZE)
		private int maxValue = -1;

		/** Include pattern */
		@JsonProperty("includePattern")
		@SlideParameter(formattedName = "Included files", inputHint = "Only files whose path matches any of the provided regular expressions (e. g. .*\\.java$) are displayed.", type = ESlideOptionType.MULTILINE_STRING)
		private String includePattern;

		/** Exclude pattern */
		@JsonProperty("excludePattern")
		@SlideParameter(formattedName = "Excluded files", inputHint = "Files whose path matches the given regular expression (e. g. .*\\.java$) are being excluded.", type = ESlideOptionType.MULTILINE_STRING)
		private String excludePattern;

		/** User-defined outline options. */
		@JsonProperty("outlineOptions")
		@SlideParameter(formattedName = "Outline options", type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS)
		private @Nullable TreeMapOutlineOptions outlineOptions;

		/** Comments shown on the slide */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<ISlideComment> comments;

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A missing project, branch and path yields no referenced projects rather than a null
			// entry.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			} else {
				// getProjectId returns null for an empty or null project, so this list can then
				// hold a single null element.
				return Collections.singletonList(projectBranchPath.getProjectId());
			}
		}

		/** Returns the slide title. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Returns the ordered list of slide comments. */
		public List<ISlideComment> getComments() {
			return comments;
		}

		/** Returns the color metric name */
		public String getColorMetricName() {
			// Reads from the record. A colorMetric deserialized as null makes this throw, while an
			// omitted property keeps the Clone Coverage default.
			return colorMetric.colorMetricName;
		}

		/** Returns the area metric name */
		public String getAreaMetricName() {
			return areaMetricName;
		}

		/** Returns the color */
		public String getColor() {
			// The default color metric has a null color, so callers must handle null here.
			return colorMetric.color;
		}

		/**
		 * -1 means the lowest metric value is used as the minimum, as the input hint states.
		 */
		public int getMinValue() {
			return minValue;
		}

		/**
		 * -1 means the largest metric value is used as the maximum, as the input hint states.
		 */
		public int getMaxValue() {
			return maxValue;
		}

		/**
		 * May be null when not configured; the hint describes it as one or more regular
		 * expressions matched against file paths.
		 */
		public String getIncludePattern() {
			return includePattern;
		}

		public String getExcludePattern() {
			return excludePattern;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * Null when the user has set no outline options.
		 */
		public @Nullable TreeMapOutlineOptions getOutlineOptions() {
			return outlineOptions;
		}

	}

	/**
	 * Complete result of the metric treemap. Contains all information required to
	 * render a slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTreemapSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/** The treemap (root node) as result of this slide's computation. */
		@JsonProperty("treemap")
		private TreeMapNode treemap;

		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		/** For Jackson. */
		@JsonCreator
		public MetricTreemapSlideResult() {
			// For Jackson
		}

		/** Constructor. */
		public MetricTreemapSlideResult(TreeMapNode treemap, List<SlideCommentRenderData> comments) {
			this.treemap = treemap;
			this.comments = comments;
		}

		public TreeMapNode getTreemap() {
			return treemap;
		}

	}

	/**
	 * Pairs the color metric name with its color so both are stored and configured as one
	 * parameter value.
	 */
	@IndexValueClass(containedInBackup = true)
	public record MetricTreemapColorMetric(String colorMetricName, String color) implements Serializable {
	}

}
