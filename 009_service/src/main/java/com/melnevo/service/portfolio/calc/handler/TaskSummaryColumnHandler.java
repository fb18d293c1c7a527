/*
 * Summarises the project's tasks over the window between the timestamps of the entry's baseline
 * and end commits. It reports how many tasks were created in that window and a count by status of
 * the tasks updated in it. All tasks are loaded once from the project task index, and both figures
 * come from that single list.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.task_summary.TaskSummaryCellValue;
import com.melnevo.index.portfolio.task_summary.TaskSummaryColumn;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;
import com.melnevo.service.tasks.TaskSummaryService;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

public class TaskSummaryColumnHandler implements IPortfolioColumnHandler<TaskSummaryColumn, TaskSummaryCellValue> {

	@Override
	public Class<TaskSummaryColumn> columnClass() {
		return TaskSummaryColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.TASK_SUMMARY;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ColumnCellResult<TaskSummaryCellValue> computeCell(TaskSummaryColumn column,
			ResolvedPortfolioEntry entry) throws StorageException {
		TaskIndex taskIndex =
				entry.storageInfo().getProjectStorageSystem().openProjectIndex(TaskIndex.class, null);
		List<Task> allTasks = taskIndex.getAllTasks();
		// Only the commit timestamps bound the window. Whether each edge is inclusive is left to
		// TaskSummaryService, and the same two bounds feed both the creation filter and the update
		// filter.
		long baseline = entry.baselineCommit().getTimestamp();
		long end = entry.endCommit().getTimestamp();
		long numCreated = allTasks.stream().filter(task -> TaskSummaryService.wasCreatedBetween(task, baseline,
				end)).count();
		return new DataCell<>(new TaskSummaryCellValue(numCreated,
				TaskSummaryService.toFilteredStatusCountMap(allTasks,
						task -> TaskSummaryService.wasUpdatedBetween(task, baseline, end))));
	}
}
