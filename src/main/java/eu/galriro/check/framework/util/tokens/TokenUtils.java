package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for single tokens and token lists. */
public class TokenUtils {

	/**
	 * Token types whose text is compared case sensitively even in case insensitive languages, as
	 * the case of the literal's content matters.
	 */
	public static final Set<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = Collections.unmodifiableSet(
			EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL, ETokenType.BACKTICK_STRING_LITERAL));

	/** Constructor. */
	private TokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the token is a comment of any kind. */
	public static boolean isCommentToken(IToken token) {
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}

	/**
	 * Returns whether both tokens have the same type and text. Two missing tokens are equal, a
	 * missing and a present one are not.
	 */
	public static boolean isEqualTypeAndText(@Nullable IToken token1, @Nullable IToken token2) {
		if (token1 == null || token2 == null) {
			return token1 == token2;
		}
		return token1.getType() == token2.getType() && Objects.equals(token1.getText(), token2.getText());
	}

	/**
	 * Returns the number of source lines of code of the tokens: lines covered by a token that is
	 * no comment. Lines in the given set are not counted again; the counted lines are added to it.
	 */
	public static int countSloc(List<IToken> tokens, Set<Integer> countedLines) {
		int sloc = 0;
		for (IToken token : tokens) {
			if (isCommentToken(token)) {
				continue;
			}
			int lastLine = token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
			for (int line = token.getLineNumber(); line <= lastLine; line++) {
				if (countedLines.add(line)) {
					sloc++;
				}
			}
		}
		return sloc;
	}
}
