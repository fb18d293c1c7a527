package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.IdManager;
import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generic implementation for {@link ITokenNormalizer}. Normalizes all supported token types.
 */
class GenericNormalizer implements ITokenNormalizer {

	/** Set of types of token that should be ignored / skipped. */
	private static final Set<ETokenType> SKIPPED_DELIMITERS = EnumSet.of(ETokenType.LPAREN, ETokenType.RPAREN,
			ETokenType.LBRACK, ETokenType.RBRACK);

	/**
	 * Whether a token set as system property at startup should be used to disable the normalization of tokens. This is
	 * useful for debugging issue in which the normalization process removes important information.
	 * <p>
	 * To do that, add -Dcom.melnevo.clones.normalization.disabled=true to the run configuration.
	 */
	private static final boolean DISABLE_TOKEN_NORMALIZATION = Boolean
			.getBoolean("com.melnevo.clones.normalization.disabled");

	/**
	 * Processes the token in {@code tokens} at the given {@code currentIndex}, by either skipping or normalizing it.
	 * Normalized tokens are reported via the given {@link ITokenReporter}. IDs are reused via {@code idManager}.
	 *
	 * @return the number of tokens that have been consumed. Usually, this is 0, but e.g. when skipping tokens, it might
	 * be more!
	 */
	@Override
	public int normalize(List<IToken> tokens, int currentIndex, IdManager<String> idManager,
						 ITokenReporter tokenReporter) {
		IToken token = tokens.get(currentIndex);
		ETokenType tokenType = token.getType();

		// Comments and delimiter tokens report nothing and consume no further tokens, so they
		// never appear in any unit of the statement.
		if (tokenType.getTokenClass() == ETokenType.ETokenClass.COMMENT || isSkippedTokenType(tokenType)) {
			return 0;
		}

		// A subclass may consume several tokens at once; the caller adds its own increment of one,
		// so only the extra tokens are returned.
		int numTokensToSkip = getNumTokensToSkip(tokens, currentIndex, tokenReporter);
		if (numTokensToSkip > 0) {
			// -1 as we are in the token anyways
			return numTokensToSkip - 1;
		}

		reportNormalizedContent(token, tokenType, idManager, tokenReporter);
		return 0;
	}

	/** Returns true if the given token type has to be normalized conservatively. */
	protected boolean supportConservativeNormalization(ETokenType tokenType) {
		return tokenType == ETokenType.IDENTIFIER ||
				tokenType == ETokenType.STRING_LITERAL ||
				tokenType == ETokenType.TEMPLATE_LITERAL;
	}

	/**
	 * Returns the number of tokens to skip. Per default, no tokens are skipped.
	 */
	protected int getNumTokensToSkip(List<IToken> tokens, int currentIndex, ITokenReporter tokenReporter) {
		return 0;
	}

	private void reportNormalizedContent(IToken token, ETokenType tokenType, IdManager<String> idManager,
										 ITokenReporter tokenReporter) {
		String content = token.getText();
		// Identifiers in case-sensitive languages keep their case so that "Foo" and "foo" get
		// different IDs; everything else is compared without regard to case.
		if (!token.getLanguage().isCaseSensitive() || tokenType != ETokenType.IDENTIFIER) {
			// Lower-case everything except if we have a case-sensitive language and the token is an identifier
			content = content.toLowerCase();
		}

		// With the system property set, the lower-cased text is reported as is, without IDs or
		// literal replacement.
		if (DISABLE_TOKEN_NORMALIZATION) {
			tokenReporter.report(content);
		} else if (supportConservativeNormalization(tokenType)) {
			// Identifiers and string literals also report their un-normalized text, which goes
			// only into the conservative statement.
			tokenReporter.report(normalizeContent(tokenType, content, idManager), content);
		} else {
			tokenReporter.report(normalizeContent(tokenType, content, idManager));
		}
	}

	/**
	 * Returns the normalized content of the given token.
	 */
	protected String normalizeContent(ETokenType tokenType, String content, IdManager<String> idManager) {
		switch (tokenType) {
			case IDENTIFIER:
				return normalizeString(content, idManager);
			case STRING_LITERAL:
			case TEMPLATE_LITERAL:
				// We normalize strings to always be the same string. When normalizing strings as IDs, structural
				// differences with respect to the string literals are not detected. E.g. in the code
				// `foo("Hello", something)` and `foo(param1, param2)`, if we treat string literals as IDs, this gets
				// normalized to `foo(id0, id1)`, which results in a clone, even though the first one has two static
				// arguments to the function foo(), while the latter conceptually has two parameters. If we instead
				// model all string literals as the same string, the first maps to `foo("", id0)` and the latter to
				// `foo(id0, id1)` which does not result in a clone. The overall goal of this is to attain a more
				// accurate, less-noisy clone detection.
				return "";
			case CHARACTER_LITERAL:
				return "char";
			case INTEGER_LITERAL:
			case FLOATING_POINT_LITERAL:
			case NUMBER_WORD:
				return "0";
			case BOOLEAN_LITERAL:
				return "true";
			// For LINE tokens only the whitespace is removed, so lines differing only in spacing
			// or indentation compare equal.
			case LINE:
				return StringUtils.replaceAll(content, Patterns.WHITESPACE, "");
			default:
				break;
		}
		// Keywords, operators and other types not listed keep their (possibly lower-cased) text.
		return content;
	}

	/**
	 * Returns the normalized string for the given string.
	 */
	protected static String normalizeString(String content, IdManager<String> idManager) {
		// The same text gets the same ID as long as the manager is not cleared, e.g. "a b a"
		// becomes "id0 id1 id0" when the IDs are handed out from zero.
		return "id" + idManager.obtainId(content);
	}

	/**
	 * Returns true if the given {@link ETokenType} should be skipped / ignored. Per default, this is the case for all
	 * delimiter tokens.
	 */
	protected boolean isSkippedTokenType(ETokenType tokenType) {
		return SKIPPED_DELIMITERS.contains(tokenType);
	}

}
