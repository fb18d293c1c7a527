package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for refactoring detection */
public class MethodRefactoringDetectionUtils {

    private static final int NO_MATCH = -1;

    /**
     * Analyses the deltas and categorizes every line according to this scheme:
     * <p>
     * <ol>
     * <li>Added line → added or removed lines</li>
     * <li>Deleted line + Added line → deleted and reinserted/modified line</li>
     * <li>Deleted line without corresponding added line → added or removed lines</li>
     * </ol>
     *
     * @param delta          The delta to be analysed
     * @param addedOrRemoved List of all shallow entities that were either added or removed, together with a flag
     *                       indicating whether it was removed.
     * @param modified       List of all shallow entities that were modified (either reinserted or edited).
     */
    public static void filterAddedAndModifiedLinesFromDelta(Diff.Delta<ShallowEntity> delta,
                                                            PairList<ShallowEntity, Boolean> addedOrRemoved,
                                                            PairList<ShallowEntity, ShallowEntity> modified) {
        Set<ShallowEntity> matchedEntities = new HashSet<>();
        // This is the running offset between the old and new positions caused by unmatched
        // removals (+1) and unmatched additions (-1). It is used to align a removed line with the
        // inserted line at the same spot.
        int linesAddedWithoutCorrespondingDeletion = 0;
        for (int i = 0; i < delta.getSize(); i++) {
            // Negative positions mark entries from the old (removed) side, and positive ones the
            // new (inserted) side.
            boolean currentDeltaItemIsOnLeftSide = delta.getPosition(i) < 0;
            int matchPos;
            if (currentDeltaItemIsOnLeftSide && (matchPos = matchRemovedShallowEntityWithCounterpart(delta, i,
                    matchedEntities,
                    linesAddedWithoutCorrespondingDeletion)) != NO_MATCH) {
                // A removal paired with an insertion of the same type, subtype and name is treated
                // as modified rather than removed and added.
                modified.add(delta.getT(i), delta.getT(matchPos));
                // The matched insertion is remembered so that when the loop reaches it, it is not
                // reported again as added.
                matchedEntities.add(delta.getT(matchPos));
            } else if (!matchedEntities.contains(delta.getT(i))) {
                if (currentDeltaItemIsOnLeftSide) {
                    linesAddedWithoutCorrespondingDeletion++;
                } else {
                    linesAddedWithoutCorrespondingDeletion--;
                }
                // The Boolean is true for removed entries and false for added ones.
                addedOrRemoved.add(delta.getT(i), currentDeltaItemIsOnLeftSide);
                matchedEntities.add(delta.getT(i));
            }
        }
    }

    private static int matchRemovedShallowEntityWithCounterpart(Diff.Delta<ShallowEntity> delta, int currentIndex,
                                                                Set<ShallowEntity> matched,
                                                                int linesAddedWithoutCorrespondingDeletion) {
        // The scan skips the remaining removals that directly follow, so that it starts at the
        // insertions after them.
        int matchIndex = currentIndex + 1;
        while (matchIndex < delta.getSize() && areCounterpartsDeletions(delta, matchIndex)) {
            matchIndex++;
        }
        // Only the contiguous run of insertions is searched. The next removal ends the search.
        while (matchIndex < delta.getSize() && !areCounterpartsDeletions(delta, matchIndex)) {
            if (areEntitiesOnCorrespondingPositions(delta, currentIndex, linesAddedWithoutCorrespondingDeletion,
                    matchIndex)) {
                if (shallowEntitiesEqual(delta.getT(currentIndex), delta.getT(matchIndex))) {
                    return matchIndex;
                }
            }
            // Unmatched insertions passed over shift the expected position, just as in the outer
            // loop, but only in this local copy.
            if (!matched.contains(delta.getT(matchIndex))) {
                linesAddedWithoutCorrespondingDeletion--;
            }
            matchIndex++;
        }
        return NO_MATCH;
    }

    private static boolean areEntitiesOnCorrespondingPositions(Diff.Delta<ShallowEntity> delta, int currentIndex,
                                                               int linesAddedWithoutCorrespondingDeletion,
                                                               int matchIndex) {
        // The removed position is stored negated. For example, removed at -5 with an offset of 1
        // matches an insertion at 4.
        return -delta.getPosition(currentIndex) == delta.getPosition(matchIndex)
                + linesAddedWithoutCorrespondingDeletion;
    }

    private static boolean areCounterpartsDeletions(Diff.Delta<ShallowEntity> delta, int matchIndex) {
        return delta.getPosition(matchIndex) < 0;
    }

    /**
     * This is a coarse identity check: equal type, subtype and name are enough to pair two
     * entities. The token contents are compared later.
     */
    private static boolean shallowEntitiesEqual(ShallowEntity firstEntity, ShallowEntity secondEntity) {
        return Objects.equals(firstEntity.getType(), secondEntity.getType())
                && Objects.equals(firstEntity.getSubtype(), secondEntity.getSubtype())
                && Objects.equals(firstEntity.getName(), secondEntity.getName());
    }
}
