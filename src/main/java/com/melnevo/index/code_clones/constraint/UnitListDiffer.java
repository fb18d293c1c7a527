package com.melnevo.index.code_clones.constraint;

import com.melnevo.index.code_clones.core.StatementUnit;
import com.melnevo.index.code_clones.core.TokenUnit;
import com.melnevo.index.code_clones.core.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Compares the original (unnormalized) code of the clones of a clone class and computes their {@link UnitListDelta}s.
 * The tokens of a unit are the stored tokens of a {@link StatementUnit}, or else the whitespace-separated parts of the
 * unit's original text. Terms are the tokens that start with a letter or an underscore, in lower case.
 */
public class UnitListDiffer {

	private UnitListDiffer() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the deltas of all pairs of the given unit lists (for n lists, n * (n - 1) / 2 deltas). */
	public static List<UnitListDelta> computePairwiseDeltas(List<List<Unit>> unitLists) {
		List<List<String>> tokenLists = new ArrayList<>();
		List<List<String>> unitTexts = new ArrayList<>();
		List<Set<String>> termSets = new ArrayList<>();
		for (List<Unit> units : unitLists) {
			List<String> tokens = new ArrayList<>();
			List<String> texts = new ArrayList<>();
			for (Unit unit : units) {
				tokens.addAll(getTokenTexts(unit));
				texts.add(unit.getUnnormalizedContent());
			}
			tokenLists.add(tokens);
			unitTexts.add(texts);
			termSets.add(getTerms(tokens));
		}

		List<UnitListDelta> deltas = new ArrayList<>();
		for (int i = 0; i < unitLists.size(); i++) {
			for (int j = i + 1; j < unitLists.size(); j++) {
				deltas.add(new UnitListDelta(commonShare(tokenLists.get(i), tokenLists.get(j)),
						commonShare(unitTexts.get(i), unitTexts.get(j)), jaccard(termSets.get(i), termSets.get(j))));
			}
		}
		return deltas;
	}

	/** Returns the original texts of the tokens of the unit. */
	private static List<String> getTokenTexts(Unit unit) {
		if (unit instanceof StatementUnit statementUnit && statementUnit.getTokens() != null) {
			return statementUnit.getTokens().stream().map(TokenUnit::getUnnormalizedContent).toList();
		}
		return Arrays.stream(unit.getUnnormalizedContent().split("\\s+")).filter(part -> !part.isEmpty()).toList();
	}

	/** Returns the terms among the tokens. */
	private static Set<String> getTerms(List<String> tokens) {
		Set<String> terms = new HashSet<>();
		for (String token : tokens) {
			if (!token.isEmpty() && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')) {
				terms.add(token.toLowerCase(Locale.ROOT));
			}
		}
		return terms;
	}

	/**
	 * Returns the share of the elements that both lists have in common in the same order: twice the length of the
	 * longest common subsequence divided by the total length (1 for two empty lists).
	 */
	private static double commonShare(List<String> first, List<String> second) {
		if (first.isEmpty() && second.isEmpty()) {
			return 1;
		}
		int[] previous = new int[second.size() + 1];
		int[] current = new int[second.size() + 1];
		for (String element : first) {
			for (int j = 1; j <= second.size(); j++) {
				if (element.equals(second.get(j - 1))) {
					current[j] = previous[j - 1] + 1;
				} else {
					current[j] = Math.max(previous[j], current[j - 1]);
				}
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return 2.0 * previous[second.size()] / (first.size() + second.size());
	}

	/** Returns the size of the intersection divided by the size of the union of both sets (1 for two empty sets). */
	private static double jaccard(Set<String> first, Set<String> second) {
		Set<String> union = new HashSet<>(first);
		union.addAll(second);
		if (union.isEmpty()) {
			return 1;
		}
		Set<String> intersection = new HashSet<>(first);
		intersection.retainAll(second);
		return (double) intersection.size() / union.size();
	}
}
