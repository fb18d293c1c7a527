/*
 * Defines the task detail report slide, whose parameters pick one task by id within a project and
 * set a title, a code font size and comments. Its result carries the title, code snippets and
 * rendered comments. Each snippet extends CodeSnippet with the finding content that supplies its
 * text and a list of findings appended after construction. Slide equality compares five parameter
 * fields directly, and the hash combines the parameters object with the slide type and type id.
 */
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

/** Report slide: Task Details */
@IndexValueClass(containedInBackup = true)
public class TaskDetailSlide
		extends ReportSlideBase<TaskDetailSlide.TaskDetailSlideParameters, TaskDetailSlide.TaskDetailSlideResult> {

	private static final long serialVersionUID = 1;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TASK_DETAIL;
	}

	/**
	 * Two slides count as equal when their parameters agree on path, task id, font size, title and
	 * comments; the draft and hidden flags from SlideParametersBase are not compared. Both slides
	 * must have parameters, since the getSlideParameters results are dereferenced without a null
	 * check.
	 */
	@Override
	public boolean equals(Object obj) {
		// A null argument fails this instanceof test and yields false, while subclasses of
		// TaskDetailSlide pass it.
		if (obj instanceof TaskDetailSlide == false) {
			return false;
		}

		TaskDetailSlideParameters thisSlideParameters = getSlideParameters();
		TaskDetailSlide otherTaskDetailSlide = (TaskDetailSlide) obj;
		TaskDetailSlideParameters otherSlideParameters = otherTaskDetailSlide.getSlideParameters();

		return Objects.equals(thisSlideParameters.projectBranchPath, otherSlideParameters.projectBranchPath) &&
				Objects.equals(thisSlideParameters.taskId, otherSlideParameters.taskId) &&
				Objects.equals(thisSlideParameters.codeFontSize, otherSlideParameters.codeFontSize) &&
				Objects.equals(thisSlideParameters.slideTitle, otherSlideParameters.slideTitle) &&
				Objects.equals(thisSlideParameters.comments, otherSlideParameters.comments);
	}

	@Override
	public int hashCode() {
		// Combines the whole parameters object, the fixed TASK_DETAIL type and getTypeId in one
		// Objects.hash call.
		return Objects.hash(getSlideParameters(), getSlideType(), getTypeId());
	}

	/**
	 * @see #equals
	 * @see TaskDetailSlide
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1;

		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("taskId")
		@SlideParameter(formattedName = "Task ID", type = ESlideOptionType.STRING)
		private String taskId;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/**
		 * As a primitive int this is 0 when the JSON omits it, and equals compares it boxed
		 * through Objects.equals.
		 */
		@JsonProperty("codeFontSize")
		@SlideParameter(formattedName = "Code font size", type = ESlideOptionType.SIZE)
		private int codeFontSize;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * No field here has an initializer, so every property absent from the JSON stays null, or
		 * 0 for the font size.
		 */
		@JsonCreator
		/* package */TaskDetailSlideParameters() {
			// default constructor for serialization
		}

		/**
		 * Stores all arguments by reference; a null path later makes getReferencedProjects return
		 * an empty list.
		 */
		@VisibleForTesting
		public TaskDetailSlideParameters(ProjectBranchPath projectBranchPath, String taskId, String slideTitle,
				int codeFontSize, List<ISlideComment> comments) {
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

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// With no path there is no project; otherwise the result is an immutable list of
			// exactly one id.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	/** @see TaskDetailSlide */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideCodeSnippet extends CodeSnippet {

		private static final long serialVersionUID = 1;

		private static final String FINDINGS_PROPERTY = "findings";

		/** The content providing the snippet's text */
		@JsonProperty("content")
		private final SelfContainedFinding.FindingContent content;

		/** The findings shown in this snippet */
		@JsonProperty(FINDINGS_PROPERTY)
		private final List<SelfContainedFinding> findings = new ArrayList<>();

		/**
		 * Constructor
		 *
		 * @param location
		 *            see {@link CodeSnippet}
		 * @param commit
		 *            see {@link CodeSnippet}
		 * @param findingIds
		 *            see {@link CodeSnippet}
		 * @param timeCreated
		 *            see {@link CodeSnippet}
		 * @param renderFromFinding
		 *            see {@link CodeSnippet}
		 * @param content
		 *            {@link #content}
		 */
		@JsonCreator
		public TaskDetailSlideCodeSnippet(@JsonProperty("location") TextRegionLocation location,
										 @JsonProperty("commit") CommitDescriptor commit,
										 @JsonProperty("findingIds") List<String> findingIds,
										 @JsonProperty("timeCreated") long timeCreated,
										 @JsonProperty("shouldRenderFromFinding") boolean renderFromFinding,
										 @JsonProperty("content") SelfContainedFinding.FindingContent content) {
			// Passes the five CodeSnippet values up unchanged, with the flag arriving under the
			// JSON name shouldRenderFromFinding. Only content is kept here, and findings start
			// empty.
			super(location, commit, findingIds, timeCreated, renderFromFinding);
			this.content = content;
		}

		/** Adds a finding to {@link #findings}. */
		public void addFinding(SelfContainedFinding finding) {
			// Appends without any duplicate or null check, so adding the same finding twice lists
			// it twice.
			findings.add(finding);
		}

		public List<SelfContainedFinding> getFindings() {
			// Returns the live list, so callers can change the snippet's findings through it as
			// well.
			return findings;
		}

		public String getTextContent() {
			// Delegates to the content object, so a snippet built with null content throws
			// NullPointerException here.
			return content.getText();
		}
	}

	/**
	 * @see TaskDetailSlide
	 * @see SlideRenderDataBase
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1;

		private static final String PROPERTY_COMMENTS = "comments";

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";

		private static final String PROPERTY_SLIDE_CODE_SNIPPETS = "codeSnippets";

		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private final String title;

		@JsonProperty(PROPERTY_COMMENTS)
		private final List<SlideCommentRenderData> comments;

		@JsonProperty(PROPERTY_SLIDE_CODE_SNIPPETS)
		private final List<TaskDetailSlideCodeSnippet> codeSnippets;

		/**
		 * Constructor
		 */
		@JsonCreator
		public TaskDetailSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String title,
				@JsonProperty(PROPERTY_SLIDE_CODE_SNIPPETS) List<TaskDetailSlideCodeSnippet> codeSnippets,
				@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			// The title is read from the slideTitle property, matching the parameters' name for
			// it; all three values are kept as passed.
			this.title = title;
			this.codeSnippets = codeSnippets;
			this.comments = comments;
		}

		/** Returns {@link #codeSnippets} */
		public List<TaskDetailSlideCodeSnippet> getCodeSnippets() {
			// Returns the stored list itself, which is null when the JSON had no codeSnippets
			// property.
			return codeSnippets;
		}
	}
}
