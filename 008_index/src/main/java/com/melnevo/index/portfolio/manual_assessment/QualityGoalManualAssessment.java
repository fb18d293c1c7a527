package com.melnevo.index.portfolio.manual_assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.EQualityGoalAssessment;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single manual assessment made by a user including metadata.
 *
 * @param assessment  The {@link EQualityGoalAssessment} of this manual assessment
 * @param createdAt   The unix timestamp in milliseconds when this manual assessment has been created
 * @param startTime   The start time of this manual assessment as unix timestamp in milliseconds
 * @param endTime     The end time of this manual assessment as unix timestamp in milliseconds
 * @param summary     A Short summary
 * @param description A Detailed description
 */
@IndexValueClass(containedInBackup = true)
public record QualityGoalManualAssessment(
		@JsonProperty("assessment") EQualityGoalAssessment assessment,
		@JsonProperty("createdAt") long createdAt,
		@JsonProperty("startTime") long startTime,
		@JsonProperty("endTime") long endTime,
		@JsonProperty("summary") String summary,
		@JsonProperty("description") String description
) implements Serializable {

	/**
	 * Assessments are stored in the index and in backups; changing components or this number makes
	 * existing data unreadable.
	 */
	private static final long serialVersionUID = 1L;
}
