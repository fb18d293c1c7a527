package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Stored in backups, so field and JSON property names must stay readable by existing data.
 */
@IndexValueClass(containedInBackup = true)
public class TasksSlide extends ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}

	/**
	 * @see TasksSlide.TasksSlideParameters#projectBranchPath
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Goes through the parameter setter, unlike the other slides that write the field
		// directly.
		getSlideParameters().setProjectBranchPath(projectBranchPath);
	}

	/**
	 * Parameters for the tasks slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TasksSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Optional project / branch / path filter. */
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		@JsonProperty("projectBranchPath")
		private @Nullable ProjectBranchPath projectBranchPath;

		/** The slide title. Supports Markdown formatting. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/**
		 * The task statuses to filter the tasks by.
		 */
		@SlideParameter(formattedName = "Status", type = ESlideOptionType.TASK_STATUSES)
		@JsonProperty("taskStatuses")
		private List<ETaskStatus> taskStatuses;

		/**
		 * The task tags to filter the tasks by.
		 */
		@SlideParameter(formattedName = "Tags Filter", type = ESlideOptionType.TASK_TAGS)
		@JsonProperty("taskTags")
		private List<String> taskTags;

		/**
		 * The {@link EBaselineRelation}s of the tasks to be included in the slide.
		 */
		@SlideParameter(formattedName = "Include Tasks", type = ESlideOptionType.MULTISELECT_TASKS)
		@JsonProperty("baselineRelation")
		private List<EBaselineRelation> baselineRelation;

		/** Comments shown on the slide */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * Used by Jackson only; fields left out of the JSON stay null.
		 */
		@JsonCreator
		TasksSlideParameters() {
			/** Constructor required to make Jackson deserialization work */
		}

		/** Tests concerning {@link TasksSlideParameters} should use this constructor */
		@VisibleForTesting
		public TasksSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
									List<ETaskStatus> taskStatuses, List<EBaselineRelation> baselineRelation, List<ISlideComment> comments, List<String> taskTags
		) {
			// The same lists passed in are kept, not copies.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
			this.comments = comments;
			this.taskTags = taskTags;
		}

		/**
		 * Returns a list of projects referenced in the slide for which changes should trigger a recompute of the slide.
		 *
		 * @return All project ids relevant for this slide.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// The project filter is optional, so a missing one yields no referenced projects
			// rather than a failure.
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

		/** @see TasksSlide.TasksSlideParameters#projectBranchPath */
		public void setProjectBranchPath(ProjectBranchPath pathFilter) {
			this.projectBranchPath = pathFilter;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		/** @see TasksSlide.TasksSlideParameters#taskStatuses */
		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		/** @see TasksSlide.TasksSlideParameters#baselineRelation */
		public void setBaselineRelation(List<EBaselineRelation> baselineRelations) {
			this.baselineRelation = baselineRelations;
		}

		/** @see TasksSlide.TasksSlideParameters#taskTags */
		public List<String> getTaskTags() {
			return taskTags;
		}

		/** @see TasksSlide.TasksSlideParameters#taskTags */
		public void setTaskTags(List<String> taskTags) {
			this.taskTags = taskTags;
		}
	}

	/**
	 * Render data for the tasks slide: the tasks found, the owning project or alias and the
	 * comments.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TasksSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/** Property name constants of the json data */
		private static final String PROPERTY_COMMENTS = "comments";
		/**
		 * The JSON name differs from the creator parameter name projectId; Jackson binds by this
		 * constant, not by the Java name.
		 */
		private static final String PROPERTY_PROJECT_OR_ALIAS = "projectOrAlias";
		private static final String PROPERTY_TASKS = "tasks";

		/** The {@link Task} objects to show on the slide */
		@JsonProperty(PROPERTY_TASKS)
		private List<Task> tasks;

		/** The project or alias that owns the tasks */
		@JsonProperty(PROPERTY_PROJECT_OR_ALIAS)
		private String projectOrAlias;

		/** The comments on the slide */
		@JsonProperty(PROPERTY_COMMENTS)
		private List<SlideCommentRenderData> comments;

		@JsonCreator
		public TasksSlideResult(
				@JsonProperty(PROPERTY_TASKS) List<Task> tasks,
				@JsonProperty(PROPERTY_PROJECT_OR_ALIAS) String projectId,
				@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments) {
			this.tasks = tasks;
			// The value may be an alias rather than a real project id, and is kept as the raw
			// string.
			this.projectOrAlias = projectId;
			this.comments = comments;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

		public List<Task> getTasks() {
			return tasks;
		}

		/** @see TasksSlideResult#projectOrAlias */
		public PublicProjectId getProjectId() {
			// Both null and an empty string mean no project, so callers must handle a null result.
			if (StringUtils.isEmpty(projectOrAlias)) {
				return null;
			}

			return new PublicProjectId(projectOrAlias);
		}
	}

	/**
	 * Relation of a task to the baseline, used to filter tasks.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EBaselineRelation {

		/**
		 * Readable names are display labels; the constant names are what gets stored in slide
		 * parameters, so renaming a constant breaks saved data.
		 */
		BEFORE("Before baseline"), AFTER("After baseline");

		private final String readableName;

		EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		public String getReadableName() {
			return this.readableName;
		}

	}
}
