package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.EQualityGoalAssessment;
import com.melnevo.index.portfolio.manual_assessment.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;

import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Assesses the result of a quality goal. */
@SuppressWarnings("unused")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = PortfolioQualityGoalAssessment.class)
@JsonSubTypes({ @JsonSubTypes.Type(FindingsQualityGoalAssessment.class) })
public abstract class PortfolioQualityGoalAssessment<GOAL extends PortfolioQualityGoalBase> {

	/** The target quality goal. */
	@JsonProperty
	protected GOAL qualityGoal;
	/** The determined assessment. May be UNKNOWN, if the goal cannot be assessed. */
	@JsonProperty
	protected EQualityGoalAssessment assessment;
	/**
	 * The manually selected manual assessment referring to the {@link #qualityGoal}.
	 */
	@JsonProperty
	protected @Nullable QualityGoalManualAssessment manualAssessment;

	// Runs the whole assessment during construction, so a subclass's abstract hooks execute before
	// the subclass constructor body and its field initializers have run; they may only rely on
	// state already set here.
	public PortfolioQualityGoalAssessment(GOAL qualityGoal) throws StorageException {
		this.qualityGoal = qualityGoal;
		assessQualityGoal();
	}

	// Order matters: runAssessment must fill subclass state before isGoalMet reads it, and the
	// manual assessment is looked up last, independent of the computed result.
	private void assessQualityGoal() throws StorageException {
		runAssessment();
		assessment = determineAssessmentResult();
		manualAssessment = retrieveSelectedManualAssessment();
	}

	/** Returns the determined assessment; {@link EQualityGoalAssessment#UNKNOWN} if the goal cannot be assessed. */
	public EQualityGoalAssessment getAssessment() {
		return assessment;
	}

	/** Runs the subclass-specific assessment method. */
	protected abstract void runAssessment();

	/**
	 * Determines, if the quality goal is met or not. Implementation differs, depending on the subclass.
	 */
	protected abstract boolean isGoalMet();

	/**
	 * Determine the correct assessment result. If the quality goal cannot be assessed, the assessment is
	 * {@link EQualityGoalAssessment#UNKNOWN}.
	 */
	protected EQualityGoalAssessment determineAssessmentResult() throws StorageException {
		// The goal is only judged while the project is in live analysis; any other analysis state
		// yields UNKNOWN without calling isGoalMet.
		if (qualityGoal.canBeAssessed()) {
			return isGoalMet() ? EQualityGoalAssessment.CRITERIA_MET : EQualityGoalAssessment.CRITERIA_NOT_MET;
		} else {
			return EQualityGoalAssessment.UNKNOWN;
		}
	}

	/** Retrieves the selected manual assessment for the project and to this quality goal. */
	public QualityGoalManualAssessment retrieveSelectedManualAssessment() throws StorageException {
		// The selection is kept per portfolio entry; a goal on the whole project reads the one of
		// the project's default entry, which covers the whole project.
		UUID entryId = PortfolioEntryOption.getDefaultEntryId(qualityGoal.getProjectInfo(),
				qualityGoal.getIndexLayer());
		if (entryId == null) {
			return null;
		}
		PortfolioManualAssessmentIndex manualAssessmentsIndex = qualityGoal.getProjectStorageSystem()
				.openProjectIndex(PortfolioManualAssessmentIndex.class, null);
		return manualAssessmentsIndex.getSelectedManualAssessment(entryId);
	}

}
