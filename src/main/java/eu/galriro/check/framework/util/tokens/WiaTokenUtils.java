package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Optional;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for the tokens of work items (issues, requirements, test cases), whose text consists of
 * "key = value" lines.
 */
public class WiaTokenUtils {

	/** The key of the closed flag of a work item. */
	private static final String CLOSED_KEY = "closed";

	private WiaTokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the work item with the given tokens is closed, read from its top-level "closed = true|false"
	 * entry; empty if the tokens contain no such entry.
	 */
	public static Optional<Boolean> isItemClosed(UnmodifiableList<IToken> tokens) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (depth == 0 && isClosedEntry(tokens, i)) {
				return Optional.of(Boolean.parseBoolean(tokens.get(i + 2).getText()));
			}
		}
		return Optional.empty();
	}

	/** Returns whether the tokens at the index are "closed = true|false" with "closed" not part of a dotted key. */
	private static boolean isClosedEntry(UnmodifiableList<IToken> tokens, int index) {
		return index + 2 < tokens.size() && tokens.get(index).getType() == ETokenType.IDENTIFIER
				&& tokens.get(index).getText().equals(CLOSED_KEY)
				&& (index == 0 || tokens.get(index - 1).getType() != ETokenType.DOT)
				&& tokens.get(index + 1).getType() == ETokenType.EQ
				&& tokens.get(index + 2).getType() == ETokenType.BOOLEAN_LITERAL;
	}
}
