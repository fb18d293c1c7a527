package com.melnevo.index.portfolio.task_summary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.task.ETaskStatus;

import java.io.Serial;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single cell's data for a {@link TaskSummaryColumn}. Contains the summary by {@link ETaskStatus}, and the total
 * number of created tasks.
 */
@IndexValueClass
public record TaskSummaryCellValue(
		@JsonProperty("numberOfCreated") long numberOfCreated,
		@JsonProperty("summaryByStatus") Map<ETaskStatus, Integer> summaryByStatus
) implements ColumnCellValue {

	/**
	 * Bump on component changes, since values are persisted with the precalculation.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// Type tag matching this cell to task summary columns.
		return EPortfolioColumnType.TASK_SUMMARY;
	}
}
