/*
 * Builds the quality goal cell for a portfolio entry. It always includes the goal type and, when
 * the column asks for an assessment, adds the findings-based rating and counts between the
 * baseline and end commits. A goal object does the findings work: it is filled first, then read
 * both directly and through an assessment wrapped around it.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.quality_goal.QualityGoalCellValue;
import com.melnevo.index.portfolio.quality_goal.QualityGoalColumn;
import com.melnevo.service.portfolio.FindingsQualityGoalAssessment;
import com.melnevo.service.portfolio.PortfolioFindingsQualityGoal;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;

public class QualityGoalColumnHandler implements IPortfolioColumnHandler<QualityGoalColumn, QualityGoalCellValue> {

	@Override
	public Class<QualityGoalColumn> columnClass() {
		return QualityGoalColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.QUALITY_GOAL;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ColumnCellResult<QualityGoalCellValue> computeCell(QualityGoalColumn column,
			ResolvedPortfolioEntry entry) throws StorageException {
		EQualityGoal goalType = entry.qualityGoal();
		// Without an assessment only the goal type is set and the five other values are null, and
		// no findings are calculated.
		if (!column.showAssessment()) {
			return new DataCell<>(new QualityGoalCellValue(goalType, null,
					null, null, null, null));
		}
		PortfolioFindingsQualityGoal goal = new PortfolioFindingsQualityGoal(entry.projectInfo(), entry.indexLayer(),
				goalType);
		// The findings are calculated before the assessment is created and before any count is
		// read, because both of those read from this goal.
		goal.calculateFindingsInfo(entry.baselineCommit(), entry.endCommit());
		FindingsQualityGoalAssessment assessment = new FindingsQualityGoalAssessment(goal);
		return new DataCell<>(new QualityGoalCellValue(goalType, assessment.getAssessment(),
				assessment.getNonCompliantFindingsCount(), goal.getNumberOfStartFindings(),
				goal.getNumberOfEndFindings(), goal.getFindingDeltaCount()));
	}
}
