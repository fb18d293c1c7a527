package com.melnevo.index.tracking.algorithm;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class for tracking strategies that match old and new findings based on their context. It does the tracking
 * delta calculation by matching old and new findings to each other. See the implementations for concrete tracking
 * strategies.
 */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/**
	 * Timeout in seconds, read from a system property with 60 as the default.
	 */
	private static final Duration MAX_MATCHING_TIMEOUT = Duration
			.ofSeconds(Integer.getInteger("com.melnevo.findings-tracking.max-match-seconds", 60));

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Performs a matching between old and new findings and returns the matched pairs.
	 */
	protected abstract PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindings,
			UnmodifiableSet<TrackedFindingWithContext> newFindings);

	/**
	 * Calculates a max weight matching using the given weight provider. Runs for at most
	 * {@link #MAX_MATCHING_TIMEOUT}, followed by a greedy matching if the exact one couldn't finish in time.
	 *
	 * @see MaxWeightMatching#calculateMatching(List, List, MaxWeightMatching.IWeightProvider, PairList)
	 */
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> calculateTimeBoundedMatching(
			List<TrackedFindingWithContext> oldFindings,
			List<TrackedFindingWithContext> newFindings,
			MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider) {

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();

		// A one-to-one case needs no search and is paired regardless of its weight.
		if(oldFindings.size() == 1 && newFindings.size() == 1) {
			result.add(oldFindings.get(0), newFindings.get(0));
			return result;
		}

		// We set a timeout and throw an exception to finish if needed.
		// In this case we fall back to a greedy matching that might not be optimal.
		long maxTime = System.currentTimeMillis() + MAX_MATCHING_TIMEOUT.toMillis();
		MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matching =
				new MaxWeightMatching<>() {
					@Override
					protected void updateProgressTick() {
						// The matching calls this tick periodically; throwing is the only way to
						// abort it from inside.
						if (System.currentTimeMillis() > maxTime) {
							throw new MatchingTimeExceededException();
						}
					}
				};

		try {
			matching.calculateMatching(oldFindings, newFindings, weightProvider, result);
		} catch (MatchingTimeExceededException e) {
			LOGGER.warn("Aborted max weight matching due to timeout for " + oldFindings.size()
					+ " old findings and " + newFindings.size() + " new findings. Falling back to greedy heuristic!");
			// The partial result of the aborted search is discarded before the greedy fallback
			// fills it again.
			result.clear();
			matching.greedyMatch(result);
		}
		return result;
	}

	/**
	 * Stop-search exception for {@link #calculateTimeBoundedMatching(List, List, MaxWeightMatching.IWeightProvider)}.
	 */
	private static class MatchingTimeExceededException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Keeps the first pair per old finding id in the input order; later pairs with the same id are
	 * dropped.
	 */
	protected static PairList<TrackedFindingWithContext, TrackedFindingWithContext> removeDuplicateIdsFromMatching(PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedFindings) {
		Set<String> idsInUse = new HashSet<>();
		return trackedFindings.stream().
				filter(findingsPair ->
						idsInUse.add(findingsPair.getFirst().getFinding().getId()) // Only allow pairs whose finding id has not been used yet
				).collect(PairList.toPairList());
	}
}
