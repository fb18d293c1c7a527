package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for searching and cutting token lists by token types. Methods returning an
 * index return -1 if nothing is found. Ranges are given by a start index (inclusive) and an end
 * index (exclusive).
 */
public class TokenStreamUtils {

	/** The types of tokens opening a nesting level: parenthesis, brace and bracket. */
	public static final List<ETokenType> STANDARD_OPENING_TOKEN_TYPES = List.of(ETokenType.LPAREN, ETokenType.LBRACE,
			ETokenType.LBRACK);

	/** The types of tokens closing a nesting level, in the order of {@link #STANDARD_OPENING_TOKEN_TYPES}. */
	public static final List<ETokenType> STANDARD_CLOSING_TOKEN_TYPES = List.of(ETokenType.RPAREN, ETokenType.RBRACE,
			ETokenType.RBRACK);

	/** Constructor. */
	private TokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the token matches one of the matchers. */
	private static boolean matchesAny(IToken token, ITokenMatcher... matchers) {
		for (ITokenMatcher matcher : matchers) {
			if (matcher.matches(token)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the index of the first token matching one of the matchers, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, ITokenMatcher... matchers) {
		return firstTokenMatching(tokens, 0, tokens.size(), matchers);
	}

	/** Returns the index of the first token from the start index matching one of the matchers, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, ITokenMatcher... matchers) {
		return firstTokenMatching(tokens, startIndex, tokens.size(), matchers);
	}

	/** Returns the index of the first token in the range matching one of the matchers, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher... matchers) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (matchesAny(tokens.get(i), matchers)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first index from the start index for which the predicate (given the index and the
	 * tokens) holds, or -1.
	 */
	public static int firstTokenMatchingIndexPredicate(List<IToken> tokens, int startIndex,
			BiPredicate<Integer, List<IToken>> predicate) {
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (predicate.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the predicate (given the index and the tokens) holds for any index. */
	public static boolean containsTokenIndexPredicate(List<IToken> tokens,
			BiPredicate<Integer, List<IToken>> predicate) {
		return firstTokenMatchingIndexPredicate(tokens, 0, predicate) != -1;
	}

	/** Returns the index of the last token matching one of the matchers, or -1. */
	public static int lastTokenMatching(List<IToken> tokens, ITokenMatcher... matchers) {
		return lastTokenMatching(tokens, 0, tokens.size(), matchers);
	}

	/** Returns the index of the last token in the range matching one of the matchers, or -1. */
	public static int lastTokenMatching(List<IToken> tokens, int startIndex, int endIndex, ITokenMatcher... matchers) {
		for (int i = Math.min(endIndex, tokens.size()) - 1; i >= Math.max(0, startIndex); i--) {
			if (matchesAny(tokens.get(i), matchers)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether a token matches one of the matchers (e.g. token types or token classes). */
	public static boolean contains(List<IToken> tokens, ITokenMatcher... matchers) {
		return firstTokenMatching(tokens, matchers) != -1;
	}

	/** Returns whether a token in the range matches one of the matchers. */
	public static boolean contains(List<IToken> tokens, int startIndex, int endIndex, ITokenMatcher... matchers) {
		return firstTokenMatching(tokens, startIndex, endIndex, matchers) != -1;
	}

	/** Returns whether a token has one of the given types. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return contains(tokens, types);
	}

	/** Returns whether a token has one of the given types. */
	public static boolean containsAny(List<IToken> tokens, Collection<ETokenType> types) {
		return tokens.stream().anyMatch(token -> types.contains(token.getType()));
	}

	/** Returns whether a token in the range has one of the given types. */
	public static boolean containsAny(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		return contains(tokens, startIndex, endIndex, types);
	}

	/** Returns whether each of the given types occurs in the tokens. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		for (ETokenType type : types) {
			if (!contains(tokens, type)) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the tokens contain the given sequence of types. */
	public static boolean containsSequence(List<IToken> tokens, ITokenMatcher... sequence) {
		return firstTokenOfTypeSequence(tokens, 0, sequence) != -1;
	}

	/** Returns whether the range contains the given sequence of types (completely within the range). */
	public static boolean containsSequence(List<IToken> tokens, int startIndex, int endIndex, ITokenMatcher... sequence) {
		return firstTokenOfTypeSequence(tokens, startIndex, endIndex, sequence) != -1;
	}

	/** Returns the number of tokens of the given type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		return (int) tokens.stream().filter(token -> token.getType() == type).count();
	}

	/** Returns whether the tokens start with the given sequence of types. */
	public static boolean startsWith(List<IToken> tokens, ITokenMatcher... sequence) {
		return hasTokenTypeSequence(tokens, 0, sequence);
	}

	/** Returns whether the tokens start with the given sequence of types. */
	public static boolean startsWithToken(List<IToken> tokens, ITokenMatcher... sequence) {
		return startsWith(tokens, sequence);
	}

	/** Returns whether the tokens end with the given sequence of types. */
	public static boolean endsWith(List<IToken> tokens, ITokenMatcher... sequence) {
		return hasTokenTypeSequence(tokens, tokens.size() - sequence.length, sequence);
	}

	/** Returns whether the tokens from the given index have the given sequence of types. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ITokenMatcher... sequence) {
		return hasTokenTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/** Returns whether the sequence of types occurs at the index, completely before the end index. */
	private static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher... sequence) {
		if (startIndex < 0 || startIndex + sequence.length > Math.min(endIndex, tokens.size())) {
			return false;
		}
		for (int i = 0; i < sequence.length; i++) {
			if (!sequence[i].matches(tokens.get(startIndex + i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the tokens have exactly the given types. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType... types) {
		return tokens.size() == types.length && startsWith(tokens, types);
	}

	/** Returns the index of the first occurrence of the sequence of types from the start index, or -1. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, ITokenMatcher... sequence) {
		return firstTokenOfTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/** Returns the index of the first occurrence of the sequence of types within the range, or -1. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher... sequence) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (hasTokenTypeSequence(tokens, i, endIndex, sequence)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the start indices of all occurrences of the sequence of types from the start index. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int startIndex, ITokenMatcher... sequence) {
		return allStartingIndicesOfTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/** Returns the start indices of all occurrences of the sequence of types within the range. */
	public static List<Integer> allStartingIndicesOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher... sequence) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (hasTokenTypeSequence(tokens, i, endIndex, sequence)) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns the start indices of all occurrences of the sequence where the first element is a
	 * token class or type given as the first argument, e.g. keywords "BULK COLLECT".
	 */
	public static List<Integer> firstTokenOfClassOrTypeSequence(List<IToken> tokens, ITokenMatcher... sequence) {
		return allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), sequence);
	}

	/**
	 * Returns the index of the first token in the range that matches the matcher and whose next
	 * token has none of the given types (the last token of the list always counts), or -1.
	 */
	public static int firstTokenOfTypeNotFollowedBy(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher matcher, Set<ETokenType> followerTypes) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (matcher.matches(tokens.get(i))
					&& (i + 1 >= tokens.size() || !followerTypes.contains(tokens.get(i + 1).getType()))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the indices of all tokens matching the matcher. */
	public static List<Integer> findAll(List<IToken> tokens, ITokenMatcher matcher) {
		return findAll(tokens, 0, tokens.size(), matcher);
	}

	/** Returns the indices of all tokens in the range matching the matcher. */
	public static List<Integer> findAll(List<IToken> tokens, int startIndex, int endIndex, ITokenMatcher matcher) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (matcher.matches(tokens.get(i))) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns all tokens matching the matcher. */
	public static List<IToken> findAllTokens(List<IToken> tokens, ITokenMatcher matcher) {
		return tokens.stream().filter(matcher::matches).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
	}

	/** Returns the texts of all tokens of the given type. */
	public static List<String> getTokenTextsByType(List<IToken> tokens, ETokenType type) {
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == type) {
				result.add(token.getText());
			}
		}
		return result;
	}

	/** Returns the first token with the given text and one of the given types, or null. */
	public static @Nullable IToken getTokenByTypeAndText(List<IToken> tokens, String text, Set<ETokenType> types) {
		for (IToken token : tokens) {
			if (types.contains(token.getType()) && token.getText().equals(text)) {
				return token;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the closing token that closes the nesting level the start index is in:
	 * scanning from the start index, opening tokens increase and closing tokens decrease the
	 * nesting; the first closing token at the initial level is returned. Returns -1 if there is
	 * none. To find the partner of an opening token, pass the index after it.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		return findMatchingClosingToken(tokens, startIndex, List.of(openingType), List.of(closingType));
	}

	/**
	 * Returns the index of the closing token that closes the nesting level the start index is in,
	 * where any of the opening types opens and any of the closing types closes a level.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the opening token of the nesting level the given index is in, scanning
	 * backwards from the index (the partner of a closing token is found by passing the index before
	 * it). Returns -1 if there is none.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		return findMatchingOpeningToken(tokens, startIndex, List.of(openingType), List.of(closingType));
	}

	/** Same as {@link #findMatchingOpeningToken(List, int, ETokenType, ETokenType)} for several types. */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = Math.min(startIndex, tokens.size() - 1); i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (closingTypes.contains(type)) {
				depth++;
			} else if (openingTypes.contains(type)) {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token matching the matcher that is at the top nesting level
	 * (not inside a pair of the given opening and closing types), or -1.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, ITokenMatcher matcher,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return findFirstTopLevel(tokens, 0, matcher, openingTypes, closingTypes);
	}

	/** Same as {@link #findFirstTopLevel(List, ITokenMatcher, List, List)} from the start index. */
	public static int findFirstTopLevel(List<IToken> tokens, int startIndex, ITokenMatcher matcher,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (depth == 0 && matcher.matches(token)) {
				return i;
			}
			if (openingTypes.contains(token.getType())) {
				depth++;
			} else if (closingTypes.contains(token.getType())) {
				depth = Math.max(0, depth - 1);
			}
		}
		return -1;
	}

	/** Returns the indices of the top-level commas in the range (nesting by the standard types). */
	public static List<Integer> getTopLevelCommaIndices(List<IToken> tokens, int startIndex, int endIndex) {
		return getTopLevelCommaIndices(tokens, startIndex, endIndex, STANDARD_OPENING_TOKEN_TYPES,
				STANDARD_CLOSING_TOKEN_TYPES);
	}

	/** Returns the indices of the top-level commas in the range (nesting by the given types). */
	public static List<Integer> getTopLevelCommaIndices(List<IToken> tokens, int startIndex, int endIndex,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return getTopLevelTokenTypeIndices(tokens, startIndex, endIndex, Set.of(ETokenType.COMMA), openingTypes,
				closingTypes);
	}

	/** Returns the indices of the top-level tokens of the given types. */
	public static List<Integer> getTopLevelTokenTypeIndices(List<IToken> tokens, Set<ETokenType> types,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return getTopLevelTokenTypeIndices(tokens, 0, tokens.size(), types, openingTypes, closingTypes);
	}

	/** Returns the indices of the tokens of the given types in the range that are at the top nesting level. */
	public static List<Integer> getTopLevelTokenTypeIndices(List<IToken> tokens, int startIndex, int endIndex,
			Set<ETokenType> types, List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		List<Integer> result = new ArrayList<>();
		int depth = 0;
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && types.contains(type)) {
				result.add(i);
			}
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
		}
		return result;
	}

	/** Returns the tokens between the first token of the start type and the next token of the end type. */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType startType, ETokenType endType) {
		int start = firstTokenMatching(tokens, startType);
		if (start == -1) {
			return new ArrayList<>();
		}
		int end = firstTokenMatching(tokens, start + 1, endType);
		if (end == -1) {
			return new ArrayList<>();
		}
		return new ArrayList<>(tokens.subList(start + 1, end));
	}

	/**
	 * Returns the tokens between the first opening token and its matching closing token (nesting
	 * respected), both excluded. Returns an empty list if there is no such pair.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType openingType,
			ETokenType closingType) {
		return tokensBetweenWithNesting(tokens, 0, openingType, closingType);
	}

	/** Same as {@link #tokensBetweenWithNesting(List, ETokenType, ETokenType)} from the start index. */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		int open = firstTokenMatching(tokens, startIndex, openingType);
		if (open == -1) {
			return new ArrayList<>();
		}
		int close = findMatchingClosingToken(tokens, open + 1, openingType, closingType);
		if (close == -1) {
			return new ArrayList<>();
		}
		return new ArrayList<>(tokens.subList(open + 1, close));
	}

	/**
	 * Returns the tokens from the start index up to (excluding) the next token of the end type, or
	 * up to the end if there is none.
	 */
	public static List<IToken> tokensFromTo(List<IToken> tokens, int startIndex, ETokenType endType) {
		if (startIndex >= tokens.size()) {
			return new ArrayList<>();
		}
		int end = firstTokenMatching(tokens, startIndex, endType);
		if (end == -1) {
			end = tokens.size();
		}
		return new ArrayList<>(tokens.subList(startIndex, end));
	}

	/**
	 * Returns the tokens that lie completely within the given offsets (start inclusive, end
	 * exclusive).
	 */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getOffset() >= startOffset && token.getEndOffset() < endOffset) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Returns the tokens around the given index: from after the nearest token before the index with
	 * one of the left delimiter types up to before the nearest token from the index on with one of
	 * the right delimiter types (the list bounds if there is none).
	 */
	public static List<IToken> tokensAround(List<IToken> tokens, int index, Set<ETokenType> leftDelimiters,
			Set<ETokenType> rightDelimiters) {
		int start = index - 1;
		while (start >= 0 && !leftDelimiters.contains(tokens.get(start).getType())) {
			start--;
		}
		int end = index;
		while (end < tokens.size() && !rightDelimiters.contains(tokens.get(end).getType())) {
			end++;
		}
		return new ArrayList<>(tokens.subList(start + 1, end));
	}

	/** Returns the first token overlapping the given offsets (start inclusive, end exclusive), or null. */
	public static @Nullable IToken findFirstTokenOverlappingWith(List<IToken> tokens, int startOffset, int endOffset) {
		for (IToken token : tokens) {
			if (token.getOffset() < endOffset && token.getEndOffset() >= startOffset) {
				return token;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the token at the given offset or, if no token starts there, of the first
	 * token after it. Returns -1 if all tokens start before the offset.
	 */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		int low = 0;
		int high = tokens.size() - 1;
		int result = -1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			if (tokens.get(middle).getOffset() >= offset) {
				result = middle;
				high = middle - 1;
			} else {
				low = middle + 1;
			}
		}
		return result;
	}

	/** Splits the tokens at the tokens of the given type (which are dropped). */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType delimiterType) {
		List<List<IToken>> result = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == delimiterType) {
				result.add(current);
				current = new ArrayList<>();
			} else {
				current.add(token);
			}
		}
		result.add(current);
		return result;
	}

