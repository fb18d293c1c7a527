/*
 * Computes the test gap cell for one path of a portfolio entry. It builds a path request from the
 * entry's path, baseline timestamp, end commit, coverage sources, project and index layer, plus
 * the column's assessment type. The request fetches and assesses the data. That data is then
 * filtered by the column's hide-unchanged setting, counted per test gap state and wrapped as a
 * summary for that assessment type.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.test_gap.TestGapCellValue;
import com.melnevo.index.portfolio.test_gap.TestGapColumn;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

public class TestGapColumnHandler implements IPortfolioColumnHandler<TestGapColumn, TestGapCellValue> {

	@Override
	public Class<TestGapColumn> columnClass() {
		return TestGapColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.TEST_GAP;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ColumnCellResult<TestGapCellValue> computeCell(TestGapColumn column,
			ResolvedPortfolioEntry entry) throws StorageException {
		ETgaAssessmentType assessmentType = column.assessmentType();
		TgaPathRequest request = new TgaPathRequest(
				entry.uniformPath().toString(),
				entry.baselineCommit().getTimestamp(),
				entry.endCommit(),
				buildCoverageParameters(entry.coverageSources()),
				assessmentType,
				entry.projectId(),
				entry.indexLayer()
		);
		AssessedTgaData data = request.fetchAndAssessData();
		// Filtering runs before counting, so the state counts cover only what filterByGrayState
		// keeps for the column's hideUnchangedMethods setting.
		CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(
				data.filterByGrayState(column.hideUnchangedMethods()));
		return new DataCell<>(new TestGapCellValue(new TgaSummary(assessmentType, states)));
	}

	/**
	 * A null source list selects ALL_PARTITIONS. Any other list, including an empty one, is passed
	 * as the second constructor argument along with an empty first list and false, so an empty
	 * list does not fall back to ALL_PARTITIONS.
	 */
	private static CoverageSourceParameterBase buildCoverageParameters(@Nullable List<String> coverageSources) {
		if (coverageSources == null) {
			return CoverageSourceQueryParameters.ALL_PARTITIONS;
		}
		return new CoverageSourceQueryParameters(List.of(), coverageSources, false);
	}
}
