/*
 * Compares the test gap trends of two instances and reports their largest mismatch.
 * computeDifference first orients the two element lists so one is always the local side.
 * computeMaximumDeviation then matches the lists by timestamp and keeps the pair whose per-state
 * differences sum to the most. A diff entry is built with readable text in both directions and a
 * flag saying whether every state stays within the deviation accepted for the key. No entry is
 * produced when the other value is null, of another type (which is logged), has no overlapping
 * timestamps, or matches exactly.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.testgap.ETestGapState;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;

final class TgaTrendInstanceComparisonValue implements IInstanceComparisonValue {

	private static final Logger LOGGER = LogManager.getLogger();
	private final String key;
	private final TgaTrend testGapTrend;

	TgaTrendInstanceComparisonValue(String key, TgaTrend testGapTrend) {
		this.key = key;
		this.testGapTrend = testGapTrend;
	}

	@Override
	public Optional<PredefinedImprovedInstanceComparisonDiffEntry> computeDifference(@Nullable IInstanceComparisonValue other, boolean selfIsLocal,
			InstanceComparisonContributionBase.ComparisonContext context) {
		if (other == null) {
			return Optional.empty();
		}
		if (other instanceof TgaTrendInstanceComparisonValue) {
			TgaTrendInstanceComparisonValue otherTgaTrend = (TgaTrendInstanceComparisonValue) other;
			List<TgaTrend.TgaTrendElement> localTrend = this.testGapTrend.getTrendElements();
			List<TgaTrend.TgaTrendElement> remoteTrend = otherTgaTrend.testGapTrend.getTrendElements();
			// The deviation and its text are computed as local minus remote, so without this swap
			// the signs would flip whenever this value is the remote one.
			if (!selfIsLocal) {
				// swap to make sure localTrend is the trend from the local instance
				List<TgaTrend.TgaTrendElement> tmp = localTrend;
				localTrend = remoteTrend;
				remoteTrend = tmp;
			}

			TgaDifference tgaDifference = computeMaximumDeviation(localTrend, remoteTrend);
			// A null result means no timestamp had elements on both sides; a total of zero means
			// every state's counts match.
			if (tgaDifference != null && tgaDifference.getAbsoluteDeviation() != 0) {
				double acceptedDeviation = context.getAcceptedComparisonDeviation(key);
				boolean withinAcceptedDeviation = true;
				// The flags are combined with &=, so one state outside the accepted deviation
				// marks the whole entry as outside.
				for (TgaDifference.Deviation deviation : tgaDifference.deviation.values()) {
					int local = deviation.local;
					int remote = deviation.remote;
					withinAcceptedDeviation &= IInstanceComparisonValue.isWithinAcceptedDeviation(local, remote,
							acceptedDeviation);
				}

				// The second text comes from the inverted difference, which swaps local and remote
				// counts for the other viewpoint.
				return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key,
						toHumanReadable(tgaDifference), toHumanReadable(tgaDifference.inverse()),
						InstanceComparisonDiffEntryExamples.EMPTY, false, withinAcceptedDeviation));
			}

			return Optional.empty();
		}

		LOGGER.warn("Received unsupported other instance ({}: {}) for test gap trend, that cannot be compared with this instance.",
				other.getClass(), other);
		return Optional.empty();
	}

	@Override
	public @Nullable IDetailedInstanceComparisonContribution getDetails() {
		return null;
	}

	@Override
	public String getValueHumanReadable() {
		// The counts of all elements are summed into one set, e.g. {X:2} and {X:3, Y:1} give {X:5,
		// Y:1}; each reduce step builds a new CounterSet, so the elements' own sets are never
		// modified.
		return testGapTrend.getTrendElements().stream()
				.map(TgaTrend.TgaTrendElement::getCounts)
				.reduce(new CounterSet<>(), (first, second) -> {
					CounterSet<ETestGapState> counterSet = new CounterSet<>();
					counterSet.add(first);
					counterSet.add(second);
					return counterSet;
				}).toString();
	}

	private static String toHumanReadable(TgaDifference tgaDifference) {
		StringJoiner changePerState = new StringJoiner(", ");
		// Each expected state is printed; a state missing from the difference shows as
		// Deviation.ZERO, i.e. "0% (0)".
		for (ETestGapState state : TestGapAnalysisComparisonContribution.EXPECTED_TEST_GAP_COUNT_STATES) {
			TgaDifference.Deviation deviation = tgaDifference.deviation().getOrDefault(state, TgaDifference.Deviation.ZERO);
			// For example, local 12 and remote 10 give relative (12/10 - 1) * 100 = 20 and
			// absolute 2, printed as "20% (2)" followed by the state description; remote 0 with a
			// nonzero local count prints "NaN%".
			changePerState.add(
					String.format("%.0f%% (%d) %s", deviation.relative(), deviation.absolute(),
							TestGapAnalysisComparisonContribution.getTestGapStateDescription(state)));
		}
		return changePerState + " (at " + DateTimeUtils.getUiFormattedDateString(tgaDifference.timestamp()) + ")";
	}

	/**
	 * Computes the maximum deviation between the {@link TgaTrend.TgaTrendElement}'s from the local and remote instance by matching the elements on their timestamp.
	 */
	private static TgaDifference computeMaximumDeviation(List<TgaTrend.TgaTrendElement> localTrend,
			List<TgaTrend.TgaTrendElement> remoteTrend) {
		Comparator<TgaTrend.TgaTrendElement> byTimestamp = Comparator.comparingLong(TgaTrend.TgaTrendElement::getTimestamp);
		// The sets are ordered by timestamp alone, so when a trend has two elements with the same
		// timestamp, only the first one added is kept.
		NavigableSet<TgaTrend.TgaTrendElement> local = new TreeSet<>(byTimestamp);
		local.addAll(localTrend);
		NavigableSet<TgaTrend.TgaTrendElement> remote = new TreeSet<>(byTimestamp);
		remote.addAll(remoteTrend);

		TgaDifference result = null;

		// Iterating over all timestamps from both sides, to make sure we check each local timestamp as well as each remote
		// timestamp. For each timestamp, the latest element at or before it is taken from each side.
		for (TgaTrend.TgaTrendElement element : CollectionUtils.asIterable(CollectionUtils.sortedIterator(local, remote,
				new SortedSet[0]))) {
			// Example: local elements at 10 and 20, remote at 15. At 10 the remote floor is null,
			// so it is skipped; at 15 the pair is (10, 15); at 20 it is (20, 15).
			TgaTrend.TgaTrendElement localElement = local.floor(element);
			TgaTrend.TgaTrendElement remoteElement = remote.floor(element);

			// Only compare where both sides already have an element at or before the iterated timestamp.
			if (localElement != null && remoteElement != null) {
				TgaDifference difference = TgaDifference.between(localElement, remoteElement);
				// The strict comparison keeps the earliest difference when several share the
				// maximum total.
				if (result == null || TgaDifference.MORE_DEVIATION.compare(result, difference) < 0) {
					result = difference;
				}
			}
		}

		return result;
	}

	/**
	 * Holds differences in the test gaps for each state between two instances. The timestamp indicates where the difference occurs
	 * and will be the maximum of either the local or remote timestamp.
	 */
	private record TgaDifference(long timestamp, Map<ETestGapState, TgaDifference.Deviation> deviation) {

		/**
		 * Differences are ranked by the summed absolute per-state differences from
		 * getAbsoluteDeviation.
		 */
		private static final Comparator<TgaDifference> MORE_DEVIATION = Comparator.comparingInt(TgaDifference::getAbsoluteDeviation);

		private int getAbsoluteDeviation() {
			// Each state's signed difference is made absolute before summing, so +3 and -2 give 5
			// rather than 1.
			return deviation.values().stream().mapToInt(Deviation::absolute).map(Math::abs).sum();
		}

		private TgaDifference inverse() {
			return new TgaDifference(this.timestamp,
					deviation.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().inverse())));
		}

		/**
		 * Compute a difference between trend elements from a local and remote instance. A {@link Deviation} is added for
		 * every state present on either side.
		 */
		private static TgaDifference between(TgaTrend.TgaTrendElement local, TgaTrend.TgaTrendElement remote) {
			// The union of both sides' states is used, so a state counted on only one side still
			// gets a deviation.
			EnumSet<ETestGapState> allStates = EnumSet.copyOf(local.getCounts().getKeys());
			allStates.addAll(remote.getCounts().getKeys());

			Map<ETestGapState, Deviation> deviations = new EnumMap<>(ETestGapState.class);
			for (ETestGapState state : allStates) {
				Deviation deviation = Deviation.between(local.getCounts().getValue(state), remote.getCounts().getValue(state));
				deviations.put(state, deviation);
			}

			// The later of the two timestamps is reported as the point where the difference
			// occurs.
			return new TgaDifference(Math.max(local.getTimestamp(), remote.getTimestamp()), deviations);
		}

		private record Deviation(int local, int remote) {

			private static final Deviation ZERO = new Deviation(0, 0);

			private static Deviation between(int local, int remote) {
				return new Deviation(local, remote);
			}

			private int absolute() {
				// This is a signed value, positive when the local instance counts more.
				return local - remote;
			}

			private double relative() {
				// A local count of zero yields 0% even when remote is nonzero; a remote zero with
				// a nonzero local count yields NaN instead of dividing by zero.
				if (local == 0) {
					return 0;
				}
				if (remote == 0) {
					return Double.NaN;
				}
				return ((double) local / (double) remote - 1) * 100;
			}

			/**
			 * Swapping the fields negates absolute() and recomputes relative() from the remote
			 * side.
			 */
			private Deviation inverse() {
				return new Deviation(remote, local);
			}
		}
	}
}
