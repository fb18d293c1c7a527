package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.refactoring_detection.java.ThisKeywordInsertionDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Refactoring detector for C-like languages. Looks at shallow entities and tries to detect renames and variable
 * extractions.
 */
public abstract class CLikeMethodRefactoringDetectorStrategyBase extends MethodRefactoringDetectorStrategyBase {

	/**
	 * Variables seen as added or removed local variables, each mapped to the tokens right of its
	 * '='. They are filled here before the children are compared and then checked in
	 * detectVariableRename.
	 */
	protected Map<TypedVariable, List<IToken>> extractedVariablesCandidates = new HashMap<>();
	/**
	 * Candidates that were actually found inlined at a use site. They are added in
	 * detectVariableRename and never cleared here.
	 */
	protected Set<TypedVariable> actualExtractions = new HashSet<>();

	public CLikeMethodRefactoringDetectorStrategyBase(ELanguage language, RenameDetector renameDetector) {
		super(language, renameDetector);
		detectors.add(new NumberLiteralCasingChangeDetector());
		detectors.add(new ThisKeywordInsertionDetector());
	}

	/**
	 * Whether the delta of the child entities only consists of extracted local variables and statements that are
	 * otherwise equal.
	 */
	@Override
	protected boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta) {
		return deltaEmptyAfterVariableExtraction(delta);
	}

	private boolean deltaEmptyAfterVariableExtraction(Diff.Delta<ShallowEntity> delta) {
		// All added or removed statements must be local variables. The modified
		// statements must be equal, and every such variable must actually have
		// replaced the expression to the right of its '='-sign.
		PairList<ShallowEntity, ShallowEntity> modifiedStatements = new PairList<>();
		PairList<ShallowEntity, Boolean> addedStatements = new PairList<>();
		MethodRefactoringDetectionUtils.filterAddedAndModifiedLinesFromDelta(delta, addedStatements, modifiedStatements);
		Map<TypedVariable, List<IToken>> extractedVariablesInScope = getVariableExtractions(addedStatements);
		if (extractedVariablesInScope == null) {
			return false;
		}
		boolean isUnchanged = true;
		// The candidates must be registered before the modified statements are compared, since
		// entitiesEqual is expected to reach detectVariableRename, which reads this map.
		extractedVariablesCandidates.putAll(extractedVariablesInScope);
		for (Pair<ShallowEntity, ShallowEntity> pair : modifiedStatements) {
			if (!entitiesEqual(pair.getFirst(), pair.getSecond())) {
				isUnchanged = false;
				break;
			}
		}
		// Equal statements are not enough. Every added or removed variable must also have matched
		// its expression at some use, or the statement was a real addition or removal.
		isUnchanged = isUnchanged && actualExtractions.containsAll(extractedVariablesInScope.keySet());
		// Candidates are local to this delta and are dropped afterwards, so later deltas do not
		// match against them. The entries in actualExtractions stay.
		for (TypedVariable extractedVariable : extractedVariablesInScope.keySet()) {
			extractedVariablesCandidates.remove(extractedVariable);
		}
		return isUnchanged;
	}

	/**
	 * Checks shallow entities for added/deleted shallow entities that correspond to extractions of variable assignments
	 * (or the right hand side of these assignments).
	 * 
	 * @return null, if there are shallow entities that are not local variable statements
	 */
	private Map<TypedVariable, List<IToken>> getVariableExtractions(
			PairList<ShallowEntity, Boolean> addedOrRemovedEntries) {
		Map<TypedVariable, List<IToken>> extractedVariablesInScope = new HashMap<>();
		for (Pair<ShallowEntity, Boolean> addedOrRemovedEntry : addedOrRemovedEntries) {
			ShallowEntity entity = addedOrRemovedEntry.getFirst();
			// A single added or removed statement that is not a local variable declaration
			// disqualifies the whole delta.
			if (entity.getType() != EShallowEntityType.STATEMENT || !entity.getSubtype().equals("local variable")) {
				return null;
			}
			// This may be null for a declaration without an initializer. The candidate is then
			// stored with a null value and can never match in detectVariableRename.
			List<IToken> extractedExpression = getAssignmentRightHandSide(entity);
			Boolean removed = addedOrRemovedEntry.getSecond();
			// A removed declaration only exists in the old code, so its type is resolved against
			// the old resolution; an added one is resolved against the new.
			ITypeResolution typeResolution = removed ? oldTypeResolution : newTypeResolution;
			TypedVariable extractedVariable = typeResolution.getTypeLookup(entity).getTypeInfo(entity.getName());
			extractedVariablesInScope.put(extractedVariable, extractedExpression);
		}
		return extractedVariablesInScope;
	}

	/**
	 * Gets the position of the initializing '='-token and returns the part to the right of it (without trailing ';').
	 */
	private static List<IToken> getAssignmentRightHandSide(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		int index = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.EQ);
		// No '=' or '=' as the last token means there is no right-hand side to take.
		if (index == -1 || index == tokens.size() - 1) {
			return null;
		}
		// The last token is dropped as the ';'. For "int x = a + b;" this gives "a + b".
		return tokens.subList(index + 1, tokens.size() - 1);
	}

	/**
	 * Compares the own start and end tokens of two entities, ignoring the opening and closing braces.
	 */
	@Override
	protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		// The braces are stripped so that adding or removing '{' '}' around a block does not count
		// as a change.
		List<IToken> oldOwnStartTokens = TokenStreamUtils.removeAtEnd(oldEntity.ownStartTokens(),
				ETokenType.LBRACE);
		List<IToken> newOwnStartTokens = TokenStreamUtils.removeAtEnd(newEntity.ownStartTokens(),
				ETokenType.LBRACE);
		List<IToken> oldOwnEndTokens = TokenStreamUtils.removeAtFront(oldEntity.ownEndTokens(), ETokenType.RBRACE);
		List<IToken> newOwnEndTokens = TokenStreamUtils.removeAtFront(newEntity.ownEndTokens(), ETokenType.RBRACE);
		return areStatementsEqual(oldEntity, oldOwnStartTokens, newEntity, newOwnStartTokens)
				&& areStatementsEqual(oldEntity, oldOwnEndTokens, newEntity, newOwnEndTokens);
	}

	@Override
	protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
		// Only when neither current token has a renameable type does the detector defer. One
		// renameable side is enough to go on.
		if (!getRenameableTokenTypes().contains(tokenListIterator.getOldTokenListIterator().getCurrentToken().getType())
				&& !getRenameableTokenTypes()
						.contains(tokenListIterator.getNewTokenListIterator().getCurrentToken().getType())) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		TypedVariable oldVariable = tokenListIterator.getOldTypeInfo(tokenListIterator.getOldTokenText());
		TypedVariable newVariable = tokenListIterator.getNewTypeInfo(tokenListIterator.getNewTokenText());
		// An old variable use whose new side now reads the stored expression is an inlining. The
		// iterator is advanced past it and the variable is recorded as a real extraction.
		if (extractedVariablesCandidates.get(oldVariable) != null
				&& tokenListIterator.newEquals(extractedVariablesCandidates.get(oldVariable))) {
			tokenListIterator.next();
			actualExtractions.add(oldVariable);
			return ELocalRefactoringDetectionResult.REFACTORING;
		} else if (extractedVariablesCandidates.get(newVariable) != null
				&& tokenListIterator.oldEquals(extractedVariablesCandidates.get(newVariable))) {
			tokenListIterator.next();
			actualExtractions.add(newVariable);
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return super.detectVariableRename(tokenListIterator, oldVariable, newVariable);
	}

	@Override
	protected boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator) {
		// This only looks at the identifier followed by '(' at offset 0 in both streams.
		return parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}
}
