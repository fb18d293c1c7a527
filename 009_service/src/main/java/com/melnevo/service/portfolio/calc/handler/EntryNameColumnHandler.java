/*
 * Fills the entry name column of a portfolio row straight from the resolved entry's name. It needs
 * no storage access, has no not-available case and reports LIVE as its calculation mode.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.metadata.EntryNameCellValue;
import com.melnevo.index.portfolio.metadata.EntryNameColumn;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

public class EntryNameColumnHandler implements IPortfolioColumnHandler<EntryNameColumn, EntryNameCellValue> {

	@Override
	public Class<EntryNameColumn> columnClass() {
		return EntryNameColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.ENTRY_NAME;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ColumnCellResult<EntryNameCellValue> computeCell(EntryNameColumn column, ResolvedPortfolioEntry entry) {
		// The name is wrapped unchanged, so whatever name the entry resolved to becomes the cell
		// value and every entry yields a data cell.
		return new DataCell<>(new EntryNameCellValue(entry.entryName()));
	}
}
