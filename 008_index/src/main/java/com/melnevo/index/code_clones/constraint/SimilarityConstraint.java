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
 * A clone class must be discarded if it contains clones that are not similar if
 * compared with each other. The comparison between a pair of clones is based on
 * the difference of corresponding {@link Unit}s. The result of the
 * difference is reflected in {@link UnitListDelta} object.
 * <p>
 * A pair of clones is considered as similar if the similarity, equality and term
 * equality of their delta reach {@link #SIMILARITY_THRESHOLD},
 * {@link #EQUALITY_THRESHOLD} and {@link #TERM_EQUALITY_THRESHOLD}.
 */
public class SimilarityConstraint implements ICloneClassConstraint {

    /**
     * If the similarity of two units reaches this the units are considered
     * similar.
     */
    private static final double SIMILARITY_THRESHOLD = 0.5;

    /**
     * If the equality of the pairwise delta reaches this the units are
     * considered equal.
     */
    private static final double EQUALITY_THRESHOLD = 0.3;

    /**
     * If the term equality between two units reaches this the units are
     * considered similar.
     */
    private static final double TERM_EQUALITY_THRESHOLD = 0.3;

    /**
     * Languages for which the similarity check is skipped.
     */
    private static final Set<ELanguage> SKIPPED_LANGUAGES = EnumSet.of(ELanguage.COBOL, ELanguage.LINE, ELanguage.XML);

    @Override
    public boolean satisfied(CloneClass cloneClass) {

        // The language of the whole class is taken from any one clone's path, so all clones are
        // assumed to share it. Fails with a null pointer error if the class has no clones.
        ELanguage language = ELanguage.fromPath(Objects.requireNonNull(CollectionUtils.getAny(cloneClass.getClones())).getUniformPath());
        // Skipped languages keep every clone class, whatever the similarity of its clones.
        if (SKIPPED_LANGUAGES.contains(language)) {
            // Clone classes in these languages are always kept
            return true;
        }

        // Obtain the ordered lists of units of all clones
        List<List<Unit>> tokenUnitLists = new ArrayList<>();
        // Units are collected in clone order, so the pairwise deltas line up with the clones of
        // this class.
        for (Clone clone : cloneClass.getClones()) {
            tokenUnitLists.add(getUnits(clone));
        }

        // Apply the difference algorithm among all pairs of list of units. The
        // result is a similarity of the two clones
        List<UnitListDelta> deltas = UnitListDiffer.computePairwiseDeltas(tokenUnitLists);

        // All pairs of clones have to be similar enough to keep the cloneclass
        return deltas.stream().allMatch(SimilarityConstraint::isConstrainedSatisfied);
    }

    /**
     * All three measures must reach their thresholds. For example, a similarity of 0.6 with an
     * equality of 0.2 fails, because the equality is below 0.3.
     */
    private static boolean isConstrainedSatisfied(UnitListDelta delta) {
        return delta.getSimilarity() >= SIMILARITY_THRESHOLD && delta.getEquality() >= EQUALITY_THRESHOLD && delta.getTermEquality() >= TERM_EQUALITY_THRESHOLD;
    }

    /**
     * Fails hard rather than returning an empty list, since empty units would make the comparison
     * meaningless.
     */
    private static List<Unit> getUnits(Clone clone) {
        List<Unit> units = clone.getUnits();
        if (units == null) {
            throw new AssertionError("This constraint can only be used if the units are stored.");
        }
        return units;
    }
}
