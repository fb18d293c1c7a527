/*
 * Declares the test-gap treemap report slide, together with the parameters a user sets for it, the
 * render result that carries the treemap, and the enum that picks which methods and states the
 * treemap shows. Parameters bind from JSON by property name, and their SlideParameter annotations
 * give each option a display name and input type. The result holds a TreemapWrapper with the
 * method tree, a counter keyed by test-gap state, and the coverage sources and cross-annotation
 * projects used. Every type here is marked IndexValueClass with containedInBackup, so its JSON
 * property names are a stored format.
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A report slide that renders a treemap for showing all test gaps. */
@IndexValueClass(containedInBackup = true)
public class TestGapTreemapSlide extends ReportSlideBase<TestGapTreemapSlide.TestGapTreemapSlideParameters, TestGapTreemapSlide.TestGapTreemapSlideResult> {
	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		// Fixed per class; the base slide machinery uses this constant to tell this slide kind
		// apart from others.
		return EReportSlide.TEST_GAP_TREEMAP;
	}

	/** The parameters for the slide. */
	@IndexValueClass(containedInBackup = true)
	public static class TestGapTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * May stay null until a project is chosen; getReferencedProjects treats null as
		 * referencing nothing.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle;

		@JsonProperty("partitionSelector")
		@SlideParameter(formattedName = "Coverage sources", type = ESlideOptionType.PARTITION_SELECTOR)
		private TestGapSlidePartitionSelector partitionSelector;

		/**
		 * The initializer survives when the JSON has no treemapDisplayMode, because Jackson builds
		 * the object with the implicit no-argument constructor and only sets properties it finds.
		 */
		@JsonProperty("treemapDisplayMode")
		@SlideParameter(formattedName = "Display mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		private ETreemapDisplayMode treemapDisplayMode = ETreemapDisplayMode.DEFAULT;

		/**
		 * Null means no outline options were given; the getter passes that null on.
		 */
		@JsonProperty("outlineOptions")
		@SlideParameter(formattedName = "Outline options", type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS)
		private @Nullable TreeMapOutlineOptions outlineOptions;

		/**
		 * Stays false unless the JSON sets it; the class has no getter for it.
		 */
		@JsonProperty("hidePercentageBadge")
		@SlideParameter(formattedName = "Hide Percentage Badge", type = ESlideOptionType.BOOLEAN)
		private boolean hidePercentageBadge = false;

		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<ISlideComment> comments;

		@Override
		@SuppressWarnings("deprecation")
		public List<PublicProjectId> getReferencedProjects() {
			// At most one project is reported: an empty list when no path is set, otherwise an
			// immutable one-element list with the path's project id.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public String getSlideTitle() {
			return this.slideTitle;
		}

		public List<ISlideComment> getComments() {
			return this.comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return this.projectBranchPath;
		}

		public TestGapSlidePartitionSelector getPartitionSelector() {
			return this.partitionSelector;
		}

		public ETreemapDisplayMode getTreemapDisplayMode() {
			return this.treemapDisplayMode;
		}

		public @Nullable TreeMapOutlineOptions getOutlineOptions() {
			return this.outlineOptions;
		}

	}

	/** The result of the slide. */
	@IndexValueClass(containedInBackup = true)
	public static class TestGapTreemapSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Jackson fills this and the comments list by property name after calling the no-argument
		 * creator.
		 */
		@JsonProperty("treemapWrapper")
		private TreemapWrapper treemapWrapper;

		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		/** Constructor required for deserialization. */
		@JsonCreator
		public TestGapTreemapSlideResult() {
			// Create class via Json de-serialization
		}

		/**
		 * Stores both references as given, so later changes to the passed list show through.
		 */
		public TestGapTreemapSlideResult(TreemapWrapper treemapWrapper, List<SlideCommentRenderData> comments) {
			this.treemapWrapper = treemapWrapper;
			this.comments = comments;
		}

		public TreemapWrapper getTreemapWrapper() {
			return this.treemapWrapper;
		}

	}

	/** A wrapper for the treemap render data. */
	@IndexValueClass(containedInBackup = true)
	public static class TreemapWrapper implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonProperty("treemap")
		private TgaMethodTreeMapNode treemap;

		/**
		 * Counter keyed by ETestGapState, passed in as built by the caller.
		 */
		@JsonProperty("stateCounter")
		private CounterSet<ETestGapState> stateCounter;

		@JsonProperty("ratio")
		private double ratio;

		@JsonProperty("usedPartitions")
		private List<String> usedPartitions;

		/**
		 * Declared as strings, not project ids, so the serialized form holds plain text and the
		 * no-argument path can fill it straight from JSON.
		 */
		@JsonProperty("usedCrossAnnotationProjects")
		private Collection<String> usedCrossAnnotationProjects;

		@JsonProperty("baseline")
		private long baseline;

		/** Required for deserialization. */
		public TreemapWrapper() {
		}

		public TreemapWrapper(TgaMethodTreeMapNode treemap, CounterSet<ETestGapState> stateCounter, double ratio,
							  List<String> usedPartitions, Collection<PublicProjectId> usedCrossAnnotationProjects,
							  long baseline) {
			this.treemap = treemap;
			this.stateCounter = stateCounter;
			this.ratio = ratio;
			this.usedPartitions = usedPartitions;
			// Each project id becomes its toString value, which is why this field's type differs
			// from the constructor parameter.
			this.usedCrossAnnotationProjects = CollectionUtils
					.map(usedCrossAnnotationProjects, ProjectIdBase::toString);
			this.baseline = baseline;
		}

		public TgaMethodTreeMapNode getTreemap() {
			return this.treemap;
		}
	}

	/** The different modes for the code treemap. */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum ETreemapDisplayMode {
		/**
		 * Each constant pairs a mode with the fixed label that getUiLabel returns; the enum is
		 * also exported to TypeScript.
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
			return this.uiLabel;
		}
	}
}
