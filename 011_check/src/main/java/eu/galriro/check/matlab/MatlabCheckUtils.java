package eu.galriro.check.matlab;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Matlab check utils containing helper methods used in different matlab checks.
 */
public class MatlabCheckUtils {

	/**
	 * Gets all the tokens from the beginning of a token list up until the end of the
	 * function declaration. End of the function declaration is either the closing parenthesis 
	 * behind the input parameter list or the first apparition of an EOL token if there are no parameters.
	 * @param tokens List of tokens
	 * @param functionTokenIndex index of the FUNCTION keyword in this token list
	 * @return List of tokens containing the function signature.
	 */
	public static List<IToken> getFunctionDeclarationTokens(List<IToken> tokens, Integer functionTokenIndex) {
		// The end is the first RPAREN or EOL from the FUNCTION keyword on. With parameters, this
		// is the closing parenthesis of the input list. Without them, it is the line end. If
		// neither exists, the returned index is used as is, so callers rely on one of them being
		// present.
		int functionDeclarationEndIndex = TokenStreamUtils.firstTokenMatching(tokens, functionTokenIndex,
				ITokenMatcher.anyOfType(ETokenType.RPAREN, ETokenType.EOL));
		// The end index is made inclusive so the closing parenthesis or EOL stays in the sublist;
		// the EOL is then dropped by filtering.
		List<IToken> declarationTokens = tokens.subList(functionTokenIndex, functionDeclarationEndIndex + 1);
		return filterDeclarationTokens(declarationTokens);
	}

	/**
	 * Removes all tokens from declarationTokens that are not of type
	 * `FUNCTION`,`IDENTIFIER`,`EQ`,`LPAREN`, `RPAREN`, `LBRACK`,
	 * `RBRACK`,`COMMA`, `ARRAY_SEPARATOR`, `COMP`
	 * 
	 * @param declarationTokens List of token already filtered with respect to not
	 *                          being beyond the function declaration e.g. by
	 *                          {@link MatlabCheckUtils#getFunctionDeclarationTokens
	 *                          getFunctionDeclarationTokens}
	 * @return the tokens relevant for the function declaration
	 */
	public static List<IToken> filterDeclarationTokens(List<IToken> declarationTokens) {
		// Dropping whitespace, comments and EOL tokens lets the declaration pattern match without
		// accounting for them.
		return declarationTokens.stream().filter(t -> MatlabFunctionDeclaration.DECLARATION_RELEVANT_TOKEN_TYPES.contains(t.getType()))
				.collect(Collectors.toList());
	}

	public static boolean isEmptyCommentLine(IToken commentToken) {
		// Matches a line comment that holds only the percent sign and optional whitespace.
		return commentToken.getText().matches("%\\s*");
	}

	public static boolean hasWords(IToken commentToken) {
		// True if any word character appears anywhere in the text, including after the comment
		// marker.
		return commentToken.getText().matches(".*\\w.*");
	}

	/**
	 * Extracts the content of the given comment token from a comment token
	 * 
	 * @param commentToken non null
	 * @return the content of the token without regards to either it being a comment
	 *         block or a comment line.
	 */
	public static String getCommentContent(IToken commentToken) {
		String content = commentToken.getText();
		if (commentToken.getType() == ETokenType.TRADITIONAL_COMMENT) {
			// Block comments lose both their opening and closing markers; line comments lose only
			// the leading percent sign.
			content = StringUtils.stripPrefix(content, "%{");
			content = StringUtils.stripSuffix(content, "%}");
		} else {
			content = StringUtils.stripPrefix(content, "%");
		}
		return content;
	}

	public static List<ShallowEntity> getClassMethods(ShallowEntity classEntity) {
		List<ShallowEntity> methods = new ArrayList<>();
		for (ShallowEntity child : classEntity.getChildren()) {
			// Only the first "methods" block is collected; methods in any further methods blocks
			// of the class are not returned.
			if (child.getSubtype().equals("methods")) {
				methods.addAll(child.getChildren());
				break;
			}
		}
		return methods;
	}

	/**
	 * Returns trimmed comment content
	 * 
	 * @param commentToken non null
	 */
	public static String getTrimmedCommentContent(IToken commentToken) {
		return getCommentContent(commentToken).trim();
	}

	/**
	 * Splits comment content at white spaces.
	 * 
	 * @param commentToken non null
	 * @return words as array splitted at whitespaces
	 */
	public static String[] getWordsSeperatedByWhiteSpace(IToken commentToken) {
		// Trimming first keeps the split from yielding an empty leading element; an empty comment
		// still yields one empty string.
		return getTrimmedCommentContent(commentToken).split("\\s+");
	}
}
