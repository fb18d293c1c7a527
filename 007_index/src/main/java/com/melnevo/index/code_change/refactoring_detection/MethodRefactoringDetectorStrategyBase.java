package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Detects if there are only certain refactorings between two shallow nodes, i.e. only variable renamings or unchanged
 * tokens.
 */
public abstract class MethodRefactoringDetectorStrategyBase implements IMethodRefactoringDetectorStrategy {

	/**
	 * The language of the code.
	 */
	protected ELanguage language;

	/**
	 * The rename detector used to find changes that are renames. Don't forget to reset it if beginning to work with a
	 * new method. Otherwise, previous renames will be contained.
	 */
	protected RenameDetector renameDetector;

	/**
	 * The list of detectors that can find refactorings which are allowed. Specifies a sequence of steps, where
	 * receiving an evaluation decision "true or false" will terminate the detection and give the respective result.
	 */
	protected List<ILocalRefactoringDetector> detectors = new ArrayList<>();

	/**
	 * Memoizes entitiesEqual per (old, new) pair, including pairs the diff probes repeatedly. The
	 * cache is never cleared and survives renameDetector.reset(), so a cached result keeps the
	 * rename state that held when it was first computed. Only entities with children are cached;
	 * leaf comparisons are always recomputed.
	 */
	private final Map<Pair<ShallowEntity, ShallowEntity>, Boolean> equalityCache = new HashMap<>();

	protected MethodCallPatternMapping methodCallPatternMapping;

	/**
	 * The type resolution of the old code.
	 */
	protected ITypeResolution oldTypeResolution;

	/**
	 * The type resolution of the new code.
	 */
	protected ITypeResolution newTypeResolution;

	public MethodRefactoringDetectorStrategyBase(ELanguage language, RenameDetector renameDetector) {
		methodCallPatternMapping = new MethodCallPatternMapping();

		this.language = language;
		this.renameDetector = renameDetector;
		// Order matters: the detectors are tried in sequence, and the first REFACTORING or
		// REAL_CHANGE decides. The variable rename check comes before the unchanged-token check,
		// so an identifier that maps to a different variable is reported as a real change even if
		// its text is equal.
		detectors.add(this::detectVariableRename);
		detectors.add(this::detectUnchangedTokens);
		detectors.add(this::detectMethodRename);
		detectors.add(this::detectClassRename);
		// Ignored token types are tried last, so they only skip tokens that no earlier detector
		// could decide on.
		detectors.add(new IgnoredTokenTypeDetector(getIgnoredTokenTypes()));
	}

	@Override
	public boolean containsRefactoringsOnly(MethodMatchRegion newMethod) {
		// The rename detector is shared across all methods. Renames recorded for a previous method
		// would otherwise make a mismatched variable look like a valid renaming.
		renameDetector.reset();

		MethodMatchRegion oldMethod = (MethodMatchRegion) newMethod.getMatch();
		CCSMAssert.isNotNull(oldMethod);
		CCSMAssert.isNotNull(oldMethod.getContent());
		CCSMAssert.isNotNull(newMethod.getContent());
		ShallowEntity oldEntity = oldMethod.getContent().getEntity();
		ShallowEntity newEntity = newMethod.getContent().getEntity();
		// Both type resolutions are needed before any token comparison, because areStatementsEqual
		// looks up variables through them.
		CCSMAssert.isTrue(TypeTrackerFactory.supportsLanguage(language),
				"Type tracker needs to be implemented for " + language + " in order to use MethodRefactoringDetectorBase!");
		oldTypeResolution = TypeTrackerFactory.createTypeTracker(language)
				.createTypeResolution(Collections.singletonList(oldEntity), scopedTypeLookupOfParameters(oldMethod));
		newTypeResolution = TypeTrackerFactory.createTypeTracker(language)
				.createTypeResolution(Collections.singletonList(newEntity), scopedTypeLookupOfParameters(newMethod));
		// Parameters are registered as renames before the bodies are compared. A body using a
		// renamed parameter then matches the recorded mapping instead of establishing a new one.
		initializeVariableRenamesWithParameters(oldMethod, newMethod);
		return entitiesEqual(oldEntity, newEntity);
	}

	/**
	 * Creates the scoped type lookup containing all the parameters of a method.
	 */
	private static ScopedTypeLookup scopedTypeLookupOfParameters(MethodMatchRegion method) {
		ScopedTypeLookup variableLookup = new ScopedTypeLookup();
		for (TypedVariable parameter : method.getParameters()) {
			variableLookup.putTypeInfo(parameter.getVariableName(), parameter);
		}
		return variableLookup;
	}

