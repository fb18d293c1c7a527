package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class wraps a {@link IToken} list and allows controlled access to positions using access methods. In contrast to
 * a normal {@link ListIterator} this allows moving the pointer in any direction and keeps track of the current
 * {@link ScopedTypeLookup}.
 * 
 */
public class TypeAwareTokenListIterator {

    /** The list being iterated. Must not be modified outside this class. */
    private final List<IToken> tokens;
    /** The position of the current token being considered by this iterator. */
    private int tokenPos = 0;
    /** Provides type lookup functionality. */
    private final ScopedTypeLookup typeLookup;

    public TypeAwareTokenListIterator(List<IToken> tokens, ScopedTypeLookup typeLookup) {
        this.tokens = tokens;
        this.typeLookup = typeLookup;
    }

    public IToken getCurrentToken() {
        return getToken(tokenPos);
    }

    /**
     * Asserts instead of returning null, so callers must stay within 0 to size() minus 1.
     */
    public IToken getToken(int position) throws AssertionError {
        CCSMAssert.isTrue(position >= 0 && position < tokens.size(),
                "Token position is out of bounds!");
        return tokens.get(position);
    }

    /**
     * Check if the following set of token types is matched starting from the current position + <code>offset</code>
     */
    public boolean isOfType(int offset, ETokenType... tokenTypes) {
        return TokenStreamUtils.hasTokenTypeSequence(tokens, tokenPos + offset, tokenTypes);
    }

    /**
     * Check if there is only one token type at the position <code>offset</code> in respect to the current position that
     * is contained in the specified set of token types <code>tokenTypes</code>.
     */
    public boolean isOfAnyType(int offset, Set<ETokenType> tokenTypes) {
        // Throws via getToken when the offset position is out of bounds; callers check
        // hasCurrentToken first, as skipTokens does.
        return tokenTypes.contains(getToken(tokenPos + offset).getType());
    }

    /**
     * Returns true if and only if the current token is inside the sequence of tokens.
     */
    public boolean hasCurrentToken() {
        return tokenPos < tokens.size();
    }

    /**
     * Returns TypeInfo for a given variable for the current {@link TypeAwareTokenListIterator}. Only returns a value
     * (different from null) for the visited files, that were annotated with variable and type information.
     */
    public TypedVariable getTypeInfo(String name) {
        // No lookup means no type information, as for files that were not annotated.
        if (typeLookup == null) {
            return null;
        }
        return typeLookup.getTypeInfo(name);
    }

    public boolean isSubList(List<IToken> subTokens) {
        int endIndex = tokenPos + subTokens.size();
        // Fails when the sublist would run past the end; an empty subTokens always matches.
        if (endIndex < 0 || endIndex > tokens.size()) {
            return false;
        }
        for (int j = 0; j < subTokens.size(); j++) {
            if (!tokenNameAndTypesEqual(subTokens.get(j), tokens.get(tokenPos + j))) {
                return false;
            }
        }
        return true;
    }

    /** Checks if the given <code>tokenTypePattern</code> matches the current token + <code>offset</code>. */
    public boolean matchesFollowing(int offset, TokenTypePattern tokenTypePattern) {
        int offsetTokenPos = tokenPos + offset;
        // Out-of-range offsets yield false here rather than the assertion error from getToken.
        if (offsetTokenPos < 0 || offsetTokenPos >= tokens.size()) {
            return false;
        }
        List<IToken> subList = tokens.subList(offsetTokenPos, tokens.size());
        return tokenTypePattern.matcher(subList).lookingAt();
    }

    public boolean matchesFollowing(TokenTypePattern tokenTypePattern) {
        return matchesFollowing(0, tokenTypePattern);
    }

    /** Skips the pattern given by {@code tokenTypePattern}. */
    public void skip(TokenTypePattern tokenTypePattern) {
        // If tokenPos is past the end, subList throws rather than skipping nothing.
        List<IToken> subList = tokens.subList(tokenPos, tokens.size());
        EnumPatternMatcher matcher = tokenTypePattern.matcher(subList);
        if (matcher.lookingAt()) {
            // matcher.end() is relative to the sublist starting at tokenPos, so it is the number
            // of tokens to advance.
            incTokenPos(matcher.end());
        }
    }

    /**
     * Moves the current position to the next token that is not contained ignoredTokenTypes returns a value indicating
     * whether the position has been moved.
     */
    public boolean skipTokens(Set<ETokenType> ignoredTokenTypes) {
        boolean hasSkipped = false;
        // Stops at the end of the list, so the position may equal size() afterwards.
        while (hasCurrentToken() && isOfAnyType(0, ignoredTokenTypes)) {
            incTokenPos(1);
            hasSkipped = true;
        }
        return hasSkipped;
    }

    /**
     * 
     * @return <code>true</code> if the tokens have the same name and type
     */
    private static boolean tokenNameAndTypesEqual(IToken token1, IToken token2) {
        if (token1.getType() != token2.getType()) {
            return false;
        }
        // We have to consider that some tokens are always case sensitive, regardless what
        // the scanner might tell...
        if (token1.getLanguage().isCaseSensitive() || TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES
                .contains(token1.getType())) {
            return token1.getText().equals(token2.getText());
        } else {
            return token1.getText().equalsIgnoreCase(token2.getText());
        }
    }

    /**
     * 
     * @return <code>true</code> if the current token names and types are equal in this and the other
     *         {@link TypeAwareTokenListIterator}
     */
    public boolean currentTokenNameAndTypesEqual(TypeAwareTokenListIterator other) {
        return tokenNameAndTypesEqual(getCurrentToken(), other.getCurrentToken());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Shows up to ten tokens on each side, marking the current one with >> <<.
        int start = Math.max(tokenPos - 10, 0);
        int end = Math.min(tokenPos + 10, tokens.size());
        for (int i = start; i < end; i++) {
            if (i == tokenPos) {
                text.append(" >>").append(tokens.get(i).getText()).append("<<");
            } else {
                text.append(" ").append(tokens.get(i).getText());
            }
        }
        return text.toString();
    }

    /**
     * Returns the tokenPos
     */
    public int getTokenPos() {
        return tokenPos;
    }

    /**
     * Increase the current token position by {@code offset}.
     */
    public void incTokenPos(int offset) {
        // Not bounds-checked; the position may move outside the list, and later getToken calls
        // will assert.
        tokenPos += offset;
    }

    public void setTokenPos(int tokenPos) {
        this.tokenPos = tokenPos;
    }

    public int size() {
        return tokens.size();
    }

}
