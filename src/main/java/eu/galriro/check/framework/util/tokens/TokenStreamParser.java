package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A cursor over a list of tokens for hand-written recursive descent parsing: it inspects the current token, consumes
 * tokens of given types and skips balanced groups. The position is an index into the whole token list.
 */
public class TokenStreamParser {

	/** The parsed tokens. */
	private final List<IToken> tokens;

	/** The index of the current token (the number of tokens before it, consumed or skipped). */
	private int position;

	/** Creates a parser over the tokens whose current token is the one at the given index. */
	public TokenStreamParser(List<IToken> tokens, int startIndex) {
		this.tokens = tokens;
		this.position = startIndex;
	}

	/** Returns all tokens of the parser (not only the remaining ones). */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns whether all tokens have been consumed. */
	public boolean isDone() {
		return position >= tokens.size();
	}

	/** Returns the index of the current token in the token list, i.e. the number of tokens before it. */
	public int getConsumedTokenCount() {
		return position;
	}

	/** Returns the current token; fails if the parser is done. */
	public IToken getCurrentToken() {
		return tokens.get(position);
	}

	/** Returns the type of the current token, or null if the parser is done. */
	public @Nullable ETokenType currentType() {
		if (isDone()) {
			return null;
		}
		return tokens.get(position).getType();
	}

	/** Returns the text of the current token, or the empty string if the parser is done. */
	public String currentText() {
		if (isDone()) {
			return "";
		}
		return tokens.get(position).getText();
	}

	/** Returns whether the current token has one of the given types (false if the parser is done). */
	public boolean isAnyOf(Collection<ETokenType> types) {
		return !isDone() && types.contains(currentType());
	}

	/** Returns whether the token before the current one exists and has the given type. */
	public boolean previousTokenTypeIs(ETokenType type) {
		return position > 0 && position <= tokens.size() && tokens.get(position - 1).getType() == type;
	}

	/** Consumes all consecutive tokens of the given types and returns them (empty if there are none). */
	public List<IToken> consumeAnyOf(Collection<ETokenType> types) {
		List<IToken> consumed = new ArrayList<>();
		while (isAnyOf(types)) {
			consumed.add(tokens.get(position));
			position++;
		}
		return consumed;
	}

	/** Consumes the current token if it has one of the given types and returns it. */
	public Optional<IToken> consumeOneOrZeroOf(Collection<ETokenType> types) {
		if (!isAnyOf(types)) {
			return Optional.empty();
		}
		IToken token = tokens.get(position);
		position++;
		return Optional.of(token);
	}

	/** Consumes the current token if it has the given type and returns it. */
	public Optional<IToken> consumeOneOrZeroOf(ETokenType type) {
		return consumeOneOrZeroOf(List.of(type));
	}

	/**
	 * Skips a group opened by the current token (of the open type) up to its matching close token, if all tokens
	 * within the group are of the open, close or content types. Returns whether the group was skipped; otherwise the
	 * position is unchanged.
	 */
	public boolean skipBalanced(ETokenType open, ETokenType close, Collection<ETokenType> contentTypes) {
		int end = findBalancedEnd(open, close, contentTypes);
		if (end < 0) {
			return false;
		}
		position = end + 1;
		return true;
	}

	/**
	 * Skips the parentheses opened by the current token up to the matching closing one. Returns whether they were
	 * balanced, with the skipped tokens including both parentheses; if not (or if the current token is no opening
	 * parenthesis), the position is unchanged and the tokens are empty.
	 */
	public Pair<Boolean, List<IToken>> skipBalancedParentheses() {
		int start = position;
		if (!skipBalanced(ETokenType.LPAREN, ETokenType.RPAREN, List.of(ETokenType.values()))) {
			return new Pair<>(false, List.of());
		}
		return new Pair<>(true, tokens.subList(start, position));
	}

	/**
	 * Returns the index of the token closing the group opened by the current token, or -1 if the current token has
	 * not the open type, the group is not closed or contains a token of another than the allowed types.
	 */
	private int findBalancedEnd(ETokenType open, ETokenType close, Collection<ETokenType> contentTypes) {
		if (currentType() != open) {
			return -1;
		}
		int depth = 0;
		for (int i = position; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == open) {
				depth++;
			} else if (type == close) {
				depth--;
				if (depth == 0) {
					return i;
				}
			} else if (!contentTypes.contains(type)) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Moves to the first token of one of the target types that is not nested in a group (opened by one of the
	 * openers and closed by the closer at the same list index). Returns whether such a token was found; if not, the
	 * position is unchanged.
	 */
	public boolean skipToFirstTopLevel(Collection<ETokenType> targetTypes, List<ETokenType> openers,
			List<ETokenType> closers) {
		int depth = 0;
		for (int i = position; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && targetTypes.contains(type)) {
				position = i;
				return true;
			}
			if (openers.contains(type)) {
				depth++;
			} else if (closers.contains(type) && depth > 0) {
				depth--;
			}
		}
		return false;
	}
}
