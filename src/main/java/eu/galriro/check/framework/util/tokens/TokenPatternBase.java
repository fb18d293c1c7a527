package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Base class of all parts of a {@link TokenPattern}. A part matches a number of tokens starting at
 * a position of a token list. Matching backtracks: a part offers its possible ends one after the
 * other to a continuation (the rest of the pattern) until the continuation succeeds.
 */
public abstract class TokenPatternBase {

	/**
	 * Matches this part at the given position and passes each possible end position (preferred
	 * ones first) with the groups recorded so far to the continuation. Returns the first non-null
	 * result of the continuation, or null if none succeeds.
	 */
	abstract @Nullable MatchEnd match(List<IToken> tokens, int position, @Nullable GroupEntry groups,
			IContinuation continuation);

	/** Returns whether this part matches at the given position, whatever follows. */
	boolean matchesAt(List<IToken> tokens, int position) {
		return match(tokens, position, null, (end, groups) -> new MatchEnd(end, groups)) != null;
	}

	/** The rest of a pattern, called with the end position of a part and the groups recorded so far. */
	@FunctionalInterface
	interface IContinuation {

		/** Matches the rest of the pattern from the given position; returns null if it fails. */
		@Nullable
		MatchEnd proceed(int position, @Nullable GroupEntry groups);
	}

	/** The end of a successful match with the groups recorded on the way. */
	record MatchEnd(int end, @Nullable GroupEntry groups) {
	}

	/**
	 * One recorded group element: the token range [start, end) matched for a group index. Entries
	 * form a list with the newest entry first, so backtracking just drops entries.
	 */
	record GroupEntry(int groupIndex, int start, int end, @Nullable GroupEntry previous) {
	}
}
