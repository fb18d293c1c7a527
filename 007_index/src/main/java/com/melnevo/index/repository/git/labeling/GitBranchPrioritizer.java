package com.melnevo.index.repository.git.labeling;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.VisibleForTesting;

/** Prioritizes branch names based on their origin and their frequency. */
public class GitBranchPrioritizer {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PatternList branchPrioritizationPattern = new PatternList();

	/**
	 * ctor
	 * @param defaultBranch - the default branch, which gets the highest
	 *                      priority
	 * @param patterns      - branch name patterns, in order of decreasing
	 *                      priority
	 */
	public GitBranchPrioritizer(String defaultBranch, PatternList patterns) {
		// The default branch is quoted so its name matches literally, and it goes first so it
		// always outranks every configured pattern.
		this.branchPrioritizationPattern.add(Pattern.compile(Pattern.quote(defaultBranch)));
		this.branchPrioritizationPattern.addAll(patterns);
	}

	/**
	 * Prepares branch names for the commit graph nodes
	 * @param branchNamesForNode     - mapping of commits to branch names
	 * @param branchHeadRefs         - all valid, not-deleted branches from the
	 *                               repository
	 * @param branchNameFrequencies  - number of occurrences per branch name
	 * @return helper to interpret extracted branch names
	 */
	public BranchNameSuggestions createSuggestions(SetMap<CommitGraphNode, String> branchNamesForNode,
			List<Ref> branchHeadRefs,
			CounterSet<String> branchNameFrequencies) {
		LOGGER.traceEntry();
		LOGGER.debug("Branch name frequencies:\n\n{}", branchNameFrequencies);
		return LOGGER.traceExit(new BranchNameSuggestions(branchNamesForNode, branchHeadRefs, branchNameFrequencies));
	}
	public boolean isPrioritizedBranch(String branchName) {
		return branchPrioritizationPattern.matchesAny(branchName);
	}

	/** Keeps track of extracted branch names and invalid results for a single Git repository. */
	public class BranchNameSuggestions {
		private final SetMap<CommitGraphNode, String> possibleBranchNamesByNode;
		private final UnmodifiableList<Ref> branchHeadRefs;
		private final CounterSet<String> branchNameFrequency;
		private final Map<String, Integer> importanceByBranch = new HashMap<>();

		/**
		 * ctor
		 * @param possibleBranchNamesByNode - mapping of commits to possible
		 *                                  branch labels
		 * @param branchHeadRefs            - all valid, not-deleted branches
		 *                                  from the repository
		 * @param branchNameFrequency       - number of occurrences per branch
		 *                                  name
		 */
		private BranchNameSuggestions(SetMap<CommitGraphNode, String> possibleBranchNamesByNode,
				List<Ref> branchHeadRefs,
				CounterSet<String> branchNameFrequency) {
			this.possibleBranchNamesByNode = possibleBranchNamesByNode;
			this.branchNameFrequency = branchNameFrequency;
			// Refs are sorted once by the names they represent and stored unmodifiable, so
			// getBranchHeadRefsByPriority returns the same order on every call.
			this.branchHeadRefs = CollectionUtils.asUnmodifiable(getSortedBranchRefs(branchHeadRefs));
		}

		private List<Ref> getSortedBranchRefs(List<Ref> includedBranchHeadRefs) {
			return sort(includedBranchHeadRefs, PathBuildingBranchLabeler::determineBranchName);
		}

		/**
		 * Sorts the given branch names by priority
		 * @param branches - collection of branch name strings to be sorted
		 */
		public List<String> sort(Collection<String> branches) {
			return sort(branches, Function.identity(), null);
		}

		private <T> List<T> sort(Collection<T> unsorted, Function<T, String> branchExtractor) {
			return sort(unsorted, branchExtractor, null);
		}

		/**
		 * Sorts the given values by priority given by the branch names they represent
		 * @param unsortedValues - collection of values to be sorted
		 */
		public <T> List<T> sort(Collection<T> unsortedValues, Function<T, String> branchExtractor,
				@Nullable Comparator<String> customComparator) {
			LOGGER.traceEntry("unsortedValues: {}", unsortedValues);
			List<T> sortedResult = new ArrayList<>();
			SetMap<Integer, T> valuesByImportance = unsortedValues.stream()
					.collect(SetMapCollector.groupingBy(value -> getImportance(branchExtractor.apply(value))));
			LOGGER.trace(valuesByImportance);
			Comparator<T> sameImportanceComparator = createSameImportanceComparator(branchExtractor, customComparator);

			// Buckets are emitted from highest importance to lowest; within a bucket order is set
			// by the same-importance comparator, then adjusted by prefix fixing.
			valuesByImportance.getKeys().stream()
					.sorted(Comparator.reverseOrder())
					.forEach(importance -> {
						Set<T> importanceBucket = valuesByImportance.getCollection(importance);
						List<T> sortedImportanceBucket = importanceBucket.stream()
								.sorted(sameImportanceComparator)
								.collect(Collectors.toCollection(ArrayList::new));
						LOGGER.trace("importanceBucket: {}, sortedImportanceBucket: {}", importanceBucket,
								sortedImportanceBucket);
						// Prefix fixing only reorders within one importance bucket, so a prefix
						// name is never moved ahead of a name with higher importance.
						fixPrefixes(sortedImportanceBucket, branchExtractor);
						LOGGER.trace("sortedImportanceBucket: {}", sortedImportanceBucket);
						sortedResult.addAll(sortedImportanceBucket);
					});
			return LOGGER.traceExit(sortedResult);
		}

