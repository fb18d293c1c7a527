package eu.galriro.check.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Finds ternary conditional operators ({@code c ? a : b}) in entities. A question mark counts as a
 * ternary operator only if a colon completes it, so nullable type markers (such as {@code int?})
 * are not counted.
 */
public class TernaryOperatorCheckUtil {

	/** Constructor. */
	private TernaryOperatorCheckUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the question mark tokens of the ternary operators in the entity's own start tokens. */
	public static List<IToken> findOccurrences(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> occurrences = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.QUESTION && hasCompletingColon(tokens, i)) {
				occurrences.add(tokens.get(i));
			}
		}
		return occurrences;
	}

	/**
	 * Returns whether a colon after the question mark at the given index completes it, skipping the
	 * question marks and colons of nested ternary operators.
	 */
	private static boolean hasCompletingColon(List<IToken> tokens, int questionIndex) {
		int openTernaries = 0;
		for (int i = questionIndex + 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.QUESTION) {
				openTernaries++;
			} else if (type == ETokenType.COLON) {
				if (openTernaries == 0) {
					return true;
				}
				openTernaries--;
			} else if (type == ETokenType.SEMICOLON) {
				return false;
			}
		}
		return false;
	}
}
