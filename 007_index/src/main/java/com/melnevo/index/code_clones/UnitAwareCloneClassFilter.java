package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.constraint.ICloneClassConstraint;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementPreprocessingUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A filter that works on Melnevo's clone classes (rather than SolmeRio clone
 * classes).
 * <ul>
 * <li>It populates the unit-field of clones to give access to clone
 * units based on the clones' uniform paths.
 * <li>It filters out duplicate clone classes and clone classes that are too
 * short, too small or violate the constraints.
 * </ul>
 */
public class UnitAwareCloneClassFilter {

	/** Mapping from uniform paths to the normalized units of the elements. */
	private final Map<String, List<Unit>> unitsByUniformPath = new HashMap<>();

	/** The minimum clone classes length to be considered. */
	private final int minLength;

	/** The constraints applied. */
	private final List<ICloneClassConstraint> constraints;

	public UnitAwareCloneClassFilter(int minLength, List<ICloneClassConstraint> constraints) {
		this.minLength = minLength;
		this.constraints = constraints;
	}

	/**
	 * Filters the given clone classes, which are resolved against the given
	 * elements.
	 */
	public List<CloneClass> filterCloneClasses(Collection<CloneClass> cloneClasses, Map<String, TokenElementInfo> uniformPathToElement) {
		loadUnits(uniformPathToElement);

		Set<String> cloneClassDescriptors = new HashSet<>();

		List<CloneClass> result = new ArrayList<>();
		for (CloneClass cloneClass : cloneClasses) {
			// Only classes with at least two clones and a normalized length of at least minLength
			// are kept.
			if (cloneClass.getClones().size() >= 2 && cloneClass.getNormalizedLength() >= minLength) {
				// Classes whose clones sit at exactly the same positions as an earlier class are
				// duplicates; only the first one is kept.
				if (cloneClassDescriptors.add(createCloneClassDescriptor(cloneClass))) {
					for (Clone clone : cloneClass.getClones()) {
						// Units must be attached before the constraints run, since constraints may
						// inspect the clone units.
						appendUnits(clone);
					}

					boolean satisfiesConstraints = constraints.stream()
							.allMatch(constraint -> constraint.satisfied(cloneClass));
					if (satisfiesConstraints && !isCsInterfaceImplementation(cloneClass, uniformPathToElement)) {
						result.add(cloneClass);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether this is a cloned C# interface implementation, as those can
	 * lead to false positives. We match the clones against the entities they
	 * contain. If all clones only contain properties or empty getters/setters
	 * and at least one of them lies in an interface, the clone class is
	 * considered an interface implementation.
	 */
	private static boolean isCsInterfaceImplementation(CloneClass cloneClass,
			Map<String, TokenElementInfo> uniformPathToElement) {
		// The language is read from any one clone; all clones of a class are assumed to share it.
		if (ELanguage.fromPath(Objects.requireNonNull(CollectionUtils.getAny(cloneClass.getClones())).getUniformPath()) != ELanguage.CS) {
			return false;
		}

		boolean foundInterface = false;
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			TokenElementInfo element = uniformPathToElement.get(clone.getUniformPath());

			List<ShallowEntity> entities = getEntitiesInLocation(
					TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element), location);
			for (ShallowEntity entity : entities) {
				// not a property or empty getter/setter -> not a false positive
				if (!isCsProperty(entity) && !isCsEmptyGetterOrSetter(entity)) {
					// A single entity that is neither a property nor an empty accessor makes the
					// class a real clone.
					return false;
				}

				// Assumes every entity collected here has a parent.
				if (entity.getParent().getType() == EShallowEntityType.TYPE
						&& entity.getParent().getSubtype().equals("interface")) {
					foundInterface = true;
				}
			}
		}
		return foundInterface;
	}

	/** Returns whether the given entity is a property. */
	private static boolean isCsProperty(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE
				&& entity.getSubtype().equals("property");
	}

	/** Returns whether the given entity is an empty getter, setter or init accessor. */
	private static boolean isCsEmptyGetterOrSetter(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD
				&& StringUtils.equalsOneOf(entity.getSubtype(), "empty get", "empty set", "empty init");
	}

	/**
	 * Returns all entities that lie completely within the line range of the
	 * given location.
	 */
	private static List<ShallowEntity> getEntitiesInLocation(List<ShallowEntity> entities,
			TextRegionLocation location) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			if ((entity.getStartLine() >= location.getRawStartLine()
					&& entity.getEndLine() <= location.getRawEndLine())) {
				result.add(entity);
			}
			// Stops only once an empty entity starts after the clone, so later entities are not
			// scanned.
			if (entity.isEmpty() && entity.getStartLine() > location.getRawEndLine()) {
				// no need to traverse any further as all following entities
				// cannot be in the range
				break;
			}
		}
		return result;
	}

	/** Creates a descriptor to identify cloned classes. */
	private static String createCloneClassDescriptor(CloneClass cloneClass) {
		List<String> clonePositions = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			// Raw offsets are used instead of lines so clones on the same lines but different
			// columns stay distinct; the component, if present, is prefixed so equal positions in
			// different components differ too.
			String locationId = location.getUniformPath() + ":" + location.getRawStartOffset() + ":" + location.getRawEndOffset();
			if (clone.getComponent() != null) {
				locationId = clone.getComponent() + ":" + locationId;
			}
			clonePositions.add(locationId);
		}
		// Sorted so the descriptor is independent of clone order.
		Collections.sort(clonePositions);
		return StringUtils.concat(clonePositions, ";");
	}

