package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Helper class for handling labeling of commits with branch names.
 */
public class GitBranchPrioritizer {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Patterns for prioritizing branches. The default branch comes first, followed by the configured patterns. A
	 * branch matching an earlier pattern has a higher priority; branches matching no pattern have the lowest priority.
	 */
	private final PatternList branchPrioritizationPattern = new PatternList();

	/**
	 * Constructs a new GitBranchPrioritizer.
	 *
	 * @param defaultBranch               Which branch is the default branch for the repository
	 * @param branchPrioritizationPattern Further patterns for prioritizing branches, in descending priority
	 */
	public GitBranchPrioritizer(String defaultBranch, PatternList branchPrioritizationPattern) {
		// The default branch is quoted and added first, so it matches only its exact name and gets
		// the highest priority.
		this.branchPrioritizationPattern.add(Pattern.compile(Pattern.quote(defaultBranch)));
		this.branchPrioritizationPattern.addAll(branchPrioritizationPattern);
	}

	/**
	 * Creates a new suggestions instance containing branch naming suggestions based on branch naming frequencies.
	 */
	public BranchNameSuggestions createSuggestions(SetMap<CommitGraphNode, String> possibleBranchNamesByNode,
												   Collection<BranchHeadRef> branchHeadRefs,
												   CounterSet<String> branchNameFrequencies) {
		LOGGER.traceEntry();
		LOGGER.debug("Branch name frequencies:\n\n{}", branchNameFrequencies);
		BranchNameSuggestions branchNameSuggestions =
				new BranchNameSuggestions(possibleBranchNamesByNode, branchHeadRefs, branchNameFrequencies);
		return LOGGER.traceExit(branchNameSuggestions);
	}

	/**
	 * The default branch counts here as well, because it is the first pattern.
	 */
	public boolean isPrioritizedBranch(String name) {
		return branchPrioritizationPattern.matchesAny(name);
	}

	/**
	 * Encapsulating class to deliver all intermediate results and helper methods to the outside. This avoids threading
	 * the intermediate results constantly around but can simply be used as an object with the correct state to perform
	 * a subtask.
	 */
	public class BranchNameSuggestions {
		private final SetMap<CommitGraphNode, String> possibleBranchNamesByNode;
		private final UnmodifiableList<BranchHeadRef> branchNames;
		private final CounterSet<String> branchNameFrequency;
		private final Map<String, Integer> importanceByBranch = new HashMap<>();

		/**
		 * The head refs are sorted in the constructor, and the sort calls getImportance. That uses
		 * importanceByBranch, which is therefore initialized in its declaration before this runs.
		 */
		private BranchNameSuggestions(SetMap<CommitGraphNode, String> possibleBranchNamesByNode,
									  Collection<BranchHeadRef> branchNames,
									  CounterSet<String> branchNameFrequency) {
			this.possibleBranchNamesByNode = possibleBranchNamesByNode;
			this.branchNameFrequency = branchNameFrequency;

			// Sort the branches for a stable order.
			this.branchNames = CollectionUtils.asUnmodifiable(sort(branchNames));
		}

		/**
		 * Sorts the given branches by importance and, within the same importance, by frequency and name, placing
		 * prefixes before the branches they are a prefix of.
		 */
		public List<BranchHeadRef> sort(Collection<BranchHeadRef> unsorted) {
			return sort(unsorted, BranchHeadRef::branchName, null);
		}

		/**
		 * Sorts the given branch names by importance and, within the same importance, by frequency and name, placing
		 * prefixes before the branches they are a prefix of.
		 */
		public List<String> sortBranchNames(Collection<String> unsorted) {
			return sort(unsorted, Function.identity(), null);
		}

