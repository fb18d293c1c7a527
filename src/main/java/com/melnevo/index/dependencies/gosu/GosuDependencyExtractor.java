package com.melnevo.index.dependencies.gosu;

import com.melnevo.index.dependencies.java.JvmDependencyExtractorBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts dependencies from Gosu code. Gosu imports types with "uses" statements (e.g. {@code uses java.util.List} or
 * {@code uses java.util.*}), which need no semicolon. The scanner yields "uses" as an identifier and no line-end
 * tokens, so a "uses" that is not part of a qualified name starts a new import statement and ends the one before.
 */
public class GosuDependencyExtractor extends JvmDependencyExtractorBase {

	/** The keyword that starts an import statement. */
	private static final String USES_KEYWORD = "uses";

	/** Constructor. */
	public GosuDependencyExtractor() {
		super(ETokenType.DOT);
	}

	@Override
	protected void extractDependenciesForToken(IToken token) {
		if (token.getType() == ETokenType.IDENTIFIER && USES_KEYWORD.equals(token.getText())
				&& previousTokenType != ETokenType.DOT) {
			handleEndOfStatement();
			inImport = true;
			// Behaves like Java's import keyword, so the following identifier starts the imported name.
			previousTokenType = ETokenType.IMPORT;
			return;
		}
		super.extractDependenciesForToken(token);
	}
}
