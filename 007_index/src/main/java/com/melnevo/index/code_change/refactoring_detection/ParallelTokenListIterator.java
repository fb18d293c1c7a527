package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * A pair of iterators on two token lists, usually advanced in parallel. Useful to identify contained equal token
 * sequences and investigate where they differ.
 */
public class ParallelTokenListIterator {
	private final TypeAwareTokenListIterator oldTokenListIterator;
	private final TypeAwareTokenListIterator newTokenListIterator;

	public ParallelTokenListIterator(
			List<IToken> oldTokens,
			ScopedTypeLookup oldTypeLookup,
			List<IToken> newTokens,
			ScopedTypeLookup newTypeLookup
	) {
		oldTokenListIterator = new TypeAwareTokenListIterator(oldTokens, oldTypeLookup);
		newTokenListIterator = new TypeAwareTokenListIterator(newTokens, newTypeLookup);
	}

	public TypeAwareTokenListIterator getOldTokenListIterator() {
		return oldTokenListIterator;
	}

	public TypeAwareTokenListIterator getNewTokenListIterator() {
		return newTokenListIterator;
	}

	/**
	 * Resets both iterators to the beginning of the respective list.
	 */
	public void reset() {
		oldTokenListIterator.setTokenPos(0);
		newTokenListIterator.setTokenPos(0);
	}

	/**
	 * Advances both iterators by one if there are more tokens.
	 *
	 * @return The return value of {@link #hasMoreTokens()} after changing the position.
	 */
	public boolean next() {
		if (hasMoreTokens()) {
			oldTokenListIterator.incTokenPos(1);
			newTokenListIterator.incTokenPos(1);
		}
		return hasMoreTokens();
	}

	/**
	 * Gets the text of the token that points to the current position in the old token list.
	 */
	public String getOldTokenText() {
		return oldTokenListIterator.getCurrentToken().getText();
	}

	/**
	 * Gets the text of the token that points to the current position in the new token list.
	 */
	public String getNewTokenText() {
		return newTokenListIterator.getCurrentToken().getText();
	}

	/**
	 * Checks whether the current token in the new token list is one of the given types and the type of current tokens
	 * in the old and new list are the same.
	 */
	public boolean bothAreAnyOfType(Set<ETokenType> tokenTypes) {
		// Only the new token's type is checked against the set. The old token qualifies by having
		// the identical type.
		return newTokenListIterator.isOfAnyType(0, tokenTypes) &&
				oldTokenListIterator.getCurrentToken().getType() == newTokenListIterator.getCurrentToken().getType();
	}

	/**
	 * Per {@link TypeAwareTokenListIterator#isOfType(int, ETokenType...)}, checks on both sides.
	 */
	public boolean bothMatchTypeSequence(int offset, ETokenType... tokenTypes) {
		return oldTokenListIterator.isOfType(offset, tokenTypes) && newTokenListIterator.isOfType(offset, tokenTypes);
	}

	/**
	 * Per {@link TypeAwareTokenListIterator#matchesFollowing(int, TokenTypePattern)}.
	 */
	public boolean bothMatchTypePattern(int offset, TokenTypePattern pattern) {
		return oldTokenListIterator.matchesFollowing(offset, pattern) &&
				newTokenListIterator.matchesFollowing(offset, pattern);
	}

	/**
	 * Returns true if both iterators point to an existing token.
	 */
	public boolean hasMoreTokens() {
		return oldTokenListIterator.hasCurrentToken() && newTokenListIterator.hasCurrentToken();
	}

	public TypedVariable getOldTypeInfo(String variableName) {
		return oldTokenListIterator.getTypeInfo(variableName);
	}

	public TypedVariable getNewTypeInfo(String variableName) {
		return newTokenListIterator.getTypeInfo(variableName);
	}

	/**
	 * Checks if the current tokens in both token lists have identical type and name.
	 */
	public boolean tokenNameAndTypesEqual() {
		return oldTokenListIterator.currentTokenNameAndTypesEqual(newTokenListIterator);
	}

