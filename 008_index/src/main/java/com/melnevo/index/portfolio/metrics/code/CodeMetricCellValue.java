package com.melnevo.index.portfolio.metrics.code;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single cell's data for a {@link CodeMetricColumn}. Contains the
 * {@link MetricAssessment} from Code Assessment.
 */
@IndexValueClass
public record CodeMetricCellValue(@JsonProperty("metricAssessment") MetricAssessment metricAssessment) implements ColumnCellValue {

	/**
	 * Bump this when the record's components change, since serialized cell values are stored in
	 * the precalculation index.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// Identifies the column kind this cell belongs to, so a cell can be matched to its column
		// type without inspecting the value.
		return EPortfolioColumnType.CODE_METRIC;
	}
}
