package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/** Decides whether a token matches, e.g. by its type or text; matchers combine into new matchers. */
@FunctionalInterface
public interface ITokenMatcher {

	/** Returns whether the given token matches. */
	boolean matches(IToken token);

	/** Returns a matcher for the tokens that this matcher or one of the given matchers matches. */
	default ITokenMatcher or(ITokenMatcher... others) {
		List<ITokenMatcher> alternatives = List.of(others);
		return token -> matches(token) || alternatives.stream().anyMatch(other -> other.matches(token));
	}

	/** Returns a matcher for the tokens that this matcher matches and none of the given matchers does. */
	default ITokenMatcher except(ITokenMatcher... others) {
		List<ITokenMatcher> exceptions = List.of(others);
		return token -> matches(token) && exceptions.stream().noneMatch(other -> other.matches(token));
	}

	/** Returns a matcher for the tokens of any of the given types. */
	static ITokenMatcher anyOfType(ETokenType... types) {
		return anyOfType(List.of(types));
	}

	/** Returns a matcher for the tokens of any of the given types. */
	static ITokenMatcher anyOfType(Collection<ETokenType> types) {
		EnumSet<ETokenType> typeSet = EnumSet.noneOf(ETokenType.class);
		typeSet.addAll(types);
		return token -> typeSet.contains(token.getType());
	}

	/** Returns a matcher for the tokens with exactly the given text. */
	static ITokenMatcher hasText(String text) {
		return token -> token.getText().equals(text);
	}
}
