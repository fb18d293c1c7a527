package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Baseline ranker which simply shuffles the candidate tests randomly, effectively acting as a control
 * sample which selection strategies should beat.
 */
public class RandomBaselineTestRanker {

	private final Collection<UniformPath> candidatePaths;
	private final @Nullable Long seed;

	/**
	 * @param candidatePaths test paths to rank
	 * @param seed seed for reproducibility; if {@code null}, the shuffle is non-deterministic.
	 */
	public RandomBaselineTestRanker(Collection<UniformPath> candidatePaths, @Nullable Long seed) {
		this.candidatePaths = candidatePaths;
		this.seed = seed;
	}

	/**
	 * Returns the candidate tests in a uniformly shuffled order.
	 *
	 * @return ordered list of test paths
	 */
	public List<UniformPath> rank() {
		// Sorting and deduplicating through the TreeSet before shuffling makes a given seed give
		// the same order whatever the input collection's order or duplicates.
		List<UniformPath> result = new ArrayList<>(new TreeSet<>(candidatePaths));
		Random random;
		// Without a seed, each call yields a different order.
		if (seed == null) {
			random = new Random();
		} else {
			random = new Random(seed);
		}
		Collections.shuffle(result, random);
		return result;
	}
}
