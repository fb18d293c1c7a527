package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

import eu.galriro.check.framework.typetracker.TypedVariable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This class provides methods to detect class and method renamings and keeps track of how often a potential renaming
 * occurred. PotentialRenamings must be inserted via {@link #detectRenames(List)}.
 *
 * Variables renamings are tracked in a stack. The {@link RenameDetector} is in its initial state if the stack is empty.
 * Before any usage {@link #reset()} must be called to push the first {@link Map} of variable renamings.
 * 
 */
public class RenameDetector implements Serializable {

	private static final long serialVersionUID = -4620758697396239970L;

	/** Stores all known class-renamings */
	private final PairList<String, String> classRenames = new PairList<>();

	/** Stores all known method-renamings */
	private final PairList<String, String> methodRenames = new PairList<>();

	/** A particular class or method can have multiple potential renamings. */
	private transient SetMap<String, String> methodRenamesMap;
	/**
	 * Transient, so these are null after deserialization until detectRenames runs again; the pair
	 * lists they are built from are serialized.
	 */
	private transient SetMap<String, String> classRenamesMap;

	/**
	 * A stack containing variable renamings. The i-th map contains all variable renamings allowed in the current scope
	 * depth. if the current scope depth is i.
	 */
	private final Stack<Map<TypedVariable, TypedVariable>> variableRenames = new Stack<>();

	/**
	 * Tries to guess the most probable class and method renamings from the given {@link MatchRegion}s. Returns
	 * <code>true</code> if there are new rules for renaming.
	 */
	public boolean detectRenames(List<MatchRegion> potentialRenames) {
		boolean newRenamingsDetected = detectClassRenames(potentialRenames);
		newRenamingsDetected |= detectMethodRenames(potentialRenames);

		// The lookup maps are rebuilt from the accumulated pair lists after every call; until the
		// first call they are null and the query methods would throw.
		computeMaps();
		return newRenamingsDetected;
	}

	/**
	 * Detect class renaming. Returns <code>true</code> if there are new rules for renaming.
	 */
	private boolean detectClassRenames(List<MatchRegion> potentialRenames) {
		boolean newRenamings = false;
		PairList<ClassId, ClassId> classRenamings = getClassRenamingsFromMatchedMethods(potentialRenames);
		for (Pair<ClassId, ClassId> classRenaming : classRenamings) {
			String oldName = classRenaming.getFirst().plainClassName;
			String newName = classRenaming.getSecond().plainClassName;
			classRenames.add(oldName, newName);
			// Identity pairs are still stored so existsClassRenamingRuleFor finds the class, but
			// they do not count as new renamings.
			newRenamings |= !oldName.equals(newName);
		}
		return newRenamings;
	}

	/** Returns the renaming rules of classes by checking where its methods moved. */
	private static PairList<ClassId, ClassId> getClassRenamingsFromMatchedMethods(List<MatchRegion> methodRegions) {
		// Counts, for each old class, how many of its matched methods ended up in each new class.
		Map<ClassId, CounterSet<ClassId>> methodMoveCounter = new HashMap<>();
		for (MatchRegion newRegion : methodRegions) {
			MatchRegion oldRegion = newRegion.getMatch();
			// Methods without a parent name on either side are ignored, because ClassId needs a
			// non-null class name to lower-case.
			if (newRegion.isMatched() && oldRegion.getParentName() != null && newRegion.getParentName() != null) {
				ClassId oldClass = new ClassId(oldRegion);
				ClassId newClass = new ClassId(newRegion);
				CounterSet<ClassId> successorCounter = methodMoveCounter.get(oldClass);
				if (successorCounter == null) {
					successorCounter = new CounterSet<>();
					methodMoveCounter.put(oldClass, successorCounter);
				}
				successorCounter.inc(newClass);
			}
		}
		PairList<ClassId, ClassId> renameList = new PairList<>();
		for (Map.Entry<ClassId, CounterSet<ClassId>> matchedMethodsPerClass : methodMoveCounter.entrySet()) {
			// The new class that received the most methods of the old class wins; ties are
			// resolved by the ordering CounterSet returns. Example: old A has 3 methods moved to B
			// and 1 to C, giving the rule A to B.
			ClassId newClassId = matchedMethodsPerClass.getValue().getKeysByValueDescending().get(0);
			ClassId oldClassId = matchedMethodsPerClass.getKey();

			renameList.add(oldClassId, newClassId);
		}

		return renameList;
	}

	/** A unique identifier of a class. */
	private static class ClassId {

		/** The URI of the file that contains the class. */
		private String uniformPath;

		/** The simple class name without any package information. */
		private String plainClassName;

		private ClassId(MatchRegion region) {
			uniformPath = region.getUniformPath();
			plainClassName = region.getParentName();
			// For case-insensitive languages both path and name are lower-cased, so classes
			// differing only in case compare equal.
			if (!region.getLanguage().isCaseSensitive()) {
				uniformPath = uniformPath.toLowerCase();
				plainClassName = plainClassName.toLowerCase();
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, plainClassName);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ClassId other = (ClassId) obj;
			return Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(plainClassName, other.plainClassName);
		}
	}

	/**
	 * Finds all methodRenamings in the given list of {@link MatchRegion}s and adds them to <code>methodRenames</code>.
	 * Returns <code>true</code> if there are new rules for a method renaming
	 */
	private boolean detectMethodRenames(List<MatchRegion> potentialRenames) {
		boolean newRenamings = false;
		for (MatchRegion newRegion : potentialRenames) {
			if (newRegion.isMatched()) {
				String oldName = buildMethodId(newRegion.getMatch());
				String newName = buildMethodId(newRegion);
				methodRenames.add(oldName, newName);
				// As with classes, unchanged names are recorded but do not set the result to true.
				newRenamings |= !oldName.equals(newName);
			}
		}
		return newRenamings;
	}

	/**
	 * Constructs the identifier String that is added to the <code>methodRenames</code> if a method with the name of the
	 * given {@link MatchRegion} was found.
	 */
	private static String buildMethodId(MatchRegion region) {
		String methodId = region.getSimpleName();

		// Lower-casing here must match the form callers pass to the query methods for
		// case-insensitive languages.
		if (!region.getLanguage().isCaseSensitive()) {
			return methodId.toLowerCase();
		}

		return methodId;
	}

	/**
	 * Converts data of potential renamings into <code>String</code> sets to drastically speed up comparing each
	 * potential renaming one by one.
	 */
	private void computeMaps() {
		classRenamesMap = new SetMap<>();
		for (Pair<String, String> rename : classRenames) {
			classRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
		methodRenamesMap = new SetMap<>();
		for (Pair<String, String> rename : methodRenames) {
			methodRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
	}

	/** Resets the rename detector into its initial state. */
	public void reset() {
		variableRenames.clear();
		// The bottom map is what enterScope copies and isValidVariableRenaming writes to; without
		// it peek throws EmptyStackException.
		variableRenames.push(new HashMap<>());
	}

	/** Should be called by shallow parsers after entering scope. */
	public void enterScope() {
		// The new scope starts with a copy of the enclosing renamings, so pairs added inside are
		// dropped on exitScope while outer ones stay visible.
		Map<TypedVariable, TypedVariable> item = new HashMap<>(variableRenames.peek());
		variableRenames.push(item);
	}

	/** Should be called by shallow parsers after exiting scope. */
	public void exitScope() {
		// Must pair with enterScope; popping the base map leaves the detector unusable until
		// reset.
		variableRenames.pop();
	}

	/**
	 * Checks whether the renaming of {@param oldVariable} into {@param newVariable} is allowed.
	 */
	public boolean isValidVariableRenaming(TypedVariable oldVariable, TypedVariable newVariable) {
		// The first renaming seen for a variable in a scope is accepted and fixed; later uses must
		// map to the same new variable, compared by reference.
		if (variableRenames.peek().containsKey(oldVariable)) {
			// If we already checked the renaming of the oldVariable ...
			return variableRenames.peek().get(oldVariable) == newVariable;
		} else {
			// ... otherwise, we farther trust the scanner and add the re-naming pair to the map
			variableRenames.peek().put(oldVariable, newVariable);
			return true;
		}
	}

	/**
	 * Checks if there exists a method renaming for {@param oldMethodName}. In other words, it checks, if <i>any</i>
	 * method from the new code corresponds to {@param oldMethodName} written in the old code. If even this condition is
	 * not met, then we obviously have a moved/deleted method.
	 */
	public boolean existsMethodRenamingRuleFor(String oldMethodName) {
		return methodRenamesMap.containsCollection(oldMethodName);
	}

	/**
	 * Checks whether the method with {@param oldMethodName} from the old code was renamed to the method
	 * {@param newMethodName} in the new code.
	 */
	public boolean isValidMethodRenaming(String oldMethodName, String newMethodName) {
		return methodRenamesMap.contains(oldMethodName, newMethodName);
	}

	/**
	 * Checks if there exists a class renaming for {@param oldClassName}. In other words, it checks, if <i>any</i> class
	 * of the new code corresponds to {@param oldClassName} written in the old code. If even this condition is not met,
	 * then we obviously have a moved/deleted class.
	 */
	public boolean existsClassRenamingRuleFor(String oldClassName) {
		return classRenamesMap.containsCollection(oldClassName);
	}

	/**
	 * Checks whether the class with {@param oldClassName} from the old code was renamed to the class
	 * {@param newClassName} in the new code.
	 */
	public boolean isValidClassRenaming(String oldClassName, String newClassName) {
		return classRenamesMap.contains(oldClassName, newClassName);
	}
}
