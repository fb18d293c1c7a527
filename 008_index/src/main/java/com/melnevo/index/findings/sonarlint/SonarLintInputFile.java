package com.melnevo.index.findings.sonarlint;

import com.google.common.base.Charsets;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.analysis.api.ClientInputFile;

/**
 * Implements minimal API for SonarLint to obtain source code and other information for an input file while providing
 * our token information in a way that SonarLint expects it.
 *
 * <p>Automatically handles Java module imports by post-processing the source content to
 * convert them to standard imports that SonarLint's Java parser can understand.</p>
 *
 * <p>This implementation satisfies the contract required by {@link ClientInputFile}.</p>
 */
public class SonarLintInputFile implements ClientInputFile {

	/** Element representing this input file. */
	private final TokenElementInfo element;

	/** Cached result of module import expansion. */
	private ExpansionResult expansionResult;

	/** Pattern to match Java module imports ({@code import module java.base;}). */
	private static final TokenTypePattern IMPORT_MODULE_PATTERN = new TokenTypePattern(
			"<IMPORT>(<COMMENT>)*<MODULE>");

	/**
	 * Creates a SonarLint input file for the given {@link TokenElementInfo}. The element must be a file, i.e. both
	 * {@link TokenElementInfo#getUniformPath()} and {@link TokenElementInfo#getText()} must be non-null.
	 */
	public SonarLintInputFile(TokenElementInfo element) {
		this.element = element;
	}

	/**
	 * Lazily computes and caches the expansion result, avoiding re-expansion in
	 * {@link #inputStream()}, {@link #contents()}, and {@link #getLineMapping()}.
	 */
	private ExpansionResult getExpansionResult() {
		// The cache is filled on first use and never reset, so later changes to the element's text
		// are not seen. The check is not synchronized, so two threads calling at once may each
		// expand the source once.
		if (expansionResult == null) {
			String originalContent = element.getText();
			// Only Java files whose tokens hold an import followed by a module keyword, with only
			// comments between, are rewritten. All other files pass through unchanged with an
			// empty line mapping, so findings keep their line numbers.
			if (isJavaFile() && containsModuleImport()) {
				expansionResult = ModuleImportExpander.expandModuleImports(originalContent);
			} else {
				expansionResult = new ExpansionResult(originalContent, new ModuleImportLineMapping());
			}
		}
		return expansionResult;
	}

	@Override
	public String getPath() {
		return element.getUniformPath();
	}

	@Override
	public boolean isTest() {
		return element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
	}

	@Override
	public Charset getCharset() {
		// language-agnostic file abstraction is internally always encoded as UTF-8
		return Charsets.UTF_8;
	}

	@Override
	public <G> G getClientObject() {
		// not needed in our application
		return null;
	}

	@Override
	public InputStream inputStream() {
		// The bytes come from the transformed source, not the original text, so SonarLint reads
		// the same content that contents() returns.
		return new ByteArrayInputStream(StringUtils.stringToBytes(getExpansionResult().transformedSource));
	}

	@Override
	public String contents() {
		return getExpansionResult().transformedSource;
	}

	/**
	 * @return the line mapping for translating line numbers between transformed and original source. Only relevant
	 * for Java files that contain module imports.
	 */
	public ModuleImportLineMapping getLineMapping() {
		return getExpansionResult().lineMapping;
	}

	private boolean isJavaFile() {
		return this.element.getLanguage() == ELanguage.JAVA;
	}

	private boolean containsModuleImport() {
		List<IToken> tokens = this.element.getPreprocessedTokens();
		// Preprocessed tokens are matched, so a module import written inside a comment or string
		// does not count as one.
		return IMPORT_MODULE_PATTERN.matcher(tokens).find();
	}

	@Override
	public String relativePath() {
		return element.getUniformPath();
	}

	@Override
	public URI uri() {
		// The uniform path is turned into a file URI on its own, so it resolves against the
		// working directory and not the SonarLint base directory.
		return Paths.get(element.getUniformPath()).toUri();
	}
}
