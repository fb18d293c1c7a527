/*
 * Fills the manual assessment column of a portfolio row with the assessment that the project's
 * portfolio manual assessment index has selected for the entry's id. It opens the project index on
 * every call and reports LIVE mode, so the cell shows what the index holds when the cell is
 * computed.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentCellValue;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentColumn;
import com.melnevo.index.portfolio.manual_assessment.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;

public class ManualAssessmentColumnHandler
		implements IPortfolioColumnHandler<ManualAssessmentColumn, ManualAssessmentCellValue> {

	@Override
	public Class<ManualAssessmentColumn> columnClass() {
		return ManualAssessmentColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.MANUAL_ASSESSMENT;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ColumnCellResult<ManualAssessmentCellValue> computeCell(ManualAssessmentColumn column,
			ResolvedPortfolioEntry entry) throws StorageException {
		PortfolioManualAssessmentIndex index =
				entry.storageInfo().getProjectStorageSystem().openProjectIndex(PortfolioManualAssessmentIndex.class, null);
		// The selection is keyed by the entry id alone. Whatever the index returns is wrapped in a
		// data cell, so this handler has no not-available path.
		QualityGoalManualAssessment selected = index.getSelectedManualAssessment(entry.entryId());
		return new DataCell<>(new ManualAssessmentCellValue(selected));
	}
}
