/*
 * Builds a slide that lists a project's tasks. All tasks from the project's task index are
 * narrowed, in this order, by the time of their last status update relative to the report
 * baseline, by the requested statuses and by the requested tags. The remaining tasks are sorted by
 * ascending id and returned together with the project id as text and the rendered slide comments.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.index.quality_report.slides.TasksSlide;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

public class TasksSlideRenderer extends SlideRendererBase<TasksSlide.TasksSlideParameters> {

	public TasksSlideRenderer(SlideRenderContext<TasksSlide.TasksSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public TasksSlide.TasksSlideResult createSlideResult(@Nullable ReportSlideWithRenderData existingSlide)
			throws StorageException {
		IStorageInfo projectAwareStorageInfo =
				renderContext.resolveProjectAndReturnLocalStorageInfo(getParameters().getProjectBranchPath());

		var taskIndex =
				projectAwareStorageInfo.getProjectStorageSystem().openProjectIndex(TaskIndex.class, null);

		List<Task> tasks = taskIndex.getAllTasks();

		tasks = filterTasksByBaselineRelation(tasks, getParameters().getBaselineRelation(),
				getReportProfile().getBaselineWithType().getTimestamp());

		List<ETaskStatus> requestedStatuses = getParameters().getTaskStatuses();

		tasks = TaskUtils.filterTasksByStatus(tasks, new HashSet<>(requestedStatuses));

		// A task is kept only if it has every requested tag, so an empty tag list keeps all tasks.
		tasks = tasks.stream()
				.filter(task -> task.getTags().containsAll(getParameters().getTaskTags()))
				.sorted(Comparator.comparingInt(Task::getId))
				.collect(Collectors.toList());
		return new TasksSlide.TasksSlideResult(tasks, getParameters().getProjectBranchPath().getProjectId().toString(),
				getSlideCommentRenderData(getParameters().getProjectBranchPath(), getParameters().getComments()));
	}

	/**
	 * An empty relation list selects no tasks, and a list as long as the enum keeps all of them.
	 * Otherwise only the first entry decides: BEFORE keeps tasks last updated strictly before the
	 * given timestamp, and AFTER keeps those updated at or after it.
	 */
	private static List<Task> filterTasksByBaselineRelation(List<Task> tasks,
			List<TasksSlide.EBaselineRelation> baselineRelation, long reportTimestamp) {
		if (baselineRelation.isEmpty()) {
			return Collections.emptyList();
		} else if (baselineRelation.size() == TasksSlide.EBaselineRelation.values().length) {
			return tasks;
		}

		return switch (baselineRelation.get(0)) {
			case BEFORE -> tasks.stream().filter(task -> task.getLastStatusUpdate() < reportTimestamp)
					.toList();
			case AFTER -> tasks.stream().filter(task -> task.getLastStatusUpdate() >= reportTimestamp).toList();
		};
	}
}
