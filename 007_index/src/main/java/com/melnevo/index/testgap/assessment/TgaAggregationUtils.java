package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class to aggregate assessed test gap data into state counts and
 * ratios.
 */
public class TgaAggregationUtils {

	/** Count the number of all test gap states */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData assessedTestGapData) {
		return countStates(assessedTestGapData.getMethods());
	}

	/** Count the number of  test gap states */
	public static CounterSet<ETestGapState> countStates(List<AssessedMethodData> methods) {
		return countStates(methods, AssessedMethodData::getTestGapState);
	}

	/** Count the number of states for the given {@link ETgaAssessmentType} */
	public static CounterSet<ETestGapState> countStates(List<AssessedMethodData> methods,
			ETgaAssessmentType assessmentType) {
		return countStates(methods, method -> method.getAssessment().getStateForAssessmentType(assessmentType));
	}

	/** Count the number of all states provided by the {@code stateGetter} */
	public static CounterSet<ETestGapState> countStates(List<AssessedMethodData> methods,
			Function<AssessedMethodData, ETestGapState> stateGetter) {
		return new CounterSet<ETestGapState>(CollectionUtils.map(methods, stateGetter));
	}

	/**
	 * Counts the number of test gaps in the provided
	 * {@link AssessedMethodData} based on the test gap definition below +
	 * untested changes + untested additions
	 */
	public static int countTestGaps(List<AssessedMethodData> assessedTestGapData) {
		CounterSet<ETestGapState> stateCounter = countStates(assessedTestGapData, ETgaAssessmentType.TEST_GAP);
		return countTestGaps(stateCounter);
	}

	/**
	 * Counts the number of test gaps from the provided states counter based on
	 * the test gap definition below: untested changes + untested added
	 */
	public static int countTestGaps(CounterSet<ETestGapState> stateCounter) {
		return stateCounter.getValue(ETestGapState.UNTESTED_ADDITION)
				+ stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
	}

	/** Ratio of untested added methods */
	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_ADDITION, stateCounter);
	}

	/** Ratio of untested changed methods */
	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_CHANGE, stateCounter);
	}

	/** Ratio of the given untested state among all test gaps */
	private static double calculateRatio(ETestGapState untestedState, CounterSet<ETestGapState> stateCounter) {
		// The ratio's base is test gaps only: with 2 untested additions and 3 untested changes,
		// the addition ratio is 2/5 = 0.4.
		double divisor = countTestGaps(stateCounter);
		// With no test gaps the ratio is reported as 0 rather than dividing by zero.
		if (divisor == 0.0) {
			return 0.0;
		}

		return stateCounter.getValue(untestedState) / divisor;
	}

	/**
	 * Calculates the ratio of the provided {@link ETgaAssessmentType}
	 * within the provided {@link AssessedTgaData}
	 */
	public static double calculateRatio(ETgaAssessmentType assessmentType, AssessedTgaData data) {
		return calculateRatio(assessmentType, countStates(data.getMethods(), assessmentType));
	}

	/**
	 * Calculates the ratio of the provided {@link ETgaAssessmentType}
	 */
	public static double calculateRatio(ETgaAssessmentType assessmentType, CounterSet<ETestGapState> stateCounter) {
		double ratioDividend;
		double ratioDivisor;
		if (assessmentType == ETgaAssessmentType.EXECUTION_ONLY) {
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			// Execution only is executed methods over all counted methods; churn is test gaps over
			// all counted methods.
			ratioDivisor = stateCounter.getTotal();
		} else if (assessmentType == ETgaAssessmentType.CHURN) {
			ratioDividend = countTestGaps(stateCounter);
			ratioDivisor = stateCounter.getTotal();
		} else {
			ratioDividend = countTestGaps(stateCounter);
			// For test gaps the base is only changed methods, so unchanged ones do not dilute it:
			// 1 gap and 3 tested churn give 1/4 = 0.25.
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}

		// An empty counter, or one without any relevant state, yields 0 instead of NaN.
		if (ratioDivisor == 0.0) {
			return 0.0;
		}

		return ratioDividend / ratioDivisor;
	}

	/**
	 * Formats the test gap count, ratio and state counts as a readable string.
	 */
	public static String getTestGapsFormatted(CounterSet<ETestGapState> testGapStates) {
		StringBuilder builder = new StringBuilder();
		int testGaps = countTestGaps(testGapStates);
		builder.append(testGaps).append(" Test Gap");
		if (testGaps != 1) {
			builder.append("s");
		}
		builder.append(" (").append(StringUtils.formatAsPercentage(calculateRatio(ETgaAssessmentType.TEST_GAP, testGapStates)))
				.append(")");
		// The per-state breakdown is left out only when the counter is empty; zero counts are
		// still printed otherwise.
		if (!testGapStates.isEmpty()) {
			builder.append(" ");
			builder.append("tested changes: ").append(testGapStates.getValue(ETestGapState.TESTED_CHURN)).append("|");
			builder.append("untested changes: ").append(testGapStates.getValue(ETestGapState.UNTESTED_CHANGE))
					.append("|");
			builder.append("untested additions: ").append(testGapStates.getValue(ETestGapState.UNTESTED_ADDITION));
		}
		return builder.toString();
	}
}
