/*
 * Computes how many findings keep a portfolio findings quality goal from being met and turns the
 * goal into an assessment result. The count depends on the goal type. QG2 counts added findings,
 * QG3 also adds findings in changed code, QG4 counts every finding at the end commit, and QG1 and
 * any other type count zero. The goal is met only when that count is zero.
 */
package com.melnevo.service.portfolio;

import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.portfolio.EQualityGoalAssessment;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Determines the assessment result for a {@link PortfolioFindingsQualityGoal}.
 */
public class FindingsQualityGoalAssessment extends PortfolioQualityGoalAssessment<PortfolioFindingsQualityGoal> {

	/**
	 * Written only by runAssessment, so it reads 0, and isGoalMet reports true, until that method
	 * has run.
	 */
	private long nonCompliantFindingsCount;

	public FindingsQualityGoalAssessment(PortfolioFindingsQualityGoal qualityGoal) throws StorageException {
		super(qualityGoal);
	}

	/** Returns the number of findings that keep the quality goal from being met. */
	public long getNonCompliantFindingsCount() {
		return nonCompliantFindingsCount;
	}

	@Override
	protected void runAssessment() {
		FindingDeltaCount findingDelta = qualityGoal.getFindingDeltaCount();
		int numberOfEndFindings = qualityGoal.getNumberOfEndFindings();
		int numberOfAddedFindings = findingDelta.addedFindings();
		int numberOfFindingsInChangedCode = findingDelta.findingsInChangedCode();
		// Example: with 3 added findings, 5 findings in changed code and 40 end findings, QG2
		// gives 3, QG3 gives 8 and QG4 gives 40.
		long numberOfNonCompliantFindings = switch (qualityGoal.getType()) {
		case QG1 -> 0;
		case QG2 -> numberOfAddedFindings;
		case QG3 -> numberOfAddedFindings + numberOfFindingsInChangedCode;
		case QG4 -> numberOfEndFindings;
		default -> 0;
		};

		this.nonCompliantFindingsCount = numberOfNonCompliantFindings;
	}

	@Override
	public EQualityGoalAssessment determineAssessmentResult() throws StorageException {
		// NOT_SET and QG1 are answered directly without the base class; every other type uses the
		// base logic.
		return switch (qualityGoal.getType()) {
		case NOT_SET -> EQualityGoalAssessment.UNKNOWN;
		case QG1 -> EQualityGoalAssessment.CRITERIA_MET;
		default -> super.determineAssessmentResult();
		};
	}

	@Override
	public boolean isGoalMet() {
		return this.nonCompliantFindingsCount == 0;
	}

}
