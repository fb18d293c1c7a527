package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates the condition extractors and sub condition parsers of the languages whose conditions can be
 * analyzed.
 */
public class ConditionParserFactory {

	/** The C-like languages, whose conditions are written in parentheses. */
	private static final Set<ELanguage> CLIKE_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.C, ELanguage.CPP,
			ELanguage.CS, ELanguage.JAVASCRIPT);

	private ConditionParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether conditions of the language can be extracted and parsed. */
	public static boolean supportsLanguage(ELanguage language) {
		return CLIKE_LANGUAGES.contains(language) || language == ELanguage.PYTHON;
	}

	/** Returns a new condition extractor for the (supported) language. */
	public static IConditionExtractor createConditionExtractor(ELanguage language) {
		if (language == ELanguage.PYTHON) {
			return new PythonConditionExtractor();
		}
		return new CLikeConditionExtractor(language);
	}

	/**
	 * Returns a new sub condition parser for the (supported) language. All supported languages scan their
	 * logical operators to the same token types, so they share one parser.
	 */
	public static SubConditionParserBase createSubConditionParser(ELanguage language) {
		return new DefaultSubConditionParser();
	}
}
