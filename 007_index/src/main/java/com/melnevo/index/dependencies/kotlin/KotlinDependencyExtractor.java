/*
 * Resolves dependencies in Kotlin code on top of the JVM base extractor.
 * extractDependenciesForToken receives the tokens one at a time: an EOL ends the statement,
 * parentheses inside an import are skipped, and an AS inside an import marks the next identifier
 * as an alias. renamedImports lasts for one whole extraction and is cleared in
 * resetFieldsBeforeExtraction. inImportAsStatement lasts only until the end of the statement.
 */
package com.melnevo.index.dependencies.kotlin;

import com.melnevo.index.dependencies.java.JvmDependencyExtractorBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependencies from Kotlin code
 */
public class KotlinDependencyExtractor extends JvmDependencyExtractorBase {

	public KotlinDependencyExtractor() {
		super(ETokenType.DOT);
	}

	/** Maps the alias of an import renamed with "as" to the imported qualified name. */
	private final Map<String, String> renamedImports = new HashMap<>();

	/**
	 * Set after an AS token inside an import and cleared by resetAtTheEndOfStatement.
	 */
	private boolean inImportAsStatement;

	@Override
	protected void extractDependenciesForToken(IToken token) {
		if (token.getType() == ETokenType.EOL) {
			handleEndOfStatement();
		} else if (inImport && (token.getType() == ETokenType.LPAREN || token.getType() == ETokenType.RPAREN)) {
			// Kotlin supports parentheses in imports but we don't really care about them
			return;
		} else {
			super.extractDependenciesForToken(token);
			if (token.getType() == ETokenType.AS && inImport) {
				this.inImportAsStatement = true;
			}
		}
	}

	@Override
	protected String resolveType(String identifier) throws SolmeRioException {
		boolean qualifiedIdentifier = identifier.indexOf('.') != -1;
		if (!qualifiedIdentifier) {
			if (renamedImports.keySet().contains(identifier)) {
				// An alias resolves through the last part of its original name, e.g. for "import
				// a.b.Foo as Bar", "Bar" is resolved as "Foo".
				return resolveUnqualifiedType(StringUtils.getLastPart(renamedImports.get(identifier), "."));
			}
			return resolveUnqualifiedType(identifier);
		}

		if (typeLookupEnvironment.isKnownType(identifier)) {
			return identifier;
		}

		// Drops the last segment and retries until a known type or an unqualified name is reached,
		// e.g. "a.b.Foo.Inner" falls back to "a.b.Foo".
		return resolveType(StringUtils.removeLastPart(identifier, '.'));
	}

	@Override
	protected void resetFieldsBeforeExtraction() {
		super.resetFieldsBeforeExtraction();
		renamedImports.clear();
	}

	@Override
	protected void resetAtTheEndOfStatement() {
		super.resetAtTheEndOfStatement();
		this.inImportAsStatement = false;
	}

	@Override
	protected void handleIdentifier(IToken token) {
		if (this.inImportAsStatement) {
			// Maps the alias to the imported name built so far, then closes the statement at once.
			renamedImports.put(token.getText(), getCurrentIdentifierText());
			handleEndOfStatement();
		} else {
			super.handleIdentifier(token);
		}
	}
}
