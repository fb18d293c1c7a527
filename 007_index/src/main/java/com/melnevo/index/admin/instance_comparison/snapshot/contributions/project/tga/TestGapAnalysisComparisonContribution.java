/*
 * Collects test gap and method execution assessments into a serializable snapshot value that
 * exposes three comparison values under display keys. A Builder adds per-state counts from TGA
 * assessments to one enum counter set and counts from execution-only assessments to another. When
 * detail mode is on, it also forwards each assessment to a shared detail contribution. build
 * copies the test gap counts, turns the execution counts into a percentage rounded to one decimal,
 * and passes the trend and the detail through. Each assessment is checked to hold only the states
 * allowed for its kind before anything is counted.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.CounterSetInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.KeyValueInstanceComparisonValueBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.io.Serial;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Computes test gap analysis metrics for a comparison snapshot.
 * <p>
 * The test gap count map contains the amount of all test gap states.
 */
@IndexValueClass
public class TestGapAnalysisComparisonContribution extends ProjectComparisonContributionBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * States allowed in assessments passed to addTgaAssessment; package-visible so other code in
	 * this package can use the same list.
	 */
	static final List<ETestGapState> EXPECTED_TEST_GAP_COUNT_STATES = ETgaAssessmentType.TEST_GAP.getTestGapStates();

	private static final String TEST_GAP_COUNT_PROPERTY = "testGapCount";
	private static final String TOTAL_METHOD_EXECUTION_PROPERTY = "totalMethodExecution";
	private static final String DETAIL_PROPERTY = "detail";
	private static final String TEST_GAP_TREND_PROPERTY = "testGapTrend";

	/** Principal value key used by {@link TestGapAnalysisComparisonContribution}. */
	public static final String TGA_KEY = "30 days TGA";

	/** Principal value key used by {@link TestGapAnalysisComparisonContribution}. */
	public static final String TGA_TREND_KEY = "Biggest deviation in 30 day TGA trend";

	/** Principal value key used by {@link TestGapAnalysisComparisonContribution}. */
	public static final String EXECUTED_METHODS_KEY = "Executed methods";

	@JsonProperty(TEST_GAP_COUNT_PROPERTY)
	private final CounterSet<ETestGapState> testGapCount;

	@JsonProperty(TOTAL_METHOD_EXECUTION_PROPERTY)
	private final double totalMethodExecutionPercentage;

	@JsonProperty(TEST_GAP_TREND_PROPERTY)
	private final TgaTrend testGapTrend;

	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable TestGapAnalysisComparisonDetailContribution detailContribution;

	@JsonCreator
	TestGapAnalysisComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(TEST_GAP_COUNT_PROPERTY) CounterSet<ETestGapState> testGapCount,
			@JsonProperty(TOTAL_METHOD_EXECUTION_PROPERTY) double totalMethodExecutionPercentage,
			@JsonProperty(TEST_GAP_TREND_PROPERTY) TgaTrend testGapTrend,
			@JsonProperty(DETAIL_PROPERTY) @Nullable TestGapAnalysisComparisonDetailContribution detailContribution) {
		super(contributor, project);
		this.testGapCount = testGapCount;
		this.totalMethodExecutionPercentage = totalMethodExecutionPercentage;
		this.testGapTrend = testGapTrend;
		this.detailContribution = detailContribution;
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues() {
		// Map.ofEntries returns an immutable map and rejects duplicate keys, which is fine here
		// because the three keys are distinct constants.
		return Map.ofEntries(getTestGapCountEntry(), getMethodExecutionPercentageEntry(), getTestGapTrendEntry());
	}

	private Map.Entry<String, IInstanceComparisonValue> getTestGapCountEntry() {
		// The detail contribution is passed along and stores test gap assessments under this same
		// TGA_KEY, so detailed values for this entry can be found. Each state is labelled with its
		// lower-cased short description.
		return Map.entry(TGA_KEY, new CounterSetInstanceComparisonValue<>(TGA_KEY, testGapCount, detailContribution,
				KeyValueInstanceComparisonValueBase.noImprovement(),
				TestGapAnalysisComparisonContribution::getTestGapStateDescription));
	}

	private Map.Entry<String, IInstanceComparisonValue> getMethodExecutionPercentageEntry() {
		// The English locale keeps the decimal separator a dot whatever the default locale is, so
		// 42.5 is shown as "42.5%".
		return Map.entry(EXECUTED_METHODS_KEY,
				new NumberInstanceComparisonValue(EXECUTED_METHODS_KEY, totalMethodExecutionPercentage,
						detailContribution, KeyValueInstanceComparisonValueBase.noImprovement(), null,
						n -> String.format(Locale.ENGLISH, "%.1f%%", n.doubleValue())));
	}

	private Map.Entry<String, TgaTrendInstanceComparisonValue> getTestGapTrendEntry() {
		// The trend entry gets no detail contribution, unlike the two entries above.
		return Map.entry(TGA_TREND_KEY, new TgaTrendInstanceComparisonValue(TGA_TREND_KEY, testGapTrend));
	}

	static String getTestGapStateDescription(ETestGapState testGapState) {
		// Lower-casing with a fixed locale avoids locale-dependent case mapping, such as the
		// dotless i in Turkish.
		return testGapState.getShortDescription().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Create new builder for this object, covering all test gap counts and 30-day TGA support. If
	 * {@code detailed} is {@code true}, all executed methods are collected as well.
	 */
	public static Builder builder(boolean detailed, CommitDescriptor endCommit) {
		// With detailed set to true, endCommit must not be null or the Builder constructor
		// assertion fails; with false it is ignored.
		return new Builder(detailed, endCommit);
	}

	/** Builder for {@link TestGapAnalysisComparisonContribution}. */
	public static class Builder {

		/**
		 * Both counter sets accumulate across repeated add calls rather than being replaced.
		 */
		private final CounterSet<ETestGapState> testGapCount = CounterSet.forEnum(ETestGapState.class);
		private final CounterSet<ETestGapState> methodExecutionCount = CounterSet.forEnum(ETestGapState.class);
		/**
		 * Stays null if setTgaTrend is never called, and build passes it on unchanged.
		 */
		private TgaTrend tgaTrend;
		private final TestGapAnalysisComparisonDetailContribution detailContribution;

		private Builder(boolean detailed, CommitDescriptor endCommit) {
			if (detailed) {
				// The null check runs only in detailed mode, because only the detail contribution
				// needs the end commit.
				CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", "endCommit"));
				this.detailContribution = new TestGapAnalysisComparisonDetailContribution(endCommit);
			} else {
				this.detailContribution = null;
			}
		}

		/** Aggregates the data of the given TGA assessment. */
		public Builder addTgaAssessment(@NonNull AssessedTgaData tgaData) {
			CCSMAssert.isNotNull(tgaData, () -> String.format("Expected \"%s\" to be not null", "tgaData"));
			// The state check runs before counting, so a rejected assessment leaves the totals and
			// the detail untouched.
			assertOnlyExpectedStates(tgaData, EXPECTED_TEST_GAP_COUNT_STATES);
			testGapCount.add(TgaAggregationUtils.countStates(tgaData));
			if (detailContribution != null) {
				detailContribution.addTgaAssessment(tgaData);
			}
			return this;
		}

		/**
		 * Extracts metrics about executed methods from the given TGA assessment data. Note that the TGA data for method
		 * execution contains either {@link ETestGapState#EXECUTED} or {@link ETestGapState#NOT_EXECUTED}.
		 */
		public Builder addExecutionAssessment(@NonNull AssessedTgaData executionData) {
			CCSMAssert.isNotNull(executionData, () -> String.format("Expected \"%s\" to be not null", "executionData"));
			// Execution-only data may hold only these two states; anything else fails the
			// assertion.
			assertOnlyExpectedStates(executionData, List.of(ETestGapState.EXECUTED, ETestGapState.NOT_EXECUTED));
			methodExecutionCount.add(TgaAggregationUtils.countStates(executionData));
			if (detailContribution != null) {
				detailContribution.addExecutionAssessment(executionData);
			}
			return this;
		}

		/** Sets the corresponding {@link TgaTrend}. */
		public Builder setTgaTrend(@NonNull TgaTrend tgaTrend) {
			CCSMAssert.isNotNull(tgaTrend, () -> String.format("Expected \"%s\" to be not null", "tgaTrend"));
			this.tgaTrend = tgaTrend;
			return this;
		}

		/**
		 * Creates the {@link TestGapAnalysisComparisonContribution} for the given contributor id and MelnevoProject
		 * name.
		 */
		public TestGapAnalysisComparisonContribution build(@NonNull String contributor,
				@NonNull String project) {
			// Copies the counts into a fresh counter set so the built contribution does not hold
			// the builder's own set. The detail contribution, by contrast, is passed as the same
			// instance, so later add calls on this builder still reach it.
			CounterSet<ETestGapState> testGapCountCopy = CounterSet.forEnum(ETestGapState.class);
			testGapCountCopy.add(testGapCount);
			return new TestGapAnalysisComparisonContribution(contributor, project, testGapCountCopy,
					computeMethodExecutionPercentage(methodExecutionCount), tgaTrend, detailContribution);
		}

		private static double computeMethodExecutionPercentage(CounterSet<ETestGapState> methodExecutionCount) {
			double methodExecutionRatio = TgaAggregationUtils.calculateRatio(ETgaAssessmentType.EXECUTION_ONLY,
					methodExecutionCount);
			// Scales the ratio to tenths of a percent, rounds, then divides by ten. For example, a
			// ratio of 0.12345 becomes 123.45, rounds to 123 and yields 12.3.
			return Math.round(methodExecutionRatio * 1000d) / 10.0f;
		}
	}

	private static void assertOnlyExpectedStates(AssessedTgaData tgaData, Collection<ETestGapState> expectedStates) {
		// Collects the distinct states of all methods, so each state appears once whatever the
		// method count is.
		EnumSet<ETestGapState> actualStates = tgaData.getMethods().stream()
				.map(AssessedTgaData.AssessedMethodData::getTestGapState)
				.collect(Collectors.toCollection(() -> EnumSet.noneOf(ETestGapState.class)));
		assertOnlyExpectedStates(actualStates, expectedStates);
	}

	static void assertOnlyExpectedStates(Collection<ETestGapState> actualStates,
			Collection<ETestGapState> expectedStates) {
		// An assessment with no methods gives an empty state set, which containsAll accepts, so
		// empty input always passes.
		CCSMAssert.isTrue(expectedStates.containsAll(actualStates),
				() -> String.format("Expected tga states to only contain %s, but was: %s", expectedStates, actualStates));
	}

}