		/**
		 * Reorders values such that a value whose branch name is a prefix of the branch names of other values is moved
		 * before the first of these values.
		 */
		@VisibleForTesting
		static <T> void fixPrefixes(List<T> sortedValues, Function<T, String> branchExtractor) {
			// Each entry maps a shorter name to the longer names starting with it; if a shorter
			// name follows one of them, it is moved to just before the first such longer name.
			SetMap<String, String> prefixMatches = getPrefixMatches(CollectionUtils.map(sortedValues, branchExtractor));
			for (Map.Entry<String, Set<String>> prefixMatch : prefixMatches) {

				Optional<Pair<Integer, Integer>> indexOfLongerAndIndexOfShorter = findIncorrectlyOrderedPrefixMatch(
						sortedValues, branchExtractor, prefixMatch);

				indexOfLongerAndIndexOfShorter.ifPresent(indexes -> {
					int indexOfLonger = indexes.getFirst();
					int indexOfShorter = indexes.getSecond();
					// findIncorrectlyOrderedPrefixMatch only records a longer name seen before the
					// prefix, so the longer index is always the lower one.
					Preconditions.checkState(indexOfLonger < indexOfShorter,
							"Expecting an incorrectly ordered prefix match to have the longer name at the lower index position.");
					// Removing at the higher index first keeps the lower index valid for the
					// following insert.
					T shorterPrefix = sortedValues.remove(indexOfShorter);
					sortedValues.add(indexOfLonger, shorterPrefix);
				});
			}
		}

		/**
		 * Finds the earliest occurrence of a longer name that is placed before the prefix name. If the prefix name does
		 * not come after a longer name, the empty optional is returned. Otherwise both positions are returned as pair in
		 * ascending order.
		 */
		private static <T> Optional<Pair<Integer, Integer>> findIncorrectlyOrderedPrefixMatch(List<T> sortedValues,
				Function<T, String> branchExtractor, Map.Entry<String, Set<String>> prefixMatchToCheck) {
			// Holds the index of the first longer name seen before the prefix name; -1 means none
			// has been seen yet.
			int position = -1;
			for (int i = 0; i < sortedValues.size(); i++) {
				String branch = branchExtractor.apply(sortedValues.get(i));
				// Reaching the prefix before any longer name means the order is already correct.
				if (branch.equals(prefixMatchToCheck.getKey())) {
					if (position == -1) {
						return Optional.empty();
					}
					return Optional.of(Pair.createPair(position, i));
				}
				if (prefixMatchToCheck.getValue().contains(branch) && position == -1) {
					position = i;
				}
			}
			return Optional.empty();
		}

		/**
		 * Orders values by the custom comparator if not null, then by descending branch name frequency, then by branch
		 * name.
		 */
		private <T> Comparator<T> createSameImportanceComparator(Function<T, String> branchExtractor,
				@Nullable Comparator<String> customComparator) {
			// Frequency is negated so that more frequent names sort first; ties fall back to the
			// branch name itself for a deterministic order.
			Comparator<T> sameImportanceComparator = Comparator.comparingInt(
					(T value) -> -getFrequency(branchExtractor.apply(value)))
					.thenComparing(branchExtractor);
			if (customComparator != null) {
				// The custom comparator takes precedence, and frequency and name only break its
				// ties.
				return Comparator.comparing(branchExtractor, customComparator).thenComparing(sameImportanceComparator);
			}
			return sameImportanceComparator;
		}

		/** Returns the possible labels for a specific commit. */
		public Set<String> getPossibleBranchNames(CommitGraphNode node) {
			return possibleBranchNamesByNode.getCollectionOrEmpty(node);
		}

		/** Returns a reverse map of {@link #getPossibleBranchNames(CommitGraphNode)}. */
		public SetMap<String, CommitGraphNode> getBranchesToPossibleNodes() {
			return possibleBranchNamesByNode.invert();
		}

		/** Returns the frequency of the given branch name. */
		@VisibleForTesting
		int getFrequency(String branchName) {
			return branchNameFrequency.getValue(branchName);
		}

