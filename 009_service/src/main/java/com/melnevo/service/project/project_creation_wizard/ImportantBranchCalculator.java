package com.melnevo.service.project.project_creation_wizard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Calculates important branches for a given repository based on targets of
 * pull requests/merge requests, protected branches and common important branch
 * names.
 */
public class ImportantBranchCalculator {

	/**
	 * Matched against whole branch names, so "dev" matches "dev" but not "develop2" or
	 * "feature/dev".
	 */
	private static final List<Pattern> COMMON_IMPORTANT_BRANCH_PATTERNS =
			List.of(
					Pattern.compile("main"),
					Pattern.compile("trunk"),
					Pattern.compile("master"),
					Pattern.compile("develop"),
					Pattern.compile("dev"),
					Pattern.compile("rel/.*"),
					Pattern.compile("release/.*"),
					Pattern.compile("maintenance")
			);
	private final List<String> mergeTargets;
	private final List<String> allBranches;
	private final List<String> protectedBranches;

	/**
	 * Creates a new instance of the {@link ImportantBranchCalculator}.
	 *
	 * @param mergeTargets      the targets of all pull requests/merge requests.
	 * @param allBranches       all branches in the repository.
	 * @param protectedBranches the protected branches in the repository.
	 */
	public ImportantBranchCalculator(List<String> mergeTargets, List<String> allBranches,
									 List<String> protectedBranches) {
		this.mergeTargets = mergeTargets;
		this.allBranches = allBranches;
		this.protectedBranches = protectedBranches;
	}

	/**
	 * Calculates the important branch patterns.
	 *
	 * @return a list of important branch patterns.
	 */
	public List<String> getImportantBranchPattern() {
		List<String> importantBranchPatterns = new ArrayList<>();

		// Common patterns come first, and both later steps drop anything that equals or matches a
		// common pattern, so no branch is suggested twice.
		importantBranchPatterns.addAll(getUsedCommonImportantBranchPatterns());
		importantBranchPatterns.addAll(getProtectedBranchPatterns());
		importantBranchPatterns.addAll(getCommonMergeTargetPatterns());

		return importantBranchPatterns;
	}

	/**
	 * Goes through all the branches to check which common branch pattern is
	 * present and adds these to the important branch patterns.
	 *
	 * @return a list of the used common important branch patterns.
	 */
	private List<String> getUsedCommonImportantBranchPatterns() {
		List<String> importantBranchPatterns = new ArrayList<>();

		for (Pattern pattern : COMMON_IMPORTANT_BRANCH_PATTERNS) {
			if (allBranches.stream()
					.anyMatch(branch -> pattern.matcher(branch).matches())) {
				importantBranchPatterns.add(pattern.pattern());
			}
		}

		return importantBranchPatterns;
	}

	/**
	 * Retrieves the protected branch patterns that exist for the repository.
	 * <p>
	 * First prefixes of all protected branches are calculated. If prefixes
	 * appear more than once, they indicate a pattern of important branches. The
	 * prefix is then transformed into a glob pattern and returned as an
	 * important branch pattern.
	 * <p>
	 * If there are unique protected branches, left over after removing the
	 * repeating prefixes, the full branch name is returned as an important
	 * branch pattern.
	 *
	 * @return a list of important branch patterns based on protected branches.
	 */
	private List<String> getProtectedBranchPatterns() {
		List<String> protectedBranchPatterns = new ArrayList<>();
		List<String> prefixes = calculatePrefixesOfBranches(protectedBranches);
		for (String prefix : prefixes) {
			// Turns a prefix into a regex, e.g. prefix "hotfix/" gives "hotfix/.*".
			String pattern = (prefix + ".*");

			if (isNoCommonPattern(pattern)) {
				protectedBranchPatterns.add(pattern);
			}
		}

		for (String protectedBranch : protectedBranches) {
			// A protected branch is listed by full name only if no common pattern and no repeated
			// prefix already covers it.
			if (matchesNoCommonPattern(protectedBranch) && prefixes.stream().noneMatch(protectedBranch::startsWith)) {
				protectedBranchPatterns.add(protectedBranch);
			}
		}

		return protectedBranchPatterns;
	}

