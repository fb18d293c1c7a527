package com.melnevo.index.code_clones.normalization;

import com.melnevo.index.code_clones.core.Unit;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Switches the units of repetitive code to the conservative normalization. Repetitive code, such as a long list of
 * similar assignments, becomes a sequence of equal units under the normal normalization and would produce many
 * meaningless clones; the conservative normalization keeps identifiers and literals, so that such code is only cloned
 * where it is really the same. The conservative normalization is used for
 * <ul>
 * <li>the regions the {@link RepetitionDetector} finds in the normally normalized units,</li>
 * <li>sequences of simple getters and setters (see {@link SimpleGetterSequenceDetector}), and</li>
 * <li>methods with one of the given names (e.g. {@code equals}, {@code hashCode} and {@code toString}), which are
 * similar by nature.</li>
 * </ul>
 */
public class RepetitionNormalizationAdjuster {

	/** Detects the repetitive regions, with motifs of 2 to 20 units (as the {@link RepetitionRemover}). */
	private static final RepetitionDetector REPETITION_DETECTOR = new RepetitionDetector(2, 20);

	private RepetitionNormalizationAdjuster() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Replaces the units of repetitive code in the given units by the conservatively normalized units at the same
	 * positions.
	 *
	 * @param units
	 *            the normally normalized units, changed in place
	 * @param conservativeUnits
	 *            the conservatively normalized units, parallel to the units
	 * @param parseTree
	 *            the shallow entities of the element, or null if it could not be parsed
	 * @param methodNamesForConservativeNormalization
	 *            the names of the methods that are normalized conservatively as a whole
	 */
	public static void normalizeRepetitionsConservative(List<Unit> units, List<Unit> conservativeUnits,
			@Nullable List<ShallowEntity> parseTree, Set<String> methodNamesForConservativeNormalization) {
		CCSMAssert.isTrue(units.size() == conservativeUnits.size(),
				"Normal and conservative units must be parallel!");

		RegionSet repetitiveUnitPositions = REPETITION_DETECTOR.detectRepetitions(units).createCompact();
		RegionSet conservativeOffsets = new RegionSet();
		if (parseTree != null) {
			conservativeOffsets.addAll(SimpleGetterSequenceDetector.findRegions(parseTree));
			for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(parseTree,
					EShallowEntityType.METHOD)) {
				if (methodNamesForConservativeNormalization.contains(method.getName())) {
					conservativeOffsets.add(new Region(method.getStartOffset(), method.getEndOffset()));
				}
			}
		}

		conservativeOffsets = conservativeOffsets.createCompact();
		for (int i = 0; i < units.size(); i++) {
			if (repetitiveUnitPositions.contains(i)
					|| conservativeOffsets.contains(units.get(i).getFilteredStartOffset())) {
				units.set(i, conservativeUnits.get(i));
			}
		}
	}
}
