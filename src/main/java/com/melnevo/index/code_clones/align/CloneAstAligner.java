package com.melnevo.index.code_clones.align;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementPreprocessingUtils;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Aligns clones to the syntactic structure of the code (the shallow entities): a clone is shrunk to the longest run
 * of complete sibling entities (e.g. consecutive statements of one block, or consecutive methods) it covers, so that
 * no clone starts in one block and ends in another. All clones of a class are shrunk by the same relative unit range,
 * the intersection of their aligned ranges; a class whose aligned clones get shorter than the minimal clone length is
 * dropped. Clones in elements without shallow entities are kept as they are. Aligned clones that equal each other join
 * their clone classes (see {@link IAlignedCloneContainer}).
 */
public class CloneAstAligner {

	/** The minimal clone length in units. */
	private final int minCloneLength;

	/** Whether clones are detected within components only, so that aligned classes are kept per component. */
	private final boolean exclusiveIntraComponentDetection;

	/** Constructor. */
	public CloneAstAligner(int minCloneLength, boolean exclusiveIntraComponentDetection) {
		this.minCloneLength = minCloneLength;
		this.exclusiveIntraComponentDetection = exclusiveIntraComponentDetection;
	}

	/**
	 * Aligns the clones of the given classes, which lie in the given elements (by uniform path), and counts the units
	 * of the elements.
	 */
	public AstAlignmentResult performAlignment(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		Map<String, ElementStructure> structures = new HashMap<>();
		Map<String, Integer> uniformPathToUnitCount = new HashMap<>();
		uniformPathToElement.forEach((uniformPath, element) -> {
			ElementStructure structure = new ElementStructure(element);
			structures.put(uniformPath, structure);
			uniformPathToUnitCount.put(uniformPath, structure.units.size());
		});

		IAlignedCloneContainer container = new AlignedCloneContainer();
		if (exclusiveIntraComponentDetection) {
			container = new ComponentAwareAlignedCloneContainer();
		}
		for (CloneClass cloneClass : cloneClasses) {
			alignCloneClass(cloneClass, structures, container);
		}

		Set<CloneClass> alignedClasses = Collections.newSetFromMap(new IdentityHashMap<>());
		alignedClasses.addAll(container.getAllCloneClasses());
		return new AstAlignmentResult(new ArrayList<>(alignedClasses), uniformPathToUnitCount);
	}

	/** Aligns the clones of the class and adds the aligned clones to the container, unless the class is dropped. */
	private void alignCloneClass(CloneClass cloneClass, Map<String, ElementStructure> structures,
			IAlignedCloneContainer container) {
		int relativeStart = 0;
		int relativeEnd = Integer.MAX_VALUE;
		for (Clone clone : cloneClass.getClones()) {
			ElementStructure structure = structures.get(clone.getUniformPath());
			if (structure == null) {
				return;
			}
			int[] alignedRange = structure.alignRange(clone.getStartUnitIndexInElement(),
					clone.getStartUnitIndexInElement() + clone.getLengthInUnits() - 1);
			if (alignedRange == null) {
				return;
			}
			relativeStart = Math.max(relativeStart, alignedRange[0] - clone.getStartUnitIndexInElement());
			relativeEnd = Math.min(relativeEnd, alignedRange[1] - clone.getStartUnitIndexInElement());
		}
		int alignedLength = relativeEnd - relativeStart + 1;
		if (cloneClass.size() < 2 || alignedLength < minCloneLength) {
			return;
		}

		List<Clone> alignedClones = new ArrayList<>();
		CloneClass alignedClass = null;
		for (Clone clone : cloneClass.getClones()) {
			int start = clone.getStartUnitIndexInElement() + relativeStart;
			TextRegionLocation location = structures.get(clone.getUniformPath()).createLocation(start,
					start + alignedLength - 1);
			Clone alignedClone = container.createCompatibleNewClone(clone, location, start, alignedLength);
			alignedClones.add(alignedClone);
			if (alignedClass == null) {
				alignedClass = container.getCloneClass(alignedClone);
			}
		}
		if (alignedClass == null) {
			alignedClass = new CloneClass(alignedLength);
		}
		for (Clone alignedClone : alignedClones) {
			if (container.getCloneClass(alignedClone) == null) {
				alignedClass.add(alignedClone);
				container.putCloneClass(alignedClone, alignedClass);
			}
		}
	}

	/** The result of the alignment. */
	public static class AstAlignmentResult {

		/** The aligned clone classes. */
		private final Collection<CloneClass> cloneClasses;

		/** The number of units per uniform path of the aligned elements. */
		private final Map<String, Integer> uniformPathToUnitCount;