	/**
	 * Retrieves the common merge target patterns that exist for the repository.
	 * <p>
	 * Only merge targets that make up at least 5% of the total merge targets
	 * (or occur at least 5 times) are considered, and prefixes are calculated
	 * from these. This limit is set to avoid that every single pull request
	 * creates an important branch pattern based on the merge target branch.
	 * <p>
	 * If there are unique merge targets, left over after removing the repeating
	 * prefixes, the full branch name is returned as an important branch
	 * pattern.
	 *
	 * @return a list of important branch patterns based on common merge
	 * targets.
	 */
	private List<String> getCommonMergeTargetPatterns() {
		// Merge targets that are also protected branches are dropped, since the protected branch
		// step already handles them.
		HashSet<String> protectedBranchesSet = new HashSet<>(protectedBranches);
		CounterSet<String> mergeTargetsWithCount = mergeTargets.stream()
				.filter(branch -> !protectedBranchesSet.contains(branch))
				.collect(CounterSet.toCounterSet());

		List<String> prefixes = calculatePrefixesOfBranches(mergeTargetsWithCount.stream()
				.filter(onlyKeepReappearingMergeTargets(mergeTargetsWithCount))
				.map(ImmutablePair::getFirst).toList());

		// The same frequency filter is applied again here, so a rare target is never listed by
		// name even when no prefix covers it.
		List<String> importantBranches = mergeTargetsWithCount.stream()
				.filter(onlyKeepReappearingMergeTargets(mergeTargetsWithCount))
				.filter(target -> prefixes.stream().noneMatch(prefix -> target.getFirst().startsWith(prefix)))
				.sorted(Comparator.comparing(ImmutablePair::getSecond, Integer::compare))
				.map(ImmutablePair::getFirst).toList();

		List<String> commonMergeTargetPatterns = new ArrayList<>();
		for (String prefix : prefixes) {
			String pattern = (prefix + ".*");

			if (isNoCommonPattern(pattern)) {
				commonMergeTargetPatterns.add(pattern);
			}
		}

		for (String commonMergeTarget : importantBranches) {
			if (matchesNoCommonPattern(commonMergeTarget)) {
				commonMergeTargetPatterns.add(commonMergeTarget);
			}
		}

		return commonMergeTargetPatterns;
	}

	/**
	 * Calculates the prefixes that occur more than once in the given list of
	 * branches. The prefixes of a branch are the part before the first '/' and
	 * the part before the first digit (if that contains no '/'). Only prefixes
	 * that occur more than once are considered to be important branches. If a
	 * prefix starts with another prefix, only the shorter prefix is returned.
	 *
	 * @param branches the list of branches to calculate the prefixes for.
	 * @return a list of prefixes.
	 */
	private static List<String> calculatePrefixesOfBranches(List<String> branches) {
		CounterSet<String> prefixes = new CounterSet<>();
		// Every branch adds its part before the first '/' plus a trailing '/'. A branch without
		// '/' adds its whole name plus '/', e.g. "main" gives "main/".
		branches.forEach(branch -> prefixes.inc(StringUtils.getFirstPart(branch, '/') + "/"));
		branches.forEach(branch -> {
			String prefix = getPrefixBeforeFirstNumber(branch);
			// Prefixes with a '/' are skipped because the first pass already covers them. For
			// example "release/1.0" gives "release/", while "v1.2" gives "v".
			if (prefix.contains("/")) {
				return;
			}

			prefixes.inc(prefix);
		});

		List<String> importantPrefixes = prefixes.stream()
				.filter(pair -> pair.getSecond() > 1)
				.sorted(Comparator.comparing(ImmutablePair::getSecond, Integer::compare))
				.map(ImmutablePair::getFirst)
				.toList();

		return removePrefixDuplication(importantPrefixes);
	}

	private static String getPrefixBeforeFirstNumber(String string) {
		for (int i = 0; i < string.length(); i++) {
			if (Character.isDigit(string.charAt(i))) {
				return string.substring(0, i);
			}
		}
		return string;
	}

	/**
	 * Drops any prefix that strictly extends another kept prefix, e.g. of "rel" and "rel/" only
	 * "rel" remains.
	 */
	private static List<String> removePrefixDuplication(List<String> prefixes) {
		List<String> result = new ArrayList<>();

		for (String prefix : prefixes) {
			if (prefixes.stream().noneMatch(other -> prefix.startsWith(other) && !prefix.equals(other))) {
				result.add(prefix);
			}
		}

		return result;
	}

	private static boolean matchesNoCommonPattern(String commonMergeTarget) {
		return COMMON_IMPORTANT_BRANCH_PATTERNS.stream().noneMatch(pattern -> pattern.matcher(commonMergeTarget).matches());
	}

	/**
	 * Compares the regex text exactly, not by matching, so "release/.*" is skipped but
	 * "releases/.*" is not.
	 */
	private static boolean isNoCommonPattern(String pattern) {
		return COMMON_IMPORTANT_BRANCH_PATTERNS
				.stream().noneMatch(commonPattern -> commonPattern.pattern().equals(pattern));
	}

	/**
	 * Keeps only merge targets that make up at least 5% of all merge targets
	 * or occur at least 5 times.
	 *
	 * @param allMergeTargets a count of all merge targets.
	 * @return a predicate for filtering the counted merge targets.
	 */
	private static Predicate<Pair<String, Integer>> onlyKeepReappearingMergeTargets(
			CounterSet<String> allMergeTargets) {
		// The threshold is the smaller of 5% of the total and 5. For example, with 40 targets it
		// is 2, and with 400 targets it is 5. With very few targets it drops below 1, so every
		// target passes.
		return target -> target.getSecond() >= Math.min(allMergeTargets.getTotal() * 0.05, 5);
	}
}