	/**
	 * Checks if both iterators have reached the end of the respective list. If so, {@link #hasMoreTokens()} is false
	 * as well.
	 */
	public boolean bothEndsReached() {
		// This differs from !hasMoreTokens(): exhaustion of only one side leaves both methods
		// false.
		return !oldTokenListIterator.hasCurrentToken() && !newTokenListIterator.hasCurrentToken();
	}

	/**
	 * {@link TypeAwareTokenListIterator#isSubList(List)}
	 */
	public boolean oldEquals(List<IToken> subList) {
		boolean contains = oldTokenListIterator.isSubList(subList);
		if (contains) {
			// Advances by size minus one, so the iterator stays on the last matched token and the
			// caller's next() moves past it. For a 3-token sub list, the position advances by 2.
			oldTokenListIterator.incTokenPos(subList.size() - 1);
		}
		return contains;
	}

	/**
	 * {@link TypeAwareTokenListIterator#isSubList(List)}
	 */
	public boolean newEquals(List<IToken> subList) {
		boolean contains = newTokenListIterator.isSubList(subList);
		if (contains) {
			newTokenListIterator.incTokenPos(subList.size() - 1);
		}
		return contains;
	}

	/**
	 * Checks if one iterator matches the first and the other iterator the second of the given patterns at their
	 * current positions. If so, both iterators are skipped past their respective pattern.
	 */
	public boolean skipIfMatchesInAnyDirection(
			TokenTypePattern tokenTypePattern1,
			TokenTypePattern tokenTypePattern2
	) {
		boolean oldMatchesPattern1 = oldTokenListIterator.matchesFollowing(tokenTypePattern1);
		boolean oldMatchesPattern2 = oldTokenListIterator.matchesFollowing(tokenTypePattern2);
		boolean newMatchesPattern1 = newTokenListIterator.matchesFollowing(tokenTypePattern1);
		boolean newMatchesPattern2 = newTokenListIterator.matchesFollowing(tokenTypePattern2);

		// The patterns are tried crossed, pattern1 on the old side against pattern2 on the new
		// side, then the reverse. A pattern matching on both sides alone is not skipped.
		if (oldMatchesPattern1 && newMatchesPattern2) {
			oldTokenListIterator.skip(tokenTypePattern1);
			newTokenListIterator.skip(tokenTypePattern2);
			return true;

		} else if (oldMatchesPattern2 && newMatchesPattern1) {
			oldTokenListIterator.skip(tokenTypePattern2);
			newTokenListIterator.skip(tokenTypePattern1);
			return true;
		}

		return false;
	}

	/**
	 * Checks if exactly one of the iterators points to the given token type sequence. If so, only that iterator is
	 * skipped by the length of the sequence.
	 */
	public boolean skipIfMatchesInAnyDirection(ETokenType... sequence) {
		boolean oldMatchesPattern1 = oldTokenListIterator.isOfType(0, sequence);
		boolean newMatchesPattern1 = newTokenListIterator.isOfType(0, sequence);

		// When both sides match the sequence, nothing is skipped, because that is no difference
		// between the two lists.
		if (oldMatchesPattern1 && !newMatchesPattern1) {
			oldTokenListIterator.incTokenPos(sequence.length);
			return true;

		} else if (!oldMatchesPattern1 && newMatchesPattern1) {
			newTokenListIterator.incTokenPos(sequence.length);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return oldTokenListIterator + "\n" + newTokenListIterator;
	}

	/**
	 * Advances each iterator by one whose current token is of one of the given types.
	 */
	public boolean skipFirstIfTypeAnyOf(Set<ETokenType> tokenTypes) {
		boolean skipped = false;
		boolean oldMatchesPattern = oldTokenListIterator.isOfAnyType(0, tokenTypes);
		boolean newMatchesPattern = newTokenListIterator.isOfAnyType(0, tokenTypes);

		// Each side is skipped independently. A match on only one side moves that iterator alone,
		// which shifts the alignment of the two lists.
		if (oldMatchesPattern) {
			oldTokenListIterator.incTokenPos(1);
			skipped = true;
		}
		if (newMatchesPattern) {
			newTokenListIterator.incTokenPos(1);
			skipped = true;
		}
		return skipped;
	}

}
