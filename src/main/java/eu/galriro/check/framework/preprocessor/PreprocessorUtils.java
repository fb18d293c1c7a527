package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for preprocessing.
 */
public class PreprocessorUtils {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The maximal number of tokens a preprocessed file may have. Larger results (e.g. from macro
	 * expansions that multiply the code) are dropped, as later analyses could not handle them.
	 */
	private static final int MAX_PREPROCESSED_TOKENS = 2_000_000;

	/** Constructor. */
	private PreprocessorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the tokens of the given language are changed by a preprocessor before they
	 * are parsed, i.e. whether the preprocessed tokens differ from the scanned ones.
	 */
	public static boolean hasPreprocessor(ELanguage language) {
		return CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(language) || language == ELanguage.ABAP
				|| language == ELanguage.IEC61131 || language == ELanguage.SWIFT
				|| language == ELanguage.RUST;
	}

	/**
	 * Clears the given (modifiable) list of preprocessed tokens of the file with the given uniform
	 * path if it has more tokens than allowed, and logs this. Returns whether the limit was
	 * exceeded.
	 */
	public static boolean clearIfTokenNumberLimitExceeded(List<IToken> preprocessedTokens, String uniformPath) {
		if (preprocessedTokens.size() <= MAX_PREPROCESSED_TOKENS) {
			return false;
		}
		LOGGER.warn("Preprocessing of {} resulted in {} tokens, more than the limit of {}. The file is treated as empty.",
				uniformPath, preprocessedTokens.size(), MAX_PREPROCESSED_TOKENS);
		preprocessedTokens.clear();
		return true;
	}
}
