/*
 * Pairs a counter of test gap states with an assessment type. From those two inputs it derives a
 * gap ratio and a gap count once, at construction, and both are serialized next to the inputs.
 * Summaries sort by that ratio and then by two finer ratios. Summaries holding no states are
 * placed first.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Holds aggregated test gap information allowing them to be sorted
 *
 * @see #compareTo(TgaSummary) for some further details
 */
public class TgaSummary implements Comparable<TgaSummary> {

	/**
	 * Ties on the main ratio are broken first by the untested changed-methods ratio and then by
	 * the untested added-methods ratio, all in ascending order. Both tie-breakers are recomputed
	 * from the states on every comparison.
	 */
	private static final Comparator<TgaSummary> TGA_SUMMARY_COMPARATOR =
			Comparator.comparingDouble((TgaSummary tgaSummary) -> tgaSummary.testGapRatio)
					.thenComparing(tgaSummary -> TgaAggregationUtils.calculateUntestedChangedMethodsRatio(tgaSummary.states))
					.thenComparing(tgaSummary -> TgaAggregationUtils.calculateUntestedAddedMethodsRatio(tgaSummary.states));

	private static final String TEST_GAP_RATIO_PROPERTY = "testGapRatio";
	private static final String NUMBER_OF_TEST_GAPS_PROPERTY = "numberOfTestGaps";

	/**
	 * Both derived fields are written out under these constant names, next to the assessment type
	 * and the states they were computed from.
	 */
	@JsonProperty(TEST_GAP_RATIO_PROPERTY)
	protected final double testGapRatio;

	@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY)
	protected final int numberOfTestGaps;

	@JsonProperty("assessmentType")
	private final ETgaAssessmentType assessmentType;

	@JsonProperty("states")
	private final CounterSet<ETestGapState> states;

	@JsonCreator
	public TgaSummary(
			@JsonProperty("assessmentType") ETgaAssessmentType assessmentType,
			@JsonProperty("states") CounterSet<ETestGapState> states) {
		this.assessmentType = assessmentType;
		this.states = states;

		// Both derived values are fixed here, so the states counter should not change afterwards
		// or the stored ratio and count go stale.
		this.testGapRatio = TgaAggregationUtils.calculateRatio(assessmentType, states);
		this.numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
	}

	/**
	 * The ordering is defined in a way to ensure that the order is highest TGA coverage on top. A TgaSummary without
	 * any data is considered to have no test gaps.
	 */
	@Override
	public int compareTo(@NonNull TgaSummary o) {
		// A summary whose states total zero sorts before any summary with data. For example, empty
		// against five states gives -1, and empty against empty gives 0.
		if (this.getTotalStates() == 0) {
			return o.getTotalStates() == 0 ? 0 : -1;
		}
		// This is the mirror case: a summary with data compared against an empty one gives 1, so
		// the empty one stays in front.
		if (o.getTotalStates() == 0) {
			return 1;
		}
		// Reached only when both sides have at least one state, so every ratio the comparator
		// reads comes from a non-empty count.
		return TGA_SUMMARY_COMPARATOR.compare(this, o);
	}

	public int getTotalStates() {
		return states.getTotal();
	}

	public int getNumberOfTestGaps() {
		return this.numberOfTestGaps;
	}

	public double getTestGapRatio() {
		return testGapRatio;
	}

	public CounterSet<ETestGapState> getStates() {
		return this.states;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