		/**
		 * Sorts the given values by importance and, within the same importance, by the optional custom comparator,
		 * frequency and name, placing prefixes before the branches they are a prefix of. The branch of each value is
		 * determined by the given extractor function.
		 */
		public <T> List<T> sort(Collection<T> unsortedValues, Function<T, String> branchExtractor,
								@Nullable Comparator<String> customComparator) {
			LOGGER.traceEntry("unsortedValues: {}", unsortedValues);
			List<T> sortedResult = new ArrayList<>();
			// sort by importance
			SetMap<Integer, T> valuesByImportance = unsortedValues.stream()
					.collect(SetMapCollector.groupingBy(value -> getImportance(branchExtractor.apply(value))));

			LOGGER.trace(valuesByImportance);

			// sort within importance by frequency and name, then fix the order of prefixes
			Comparator<T> sameImportanceComparator = createSameImportanceComparator(branchExtractor, customComparator);

			List<String> allBranchNames =
					unsortedValues.stream().map(branchExtractor).collect(Collectors.toList());
			// Prefix matches are computed once across all values and then narrowed per bucket. A
			// prefix in a different bucket has no effect, because reordering never crosses
			// importance buckets.
			SetMap<String, String> allPrefixMatches = getPrefixMatches(allBranchNames);

			valuesByImportance.getKeys().stream().sorted(Comparator.reverseOrder()).forEach(importance -> {
				Set<T> importanceBucket = valuesByImportance.getCollection(importance);
				List<T> sortedImportanceBucket = importanceBucket.stream()
						.sorted(sameImportanceComparator).collect(Collectors.toCollection(ArrayList::new));
				LOGGER.trace("importanceBucket: {}, sortedImportanceBucket: {}", importanceBucket,
						sortedImportanceBucket);
				SetMap<String, String> bucketPrefixMatches = filterToBucketPrefixMatches(branchExtractor,
						sortedImportanceBucket, allPrefixMatches);

				// bubble up branches that are prefixes of others
				fixPrefixes(sortedImportanceBucket, branchExtractor, bucketPrefixMatches);
				LOGGER.trace("sortedImportanceBucket: {}", sortedImportanceBucket);

				sortedResult.addAll(sortedImportanceBucket);
			});

			return LOGGER.traceExit(sortedResult);
		}

		/**
		 * Keeps only those pairs where both the prefix and the longer branch are in this bucket.
		 */
		private static <T> @NonNull SetMap<String, String> filterToBucketPrefixMatches(Function<T, String> branchExtractor, List<T> sortedImportanceBucket, SetMap<String, String> allPrefixMatches) {
			Set<String> bucketBranches = sortedImportanceBucket.stream().map(branchExtractor).collect(Collectors.toSet());
			SetMap<String, String> bucketPrefixMatches = new SetMap<>();
			for (Iterator<Map.Entry<String, Set<String>>> iterator = allPrefixMatches.iterator();
				 iterator.hasNext(); ) {
				var entry = iterator.next();
				if (bucketBranches.contains(entry.getKey())) {
					// SetMap.add records only pairs where both sides are in the bucket.
					entry.getValue().stream().filter(bucketBranches::contains).forEach(longer -> bucketPrefixMatches.add(entry.getKey(), longer));
				}
			}
			return bucketPrefixMatches;
		}

		/**
		 * Test entry point that works out the prefix relations from the list itself.
		 */
		@VisibleForTesting
		static <T> void fixPrefixes(List<T> sortedValues, Function<T, String> branchExtractor) {
			fixPrefixes(sortedValues, branchExtractor, getPrefixMatches(CollectionUtils.map(sortedValues, branchExtractor)));
		}

