package eu.galriro.check.framework.scanner;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for scanning texts into tokens.
 */
public class ScannerUtils {

	/** Constructor. */
	private ScannerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the tokens of the given text in the given language, comments included. The tokens get
	 * the given origin id (usually the uniform path of the element). Offsets and line numbers are
	 * 0-based.
	 *
	 * @throws IllegalArgumentException
	 *             if there is no scanner for the language.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		if (!LanguageScanner.supports(language)) {
			throw new IllegalArgumentException("No scanner available for language " + language.getReadableName());
		}
		return LanguageScanner.scan(text, language, originId);
	}
}
