package org.solmerio.engine.sourcecode.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Builds messages (e.g. for parse logs) about a piece of source code that name where the code is: the file (origin
 * of the tokens), the lines of the entity and the text of the tokens concerned.
 */
public class SourceCodeMessageUtils {

	/** Constructor. */
	private SourceCodeMessageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the message followed by the location of the given tokens in the given entity, e.g.
	 * "Unexpected token in src/A.java, lines 3-7: int x".
	 */
	public static String createMessage(String message, List<IToken> tokens, ShallowEntity entity) {
		StringBuilder result = new StringBuilder(message);
		if (!tokens.isEmpty()) {
			result.append(" in ").append(tokens.get(0).getOriginId());
		}
		result.append(", lines ").append(entity.getStartLine()).append('-').append(entity.getEndLine());
		if (!tokens.isEmpty()) {
			result.append(": ").append(TokenStreamTextUtils.concatTokenTexts(tokens, " "));
		}
		return result.toString();
	}
}