		/**
		 * Reorders the given list such that each branch is placed after all branches that are a prefix of it. Among
		 * the branches whose prefixes have all been placed, the one with the lowest effective position is placed
		 * next, ties are broken by the original position.
		 *
		 * @see #computeEffectivePositions(Map, SetMap)
		 */
		private static <T> void fixPrefixes(List<T> sortedValues, Function<T, String> branchExtractor,
											SetMap<String, String> branchToLongerBranches) {
			// Returns with no change when there is nothing to reorder. This keeps the list as it
			// was when no branch is a prefix of another.
			if (sortedValues.size() <= 1 || branchToLongerBranches.getKeys().isEmpty()) {
				return;
			}

			// Values are keyed by branch name. If two values have the same branch, only the last
			// one is kept, so after reordering the list holds one entry per branch.
			Map<String, T> elementByBranch = new HashMap<>();
			// original position of each branch in the sorted list
			Map<String, Integer> initialOrder = new HashMap<>();
			for (int i = 0; i < sortedValues.size(); i++) {
				String branch = branchExtractor.apply(sortedValues.get(i));
				elementByBranch.put(branch, sortedValues.get(i));
				initialOrder.put(branch, i);
			}

			// lowest position among a branch and all longer branches it is a prefix of
			Map<String, Integer> effectivePositions = computeEffectivePositions(initialOrder, branchToLongerBranches);

			// for each branch, the number of its prefixes that are not placed yet
			Map<String, Integer> remainingPrefixCount =
					computeRemainingPrefixCounts(sortedValues, branchExtractor, branchToLongerBranches);
			// Among the branches that are ready, the one with the smallest effective position
			// comes first. This lets a prefix move up to where its earliest longer branch stood.
			// Example: the order [b/x, a, b] places b first, then b/x, then a. b has effective
			// position 0 because b/x is at 0.
			PriorityQueue<String> placementQueue = new PriorityQueue<>(Comparator.comparingInt(
					effectivePositions::get).thenComparingInt(initialOrder::get));
			remainingPrefixCount.forEach((branch, prefixCount) -> {
				if (prefixCount == 0) {
					placementQueue.add(branch);
				}
			});

			// The list is built again from an empty list in dependency order, Kahn style. Each
			// branch is added once, when its last prefix has been placed.
			sortedValues.clear();

			while (!placementQueue.isEmpty()) {
				String branch = placementQueue.poll();
				sortedValues.add(elementByBranch.get(branch));
				for (String longerBranch : branchToLongerBranches.getCollectionOrEmpty(branch)) {
					// When the count of a longer branch drops to 0, all of its prefixes are
					// placed. A branch with several prefixes, for example "a", "ab" and "abc",
					// waits for all of them.
					if (remainingPrefixCount.merge(longerBranch, -1, Integer::sum) == 0) {
						placementQueue.add(longerBranch);
					}
				}
			}
		}

		/**
		 * Counts for each branch from {@code sortedValues} how many branches are a prefix of it, based on
		 * {@code branchToLongerBranches}. The counts are lowered while placing the branches in
		 * {@link #fixPrefixes(List, Function, SetMap)}.
		 */
		private static <T> @NonNull Map<String, Integer> computeRemainingPrefixCounts(List<T> sortedValues, Function<T, String> branchExtractor, SetMap<String, String> branchToLongerBranches) {
			// Every branch starts at 0 so that branches with no prefix go into the queue straight
			// away.
			Map<String, Integer> remainingPrefixCount = new HashMap<>();
			for (T value : sortedValues) {
				remainingPrefixCount.put(branchExtractor.apply(value), 0);
			}
			for (Iterator<Map.Entry<String, Set<String>>> iterator = branchToLongerBranches.iterator();
				 iterator.hasNext(); ) {
				var branchAndLongerVersions = iterator.next();
				for (String longerBranch : branchAndLongerVersions.getValue()) {
					remainingPrefixCount.merge(longerBranch, 1, Integer::sum);
				}
			}
			return remainingPrefixCount;
		}

		/**
		 * The effective position for each branch is the minimum of its own position and the effective positions of
		 * all longer branches it is a prefix of.
		 */
		private static Map<String, Integer> computeEffectivePositions(Map<String, Integer> initialOrder, SetMap<String, String> branchToLongerBranches) {
			Map<String, Integer> effectivePositions = new HashMap<>();

			for (String initialBranch : initialOrder.keySet()) {
				computeEffectivePosition(initialBranch, initialOrder, branchToLongerBranches, effectivePositions);
			}
			return effectivePositions;
		}

