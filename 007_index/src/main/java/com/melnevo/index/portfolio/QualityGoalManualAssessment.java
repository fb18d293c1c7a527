/*
 * Serializable value recording one manual quality-goal assessment of a project: the verdict, its
 * creation time, the time span it covers, a summary and a description. Jackson builds it through
 * the annotated constructor. Only the verdict and the creation time have getters, and
 * PortfolioManualAssessmentIndex uses the creation time as the storage key of each assessment.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a user-selected AssessmentInfo for a project.
 */
@IndexValueClass(containedInBackup = true)
public class QualityGoalManualAssessment implements Serializable {

	@JsonProperty
	protected EQualityGoalAssessment assessment;

	/**
	 * PortfolioManualAssessmentIndex compares this protected field directly against the selected
	 * assessment, so two assessments with the same creation time share one key and one replaces
	 * the other.
	 */
	@JsonProperty("createdAt")
	protected long createdAt;

	@JsonProperty("startTime")
	private long startTime;

	@JsonProperty("endTime")
	private long endTime;

	@JsonProperty("summary")
	private String summary;

	@JsonProperty("description")
	private String description;

	/** Constructor. */
	@JsonCreator
	public QualityGoalManualAssessment(@JsonProperty("assessment") EQualityGoalAssessment assessment,
									   @JsonProperty("createdAt") long createdAt,
									   @JsonProperty("startTime") long startTime,
									   @JsonProperty("endTime") long endTime,
									   @JsonProperty("summary") String summary,
									   @JsonProperty("description") String description) {
		this.createdAt = createdAt;
		this.assessment = assessment;
		this.startTime = startTime;
		this.endTime = endTime;
		this.summary = summary;
		this.description = description;
	}

	public EQualityGoalAssessment getAssessment() {
		return assessment;
	}

	public long getCreatedAt() {
		return createdAt;
	}
}