	/** Splits the tokens at the top-level tokens of the delimiter type (nesting by the given pair). */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType delimiterType,
			ETokenType openingType, ETokenType closingType) {
		return splitWithNesting(tokens, Set.of(delimiterType), List.of(openingType), List.of(closingType),
				Integer.MAX_VALUE);
	}

	/** Splits the tokens at the top-level tokens of the delimiter type (nesting by any of the given pairs). */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType delimiterType,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return splitWithNesting(tokens, Set.of(delimiterType), openingTypes, closingTypes, Integer.MAX_VALUE);
	}

	/**
	 * Splits the tokens at the top-level tokens of the delimiter types (which are dropped) into at
	 * most the given number of parts; the last part holds the remaining tokens.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, Set<ETokenType> delimiterTypes,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes, int limit) {
		List<List<IToken>> result = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (depth == 0 && delimiterTypes.contains(type) && result.size() + 1 < limit) {
				result.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
			current.add(token);
		}
		result.add(current);
		return result;
	}

	/** Returns the tokens without a last token of the given type (a new list). */
	public static List<IToken> removeAtEnd(List<IToken> tokens, ETokenType type) {
		if (!tokens.isEmpty() && tokens.getLast().getType() == type) {
			return new ArrayList<>(tokens.subList(0, tokens.size() - 1));
		}
		return new ArrayList<>(tokens);
	}

	/** Returns the tokens without a first token of the given type (a new list). */
	public static List<IToken> removeAtFront(List<IToken> tokens, ETokenType type) {
		if (!tokens.isEmpty() && tokens.getFirst().getType() == type) {
			return new ArrayList<>(tokens.subList(1, tokens.size()));
		}
		return new ArrayList<>(tokens);
	}

	/** Removes all occurrences of the given sequence of types from the (modifiable) list. */
	public static void removeAllOfSequence(List<IToken> tokens, ITokenMatcher... sequence) {
		int index = firstTokenOfTypeSequence(tokens, 0, sequence);
		while (index != -1 && sequence.length > 0) {
			tokens.subList(index, index + sequence.length).clear();
			index = firstTokenOfTypeSequence(tokens, index, sequence);
		}
	}

	/**
	 * Returns the tokens without the Doxygen documentation comments ("/**", "/*!", "///" and "//!"
	 * comments).
	 */
	public static List<IToken> removeDoxygenTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			String text = token.getText();
			boolean doxygen = token.getType() == ETokenType.DOCUMENTATION_COMMENT
					|| token.getType().getTokenClass() == ETokenClass.COMMENT
							&& (text.startsWith("/*!") || text.startsWith("//!") || text.startsWith("///")
									|| text.startsWith("/**"));
			if (!doxygen) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns the language of the tokens (that of the first token), or null for an empty list. */
	public static @Nullable ELanguage getLanguage(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return null;
		}
		return tokens.getFirst().getLanguage();
	}

	/**
	 * Returns the origin id most of the tokens come from (preprocessed token streams mix tokens of
	 * included files), the first one on ties; null for an empty list.
	 */
	public static @Nullable String determineMostSpecificOrigin(List<IToken> tokens) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (IToken token : tokens) {
			counts.merge(token.getOriginId(), 1, Integer::sum);
		}
		String result = null;
		int maxCount = 0;
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			if (entry.getValue() > maxCount) {
				result = entry.getKey();
				maxCount = entry.getValue();
			}
		}
		return result;
	}
}