		/** Constructor. */
		public AstAlignmentResult(Collection<CloneClass> cloneClasses, Map<String, Integer> uniformPathToUnitCount) {
			this.cloneClasses = cloneClasses;
			this.uniformPathToUnitCount = uniformPathToUnitCount;
		}

		/** Returns the aligned clone classes. */
		public Collection<CloneClass> getCloneClasses() {
			return cloneClasses;
		}

		/** Returns the number of units per uniform path of the aligned elements. */
		public Map<String, Integer> getUniformPathToUnitCount() {
			return uniformPathToUnitCount;
		}
	}

	/** The normalized units of an element and the unit ranges its shallow entities cover. */
	private static class ElementStructure {

		/** The element. */
		private final TokenElementInfo element;

		/** The normalized units; the index of a unit in the element is its position. */
		private final List<Unit> units;

		/** The entities that cover at least one unit, in pre-order. */
		private final List<ShallowEntity> entities = new ArrayList<>();

		/** The first and last unit index covered by each entity of {@link #entities}. */
		private final Map<ShallowEntity, int[]> unitRanges = new IdentityHashMap<>();

		/** Whether the element has shallow entities. */
		private final boolean hasEntities;

		/** Constructor. */
		private ElementStructure(TokenElementInfo element) {
			this.element = element;
			this.units = FastUnifiedNormalization.getNormalizedUnits(element);
			List<ShallowEntity> parseTree = null;
			if (ShallowParserFactory.supportsLanguage(element.getLanguage())) {
				parseTree = TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element);
			}
			hasEntities = parseTree != null && !parseTree.isEmpty();
			if (hasEntities) {
				collectUnitRanges(parseTree);
			}
		}

		/** Collects the unit ranges of the entities and their descendants. */
		private void collectUnitRanges(List<ShallowEntity> parseTree) {
			for (ShallowEntity entity : parseTree) {
				int first = firstUnitStartingAtOrAfter(entity.getStartOffset());
				int last = firstUnitStartingAtOrAfter(entity.getEndOffset() + 1) - 1;
				if (first <= last) {
					entities.add(entity);
					unitRanges.put(entity, new int[] { first, last });
				}
				collectUnitRanges(entity.getChildren());
			}
		}

		/** Returns the position of the first unit whose start offset is at least the given one (or the unit count). */
		private int firstUnitStartingAtOrAfter(int offset) {
			int low = 0;
			int high = units.size();
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (units.get(middle).getFilteredStartOffset() < offset) {
					low = middle + 1;
				} else {
					high = middle;
				}
			}
			return low;
		}

		/**
		 * Returns the longest run of complete sibling entities within the given unit range (both inclusive) as first and
		 * last unit index, the range itself for an element without entities, or null if the range holds no complete
		 * entity or lies beyond the units.
		 */
		private int @Nullable [] alignRange(int start, int end) {
			if (end >= units.size()) {
				return null;
			}
			if (!hasEntities) {
				return new int[] { start, end };
			}
			Set<ShallowEntity> inside = Collections.newSetFromMap(new IdentityHashMap<>());
			List<ShallowEntity> maximalInside = new ArrayList<>();
			for (ShallowEntity entity : entities) {
				int[] range = unitRanges.get(entity);
				if (range[0] < start || range[1] > end) {
					continue;
				}
				inside.add(entity);
				if (entity.getParent() == null || !inside.contains(entity.getParent())) {
					maximalInside.add(entity);
				}
			}
			maximalInside.sort((first, second) -> Integer.compare(unitRanges.get(first)[0],
					unitRanges.get(second)[0]));

			int[] best = null;
			int runStart = -1;
			for (int i = 0; i < maximalInside.size(); i++) {
				int[] range = unitRanges.get(maximalInside.get(i));
				if (i == 0 || !continuesRun(maximalInside.get(i - 1), maximalInside.get(i))) {
					runStart = range[0];
				}
				if (best == null || range[1] - runStart > best[1] - best[0]) {
					best = new int[] { runStart, range[1] };
				}
			}
			return best;
		}

		/** Returns whether the second entity directly follows the first one as its sibling. */
		private boolean continuesRun(ShallowEntity previous, ShallowEntity next) {
			return previous.getParent() == next.getParent()
					&& unitRanges.get(previous)[1] + 1 == unitRanges.get(next)[0];
		}

		/** Creates the location of the given unit range (both inclusive) in the raw text of the element. */
		private TextRegionLocation createLocation(int firstUnit, int lastUnit) {
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			LineOffsetConverter lineConverter = new LineOffsetConverter(element.getText());
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(units.get(firstUnit).getFilteredStartOffset());
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(units.get(lastUnit).getFilteredEndOffset());
			return new TextRegionLocation(element.getUniformPath(), rawStartOffset, rawEndOffset,
					lineConverter.getLine(rawStartOffset), lineConverter.getLine(rawEndOffset));
		}
	}
}
