/*
 * Decides whether a clone class is similar enough by diffing the token units of every pair of its
 * clones. Nearly all pair deltas must pass three thresholds. A class whose language, judged from
 * one clone's path, is in the skip set passes at once without any diffing.
 */
package com.melnevo.index.code_clones.constraint;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Ensures that the similarity among the clones within a clone class exceeds a certain threshold. For some languages,
 * this constraint is skipped.
 */
public class SimilarityConstraint implements ICloneClassConstraint {

	private static final double SIMILARITY_THRESHOLD = .5;

	private static final double EQUALITY_THRESHOLD = 0.3;

	private static final double TERM_EQUALITY_THRESHOLD = 0.3;

	private static final Set<ELanguage> SKIPPED_LANGUAGES = EnumSet.of(ELanguage.COBOL, ELanguage.LINE, ELanguage.XML);

	/**
	 * The clone class constraint is only satisfied if this fraction of all delta comparison results are positive, as
	 * <code>double</code>.
	 */
	private static final double DELTA_FRACTION_THRESHOLD = .99;

	@Override
	public boolean satisfied(CloneClass cloneClass) {

		// The language comes from one arbitrary clone, so every clone in the class is treated as
		// sharing it. requireNonNull throws if getAny yields null.
		ELanguage language = ELanguage
				.fromPath(Objects.requireNonNull(CollectionUtils.getAny(cloneClass.getClones())).getUniformPath());
		if (SKIPPED_LANGUAGES.contains(language)) {
			return true;
		}

		List<List<Unit>> tokenUnitLists = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			tokenUnitLists.add(getUnits(clone));
		}

		List<UnitListDelta> deltas = UnitListDiffer.computePairwiseDeltas(tokenUnitLists);

		// With 100 deltas, 99 passing gives 0.99 and satisfies the constraint, while 98 passing
		// gives 0.98 and fails. With no deltas the division is 0.0/0, which is NaN and compares
		// false, so the class is rejected.
		long similarDeltaCount = deltas.stream().filter(SimilarityConstraint::isConstrainedSatisfied).count();
		return (double) similarDeltaCount / deltas.size() >= DELTA_FRACTION_THRESHOLD;
	}

	private static boolean isConstrainedSatisfied(UnitListDelta delta) {
		// All three scores must reach their thresholds, inclusive. A delta with similarity 0.6 but
		// equality 0.29 fails.
		return delta.getSimilarity() >= SIMILARITY_THRESHOLD && delta.getEquality() >= EQUALITY_THRESHOLD &&
				delta.getTermEquality() >= TERM_EQUALITY_THRESHOLD;
	}

	private static List<Unit> getUnits(Clone clone) {
		List<Unit> units = clone.getUnits();
		if (units == null) {
			// Units must have been kept on the clone, otherwise this throws instead of diffing.
			throw new AssertionError("This constraint can only be used if the units are stored.");
		}
		return units;
	}
}
