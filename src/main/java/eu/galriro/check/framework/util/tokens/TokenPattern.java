package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A pattern over a token list, built step by step like a regular expression whose letters are
 * tokens. Each builder call appends one part; the pattern matches if its parts match one after the
 * other. Parts accept as elements: token types, token classes and other {@link ITokenMatcher}s
 * (one token), collections of token types (one token of any of them) and other patterns.
 * Several elements given to one call form a sequence, except for {@link #alternative(Object...)}.
 * <p>
 * Matching backtracks like a regular expression: repetitions and optional parts first try to take
 * as much as possible, skips as little as possible. {@link #group(int)} records the tokens that
 * the preceding part matched under a group index of the resulting {@link TokenPatternMatch}.
 */
public class TokenPattern extends TokenPatternBase {

	/** The parts of this pattern, matched one after the other. */
	private final List<TokenPatternBase> parts = new ArrayList<>();

	/** Returns a new empty pattern (same as the constructor). */
	public static TokenPattern of() {
		return new TokenPattern();
	}

	/** Returns a pattern part matching one token with exactly the given text. */
	public static TokenPatternBase text(String text) {
		return new SingleTokenPart(ITokenMatcher.hasText(text));
	}

	/** Appends the sequence of the given elements. */
	public TokenPattern sequence(Object... elements) {
		return append(toSequence(elements));
	}

	/** Appends a part matching any one of the given elements (tried in the given order). */
	public TokenPattern alternative(Object... elements) {
		List<TokenPatternBase> alternatives = new ArrayList<>();
		for (Object element : elements) {
			alternatives.add(toPart(element));
		}
		return append(new AlternativePart(alternatives));
	}

	/** Appends the sequence of the given elements as optional part. */
	public TokenPattern optional(Object... elements) {
		return append(new RepeatedPart(toSequence(elements), 0, 1));
	}

	/** Appends the sequence of the given elements, repeated any number of times (also never). */
	public TokenPattern repeated(Object... elements) {
		return append(new RepeatedPart(toSequence(elements), 0, Integer.MAX_VALUE));
	}

	/** Appends the sequence of the given elements, repeated at least once. */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		return append(new RepeatedPart(toSequence(elements), 1, Integer.MAX_VALUE));
	}

	/**
	 * Appends a part that skips any tokens up to and including the next occurrence of the
	 * sequence of the given elements.
	 */
	public TokenPattern skipTo(Object... elements) {
		return append(new SkipPart(toSequence(elements), true));
	}

	/**
	 * Appends a part that skips any tokens up to (excluding) the next position where the sequence
	 * of the given elements matches; the following parts match from there.
	 */
	public TokenPattern skipUntil(Object... elements) {
		return append(new SkipPart(toSequence(elements), false));
	}

	/**
	 * Appends a part that skips a nested block: the opening token, everything up to the matching
	 * closing token (taking nesting into account) and the closing token. If the current token is
	 * no opening token, the part fails, unless it is optional, in which case it matches nothing.
	 */
	public TokenPattern skipNested(ETokenType openingType, ETokenType closingType, boolean optional) {
		return append(new SkipNestedPart(openingType, closingType, optional));
	}

	/** Appends a part matching one token whose text contains a match of the regular expression. */
	public TokenPattern regex(String regex) {
		Pattern pattern = Pattern.compile(regex);
		return append(new SingleTokenPart(token -> pattern.matcher(token.getText()).find()));
	}

	/**
	 * Appends a part that matches no token and fails if the sequence of the given elements matches
	 * at the current position.
	 */
	public TokenPattern notFollowedBy(Object... elements) {
		return append(new NotFollowedByPart(toSequence(elements)));
	}

	/**
	 * Appends a part that matches no token and fails if the sequence of the given elements matches
	 * directly before the current position.
	 */
	public TokenPattern notPrecededBy(Object... elements) {
		return append(new NotPrecededByPart(toSequence(elements)));
	}

	/** Appends a part that matches no token and fails unless at the start of the token list. */
	public TokenPattern beginningOfStream() {
		return append(new StreamBoundaryPart(true));
	}

	/** Appends a part that matches no token and fails unless at the end of the token list. */
	public TokenPattern endOfStream() {
		return append(new StreamBoundaryPart(false));
	}

	/**
	 * Records the tokens matched by the preceding part under the given group index. Each match of
	 * the part with at least one token adds one element to the group.
	 */
	public TokenPattern group(int groupIndex) {
		if (parts.isEmpty()) {
			throw new IllegalStateException("A group must follow a pattern part");
		}
		parts.set(parts.size() - 1, new GroupPart(parts.getLast(), groupIndex));
		return this;
	}

	/** Returns the match if the pattern matches the whole token list, or null. */
	public @Nullable TokenPatternMatch matchFully(List<IToken> tokens) {
		return matchAt(tokens, 0, true);
	}

	/** Returns the match if the pattern matches at the start of the token list, or null. */
	public @Nullable TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		return matchAt(tokens, 0, false);
	}

	/**
	 * Returns the match if the pattern matches at the current position of the stream, or null. On
	 * a match the stream is moved behind the matched tokens.
	 */
	public @Nullable TokenPatternMatch matchAtCurrentPosition(TokenStream stream) {
		TokenPatternMatch match = matchAt(stream.getTokens(), stream.getPosition(), false);
		if (match != null) {
			stream.setPosition(match.getEndIndex());
		}
		return match;
	}

	/** Returns the first match starting at any position of the token list, or null. */
	public @Nullable TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start, false);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns whether the pattern matches at any position of the token list. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	/** Returns the matches starting at each position of the token list; matches may overlap. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start, false);
			if (match != null) {
				matches.add(match);
			}
		}
		return matches;
	}

	/**
	 * Returns the matches in the token list from left to right, each searched behind the end of the
	 * previous one, so that they do not overlap.
	 */
	public List<TokenPatternMatch> findNonOverlappingMatches(List<IToken> tokens) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		int start = 0;
		while (start <= tokens.size()) {
			TokenPatternMatch match = matchAt(tokens, start, false);
			if (match == null) {
				start++;
			} else {
				matches.add(match);
				start = Math.max(match.getEndIndex(), start + 1);
			}
		}
		return matches;
	}

	/** Matches the pattern at the start index, if requested up to the end of the token list. */
	private @Nullable TokenPatternMatch matchAt(List<IToken> tokens, int start, boolean toEnd) {
		MatchEnd end = match(tokens, start, null,
				(position, groups) -> !toEnd || position == tokens.size() ? new MatchEnd(position, groups) : null);
		if (end == null) {
			return null;
		}
		return new TokenPatternMatch(tokens, start, end.end(), end.groups());
	}

	/** {@inheritDoc} */
	@Override
	@Nullable
	MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
		return matchParts(parts, 0, tokens, position, groups, continuation);
	}

	/** Matches the parts from the given part index on, then the continuation. */
	private static @Nullable MatchEnd matchParts(List<TokenPatternBase> parts, int partIndex, List<IToken> tokens,
			int position, @Nullable GroupEntry groups, IContinuation continuation) {
		if (partIndex == parts.size()) {
			return continuation.proceed(position, groups);
		}
		return parts.get(partIndex).match(tokens, position, groups,
				(end, newGroups) -> matchParts(parts, partIndex + 1, tokens, end, newGroups, continuation));
	}

	/** Appends the part and returns this pattern. */
	private TokenPattern append(TokenPatternBase part) {
		parts.add(part);
		return this;
	}

	/** Converts the elements to one part matching them one after the other. */
	private static TokenPatternBase toSequence(Object... elements) {
		if (elements.length == 1) {
			return toPart(elements[0]);
		}
		List<TokenPatternBase> sequence = new ArrayList<>();
		for (Object element : elements) {
			sequence.add(toPart(element));
		}
		return new SequencePart(sequence);
	}

	/** Converts a builder element to a pattern part. */
	private static TokenPatternBase toPart(Object element) {
		if (element instanceof TokenPatternBase part) {
			return part;
		}
		if (element instanceof ITokenMatcher matcher) {
			return new SingleTokenPart(matcher);
		}
		if (element instanceof Collection<?> collection) {
			if (collection.stream().allMatch(ETokenType.class::isInstance)) {
				return new SingleTokenPart(token -> collection.contains(token.getType()));
			}
			return new AlternativePart(collection.stream().map(TokenPattern::toPart).toList());
		}
		if (element instanceof Object[] array) {
			return toSequence(array);
		}
		throw new IllegalArgumentException("Unsupported token pattern element: " + element);
	}

	/** Matches one token accepted by a matcher. */
	private static final class SingleTokenPart extends TokenPatternBase {

		/** The matcher. */
		private final ITokenMatcher matcher;

		/** Constructor. */
		private SingleTokenPart(ITokenMatcher matcher) {
			this.matcher = matcher;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			if (position < tokens.size() && matcher.matches(tokens.get(position))) {
				return continuation.proceed(position + 1, groups);
			}
			return null;
		}
	}

	/** Matches parts one after the other. */
	private static final class SequencePart extends TokenPatternBase {

		/** The parts. */
		private final List<TokenPatternBase> parts;

		/** Constructor. */
		private SequencePart(List<TokenPatternBase> parts) {
			this.parts = parts;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			return matchParts(parts, 0, tokens, position, groups, continuation);
		}
	}

	/** Matches the first of several parts that leads to a match of the whole pattern. */
	private static final class AlternativePart extends TokenPatternBase {

		/** The alternatives in order of preference. */
		private final List<TokenPatternBase> alternatives;

		/** Constructor. */
		private AlternativePart(List<TokenPatternBase> alternatives) {
			this.alternatives = alternatives;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			for (TokenPatternBase alternative : alternatives) {
				MatchEnd end = alternative.match(tokens, position, groups, continuation);
				if (end != null) {
					return end;
				}
			}
			return null;
		}
	}

	/** Matches a part between a minimum and a maximum number of times, preferring more. */
	private static final class RepeatedPart extends TokenPatternBase {

		/** The repeated part. */
		private final TokenPatternBase part;

		/** The minimum number of repetitions. */
		private final int min;

		/** The maximum number of repetitions. */
		private final int max;

		/** Constructor. */
		private RepeatedPart(TokenPatternBase part, int min, int max) {
			this.part = part;
			this.min = min;
			this.max = max;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			return matchRepetition(0, tokens, position, groups, continuation);
		}

		/** Matches further repetitions after the given count; empty repetitions are not counted. */
		private @Nullable MatchEnd matchRepetition(int count, List<IToken> tokens, int position,
				@Nullable GroupEntry groups, IContinuation continuation) {
			if (count < max) {
				MatchEnd end = part.match(tokens, position, groups, (next, newGroups) -> {
					if (next == position) {
						return null;
					}
					return matchRepetition(count + 1, tokens, next, newGroups, continuation);
				});
				if (end != null) {
					return end;
				}
			}
			if (count >= min) {
				return continuation.proceed(position, groups);
			}
			return null;
		}
	}

	/** Skips as few tokens as possible before a part, which is consumed or only looked at. */
	private static final class SkipPart extends TokenPatternBase {

		/** The part to skip to. */
		private final TokenPatternBase target;

		/** Whether the target is consumed (skip to) or only required (skip until). */
		private final boolean consumeTarget;

		/** Constructor. */
		private SkipPart(TokenPatternBase target, boolean consumeTarget) {
			this.target = target;
			this.consumeTarget = consumeTarget;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			for (int start = position; start <= tokens.size(); start++) {
				MatchEnd end;
				if (consumeTarget) {
					end = target.match(tokens, start, groups, continuation);
				} else if (target.matchesAt(tokens, start)) {
					end = continuation.proceed(start, groups);
				} else {
					end = null;
				}
				if (end != null) {
					return end;
				}
			}
			return null;
		}
	}

	/** Skips a block from an opening token to its matching closing token. */
	private static final class SkipNestedPart extends TokenPatternBase {

		/** The type of the opening token. */
		private final ETokenType openingType;

		/** The type of the closing token. */
		private final ETokenType closingType;

		/** Whether the block may be absent. */
		private final boolean optional;

		/** Constructor. */
		private SkipNestedPart(ETokenType openingType, ETokenType closingType, boolean optional) {
			this.openingType = openingType;
			this.closingType = closingType;
			this.optional = optional;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			if (position < tokens.size() && tokens.get(position).getType() == openingType) {
				int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, position + 1, openingType,
						closingType);
				if (closingIndex == -1) {
					return null;
				}
				return continuation.proceed(closingIndex + 1, groups);
			}
			if (optional) {
				return continuation.proceed(position, groups);
			}
			return null;
		}
	}

	/** Matches no token; fails if a part matches at the current position. */
	private static final class NotFollowedByPart extends TokenPatternBase {

		/** The part that must not follow. */
		private final TokenPatternBase part;

		/** Constructor. */
		private NotFollowedByPart(TokenPatternBase part) {
			this.part = part;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			if (part.matchesAt(tokens, position)) {
				return null;
			}
			return continuation.proceed(position, groups);
		}
	}

	/** Matches no token; fails if a part matches ending right before the current position. */
	private static final class NotPrecededByPart extends TokenPatternBase {

		/** The part that must not precede. */
		private final TokenPatternBase part;

		/** Constructor. */
		private NotPrecededByPart(TokenPatternBase part) {
			this.part = part;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			for (int start = position - 1; start >= 0; start--) {
				if (part.match(tokens, start, null,
						(end, newGroups) -> end == position ? new MatchEnd(end, newGroups) : null) != null) {
					return null;
				}
			}
			return continuation.proceed(position, groups);
		}
	}

	/** Matches no token; requires the start or the end of the token list. */
	private static final class StreamBoundaryPart extends TokenPatternBase {

		/** Whether the start (true) or the end (false) is required. */
		private final boolean beginning;

		/** Constructor. */
		private StreamBoundaryPart(boolean beginning) {
			this.beginning = beginning;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			if (position == (beginning ? 0 : tokens.size())) {
				return continuation.proceed(position, groups);
			}
			return null;
		}
	}

	/** Records the tokens matched by a part under a group index. */
	private static final class GroupPart extends TokenPatternBase {

		/** The grouped part. */
		private final TokenPatternBase part;

		/** The group index. */
		private final int groupIndex;

		/** Constructor. */
		private GroupPart(TokenPatternBase part, int groupIndex) {
			this.part = part;
			this.groupIndex = groupIndex;
		}

		/** {@inheritDoc} */
		@Override
		@Nullable
		MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups, IContinuation continuation) {
			return part.match(tokens, position, groups, (end, newGroups) -> continuation.proceed(end,
					end > position ? new GroupEntry(groupIndex, position, end, newGroups) : newGroups));
		}
	}
}