	/**
	 * Adds rename mappings to the {@link #renameDetector} for each parameter pair in the given methods (based on their
	 * position in the parameter signature).
	 */
	private void initializeVariableRenamesWithParameters(MethodMatchRegion oldMethod, MethodMatchRegion newMethod) {
		// Parameters are paired by position only up to the shorter list. Extra parameters on
		// either side get no mapping here.
		int minSize = Math.min(oldMethod.getParameters().size(), newMethod.getParameters().size());
		for (int i = 0; i < minSize; i++) {
			// the return value is intentionally ignored
			renameDetector.isValidVariableRenaming(oldMethod.getParameters().get(i), newMethod.getParameters().get(i));
		}
	}

	/**
	 * Performs a heuristic check for semantic source code equality. If an entity has no children, its token list is
	 * checked. Entities that have children are compared by computing a diff of both child lists, using this method as
	 * equality, and subsequently checking the resulting delta for "only the acceptable differences" like variable
	 * renaming and unchanged tokens.
	 */
	protected boolean entitiesEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		Boolean cachedValue = equalityCache.get(Pair.createPair(oldEntity, newEntity));
		if (cachedValue != null) {
			return cachedValue;
		}

		// Every path below must call exitScope exactly once, so that scopes stay balanced with
		// this enterScope, including the early return on differing start or end tokens.
		renameDetector.enterScope();

