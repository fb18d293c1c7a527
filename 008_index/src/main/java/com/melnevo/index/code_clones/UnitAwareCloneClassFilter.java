package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.constraint.ICloneClassConstraint;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementPreprocessingUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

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
 * Filters clone classes and attaches the covered units to their clones.
 */
public class UnitAwareCloneClassFilter {

	private static final Set<String> CS_EMPTY_GETTER_AND_SETTER = Set.of("empty get", "empty set", "empty init");

	/**
	 * Subtypes of C++ constructors and destructors, covering both declarations ({@code constructor declaration}) and
	 * definitions ({@code constructor}).
	 */
	private static final Set<String> CPP_CONSTRUCTOR_AND_DESTRUCTOR_SUBTYPES = Set.of("constructor", "constructor declaration",
			"destructor", "destructor declaration");

	/**
	 * Subtypes of C++ operators, covering both declarations ({@code operator declaration}) and definitions
	 * ({@code operator}). This is only applied to special member operators (see
	 * {@link #CPP_SPECIAL_MEMBER_OPERATOR_NAMES}) to avoid hiding substantial duplication in other operators.
	 */
	private static final Set<String> CPP_OPERATOR_SUBTYPES = Set.of("operator", "operator declaration");

	/** Special member operators that are typically defaulted/deleted or written as repetitive boilerplate. */
	private static final Set<String> CPP_SPECIAL_MEMBER_OPERATOR_NAMES = Set.of("operator=", "operator==", "operator!=",
			"operator<", "operator>", "operator<=", "operator>=", "operator<=>");

	/** Mapping from uniform path of element   to units. */
	private final Map<String, List<Unit>> unitsByUniformPath = new HashMap<>();

	/** The minimal length to have a clone class. */
	private final int minLength;

	private final List<ICloneClassConstraint> constraints;

	public UnitAwareCloneClassFilter(int minLength, List<ICloneClassConstraint> constraints) {
		this.minLength = minLength;
		this.constraints = constraints;
	}

	/**
	 * Filters the given clone classes and attaches the covered units to their clones.
	 *
	 * @param cloneClasses         the clone classes to filter
	 * @param uniformPathToElement the mapping from uniform path to elements
	 */
	public List<CloneClass> filterCloneClasses(Collection<CloneClass> cloneClasses,
											   Map<String, TokenElementInfo> uniformPathToElement) {
		loadUnits(uniformPathToElement);

		Set<String> cloneClassDescriptors = new HashSet<>();
		List<CloneClass> result = new ArrayList<>();
		for (CloneClass cloneClass : cloneClasses) {
			// The descriptor set only grows for classes that pass the first two checks, because ||
			// short-circuits. A duplicate is detected by identical sorted clone positions, and the
			// first occurrence is kept.
			if (cloneClass.getClones().size() < 2 ||
					cloneClass.getNormalizedLength() < minLength ||
					!cloneClassDescriptors.add(createCloneClassDescriptor(cloneClass))) {
				// the following are valid reasons for a clone class to be invalid:
				// 1. we don't have at least 2 clones
				// 2. the normalized length is to low, e.g. an empty file from the FastUnifiedNormalizer
				// 3. we found a duplicate clone class
				continue;
			}

			// Units are attached before the constraints run, so constraints can inspect clone
			// units; this also happens for classes that are later rejected.
			for (Clone clone : cloneClass.getClones()) {
				appendUnits(clone);
			}

			if (constraints.stream().allMatch(constraint -> constraint.satisfied(cloneClass))) {
				if (isCsInterfaceImplementation(cloneClass, uniformPathToElement)) {
					// ignore interface implementations that i.e.
					// declare multiple properties with empty get or set methods
					continue;
				}

				if (isCppTrivialMembersInHeader(cloneClass, uniformPathToElement)) {
					// ignore header files that contain declarations (i.e.
					// globals or members) or special members (for the
					// classes); we ignore only special members functions in
					// header files because we already ignore them in source
					// files
					continue;
				}

				result.add(cloneClass);
			}
		}
		return result;
	}

