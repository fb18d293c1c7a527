/*
 * Holds, as a TGA_SUMMARY table value, how many methods fall into each test gap state. create
 * counts the states of the assessed methods under one assessment type and wraps the counts in a
 * TgaSummary. That summary is what gets serialized.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.TgaSummary;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Assess a set of the number of methods in each test gap state
 */
public class TgaAssessment implements ITgaValue {

	private final TgaSummary tgaSummary;

	public TgaAssessment(ETgaAssessmentType assessmentType, CounterSet<ETestGapState> counts) {
		this.tgaSummary = new TgaSummary(assessmentType, counts);
	}

	@Override
	public TgaSummary getSerializableValue() {
		return tgaSummary;
	}

	@Override
	public ETgaFigureType getValueType() {
		return ETgaFigureType.TGA_SUMMARY;
	}

	@Override
	public String toString() {
		return tgaSummary.toString();
	}

	/**
	 * The same method list yields a different summary for each assessment type. The table service
	 * calls this once each for TEST_GAP, EXECUTION_ONLY and CHURN.
	 */
	public static TgaAssessment create(
			ETgaAssessmentType assessmentType,
			List<AssessedTgaData.AssessedMethodData> assessedMethods
	) {
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(assessedMethods, assessmentType);
		return new TgaAssessment(assessmentType, stateCounter);
	}

}