		if (oldEntity.hasChildren() && newEntity.hasChildren()) {
			if (!areOwnStartAndEndTokensEqual(oldEntity, newEntity)) {
				renameDetector.exitScope();
				return false;
			}

			List<ShallowEntity> oldChildren = oldEntity.getChildren();
			List<ShallowEntity> newChildren = newEntity.getChildren();
			// The diff uses entitiesEqual itself as the element equality, so children are compared
			// recursively. Each comparison opens and closes its own rename scope.
			Diff.Delta<ShallowEntity> delta = Diff.computeDelta(oldChildren, newChildren, this::entitiesEqual);
			// An empty delta means all children matched pairwise, so no refactoring analysis of
			// the delta is needed.
			if (delta.getSize() == 0) {
				renameDetector.exitScope();
				equalityCache.put(Pair.createPair(oldEntity, newEntity), true);
				return true;
			}

			boolean result = childrenDeltaContainsRefactoringsOnly(delta);
			renameDetector.exitScope();
			equalityCache.put(Pair.createPair(oldEntity, newEntity), result);
			return result;

		} else {
			// Applies when either entity has no children, even if the other has some. All included
			// tokens are then compared as a flat statement.
			boolean result = areStatementsEqual(
					oldEntity,
					oldEntity.includedTokens(),
					newEntity,
					newEntity.includedTokens()
			);
			renameDetector.exitScope();
			return result;
		}
	}

	/**
	 * Checks if on both entities, the list of own start and own end tokens are considered equal.
	 */
	protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		return areStatementsEqual(
				oldEntity,
				oldEntity.ownStartTokens(),
				newEntity,
				newEntity.ownStartTokens()
		) &&
				areStatementsEqual(
						oldEntity,
						oldEntity.ownEndTokens(),
						newEntity,
						newEntity.ownEndTokens()
				);
	}

	/**
	 * Checks if the given children delta between two shallow entities contains only refactorings. Modifies the
	 * variable scope of the rename detector, if necessary. Should be called from
	 * {@link #entitiesEqual(ShallowEntity, ShallowEntity)} only.
	 */
	protected abstract boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> childrenDelta);

	/**
	 * Uses a {@link ParallelTokenListIterator} and a list of {@link #detectors} to find changes that are more than a
	 * refactoring.
	 */
	protected boolean areStatementsEqual(
			ShallowEntity oldEntity,
			List<IToken> oldTokens,
			ShallowEntity newEntity,
			List<IToken> newTokens
	) {
		// Type lookups are scoped to each entity, so an identifier resolves to the variable
		// visible at that entity.
		ParallelTokenListIterator parallelTokenListIterator = new ParallelTokenListIterator(
				oldTokens,
				oldTypeResolution.getTypeLookup(oldEntity),
				newTokens,
				newTypeResolution.getTypeLookup(newEntity)
		);

		// The loop stops at the first token pair no detector accepts. Equality then holds only if
		// both lists were fully consumed together; a longer list on either side gives false.
		while (parallelTokenListIterator.hasMoreTokens() && !foundEssentialChange(parallelTokenListIterator)) {
			parallelTokenListIterator.next();
		}

		return parallelTokenListIterator.bothEndsReached();
	}

	/**
	 * Uses the list of {@link #detectors} to find changes that are more than a refactoring. Returns true if a detector
	 * reports a real change or no detector reaches a decision, and false if a detector reports a refactoring. After a
	 * detector without decision, the iterator positions are restored.
	 */
	private boolean foundEssentialChange(ParallelTokenListIterator parallelTokenListIterator) {
		for (ILocalRefactoringDetector detection : detectors) {
			// The positions are saved before each detector because a detector may advance the
			// iterators before returning NO_DECISION.
			int oldStartPos = parallelTokenListIterator.getOldTokenListIterator().getTokenPos();
			int newStartPos = parallelTokenListIterator.getNewTokenListIterator().getTokenPos();
			ELocalRefactoringDetectionResult result = detection.process(parallelTokenListIterator);
			if (result == ELocalRefactoringDetectionResult.REAL_CHANGE) {
				return true;
			}
			if (result == ELocalRefactoringDetectionResult.REFACTORING) {
				return false;
			}
			parallelTokenListIterator.getOldTokenListIterator().setTokenPos(oldStartPos);
			parallelTokenListIterator.getNewTokenListIterator().setTokenPos(newStartPos);
		}
		// Reached only when every detector returned NO_DECISION. An unexplained difference counts
		// as a real change.
		return true;
	}

	/**
	 * Checks if the text and types of the current tokens in the {@link ParallelTokenListIterator} are equal.
	 */
	private ELocalRefactoringDetectionResult detectUnchangedTokens(ParallelTokenListIterator tokenListIterator) {
		if (tokenListIterator.tokenNameAndTypesEqual()) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}

		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/**
	 * A list of all types of tokens that are considered relevant for rename detection.
	 */
	protected EnumSet<ETokenType> getRenameableTokenTypes() {
		return EnumSet.of(ETokenType.IDENTIFIER);
	}

	/**
	 * A list of all types of tokens that should be skipped from the comparison.
	 */
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		return EnumSet.noneOf(ETokenType.class);
	}

	/**
	 * Checks if a variable on both sides with the same type of token is a valid renaming of the same variable.
	 */
	protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
		TypedVariable oldVariable = tokenListIterator.getOldTypeInfo(tokenListIterator.getOldTokenText());
		TypedVariable newVariable = tokenListIterator.getNewTypeInfo(tokenListIterator.getNewTokenText());

		return detectVariableRename(tokenListIterator, oldVariable, newVariable);
	}

	/**
	 * As {@link #detectVariableRename(ParallelTokenListIterator)} but type resolution of the variables is already
	 * given.
	 */
	protected ELocalRefactoringDetectionResult detectVariableRename(
			ParallelTokenListIterator tokenListIterator,
			TypedVariable oldVariable,
			TypedVariable newVariable
	) {
		if (tokenListIterator.bothAreAnyOfType(getRenameableTokenTypes())) {
			// A null lookup means the identifier is not a known variable, such as a method or
			// class name. The decision is left to later detectors.
			if (oldVariable != null && newVariable != null) {
				if (renameDetector.isValidVariableRenaming(oldVariable, newVariable)) {
					return ELocalRefactoringDetectionResult.REFACTORING;
				} else {
					return ELocalRefactoringDetectionResult.REAL_CHANGE;
				}
			} else {
				return ELocalRefactoringDetectionResult.NO_DECISION;
			}
		} else {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
	}

	/**
	 * Checks if functions on both sides are known method renames and are valid.
	 */
	protected ELocalRefactoringDetectionResult detectMethodRename(ParallelTokenListIterator parallelTokenListIterator) {
		if (isMethodInvocation(parallelTokenListIterator)) {
			return detectMethodRename(
					parallelTokenListIterator.getOldTokenText(),
					parallelTokenListIterator.getNewTokenText()
			);

		}

		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/**
	 * Checks if methods on both sides are known method renames and are valid.
	 */
	protected ELocalRefactoringDetectionResult detectMethodRename(String oldMethodName, String newMethodName) {
		// Without a rule for the old name, a different name is not judged here, so the class
		// rename and ignored-token detectors still get a chance.
		if (!renameDetector.existsMethodRenamingRuleFor(oldMethodName)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		if (renameDetector.isValidMethodRenaming(oldMethodName, newMethodName)) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}

		return ELocalRefactoringDetectionResult.REAL_CHANGE;
	}

	/**
	 * Determines whether the given {@link ParallelTokenListIterator} represents a method invocation or not.
	 *
	 * @param parallelTokenListIterator
	 * 		The iterator to check.
	 * @return true if the provided iterator represents a method invocation.
	 */
	protected abstract boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator);

	/**
	 * Checks if classes on both sides are known class renames and are valid.
	 */

	protected ELocalRefactoringDetectionResult detectClassRename(ParallelTokenListIterator parallelTokenListIterator) {
		// Class rename rules are only consulted for identifier-like token pairs of the same type.
		if (!parallelTokenListIterator.bothAreAnyOfType(getRenameableTokenTypes())) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		String oldClassName = parallelTokenListIterator.getOldTokenText();
		if (!renameDetector.existsClassRenamingRuleFor(oldClassName)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		if (renameDetector.isValidClassRenaming(oldClassName, parallelTokenListIterator.getNewTokenText())) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}

		return ELocalRefactoringDetectionResult.REAL_CHANGE;
	}

	@Override
	public void addAllMatchedMethods(List<MethodMatchRegion> matchedMethods) {
		// by default, do nothing. Override in a subclass if needed.
	}
}