	private static boolean isCsInterfaceImplementation(CloneClass cloneClass,
													   Map<String, TokenElementInfo> uniformPathToElement) {
		// The language is taken from an arbitrary clone's path, assuming all clones in a class
		// share a language.
		if (ELanguage.fromPath(
				Objects.requireNonNull(CollectionUtils.getAny(cloneClass.getClones())).getUniformPath()) != ELanguage.CS) {
			return false;
		}

		boolean foundInterface = false;
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			TokenElementInfo element = uniformPathToElement.get(clone.getUniformPath());
			List<ShallowEntity> entities = getEntitiesInLocation(
					TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element), location);
			for (ShallowEntity entity : entities) {
				if (!(isCsProperty(entity) || isCsEmptyGetterOrSetter(entity))) {
					return false;
				}
				// getParent() is dereferenced without a null check, so a top-level property or
				// accessor entity would throw here.
				if (entity.getParent().getType() == EShallowEntityType.TYPE &&
						entity.getParent().getSubtype().equals("interface")) {
					foundInterface = true;
				}
			}
		}
		// Returns true only if every entity in every clone is a property or empty accessor, and at
		// least one sits directly in an interface.
		return foundInterface;
	}

	/**
	 * Checks if the clone class only consists of trivial C++ members in headers (e.g. constructor declarations for the
	 * same class in multiple header files).
	 */
	private static boolean isCppTrivialMembersInHeader(CloneClass cloneClass, Map<String, TokenElementInfo> uniformPathToElement) {
		for (Clone clone : cloneClass.getClones()) {
			TokenElementInfo element = uniformPathToElement.get(clone.getUniformPath());
			// One clone that is not a C++ header, or has no element info, keeps the whole class.
			if (element == null || !isCppLanguage(element.getLanguage()) || !CppCheckUtils.isHeaderFile(clone.getUniformPath())) {
				return false;
			}

			if (!cloneCoversOnlyIgnorableCppMethods(clone, element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the given clone consists only of entities that we know are trivial compared to other code clones
	 * in C++ header files (e.g. members, types and special member declarations).
	 */
	private static boolean cloneCoversOnlyIgnorableCppMethods(Clone clone, TokenElementInfo element) {
		List<ShallowEntity> entities = getEntitiesInLocation(
				TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element), clone.getLocation());

		// by default a clone should be included in the results, therefore we
		// require that at least one method in the clone is ignorable
		boolean foundIgnorableCppMethod = false;
		for (ShallowEntity entity : entities) {
			EShallowEntityType type = entity.getType();
			// Type and meta entities are neutral: they neither make a clone ignorable nor
			// disqualify it.
			if (type == EShallowEntityType.TYPE || type == EShallowEntityType.META) {
				continue;
			}

			if (type == EShallowEntityType.METHOD && isIgnorableCppMethod(element.getLanguage(), entity)) {
				foundIgnorableCppMethod = true;
				continue;
			}

			// found some other entity that is not ignorable in C++ header files
			return false;
		}
		return foundIgnorableCppMethod;
	}

	private static boolean isCppLanguage(ELanguage language) {
		return language == ELanguage.CPP || language == ELanguage.CPP_MS_CLI;
	}

	/**
	 * Returns whether the given method is trivial compared to other code clones (e.g. it is a declaration without a
	 * body, or an empty definition).
	 */
	private static boolean isIgnorableCppMethod(ELanguage language, ShallowEntity entity) {
		if (!isDeclarationOrEmptyDefinition(entity)) {
			return false;
		}

		if (isOverrideMethod(entity)) {
			return true;
		}

		return isCppSpecialMemberFunction(language, entity);
	}

	private static boolean isCppSpecialMemberFunction(ELanguage language, ShallowEntity entity) {
		String subtype = entity.getSubtype();

		boolean isConstructorOrDestructor = CPP_CONSTRUCTOR_AND_DESTRUCTOR_SUBTYPES.contains(subtype);
		boolean isSpecialOperator = CPP_OPERATOR_SUBTYPES.contains(subtype)
				&& CPP_SPECIAL_MEMBER_OPERATOR_NAMES.contains(entity.getName());
		if (!isConstructorOrDestructor && !isSpecialOperator) {
			return false;
		}

		if ("constructor".equals(subtype) || "constructor declaration".equals(subtype)) {
			// A constructor with an initializer list carries real logic and is never treated as
			// boilerplate.
			if (ShallowParsingUtils.isConstructorWithInitializerList(language, entity)) {
				return false;
			}

			// Only parameterless, copy and move constructors count as special members; other
			// constructors keep the clone.
			if (!isDefaultCopyOrMoveConstructor(entity)) {
				return false;
			}
		}

		return true;
	}

	private static boolean isOverrideMethod(ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.OVERRIDE);
	}

	/**
	 * Returns whether the given constructor takes no parameters or is a default copy or move constructor (the latter
	 * are typically written as trivial boilerplate).
	 */
	private static boolean isDefaultCopyOrMoveConstructor(ShallowEntity entity) {
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);
		if (parameters.isEmpty()) {
			return true;
		}

		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return false;
		}

		String className = parent.getName();
		return LanguageFeatureParser.CPP.isCopyConstructor(parameters, className) || LanguageFeatureParser.CPP.isMoveConstructor(parameters, className);
	}

	private static boolean isDeclarationOrEmptyDefinition(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();

		// do not check default and deleted methods
		if (TokenStreamUtils.endsWith(tokens, ETokenType.EQ, ETokenType.DEFAULT, ETokenType.SEMICOLON) ||
				TokenStreamUtils.endsWith(tokens, ETokenType.EQ, ETokenType.DELETE, ETokenType.SEMICOLON)) {
			return true;
		}

		// check if the method is a declaration or a definition
		if (TokenStreamUtils.contains(tokens, ETokenType.LBRACE)) {
			// with a definition we check if it has children, as it is possible
			// to not nest the remaining tokens
			return !entity.hasChildren();
		}

		return true;
	}

	private static boolean isCsProperty(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getSubtype().equals("property");
	}

	private static boolean isCsEmptyGetterOrSetter(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && CS_EMPTY_GETTER_AND_SETTER.contains(entity.getSubtype());
	}

	private static List<ShallowEntity> getEntitiesInLocation(List<ShallowEntity> entities, TextRegionLocation location) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			// Only entities lying completely inside the clone's raw lines are collected; entities
			// that partly overlap are ignored.
			if (entity.getStartLine() >= location.getRawStartLine() && entity.getEndLine() <= location.getRawEndLine()) {
				result.add(entity);
			}
			// The early exit only fires for an empty entity past the end line; non-empty entities
			// beyond it are still traversed, only not collected.
			if (entity.isEmpty() && entity.getStartLine() > location.getRawEndLine()) {
				break;
			}
		}
		return result;
	}

	/**
	 * Creates the descriptor for the given clone class that uniquely identifies it.
	 */
	private static String createCloneClassDescriptor(CloneClass cloneClass) {
		List<String> clonePositions = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			String locationId = location.getUniformPath() + ":" + location.getRawStartOffset() + ":"
					+ location.getRawEndOffset();
			if (clone.getComponent() != null) {
				// The component prefix keeps clones at the same path and offsets in different
				// components apart.
				locationId = clone.getComponent() + ":" + locationId;
			}
			clonePositions.add(locationId);
		}

		// Sorting makes the descriptor independent of clone order, so the same clones listed in a
		// different order count as duplicates.
		Collections.sort(clonePositions);

		return StringUtils.concat(clonePositions, ";");
	}

	/**
	 * Loads the units for each element.
	 */
	private void loadUnits(Map<String, TokenElementInfo> uniformPathToElement) {
		uniformPathToElement.forEach((uniformPath, element) -> {
			List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(element);
			// Each path is normalized on every call and the entry is overwritten; units of paths
			// left from earlier calls stay in the map.
			unitsByUniformPath.put(uniformPath, units);
		});
	}

	/**
	 * Attaches the units covered by the given clone to it.
	 */
	private void appendUnits(Clone clone) {
		List<Unit> units = unitsByUniformPath.get(clone.getUniformPath());
		// Every clone's path must appear in the element map passed to filterCloneClasses,
		// otherwise this assertion fails.
		CCSMAssert.isNotNull(units);

		// For a 'Unit' dummy class that only has an index in its file, we want to find a list of units (i.e.
		// sublist of 'units') that all have an index within this range.
		//
		// Requires that 'units' with lower index values are ordered before units with higher values
		int startUnitIndex = clone.getStartUnitIndexInElement();
		int start = Collections.binarySearch(units, new SearchUnit(startUnitIndex), UnitByIndexComparator.INSTANCE);
		if (start < 0) {
			// A missing start index gives the insertion point, which is the first unit with a
			// larger index. Example: indices [2,5,9] and start 4 give position 1.
			start = -start - 1;
		}

		// Example: start 5 and length 3 give an inclusive end index of 7.
		int endUnitIndex = startUnitIndex + clone.getLengthInUnits() - 1;
		int end = Collections.binarySearch(units, new SearchUnit(endUnitIndex), UnitByIndexComparator.INSTANCE);
		if (end < 0) {
			// On a miss, the insertion point is already the exclusive end. Example: [2,5,9] and
			// end 7 give 2, so subList(1,2) is [5].
			end = -end - 1;
		} else {
			end += 1; // binary search of ends are inclusive, subList(...) ends are exclusive
		}

		// subList is a view backed by the cached unit list, so clones share that list's storage.
		clone.setUnits(units.subList(start, end));
	}

	private static final class SearchUnit extends Unit {
		private SearchUnit(int index) {
			// Only the index matters for the comparator; the other constructor arguments are
			// placeholders.
			super(0, 0, "", "", index);
		}
	}

	private static final class UnitByIndexComparator implements Comparator<Unit> {
		private static final UnitByIndexComparator INSTANCE = new UnitByIndexComparator();

		@Override
		public int compare(Unit u1, Unit u2) {
			// Subtraction is exact only while the index difference fits in an int, which is always
			// true for non-negative indices.
			return u1.getIndexInElement() - u2.getIndexInElement();
		}
	}

}
