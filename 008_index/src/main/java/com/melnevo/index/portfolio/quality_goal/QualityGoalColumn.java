/*
 * Defines a portfolio overview column that shows quality goal results, with a flag controlling
 * whether the assessment is displayed.
 */
package com.melnevo.index.portfolio.quality_goal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A portfolio overview column that displays assessments and finding counts for
 * a {@link com.melnevo.index.portfolio.EQualityGoal}.
 */
@IndexValueClass(containedInBackup = true)
public record QualityGoalColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title,
		@JsonProperty("showAssessment") boolean showAssessment
)
		implements PortfolioOverviewColumn {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public PortfolioOverviewColumn withoutDisplayAttributes() {
		// Only the title is cleared; showAssessment is carried over, so two columns that differ in
		// that flag still differ after stripping.
		return new QualityGoalColumn(id, "", showAssessment);
	}
}
