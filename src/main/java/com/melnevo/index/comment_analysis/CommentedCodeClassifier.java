package com.melnevo.index.comment_analysis;

import com.melnevo.index.comment_analysis.utils.CommentUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Set;

/**
 * Recognizes commented-out code in the comments of one language: the comment's lines are scanned as code of the
 * language, and a comment counts as code if at least half of its non-empty lines look like statements.
 */
public class CommentedCodeClassifier {

	/** The language of the comments. */
	private final ELanguage language;

	/** The types of the tokens by which a line of code of the language may end (e.g. ";", "{", "}"). */
	private final Set<ETokenType> statementEndTypes;

	/**
	 * Whether a line is also taken as code if it is an assignment ("x = ...") or a call ("f(...)"), for languages
	 * whose statements need no end token.
	 */
	private final boolean lineBased;

	/** Constructor. */
	public CommentedCodeClassifier(ELanguage language, Set<ETokenType> statementEndTypes, boolean lineBased) {
		this.language = language;
		this.statementEndTypes = statementEndTypes;
		this.lineBased = lineBased;
	}

	/** Returns whether the given comment token holds commented-out code. */
	public boolean isCommentedOutCode(IToken commentToken) {
		int lines = 0;
		int codeLines = 0;
		for (String line : CommentUtils.getCommentTextLines(commentToken)) {
			if (line.isBlank()) {
				continue;
			}
			lines++;
			if (isCodeLine(line, commentToken.getOriginId())) {
				codeLines++;
			}
		}
		return lines > 0 && 2 * codeLines >= lines;
	}

	/** Returns whether the given line (without comment markers) looks like a statement of the language. */
	private boolean isCodeLine(String line, String originId) {
		List<IToken> tokens;
		try {
			tokens = ScannerUtils.getTokens(line, language, originId);
		} catch (IllegalArgumentException e) {
			return false;
		}
		tokens = tokens.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.WHITESPACE).toList();
		if (tokens.isEmpty() || tokens.stream().anyMatch(token -> token.getType().getTokenClass() == ETokenClass.ERROR
				|| token.getType().getTokenClass() == ETokenClass.COMMENT)) {
			return false;
		}
		IToken first = tokens.getFirst();
		IToken last = tokens.getLast();
		if (statementEndTypes.contains(last.getType())) {
			// A lone brace, or a statement with code structure before its end token.
			return tokens.size() == 1 || first.getType().getTokenClass() == ETokenClass.KEYWORD
					|| tokens.subList(0, tokens.size() - 1).stream().anyMatch(CommentedCodeClassifier::isCodeStructure);
		}
		if (!lineBased || tokens.size() < 3) {
			return false;
		}
		boolean assignment = first.getType() == ETokenType.IDENTIFIER && tokens.get(1).getType() == ETokenType.EQ;
		// Prose has words next to each other, a call has none: "print(x)" is code, "see foo(x)" is not.
		boolean call = first.getType() == ETokenType.IDENTIFIER && last.getType() == ETokenType.RPAREN
				&& tokens.get(1).getType() == ETokenType.LPAREN && !hasAdjacentIdentifiers(tokens);
		return assignment || call;
	}

	/** Returns whether two identifiers follow each other in the given tokens. */
	private static boolean hasAdjacentIdentifiers(List<IToken> tokens) {
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i - 1).getType() == ETokenType.IDENTIFIER && tokens.get(i).getType() == ETokenType.IDENTIFIER) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the token is an operator or a bracket, which prose rarely has and code mostly has. */
	private static boolean isCodeStructure(IToken token) {
		ETokenType type = token.getType();
		return type.getTokenClass() == ETokenClass.OPERATOR || type == ETokenType.LPAREN || type == ETokenType.RPAREN
				|| type == ETokenType.LBRACE || type == ETokenType.RBRACE;
	}
}
