/*
 * Defines the tasks report slide, whose parameters choose a project, a title, task statuses, a tag
 * filter, which sides of the baseline to include and comments. Its result carries the tasks, the
 * project id or alias as a string and rendered comments. All parameter fields except comments have
 * setters, so they can change after creation. The result turns its stored string back into a
 * project id on request, treating an empty value as no project.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** Report slide: Tasks */
@IndexValueClass(containedInBackup = true)
public class TasksSlide extends ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	private static final long serialVersionUID = 1;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}

	/** @see TasksSlide */
	@IndexValueClass(containedInBackup = true)
	public static class TasksSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1;

		/**
		 * Marked nullable because a slide may have no project; getReferencedProjects then reports
		 * none, and the setter accepts null as well.
		 */
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		@JsonProperty("projectBranchPath")
		private @Nullable ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		@SlideParameter(formattedName = "Status", type = ESlideOptionType.TASK_STATUSES)
		@JsonProperty("taskStatuses")
		private List<ETaskStatus> taskStatuses;

		@SlideParameter(formattedName = "Tags Filter", type = ESlideOptionType.TASK_TAGS)
		@JsonProperty("taskTags")
		private List<String> taskTags;

		/**
		 * Holds EBaselineRelation values, BEFORE and/or AFTER, under the singular JSON name
		 * baselineRelation.
		 */
		@SlideParameter(formattedName = "Include Tasks", type = ESlideOptionType.MULTISELECT_TASKS)
		@JsonProperty("baselineRelation")
		private List<EBaselineRelation> baselineRelation;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * Jackson builds the object with this constructor and then sets fields by property name;
		 * with no initializers, absent properties stay null.
		 */
		@JsonCreator
		/* package */TasksSlideParameters() {
			// default constructor for serialization
		}

		/**
		 * taskTags is the last argument, after comments and unlike the field order, so positional
		 * calls must pass it last; all lists are stored by reference.
		 */
		@VisibleForTesting
		public TasksSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<ETaskStatus> taskStatuses, List<EBaselineRelation> baselineRelation, List<ISlideComment> comments,
				List<String> taskTags) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
			this.comments = comments;
			this.taskTags = taskTags;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// An unset path means no referenced project; otherwise an immutable one-element list
			// with its id is returned.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ETaskStatus> getTaskStatuses() {
			return taskStatuses;
		}

		public List<EBaselineRelation> getBaselineRelation() {
			return baselineRelation;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Replacing the path here also changes what getReferencedProjects returns, and null makes
		 * it return an empty list.
		 */
		public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
			this.projectBranchPath = projectBranchPath;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		public void setBaselineRelation(List<EBaselineRelation> baselineRelation) {
			this.baselineRelation = baselineRelation;
		}

		public List<String> getTaskTags() {
			return taskTags;
		}

		/**
		 * Sets the list of task tags used to filter the tasks.
		 */
		public void setTaskTags(List<String> taskTags) {
			// Stores the reference as given, with no check against null or an empty list.
			this.taskTags = taskTags;
		}

	}

	/**
	 * @see TasksSlide
	 * @see SlideRenderDataBase
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TasksSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1;

		private static final String PROPERTY_COMMENTS = "comments";

		private static final String PROPERTY_PROJECT_OR_ALIAS = "projectOrAlias";

		private static final String PROPERTY_TASKS = "tasks";

		/**
		 * Kept exactly as passed to the constructor, and getTasks returns this same list.
		 */
		@JsonProperty(PROPERTY_TASKS)
		private List<Task> tasks;

		/** The project id or alias */
		@JsonProperty(PROPERTY_PROJECT_OR_ALIAS)
		private String projectOrAlias;

		@JsonProperty(PROPERTY_COMMENTS)
		private List<SlideCommentRenderData> comments;

		/**
		 * Constructor
		 */
		@JsonCreator
		public TasksSlideResult(@JsonProperty(PROPERTY_TASKS) List<Task> tasks,
				@JsonProperty(PROPERTY_PROJECT_OR_ALIAS) String projectId,
				@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			this.tasks = tasks;
			// The argument named projectId is stored as the raw string projectOrAlias and only
			// wrapped into a PublicProjectId by getProjectId.
			this.projectOrAlias = projectId;
			this.comments = comments;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

		public List<Task> getTasks() {
			return tasks;
		}

		/** Returns the project id, or null if no project is set. */
		public PublicProjectId getProjectId() {
			// An empty value means no project and yields null; otherwise each call builds a new
			// PublicProjectId, for example "abc" gives new PublicProjectId("abc").
			if (StringUtils.isEmpty(projectOrAlias)) {
				return null;
			}
			return new PublicProjectId(projectOrAlias);
		}
	}

	/** Relation of tasks to the baseline */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EBaselineRelation {
		/** Tasks before baseline */
		BEFORE("Before baseline"),
		/** Tasks after baseline */
		AFTER("After baseline");

		/** the human readable name of the option */
		private final String readableName;

		/** CTOR */
		private EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		/** @see #readableName */
		public String getReadableName() {
			// Returns the display label, for example "After baseline" for AFTER.
			return readableName;
		}
	}
}
