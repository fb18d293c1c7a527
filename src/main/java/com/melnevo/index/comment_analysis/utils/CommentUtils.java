package com.melnevo.index.comment_analysis.utils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the comments of source code. */
public class CommentUtils {

	private CommentUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the comment tokens of the given tokens, in their order. */
	public static List<IToken> getCommentTokens(List<IToken> tokens) {
		return CollectionUtils.filter(tokens, TokenUtils::isCommentToken);
	}

	/**
	 * Returns the lines of the text of the given comment token without the comment markers of its language (e.g.
	 * "//", "/*", the leading "*" of the lines of a block comment) and without surrounding white space.
	 */
	public static List<String> getCommentTextLines(IToken commentToken) {
		LanguageProperties languageProperties = LanguageProperties.of(commentToken.getLanguage());
		List<String> lines = new ArrayList<>();
		for (String line : languageProperties.getCommentContent(commentToken.getText()).split("\\R")) {
			// Lines of merged line comments and of block comments carry their own markers.
			lines.add(languageProperties.getCommentContent(line.strip()).strip());
		}
		return lines;
	}
}