		/**
		 * Returns the importance of a branch, based on its name and the position of the first matching pattern in the
		 * configured list of branch names.
		 * <ul>
		 * <li>2x for a match of the pattern at position x counting from the bottom (starting at 1)</li>
		 * <li>0 if no pattern was matched</li>
		 * </ul>
		 */
		@VisibleForTesting
		int getImportance(String branchName) {
			// Cached per branch name, so the pattern list is matched at most once per name for the
			// lifetime of this suggestions object.
			return importanceByBranch.computeIfAbsent(branchName, this::determineBranchPriority);
		}

		/** Returns the given branch's priority, which is high if it matches the pattern at the top of the list. */
		public static int determineBranchPriority(String branchName, PatternList branchPrioritizationPattern) {
			// Priorities run 2n, 2n-2, ... 2 from the first pattern down; with three patterns the
			// first match yields 6, the third 2, and no match 0. Only even values are produced.
			int priority = branchPrioritizationPattern.size() * 2 + 1;
			for (Pattern pattern : branchPrioritizationPattern) {
				if (pattern.matcher(branchName).matches()) {
					LOGGER.debug("Increasing frequency for branch {} due to matching pattern {}", branchName, pattern.toString());
					return priority - 1;
				}
				priority -= 2;
			}
			return 0;
		}

		private int determineBranchPriority(String branchName) {
			return determineBranchPriority(branchName, branchPrioritizationPattern);
		}

		/** Returns whether branchNameToTest has a configuration priority that is equal or higher than referenceBranchName */
		private boolean hasEqualOrHigherImportance(String branchNameToTest, String referenceBranchName) {
			return getImportance(branchNameToTest) >= getImportance(referenceBranchName);
		}

		/**
		 * Determines whether <code>branchNameToTest</code> is more suitable for
		 * labeling a commit that is already labeled with
		 * <code>referenceBranchName</code>. If both branches had the same
		 * importance, we don't switch.
		 */
		public boolean hasHigherImportance(String branchNameToTest, @Nullable String referenceBranchName) {
			CCSMAssert.isNotNull(branchNameToTest);
			// Without a reference name the current label is kept, so this never requests a switch.
			if (referenceBranchName == null) {
				return false;
			} else {
				// Strictly greater, so a branch with equal importance never displaces the existing
				// label.
				return getImportance(branchNameToTest) > getImportance(referenceBranchName);
			}
		}

		/**
		 * Returns valid branches for labeling commits, ordered by their
		 * priority.
		 */
		public List<Ref> getBranchHeadRefsByPriority() {
			return branchHeadRefs;
		}

		/**
		 * Returns whether the given commit can be labeled with the branch name. To be able to label a commit it either
		 * has to have the same branch name or, if set, its branch name must not have an equal or higher priority.
		 */
		public boolean canBeLabeledWith(CommitGraphNode node, String branchName) {
			if (node.isBranchNameUnsetOrEqualTo(branchName)) {
				return true;
			}
			// A commit already carrying a different name may only be relabeled if that name has
			// strictly lower importance than the new one.
			return !hasEqualOrHigherImportance(node.getBranchName(), branchName);
		}

		/** Removes the possibility for the given commit to be labeled with the given branch name. */
		public void removePossibleBranchForCommit(CommitGraphNode commit, String branchName) {
			// Works on the stored set itself, so the removal is visible to later calls of
			// getPossibleBranchNames.
			possibleBranchNamesByNode.getCollectionOrEmpty(commit).remove(branchName);
		}

		/**
		 * Finds all branch names that start with another name of the set. The result map contains prefix names with all their
		 * matching branch names.
		 */
		public static SetMap<String, String> getPrefixMatches(Collection<String> potentialPrefixes) {
			SetMap<String, String> prefixes = new SetMap<>();
			// After sorting, every name that starts with a given name directly follows it, so the
			// inner loop can stop at the first non-match. Example: "a", "a/b", "a/c", "b" gives a
			// -> {a/b, a/c}.
			List<String> sortedPotentialPrefixes = CollectionUtils.sort(potentialPrefixes);
			for (int i = 0; i < sortedPotentialPrefixes.size(); i++) {
				String potentialPrefix = sortedPotentialPrefixes.get(i);

				for (int j = 1; i + j < sortedPotentialPrefixes.size()
						&& sortedPotentialPrefixes.get(i + j).startsWith(potentialPrefix)
						&& !potentialPrefix.equals(sortedPotentialPrefixes.get(i + j)); j++) {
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
					", branchHeadRefs=" + branchHeadRefs +
					", branchNameFrequency=" + branchNameFrequency +
					", importanceByBranch=" + importanceByBranch +
					'}';
		}
	}

}
