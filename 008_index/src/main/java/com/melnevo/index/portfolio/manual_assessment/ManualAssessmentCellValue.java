package com.melnevo.index.portfolio.manual_assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The manual assessment a user has made for a portfolio entry and a specific quality goal.
 *
 * @param manualAssessment The {@link QualityGoalManualAssessment} of this cell.
 */
@IndexValueClass
public record ManualAssessmentCellValue(
		@JsonProperty("manualAssessment") @Nullable QualityGoalManualAssessment manualAssessment) implements
		ColumnCellValue {

	/**
	 * Records are serialized through the Java serialization interface, so this version number must
	 * stay fixed while the stored form stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// Constant tag that tells callers which column kind this cell belongs to; a null
		// assessment still reports this type.
		return EPortfolioColumnType.MANUAL_ASSESSMENT;
	}

}
