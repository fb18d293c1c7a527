package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link CopyrightHeaderCommentCheck}
 * Check ensures that every file contains a configurable copyright header comment.
 *
 */
@Check(id = "cqse-copyright-header-comment", languages = {
		ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C,
		ELanguage.JAVASCRIPT, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP
}, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CopyrightHeaderCommentCheck extends CheckImplementationBase {

	/** Copyright comment which should be present in all code */
	@CheckOption(name = "Copyright Header", description = "Company copyright information that should be contained in every code file.", multilineText = true)
	private String multilineCopyrightComment = "/**\n"
											 + "* Sample Copyright Comment.\n"
											 + "*/";

	// Shared by both failure cases: a missing comment and a comment that does not match.
	private static final String FINDING_MESSAGE = "File is not (or incorrectly) copyrighted";

	// Null until `initialize` runs; `execute` dereferences it when the first token is a comment.
	private String normalizedExpectedComment;

	@Override
	public void initialize() {
		normalizedExpectedComment = normalizeText(multilineCopyrightComment);
	}

	@Override
	public void execute() throws CheckException {
		// Directives are filtered out, so a leading directive may come before the header. Only the
		// first remaining token is examined, so the header must come before all other code.
		Optional<IToken> optionalToken = context.getTokens(ECodeViewOption.FILTERED)
				.stream().filter(token -> token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE).findFirst();

		// A file holding nothing but directives, or nothing at all, gets no finding.
		if (optionalToken.isEmpty()) {
			// empty file
			return;
		}

		IToken token = optionalToken.get();

		// A first token that is not a comment gets a finding at that token.
		if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
			buildFinding(FINDING_MESSAGE, buildLocation().forToken(token)).createAndStore();
		} else if (!normalizedExpectedComment.equals(normalizeText(token.getText()))) {
			buildFinding(FINDING_MESSAGE, buildLocation().forToken(token)).createAndStore();
		}
	}

	/**
	 * Normalize text by removing white spaces and new lines
	 *
	 * @return normalized string
	 */
	private static String normalizeText(String text) {
		// Both steps strip characters, so only the visible text is compared.
		String normalizedText = StringUtils.removeWhitespace(text);
		return StringUtils.replaceLineBreaks(normalizedText, "");
	}
}
