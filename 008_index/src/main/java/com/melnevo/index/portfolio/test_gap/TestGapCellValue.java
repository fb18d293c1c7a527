/*
 * Record holding the test gap summary shown in one test gap portfolio cell, serialized to JSON
 * under the key tgaSummary.
 */
package com.melnevo.index.portfolio.test_gap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.testgap.TgaSummary;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the value of a test gap portfolio column cell.
 *
 * @see TestGapColumn
 */
@IndexValueClass
public record TestGapCellValue(@JsonProperty("tgaSummary") TgaSummary tgaSummary) implements ColumnCellValue {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// The type is fixed and does not depend on the summary, so every cell of this record
		// reports the test gap column type.
		return EPortfolioColumnType.TEST_GAP;
	}
}
