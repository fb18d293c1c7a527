/*
 * Checks Diff and MaxWeightMatching with worked cases and with randomized runs compared against
 * simple reference computations. For Diff, the expected delta size is the minimal number of
 * insertions plus deletions, derived from a dynamic-programming longest common subsequence.
 * Positions are signed one-based indices: negative for deletions from the first sequence, positive
 * for insertions from the second. For MaxWeightMatching, the expected total comes from a
 * brute-force search over all assignments of sources to distinct targets, where a source may stay
 * unmatched. Fixed Random seeds make every randomized run repeatable.
 */
package org.solmerio.lib.commons.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the edit script of {@link Diff} and the optimality of {@link MaxWeightMatching}. */
class DiffTest {

	/** Tests {@link Diff#computeDelta}. */
	@Nested
	class EditScript {

		@Test
		void changedElementIsDeletionFollowedByInsertionWithShiftedSignedPositions() {
			// Changing b to x counts as one deletion plus one insertion, not as a substitution,
			// and appending d adds a third edit, so the size is 3.
			Diff.Delta<String> delta = Diff.computeDelta(new String[] { "a", "b", "c" }, new String[] { "a", "x", "c", "d" });
			assertEquals(3, delta.getSize());
			// -(1 + 1): old index 1 deleted; 1 + 1: new index 1 inserted; 3 + 1: new index 3 inserted.
			assertEquals(List.of(-2, 2, 4), List.of(delta.getPosition(0), delta.getPosition(1), delta.getPosition(2)));
			// getT gives the deleted old element for a negative position and the inserted new
			// element for a positive one.
			assertEquals(List.of("b", "x", "d"), List.of(delta.getT(0), delta.getT(1), delta.getT(2)));
		}

		@Test
		void deletionAtFirstIndexKeepsSign() {
			// Deleting index 0 gives -(0 + 1) = -1. The added one is what lets index 0 carry a
			// sign.
			Diff.Delta<String> delta = Diff.computeDelta(List.of("a", "b"), List.of("b"));
			assertEquals(1, delta.getSize());
			assertEquals(-1, delta.getPosition(0));
		}

		@Test
		void sizeIsMinimalEditDistanceAndLimitTruncates() {
			Random random = new Random(42);
			for (int run = 0; run < 2000; run++) {
				List<Integer> a = randomList(random);
				List<Integer> b = randomList(random);
				// Every element outside the common subsequence must be deleted or inserted, so the
				// distance is |a| + |b| - 2 * LCS. For a = [0, 1] and b = [1] that is 2 + 1 - 2 =
				// 1.
				int distance = a.size() + b.size() - 2 * lcsLength(a, b);
				assertEquals(distance, Diff.computeDelta(a, b).getSize(), a + " vs " + b);
				int limit = 1 + random.nextInt(8);
				// With a limit, the size is expected to be capped at the limit and never to exceed
				// the true distance.
				assertEquals(Math.min(distance, limit), Diff.computeDelta(a, b, limit).getSize());
			}
		}

		@Test
		void equatorDecidesEquality() {
			// The equator replaces equals, so the case-insensitive pairs match and no edit is
			// needed.
			Diff.Delta<String> delta = Diff.computeDelta(List.of("A", "b"), List.of("a", "B"),
					(first, second) -> first.equalsIgnoreCase(second));
			assertEquals(0, delta.getSize());
		}

		private List<Integer> randomList(Random random) {
			List<Integer> list = new ArrayList<>();
			// Lists have zero to nine elements drawn from only three values, so empty lists,
			// repeats and shared subsequences are frequent.
			for (int i = random.nextInt(10); i > 0; i--) {
				list.add(random.nextInt(3));
			}
			return list;
		}

		private int lcsLength(List<Integer> a, List<Integer> b) {
			// lengths[i][j] is the LCS length of the first i elements of a and the first j
			// elements of b. Row 0 and column 0 stay 0 for empty prefixes.
			int[][] lengths = new int[a.size() + 1][b.size() + 1];
			for (int i = 1; i <= a.size(); i++) {
				for (int j = 1; j <= b.size(); j++) {
					lengths[i][j] = a.get(i - 1).equals(b.get(j - 1)) ? lengths[i - 1][j - 1] + 1
							: Math.max(lengths[i - 1][j], lengths[i][j - 1]);
				}
			}
			return lengths[a.size()][b.size()];
		}
	}

	/** Tests {@link MaxWeightMatching}. */
	@Nested
	class Matching {

		@Test
		void findsMaximumWhereGreedyFails() {
			// Greedy takes (0, 0) with weight 3 and ends at 3 + 0; the optimum is 2 + 2.
			double[][] weights = { { 3, 2 }, { 2, 0 } };
			PairList<Integer, Integer> result = new PairList<>();
			double total = new MaxWeightMatching<Integer, Integer>().calculateMatching(List.of(0, 1), List.of(0, 1),
					(source, target) -> weights[source][target], result);
			assertEquals(4, total, 1e-9);
			// The expected targets [1, 0] pair source 0 with target 1 and source 1 with target 0,
			// which is the 2 + 2 optimum.
			assertEquals(List.of(1, 0), result.getSecondList());
		}

		@Test
		void greedyMatchUsesWeightsOfLastCalculation() {
			double[][] weights = { { 3, 2 }, { 2, 0 } };
			MaxWeightMatching<Integer, Integer> matching = new MaxWeightMatching<>();
			matching.calculateMatching(List.of(0, 1), List.of(0, 1), (source, target) -> weights[source][target],
					new PairList<>());
			PairList<Integer, Integer> greedy = new PairList<>();
			// greedyMatch works on the weights of the calculateMatching call above, so it must
			// come after that call. The test expects only the pair (0, 0).
			matching.greedyMatch(greedy);
			assertEquals(1, greedy.size());
			assertTrue(greedy.getFirst(0) == 0 && greedy.getSecond(0) == 0);
		}

		@Test
		void matchesBruteForceOptimumForRectangularInputs() {
			Random random = new Random(7);
			for (int run = 0; run < 500; run++) {
				// There are zero to five sources and, independently, zero to five targets, so
				// empty and non-square inputs occur. Weights are uniform in [0, 5).
				double[][] weights = new double[random.nextInt(6)][];
				int targets = random.nextInt(6);
				List<Integer> sourceList = new ArrayList<>();
				for (int i = 0; i < weights.length; i++) {
					sourceList.add(i);
					weights[i] = random.doubles(targets, 0, 5).toArray();
				}
				List<Integer> targetList = new ArrayList<>();
				for (int j = 0; j < targets; j++) {
					targetList.add(j);
				}
				double total = new MaxWeightMatching<Integer, Integer>().calculateMatching(sourceList, targetList,
						(source, target) -> weights[source][target], new PairList<>());
				// The brute force starts at source 0 with no target marked as used.
				assertEquals(bruteForce(weights, 0, new boolean[targets]), total, 1e-9);
			}
		}

		/**
		 * Returns the best total for the sources from source onward. Either the source stays
		 * unmatched, or it takes each free target in turn; the target is marked during the
		 * recursion and freed afterwards, so later branches can use it.
		 */
		private double bruteForce(double[][] weights, int source, boolean[] usedTargets) {
			if (source == weights.length) {
				return 0;
			}
			double best = bruteForce(weights, source + 1, usedTargets);
			for (int target = 0; target < usedTargets.length; target++) {
				if (!usedTargets[target]) {
					usedTargets[target] = true;
					best = Math.max(best, weights[source][target] + bruteForce(weights, source + 1, usedTargets));
					usedTargets[target] = false;
				}
			}
			return best;
		}
	}
}
