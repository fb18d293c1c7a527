/*
 * Carries one portfolio entry's analysis profile cell: the text shown and a version that may be
 * null; columnType tags each instance with ANALYSIS_PROFILE whatever its fields hold.
 */
package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The analysis profile names for a portfolio entry.
 */
@IndexValueClass
public record AnalysisProfileCellValue(
		@JsonProperty("displayValue") String displayValue,
		@JsonProperty("version") @Nullable Integer version
) implements ColumnCellValue {

	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// Constant, so the type never depends on displayValue or version.
		return EPortfolioColumnType.ANALYSIS_PROFILE;
	}

}
