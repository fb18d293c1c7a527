/*
 * Holds a test gap trend as a Jackson-serializable value: a baseline, an end commit and a list of
 * elements, each pairing a timestamp with counts per test gap state. Both @JsonCreator
 * constructors assert their non-primitive arguments are non-null, so JSON that lacks the end
 * commit, the elements or an element's counts fails through CCSMAssert instead of producing a
 * partial object. TgaTrendElement.of builds an element from a TgaTrendComputer entry: it first
 * checks the entry's states against the expected set, then copies the counts into an enum-keyed
 * CounterSet.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.trend.TgaTrendComputer;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wrapper class for the test gap trend.
 */
@IndexValueClass
public class TgaTrend implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These constants name the JSON properties on both the fields and the creator parameters, so
	 * one edit keeps writing and reading in step; changing a value changes the stored JSON format.
	 */
	private static final String TREND_ELEMENTS_PROPERTY = "elements";
	private static final String END_COMMIT_PROPERTY = "endCommit";
	private static final String BASELINE_PROPERTY = "baseline";

	@JsonProperty(BASELINE_PROPERTY)
	private final long baseline;

	@JsonProperty(END_COMMIT_PROPERTY)
	private final @NonNull CommitDescriptor endCommit;

	@JsonProperty(TREND_ELEMENTS_PROPERTY)
	private final @NonNull List<TgaTrendElement> trendElements;

	@JsonCreator
	TgaTrend(@JsonProperty(BASELINE_PROPERTY) long baseline,
			@JsonProperty(END_COMMIT_PROPERTY) @NonNull CommitDescriptor endCommit,
			@JsonProperty(TREND_ELEMENTS_PROPERTY) @NonNull List<TgaTrendElement> trendElements) {
		// The message is built by a supplier, so String.format runs only when the assertion fails.
		CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", END_COMMIT_PROPERTY));
		CCSMAssert.isNotNull(trendElements,
				() -> String.format("Expected \"%s\" to be not null", TREND_ELEMENTS_PROPERTY));
		this.baseline = baseline;
		this.endCommit = endCommit;
		// The list is stored as given; the unmodifiable wrapping happens only in the getter.
		this.trendElements = trendElements;
	}

	public long getBaseline() {
		return baseline;
	}

	public @NonNull CommitDescriptor getEndCommit() {
		return endCommit;
	}

	public @NonNull UnmodifiableList<TgaTrendElement> getTrendElements() {
		// Callers receive the elements typed as UnmodifiableList through
		// CollectionUtils.asUnmodifiable rather than the raw stored list.
		return CollectionUtils.asUnmodifiable(trendElements);
	}

	@Override
	public String toString() {
		return "TgaTrend{" +
				"baseline=" + baseline +
				", endCommit=" + endCommit +
				", trendElements=" + trendElements +
				'}';
	}

	/**
	 * Wrapper class for a single element in the test gap trend.
	 */
	@IndexValueClass
	static class TgaTrendElement implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String TIME_PROPERTY = "time";
		private static final String COUNTS_PROPERTY = "counts";
		@JsonProperty(TIME_PROPERTY)
		private final long timestamp;
		@JsonProperty(COUNTS_PROPERTY)
		private final CounterSet<ETestGapState> counts;

		@JsonCreator
		TgaTrendElement(@JsonProperty(TIME_PROPERTY) long timestamp,
				@JsonProperty(COUNTS_PROPERTY) @NonNull CounterSet<ETestGapState> counts) {
			// Only counts is checked; the timestamp is a primitive and cannot be null.
			CCSMAssert.isNotNull(counts, () -> String.format("Expected \"%s\" to be not null", COUNTS_PROPERTY));
			this.timestamp = timestamp;
			this.counts = counts;
		}

		public static TgaTrendElement of(TgaTrendComputer.@NonNull TgaTrendEntry trendEntry) {
			CCSMAssert.isNotNull(trendEntry,
					() -> String.format("Expected \"%s\" to be not null", "trendEntry"));
			// Entries carrying any state outside EXPECTED_TEST_GAP_COUNT_STATES are rejected here,
			// before their counts are copied.
			TestGapAnalysisComparisonContribution.assertOnlyExpectedStates(trendEntry.counts().keySet(),
					TestGapAnalysisComparisonContribution.EXPECTED_TEST_GAP_COUNT_STATES);

			CounterSet<ETestGapState> counts =
					CounterSet.forEnum(ETestGapState.class);
			// The map's forEach passes each state and its count to counts::inc, so each count is
			// added to the fresh enum-keyed set.
			trendEntry.counts().forEach(counts::inc);
			return new TgaTrendElement(trendEntry.timestamp(), counts);
		}

		public long getTimestamp() {
			return timestamp;
		}

		public CounterSet<ETestGapState> getCounts() {
			return counts;
		}

		@Override
		public String toString() {
			return "TgaTrendElement{" +
					"timestamp=" + timestamp +
					", counts=" + counts +
					'}';
		}
	}
}