		/**
		 * Memoized recursion over the prefix relation. The relation runs from shorter to strictly
		 * longer names, so there are no cycles and the recursion ends.
		 */
		private static int computeEffectivePosition(String branch, Map<String, Integer> initialOrder,
				  SetMap<String, String> branchToLongerBranches,
				  Map<String, Integer> effectivePositions) {
			Integer effectivePosition = effectivePositions.get(branch);
			if (effectivePosition != null) {
				return effectivePosition;
			}
			int position = initialOrder.get(branch);
			for (String longerBranch : branchToLongerBranches.getCollectionOrEmpty(branch)) {
				position = Math.min(position, computeEffectivePosition(longerBranch, initialOrder, branchToLongerBranches, effectivePositions));
			}
			effectivePositions.put(branch, position);
			return position;
		}

		private <T> Comparator<T> createSameImportanceComparator(Function<T, String> branchExtractor,
																 @Nullable Comparator<String> customComparator) {
			// sort by frequency in descending order
			Comparator<T> sameImportanceComparator = Comparator.comparingInt((T value) -> -getFrequency(branchExtractor.apply(value)))
					.thenComparing(branchExtractor);

			// A custom comparator, when given, ranks above frequency and name.
			if (customComparator != null) {
				return Comparator.comparing(branchExtractor, customComparator)
						.thenComparing(sameImportanceComparator);
			} else {
				return sameImportanceComparator;
			}
		}

		/**
		 * Retrieves possible branch names for the given node.
		 */
		public Set<String> getPossibleBranchNames(CommitGraphNode node) {
			return possibleBranchNamesByNode.getCollectionOrEmpty(node);
		}

		/**
		 * Returns a reverse map of {@link #possibleBranchNamesByNode}.
		 */
		public SetMap<String, CommitGraphNode> getBranchesToPossibleNodes() {
			return possibleBranchNamesByNode.invert();
		}

		/**
		 * Returns the frequency of the given branch name.
		 */
		@VisibleForTesting
		int getFrequency(String branchName) {
			return branchNameFrequency.getValue(branchName);
		}

		/**
		 * Returns the importance of a branch. Higher values are more important (e.g. main is more important than a
		 * feature branch)
		 *
		 * @return branch importance or 0 if the branch is unknown.
		 */
		@VisibleForTesting
		int getImportance(String branchName) {
			// Results are cached per name. The patterns are fixed after construction, so a cached
			// value never goes stale.
			return importanceByBranch.computeIfAbsent(branchName, this::determineBranchPriority);
		}

		/**
		 * Tests the importance for a given branch name
		 *
		 * @param branchName                  the branch name to look up in {@code branchPrioritizationPattern}
		 * @param branchPrioritizationPattern the patterns which determine the importance, in descending priority
		 * @return 0 if no importance could be found, otherwise a number where higher means more important than the rest
		 */
		public static int determineBranchPriority(String branchName, PatternList branchPrioritizationPattern) {
			// With n patterns the first match scores 2n, the next 2n-2, and so on down to 2. No
			// match scores 0. Example: n = 3 gives 6, 4, 2 or 0. All results are even and every
			// match is greater than 0.
			int priority = 2 * branchPrioritizationPattern.size() + 1;
			for (Pattern pattern : branchPrioritizationPattern) {
				if (pattern.matcher(branchName).matches()) {
					LOGGER.debug("Increasing frequency for branch {} due to matching pattern {}",
							branchName, pattern.toString());
					return priority - 1;
				}
				priority -= 2;
			}
			return 0;
		}

		private int determineBranchPriority(String branchName) {
			return determineBranchPriority(branchName, branchPrioritizationPattern);
		}

