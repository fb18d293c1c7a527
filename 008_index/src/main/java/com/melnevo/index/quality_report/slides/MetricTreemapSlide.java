/*
 * Describes a report slide that colors treemap leaves by one metric and sizes them by another, and
 * holds both the user's choices and the computed tree. The outer slide class ties a parameter
 * object to a result object through its two type arguments. Its setProjectBranchPath writes
 * straight into the parameter object's private field, which Java lets an outer class reach in a
 * nested class. Parameters are filled by JSON binding of the annotated fields and read back
 * through plain getters. The result holds the computed treemap root and the rendered comments.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a slide displaying a metric treemap. Having a metric treemap select the metric (displayed as color) and
 * area for a treemap leaf.
 */
@IndexValueClass(containedInBackup = true)
public class MetricTreemapSlide
		extends ReportSlideBase<MetricTreemapSlide.MetricTreemapSlideParameters, MetricTreemapSlide.MetricTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREEMAP;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// No setter exists, so the nested field is written directly; getSlideParameters must
		// return a non-null object here or this line throws a NullPointerException.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Slide parameters needed to create the metric treemap.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		@SlideParameter(formattedName = "Color Metric", inputHint = "The metric to use for the color.", type = ESlideOptionType.COLOR_METRIC)
		@JsonProperty("colorMetric")
		private MetricTreemapColorMetric colorMetric = new MetricTreemapColorMetric("Clone Coverage", null);

		@SlideParameter(formattedName = "Hide Metric Badge", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("hideMetricBadge")
		private boolean hideMetricBadge = false;

		@SlideParameter(formattedName = "Area Metric", inputHint = "The metric to use for the area.", type = ESlideOptionType.AREA_METRIC)
		@JsonProperty("areaMetricName")
		private String areaMetricName = "Lines of Code";

		@SlideParameter(formattedName = "Minimum value", inputHint = "All values equal or below this value are colored white. Use -1 to automatically use the lowest metric value as minimum value.", type = ESlideOptionType.SIZE)
		@JsonProperty("minValue")
		private int minValue = -1;

		@SlideParameter(formattedName = "Maximum value", inputHint = "All values equal or greater this value are colored with the specified color. Use -1 to automatically use the largest metric value as maximum value.", type = ESlideOptionType.SIZE)
		@JsonProperty("maxValue")
		private int maxValue = -1;

		@SlideParameter(formattedName = "Included files", inputHint = "Only files whose path matches any of the provided regular expressions (e. g. .*\\.java$) are displayed.", type = ESlideOptionType.MULTILINE_STRING)
		@JsonProperty("includePattern")
		private String includePattern;

		@SlideParameter(formattedName = "Excluded files", inputHint = "Files whose path matches the given regular expression (e. g. .*\\.java$) are being excluded.", type = ESlideOptionType.MULTILINE_STRING)
		@JsonProperty("excludePattern")
		private String excludePattern;

		@SlideParameter(formattedName = "Outline options", type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS)
		@JsonProperty("outlineOptions")
		private @Nullable TreeMapOutlineOptions outlineOptions;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A slide with no chosen location references no project, so an empty list is returned
			// instead of calling getProjectId on null.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// Exactly one project is referenced, the one inside projectBranchPath; singletonList
			// is immutable, so callers cannot add to the returned list.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		public String getColorMetricName() {
			// Name and color both come from the single colorMetric record, so they always change
			// together when the parameter is replaced.
			return colorMetric.colorMetricName;
		}

		public String getAreaMetricName() {
			return areaMetricName;
		}

		public String getColor() {
			return colorMetric.color;
		}

		public int getMinValue() {
			return minValue;
		}

		public int getMaxValue() {
			return maxValue;
		}

		public String getIncludePattern() {
			return includePattern;
		}

		public String getExcludePattern() {
			return excludePattern;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public @Nullable TreeMapOutlineOptions getOutlineOptions() {
			return outlineOptions;
		}
	}

	/**
	 * Pairs a metric name with a display color; it implements Serializable because it is a field
	 * of the serialized parameter object.
	 */
	@IndexValueClass(containedInBackup = true)
	public record MetricTreemapColorMetric(String colorMetricName, String color) implements Serializable {
	}

	/**
	 * The result of the metric treemap slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTreemapSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("treemap")
		private TreeMapNode treemap;

		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		/**
		 * This no-arg constructor is the JSON entry point: treemap and comments stay null until
		 * Jackson binds the annotated fields.
		 */
		@JsonCreator
		public MetricTreemapSlideResult() {
		}

		/**
		 * Creates a new instance of the {@link MetricTreemapSlideResult} class.
		 */
		public MetricTreemapSlideResult(TreeMapNode treemap, List<SlideCommentRenderData> comments) {
			this.treemap = treemap;
			this.comments = comments;
		}

		/**
		 * Returns the treemap result of the metric treemap slide.
		 */
		public TreeMapNode getTreemap() {
			return treemap;
		}
	}
}
