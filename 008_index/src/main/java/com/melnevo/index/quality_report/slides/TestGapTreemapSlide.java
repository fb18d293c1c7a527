/*
 * Defines a report slide that shows a project's test gap as a treemap, together with the data it
 * needs to configure and render it. The nested parameters class holds the user-editable options;
 * each option carries its JSON name and its editor type through `SlideParameter`. The result class
 * carries a `TreemapWrapper`, which holds the treemap, its state counts and the inputs used to
 * build it, plus the rendered comments. `setProjectBranchPath` and `getReferencedProjects` both
 * work on the same `projectBranchPath` field of the parameters.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Slide showing a project's test gap as a treemap.
 */
@IndexValueClass(containedInBackup = true)
public class TestGapTreemapSlide
		extends ReportSlideBase<TestGapTreemapSlide.TestGapTreemapSlideParameters, TestGapTreemapSlide.TestGapTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TEST_GAP_TREEMAP;
	}

	/**
	 * @see TestGapTreemapSlide.TestGapTreemapSlideParameters#projectBranchPath
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// The outer class can write the nested class's private field directly.
		// `getSlideParameters()` must return a non-null object here, or this line throws a
		// `NullPointerException`.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Options a user sets for the slide. Every field is stored under the name given in its
	 * `JsonProperty`, so renaming one breaks reading previously stored slides.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TestGapTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The project, branch and path filter for which this slide should show the test gap.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/**
		 * The slide title. Supports Markdown formatting.
		 */
		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle;

		/**
		 * Defines the partitions to use for the coverage sources highlighted in the treemap
		 */
		@JsonProperty("partitionSelector")
		@SlideParameter(formattedName = "Coverage sources", type = ESlideOptionType.PARTITION_SELECTOR)
		private TestGapSlidePartitionSelector partitionSelector;

		/**
		 * Starts as `DEFAULT`, so a parameters object whose JSON lacks this property keeps
		 * `DEFAULT` after Jackson fills the other fields.
		 */
		@JsonProperty("treemapDisplayMode")
		@SlideParameter(formattedName = "Display mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		private ETreemapDisplayMode treemapDisplayMode = ETreemapDisplayMode.DEFAULT;

		/** Options for outlining areas inside the treemap. */
		@JsonProperty("outlineOptions")
		@SlideParameter(formattedName = "Outline options", type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS)
		private @Nullable TreeMapOutlineOptions outlineOptions;

		/**
		 * Starts as false, so the badge is shown unless the option is set.
		 */
		@JsonProperty("hidePercentageBadge")
		@SlideParameter(formattedName = "Hide Percentage Badge", type = ESlideOptionType.BOOLEAN)
		private boolean hidePercentageBadge = false;

		/**
		 * Comments the user writes for the slide, in Markdown; the result holds them separately as
		 * `SlideCommentRenderData`.
		 */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<ISlideComment> comments;

		/**
		 * Returns a list of projects referenced in the slide for which changes should trigger a recompute
		 * of the slide.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// No project is chosen yet, so no project change can trigger a recompute.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}

			// Only the project id is returned; the branch and path parts of the filter are not
			// part of this list.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Returns the comments of this slide
		 */
		public List<ISlideComment> getComments() {
			return comments;
		}

		/** @see TestGapTreemapSlide.TestGapTreemapSlideParameters#projectBranchPath */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/** @see TestGapSlidePartitionSelector */
		public TestGapSlidePartitionSelector getPartitionSelector() {
			return partitionSelector;
		}

		/** @see ETreemapDisplayMode */
		public ETreemapDisplayMode getTreemapDisplayMode() {
			return treemapDisplayMode;
		}

		/** @see TestGapTreemapSlide.TestGapTreemapSlideParameters#outlineOptions */
		public @Nullable TreeMapOutlineOptions getOutlineOptions() {
			return outlineOptions;
		}
	}

	/**
	 * Render data of the slide. The no-argument constructor serves deserialization, and the
	 * two-argument one sets both fields at once.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TestGapTreemapSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/** The treemap together with its statistics */
		@JsonProperty("treemapWrapper")
		private TreemapWrapper treemapWrapper;

		/**
		 * Comments in their rendered form, as opposed to the `ISlideComment` objects in the
		 * parameters.
		 */
		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		// Required for Jackson deserialization
		@JsonCreator
		public TestGapTreemapSlideResult() {
		}

		/**
		 * Builds the result from an already computed wrapper; the lists are stored as given, not
		 * copied.
		 */
		public TestGapTreemapSlideResult(
				TreemapWrapper treemapWrapper,
				List<SlideCommentRenderData> comments
		) {
			this.treemapWrapper = treemapWrapper;
			this.comments = comments;
		}

		public TreemapWrapper getTreemapWrapper() {
			return treemapWrapper;
		}
	}

	@IndexValueClass(containedInBackup = true)
	public static class TreemapWrapper implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The treemap of the methods */
		@JsonProperty("treemap")
		private TgaMethodTreeMapNode treemap;

		/**
		 * Number of entries per `ETestGapState`, kept next to the treemap so its totals need not
		 * be recounted from the nodes.
		 */
		@JsonProperty("stateCounter")
		private CounterSet<ETestGapState> stateCounter;

		/**
		 * Stored exactly as the caller passes it; this class does not derive it from the counter.
		 */
		@JsonProperty("ratio")
		private double ratio;

		@JsonProperty("usedPartitions")
		private List<String> usedPartitions;

		/**
		 * Held as strings instead of project ids; the constructor does the conversion.
		 */
		@JsonProperty("usedCrossAnnotationProjects")
		private Collection<String> usedCrossAnnotationProjects;

		@JsonProperty("baseline")
		private long baseline;

		/**
		 * Leaves every field unset so Jackson can fill them from the stored properties.
		 */
		public TreemapWrapper() {
		}

		public TreemapWrapper(
				TgaMethodTreeMapNode treemap,
				CounterSet<ETestGapState> stateCounter,
				double ratio,
				List<String> usedPartitions,
				Collection<PublicProjectId> usedCrossAnnotationProjects,
				long baseline
		) {
			this.treemap = treemap;
			this.stateCounter = stateCounter;
			this.ratio = ratio;
			this.usedPartitions = usedPartitions;
			// Each `PublicProjectId` is turned into its `toString` form, so the stored collection
			// holds plain strings. For example, two project ids give two strings.
			this.usedCrossAnnotationProjects = CollectionUtils.map(usedCrossAnnotationProjects, ProjectIdBase::toString);
			this.baseline = baseline;
		}

		public TgaMethodTreeMapNode getTreemap() {
			return treemap;
		}
	}

	/**
	 * Determines which methods and data the treemap displays.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum ETreemapDisplayMode {
		/**
		 * Each constant carries the label offered for it in the display-mode selection. `DEFAULT`
		 * is also the starting value of `treemapDisplayMode`.
		 */
		DEFAULT("All methods & test gaps"),
		SHOW_EXECUTION("All methods & coverage"),
		HIDE_UNCHANGED_METHODS("Changed methods & test gaps");

		@JsonProperty("uiLabel")
		private final String uiLabel;

		ETreemapDisplayMode(String uiLabel) {
			this.uiLabel = uiLabel;
		}

		public String getUiLabel() {
			return uiLabel;
		}
	}
}