		/**
		 * Checks if the first branch has equal or higher importance than the reference branch.
		 *
		 * @see #determineBranchPriority(String, PatternList)
		 */
		private boolean hasEqualOrHigherImportance(String branchNameToTest, String referenceBranchName) {
			// A branch that is null or unknown scores 0 through getImportance and so never
			// outranks another.
			return getImportance(branchNameToTest) >= getImportance(referenceBranchName);
		}

		/**
		 * Checks if the first branch has higher importance.
		 *
		 * @see #hasEqualOrHigherImportance(String, String)
		 */
		public boolean hasHigherImportance(@NonNull String branchNameToTest, @Nullable String referenceBranchName) {
			CCSMAssert.isNotNull(branchNameToTest);
			// Having no reference branch counts as not outranking it.
			if (referenceBranchName == null) {
				return false;
			}
			return getImportance(branchNameToTest) > getImportance(referenceBranchName);
		}

		/**
		 * Returns all branch head refs sorted by importance, frequency and name.
		 */
		public UnmodifiableList<BranchHeadRef> getBranchHeadRefsByPriority() {
			return branchNames;
		}

		/**
		 * Removes the given branch as a suggested name from the given commit.
		 */
		public void removePossibleBranchForCommit(CommitGraphNode node, String branchName) {
			// This changes the shared possibleBranchNamesByNode map that was passed in. It has no
			// effect if the node has no suggestions.
			possibleBranchNamesByNode.getCollectionOrEmpty(node).remove(branchName);
		}

		/**
		 * Checks if the given node can be labeled with the reference branch.
		 * <p>
		 * That is allowed if:
		 * <ul>
		 *     <li>The node doesn't have a branch name or is already named like the reference branch</li>
		 *     <li>The currently set branch name is less important than the reference branch name</li>
		 * </ul>
		 */
		public boolean canBeLabeledWith(CommitGraphNode nodeToBeLabeled, String referenceBranchName) {
			// A node can be relabeled only by a branch of strictly higher importance than its
			// current label. A branch of equal importance does not replace it.
			return nodeToBeLabeled.isBranchNameUnsetOrEqualTo(referenceBranchName)
					|| !hasEqualOrHigherImportance(nodeToBeLabeled.getBranchName(), referenceBranchName);
		}

		/**
		 * Returns for every potential prefix the branches for which this prefix is a prefix.
		 */
		public static SetMap<String, String> getPrefixMatches(Collection<String> potentialPrefixes) {
			// after sorting, all strings starting with a prefix directly follow it
			SetMap<String, String> prefixes = new SetMap<>();
			// Sorting puts every string that starts with a prefix in a run right after it. The
			// inner loop stops at the first string that does not match. Equal duplicates are
			// skipped, so a name is never its own prefix. Example: [a, a/b, a/c, b] gives a to
			// {a/b, a/c}. The matching is plain string prefixing, so "main" is a prefix of
			// "maintenance".
			List<String> sortedPotentialPrefixes = CollectionUtils.sort(potentialPrefixes);
			for (int i = 0; i < sortedPotentialPrefixes.size(); i++) {
				String potentialPrefix = sortedPotentialPrefixes.get(i);
				for (int j = 1; i + j < sortedPotentialPrefixes.size() &&
						sortedPotentialPrefixes.get(i + j).startsWith(potentialPrefix) &&
						!potentialPrefix.equals(sortedPotentialPrefixes.get(i + j)); j++) {
					String match = sortedPotentialPrefixes.get(i + j);
					prefixes.add(potentialPrefix, match);
				}
			}
			return prefixes;
		}

		@Override
		public String toString() {
			return "BranchNameSuggestions{" +
					"possibleBranchNamesByNode=" + possibleBranchNamesByNode +
					", branchHeadRefs=" + branchNames +
					", branchNameFrequency=" + branchNameFrequency +
					", importanceByBranch=" + importanceByBranch +
					'}';
		}
	}

}
