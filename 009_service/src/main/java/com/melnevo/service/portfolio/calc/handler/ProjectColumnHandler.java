/*
 * Fills the project column of a portfolio row with the string form of the entry's project id.
 * Everything it needs comes from the resolved entry, and it reports LIVE mode.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.metadata.ProjectCellValue;
import com.melnevo.index.portfolio.metadata.ProjectColumn;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

public class ProjectColumnHandler implements IPortfolioColumnHandler<ProjectColumn, ProjectCellValue> {

	@Override
	public Class<ProjectColumn> columnClass() {
		return ProjectColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.PROJECT;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ColumnCellResult<ProjectCellValue> computeCell(ProjectColumn column,
			ResolvedPortfolioEntry entry) {
		// The id is converted with toString, so the cell holds text rather than the id object, and
		// every entry yields a data cell.
		return new DataCell<>(new ProjectCellValue(entry.projectId().toString()));
	}
}
