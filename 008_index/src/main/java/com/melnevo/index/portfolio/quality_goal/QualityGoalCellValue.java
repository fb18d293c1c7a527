/*
 * Holds the data for one cell of a quality goal column: the goal itself, plus an assessment and
 * finding counts that may each be null. columnType ties the value to the QUALITY_GOAL column type,
 * letting consumers match cell values to their column kind.
 */
package com.melnevo.index.portfolio.quality_goal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.portfolio.EQualityGoalAssessment;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A single cell's data for a {@link QualityGoalColumn}. Contains the
 * {@link EQualityGoalAssessment} as well as finding counts, each of which may
 * be unset.
 */
@IndexValueClass
public record QualityGoalCellValue(
		@JsonProperty("qualityGoal") EQualityGoal qualityGoal,
		@JsonProperty("assessment") @Nullable EQualityGoalAssessment assessment,
		@JsonProperty("nonCompliantFindingsCount") @Nullable Long nonCompliantFindingsCount,
		@JsonProperty("numberOfStartFindings") @Nullable Integer numberOfStartFindings,
		@JsonProperty("numberOfEndFindings") @Nullable Integer numberOfEndFindings,
		@JsonProperty("findingDeltaCount") @Nullable FindingDeltaCount findingDeltaCount
) implements ColumnCellValue {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// The type is fixed regardless of field values, so even a cell whose nullable fields are
		// all null still reports QUALITY_GOAL.
		return EPortfolioColumnType.QUALITY_GOAL;
	}
}
