package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Selects a maximally diverse subset of tests via farthest-first traversal: starting from the alphabetically
 * first test, each subsequent pick is the test whose mean distance to all already-selected tests is largest.
 *
 * <p>
 * When {@code useExecutionTimeNormalization} is on, this normalized mean is then divided by the test's
 * execution time (plus one), giving a cost-aware variant of the method and penalizing tests which are
 * slow to run and therefore expensive per selected test.
 */
public class GreedyDiverseTestRanker {

	private final Map<UniformPath, float[]> embeddingsByPath;
	private final Map<UniformPath, Long> executionTimesByPath;
	private final EEmbeddingDistanceMetric distanceMetric;
	private final boolean useExecutionTimeNormalization;

	public GreedyDiverseTestRanker(Map<UniformPath, float[]> embeddingsByPath,
			Map<UniformPath, Long> executionTimesByPath, EEmbeddingDistanceMetric distanceMetric,
			boolean useExecutionTimeNormalization) {
		this.embeddingsByPath = embeddingsByPath;
		this.executionTimesByPath = executionTimesByPath;
		this.distanceMetric = distanceMetric;
		this.useExecutionTimeNormalization = useExecutionTimeNormalization;
	}

	/**
	 * Produces a diversity-based ranking of all tests in farthest-first order.
	 *
	 * @return ordered list of test paths
	 */
	public List<UniformPath> rank() {
		List<UniformPath> result = new ArrayList<>(embeddingsByPath.size());
		// The TreeSet fixes both the seed, which is the smallest path, and the iteration order, so
		// ties go to the smallest path and the ranking is deterministic.
		TreeSet<UniformPath> remaining = new TreeSet<>(embeddingsByPath.keySet());
		if (remaining.isEmpty()) {
			return result;
		}

		UniformPath seed = remaining.first();
		result.add(seed);
		remaining.remove(seed);

		// Holds, per remaining candidate, the sum of distances to every selected test; dividing by
		// the selected count gives the mean without recomputing all pairs each round.
		Map<UniformPath, Double> sumDistanceToSelected = HashMap.newHashMap(remaining.size());
		for (UniformPath candidate : remaining) {
			sumDistanceToSelected.put(candidate,
					distanceMetric.computeDistance(embeddingsByPath.get(seed), embeddingsByPath.get(candidate)));
		}

		while (!remaining.isEmpty()) {
			// result.size() is the number of selected tests, so it is at least 1 here and the mean
			// division never divides by zero.
			UniformPath nextSelected = pickNextSelected(remaining, sumDistanceToSelected, result.size());
			result.add(nextSelected);
			remaining.remove(nextSelected);
			updateRunningSums(remaining, sumDistanceToSelected, nextSelected);
		}
		return result;
	}

	private UniformPath pickNextSelected(TreeSet<UniformPath> remaining,
			Map<UniformPath, Double> sumDistanceToSelected, int selectedCount) {
		UniformPath bestCandidate = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (UniformPath candidate : remaining) {
			// A NaN sum makes every comparison false, so a candidate with NaN is never picked; if
			// all are NaN, bestCandidate stays null.
			double score = sumDistanceToSelected.get(candidate) / selectedCount;
			if (useExecutionTimeNormalization) {
				// Adding one keeps a missing or zero execution time from dividing by zero; for
				// example a mean of 0.8 with 3 time units scores 0.8 / 4 = 0.2.
				score /= (double) (executionTimesByPath.getOrDefault(candidate, 0L) + 1L);
			}
			// Strict comparison keeps the first candidate in path order on ties.
			if (score > bestScore) {
				bestScore = score;
				bestCandidate = candidate;
			}
		}
		if (bestCandidate == null) {
			throw new IllegalStateException(
					"All candidate diversity scores are NaN. At least one embedding vector contains NaN; check the embedding provider response.");
		}
		return bestCandidate;
	}

	private void updateRunningSums(TreeSet<UniformPath> remaining,
			Map<UniformPath, Double> sumDistanceToSelected, UniformPath newlySelected) {
		float[] newlySelectedEmbedding = embeddingsByPath.get(newlySelected);
		for (UniformPath candidate : remaining) {
			double additionalDistance = distanceMetric.computeDistance(newlySelectedEmbedding,
					embeddingsByPath.get(candidate));
			// Adds one distance per round, so after k selections each sum covers exactly k
			// selected tests.
			sumDistanceToSelected.merge(candidate, additionalDistance, Double::sum);
		}
	}
}
