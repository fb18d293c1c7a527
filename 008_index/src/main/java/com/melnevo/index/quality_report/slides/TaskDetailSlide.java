package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.task.CodeSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Slide referring to a single task. The render data contains the code snippets of the task.
 */
@IndexValueClass(containedInBackup = true)
public class TaskDetailSlide extends ReportSlideBase<TaskDetailSlide.TaskDetailSlideParameters, TaskDetailSlide.TaskDetailSlideResult> {

	/**
	 * Instances are serialized, so changing the class layout without bumping this value can break
	 * reading stored slides.
	 */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TASK_DETAIL;
	}

	/**
	 * @see TaskDetailSlide.TaskDetailSlideParameters#projectBranchPath
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// Only the slide parameters are compared; id and render data play no part in equality.
		if (!(obj instanceof TaskDetailSlide)) {
			return false;
		}

		TaskDetailSlideParameters thisSlideParameters = this.getSlideParameters();
		TaskDetailSlide otherTaskDetailSlide = (TaskDetailSlide) obj;
		TaskDetailSlideParameters otherSlideParameters = otherTaskDetailSlide.getSlideParameters();

		// Equality checks five parameter fields, while hashCode hashes the whole parameters object
		// plus slide type and type id, so the two agree only if the parameters' own hashCode
		// covers no more than these fields.
		return Objects.equals(thisSlideParameters.projectBranchPath, otherSlideParameters.projectBranchPath) &&
				Objects.equals(thisSlideParameters.taskId, otherSlideParameters.taskId) &&
				Objects.equals(thisSlideParameters.codeFontSize, otherSlideParameters.codeFontSize) &&
				Objects.equals(thisSlideParameters.slideTitle, otherSlideParameters.slideTitle) &&
				Objects.equals(thisSlideParameters.comments, otherSlideParameters.comments);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the parameters object itself, so its hashCode decides which slides land in the
		// same bucket.
		return Objects.hash(getSlideParameters(), getSlideType(), getTypeId());
	}

	/**
	 * Parameters for the task detail slide
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Project {@link ProjectBranchPath} */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		private ProjectBranchPath projectBranchPath;

		/**
		 * The id of the task this slide is about.
		 */
		@JsonProperty("taskId")
		@SlideParameter(formattedName = "Task ID", type = ESlideOptionType.STRING)
		private String taskId;

		/**
		 * The slide title
		 */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/** The size of the code fonts. */
		@JsonProperty("codeFontSize")
		@SlideParameter(formattedName = "Code font size", type = ESlideOptionType.SIZE)
		private int codeFontSize;

		/** Comments shown on this slide */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * Package-private no-argument constructor used by Jackson, which then fills the fields
		 * from the annotated properties.
		 */
		@JsonCreator
		TaskDetailSlideParameters() {
			// Required for Jackson deserialization
		}

		/** Tests concerning {@link TaskDetailSlideParameters} should use this constructor */
		@VisibleForTesting
		public TaskDetailSlideParameters(
				ProjectBranchPath projectBranchPath,
				String taskId,
				String slideTitle,
				int codeFontSize,
				List<ISlideComment> comments
		) {
			// The list of comments is stored as passed, so later changes by the caller show up in
			// these parameters.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskId = taskId;
			this.codeFontSize = codeFontSize;
			this.comments = comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getTaskId() {
			return taskId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public int getCodeFontSize() {
			return codeFontSize;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		/**
		 * Returns a list of projects referenced in the slide for which changes should trigger a recompute of the slide.
		 *
		 * @return All project ids relevant for this slide.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A slide without a project depends on no project, so no project change triggers a
			// recompute.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}

			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	/**
	 * A specialised {@link CodeSnippet} render data that saves the content of the underlying finding and related
	 * findings.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideCodeSnippet extends CodeSnippet {

		private static final long serialVersionUID = 1L;

		/**
		 * Shared between the field annotation and any code naming this JSON property, so both stay
		 * in sync.
		 */
		private static final String FINDINGS_PROPERTY = "findings";

		/** The content of the main finding */
		@JsonProperty("content")
		private final SelfContainedFinding.FindingContent content;

		/** Save all related findings in this list */
		@JsonProperty(FINDINGS_PROPERTY)
		private final List<SelfContainedFinding> findings = new ArrayList<>();

		/** Creates a snippet with the given content of the main finding. */
		@JsonCreator
		public TaskDetailSlideCodeSnippet(
				@JsonProperty("location") TextRegionLocation location,
				@JsonProperty("commit") CommitDescriptor commit,
				@JsonProperty("findingIds") List<String> findingIds,
				@JsonProperty("timeCreated") long timeCreated,
				@JsonProperty("shouldRenderFromFinding") boolean renderFromFinding,
				@JsonProperty("content") SelfContainedFinding.FindingContent content) {
			// Location, commit, finding ids, creation time and render flag are held by the base
			// snippet; only the main finding content is kept here.
			super(location, commit, findingIds, timeCreated, renderFromFinding);
			this.content = content;
		}

		/** Add a related finding to the snippet */
		public void addFinding(SelfContainedFinding finding) {
			// Related findings are appended in call order and duplicates are kept.
			findings.add(finding);
		}

		/** Returns all related findings of this snippet */
		public List<SelfContainedFinding> getFindings() {
			// Returns the live list, so callers can add to or clear the related findings.
			return findings;
		}

		/** Returns the text content of the main finding */
		public String getTextContent() {
			// Throws a NullPointerException if the snippet was created or deserialized without
			// content.
			return content.getText();
		}
	}

	/**
	 * Render data for the slide. Contains a list of {@link TaskDetailSlideCodeSnippet}
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The constants tie the field annotations to the creator parameter names; renaming one
		 * side alone breaks deserialization.
		 */
		private static final String PROPERTY_COMMENTS = "comments";
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_CODE_SNIPPETS = "codeSnippets";
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private final String title;

		@JsonProperty(PROPERTY_COMMENTS)
		private final List<SlideCommentRenderData> comments;

		@JsonProperty(PROPERTY_SLIDE_CODE_SNIPPETS)
		private final List<TaskDetailSlideCodeSnippet> codeSnippets;

		@JsonCreator
		public TaskDetailSlideResult(
				@JsonProperty(PROPERTY_SLIDE_TITLE) String title,
				@JsonProperty(PROPERTY_SLIDE_CODE_SNIPPETS) List<TaskDetailSlideCodeSnippet> codeSnippets,
				@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			this.title = title;
			// Lists are kept as passed; null stays null.
			this.codeSnippets = codeSnippets;
			this.comments = comments;
		}

		public List<TaskDetailSlideCodeSnippet> getCodeSnippets() {
			return codeSnippets;
		}
	}
}
