package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * The aggregated results of a test gap analysis.
 */
@IndexValueClass
public class TgaSummary implements Comparable<TgaSummary>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A comparator for the TGA.
	 * <p>
	 * Compares by the overall ratio of test gaps first, then by the ratio of
	 * untested changed methods and finally by the ratio of untested added methods.
	 */
	private static final Comparator<TgaSummary> TGA_SUMMARY_COMPARATOR =
			Comparator.comparingDouble((TgaSummary tgaSummary) -> tgaSummary.testGapRatio)
					.thenComparing(tgaSummary -> TgaAggregationUtils.calculateUntestedChangedMethodsRatio(tgaSummary.states))
					.thenComparing(tgaSummary -> TgaAggregationUtils.calculateUntestedAddedMethodsRatio(tgaSummary.states));

	private static final String TEST_GAP_RATIO_PROPERTY = "testGapRatio";
	private static final String NUMBER_OF_TEST_GAPS_PROPERTY = "numberOfTestGaps";

	/**
	 * Represents the fraction of test gaps in [0,1].
	 */
	@JsonProperty(TEST_GAP_RATIO_PROPERTY)
	protected final double testGapRatio;

	/**
	 * Represents the number of test gaps. Includes partial test gaps.
	 */
	@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY)
	protected final int numberOfTestGaps;

	@JsonProperty("assessmentType")
	private final ETgaAssessmentType assessmentType;

	@JsonProperty("states")
	private final CounterSet<ETestGapState> states;

	@JsonCreator
	public TgaSummary(@JsonProperty("assessmentType") ETgaAssessmentType assessmentType,
					  @JsonProperty("states") CounterSet<ETestGapState> states) {
		this.assessmentType = assessmentType;
		this.states = states;
		// Both derived values are computed once from the states at construction, so they do not
		// follow later changes to the states counter.
		this.testGapRatio = TgaAggregationUtils.calculateRatio(assessmentType, states);
		this.numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
	}

	/**
	 * Summaries without any states are ordered before all others.
	 *
	 * @param o the object to compare to
	 * @return integer result
	 */
	@Override
	public int compareTo(@NonNull TgaSummary o) {
		// An empty summary returns -1 even when compared with another empty summary or with
		// itself, so the ordering is not symmetric for empty summaries.
		if (getTotalStates() == 0) {
			return -1;
		}

		// This check is reached only when this summary is non-empty, so any non-empty summary
		// sorts after an empty one.
		if (o.getTotalStates() == 0) {
			return 1;
		}

		return TGA_SUMMARY_COMPARATOR.compare(this, o);
	}

	public int getTotalStates() {
		return states.getTotal();
	}

	public int getNumberOfTestGaps() {
		return numberOfTestGaps;
	}

	public double getTestGapRatio() {
		return testGapRatio;
	}

	public CounterSet<ETestGapState> getStates() {
		return states;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
