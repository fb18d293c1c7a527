package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Detects repetitions of five or more adjacent entities that are simple getters or setters.
 * These are usually accidental regions that represent simple synonyms but usually are not interesting clones.
 */
public class SimpleGetterSequenceDetector {
	/**
	 * A run has to contain at least this many matching entities, not counting META entities,
	 * before it is reported.
	 */
	private static final int MINIMAL_LENGTH = 5;

	private static final Predicate<ShallowEntity> SIMPLE_GETTER_SETTER_PREDICATE;

	// Meta-entities are also needed to determine entity adjacency but will be ignored for the predicate as the only
	// important thing is that the Unit is a simple getter or setter.
	private static final Predicate<ShallowEntity> SKIP_PREDICATE = entity -> entity.getType() == EShallowEntityType.META;

	static {
		try {
			// The expression is a fixed literal, so a parse failure can only come from a mismatch
			// with the expression grammar. That is why it is raised as an AssertionError and not
			// as a checked exception.
			SIMPLE_GETTER_SETTER_PREDICATE = EntitySelectionExpressionParser.parse("simpleGetter | simpleSetter");
		} catch (ShallowParserException e) {
			throw new AssertionError("Expected to parse correctly!", e);
		}
	}

	/**
	 * @param parseTree Root-Entities of a parse tree.
	 * @return The a region set defining all simple getter repetitions of sufficient length.
	 */
	public static RegionSet findRegions(List<ShallowEntity> parseTree) {
		RegionSet result = new RegionSet();
		findRegions(parseTree, result);
		return result;
	}

	/**
	 * Runs are only searched among siblings. Every child list in the tree is scanned on its own,
	 * so a run never crosses a parent boundary.
	 */
	private static void findRegions(List<ShallowEntity> entities, RegionSet result) {
		// A sibling list shorter than the minimum cannot hold a run, but its children are still
		// visited below.
		if (entities.size() >= MINIMAL_LENGTH) {
			scanForAdjacentSelectedEntities(entities, result);
		}

		for (ShallowEntity entity : entities) {
			if (entity.hasChildren()) {
				findRegions(entity.getChildren(), result);
			}
		}
	}

	private static void scanForAdjacentSelectedEntities(List<ShallowEntity> entities, RegionSet result) {
		// A run is reported from every matching start position. Overlapping regions for the
		// suffixes of one run are therefore added to the set, assuming a run of at least five plus
		// the suffixes that are still long enough.
		for (int currentStart = 0; currentStart < entities.size(); currentStart++) {
			ShallowEntity currentEntity = entities.get(currentStart);

			if (!SIMPLE_GETTER_SETTER_PREDICATE.test(currentEntity) || SKIP_PREDICATE.test(currentEntity)) {
				continue;
			}

			int count = 1;
			// This starts at the last index, but it is overwritten by the last matching entity
			// found. The region therefore never ends on a trailing META entity unless no further
			// match was found.
			int endIndex = entities.size() - 1;
			for (int i = currentStart + 1; i < entities.size(); i++) {
				// META entities neither break the run nor add to its count.
				if (SKIP_PREDICATE.test(entities.get(i))) {
					continue;
				}

				if (!SIMPLE_GETTER_SETTER_PREDICATE.test(entities.get(i))) {
					break;
				} else {
					count++;
					endIndex = i;
				}
			}

			if (count >= MINIMAL_LENGTH) {
				// The region spans character offsets, from the start of the first entity to the
				// end of the last matching one.
				result.add(new Region(currentEntity.getStartOffset(), entities.get(endIndex).getEndOffset()));
			}
		}
	}
}