	/** Loads the units from the given elements. */
	private void loadUnits(Map<String, TokenElementInfo> uniformPathToElement) {
		// Replaces any units of a path loaded by an earlier call.
		uniformPathToElement.forEach(
				(uniformPath, element) -> unitsByUniformPath.put(uniformPath, FastUnifiedNormalization.getNormalizedUnits(element)));
	}

	/** Append the unit information to the clone. */
	private void appendUnits(Clone clone) {
		List<Unit> units = unitsByUniformPath.get(clone.getUniformPath());
		CCSMAssert.isNotNull(units);

		int startUnitIndex = clone.getStartUnitIndexInElement();
		// Units are assumed sorted by index; a missing index yields the insertion point, i.e. the
		// first unit after it.
		int start = Collections.binarySearch(units, new SearchUnit(startUnitIndex),
				UnitByIndexComparator.INSTANCE);
		if (start < 0) {
			start = -start - 1;
		}

		// The last unit covered, inclusive; e.g. start 10 and length 5 gives 14.
		int endUnitIndex = startUnitIndex + clone.getLengthInUnits() - 1;
		int end = Collections.binarySearch(units, new SearchUnit(endUnitIndex),
				UnitByIndexComparator.INSTANCE);
		if (end < 0) {
			end = -end - 1;
		} else {
			// A found end is inclusive, so one is added to make it the exclusive bound of subList;
			// the insertion point already is exclusive.
			end = end + 1;
		}

		clone.setUnits(units.subList(start, end));
	}

	/**
	 * Unit class to search for a unit by its index.
	 */
	private static final class SearchUnit extends Unit {
		private SearchUnit(int index) {
			// Only the index matters, since the comparator ignores all other fields.
			super(0, 0, "", "", index);
		}
	}

	/** Compares two units based on their index. */
	private static final class UnitByIndexComparator implements Comparator<Unit> {

		/** Singleton. */
		private static final UnitByIndexComparator INSTANCE = new UnitByIndexComparator();

		@Override
		public int compare(Unit u1, Unit u2) {
			// Subtraction is safe only while indexes are non-negative and do not overflow.
			return u1.getIndexInElement() - u2.getIndexInElement();
		}
	}
}
