/*
 * Maps languages to newly created shallow parsers. The static block builds SUPPORTED_LANGUAGES
 * once from the C-like set, ten languages with their own parser and the work-item set, and both
 * supportsLanguage and getSupportedLanguages only read it. createParser checks the work-item set,
 * then each dedicated language, then the C-like set, and throws otherwise; its branches cover
 * exactly the supported set, so a language added to one place must be added to the other.
 */
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.clike.CLikeShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cobol.CobolShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser;
import eu.galriro.check.framework.shallowparser.languages.oscript.OScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.php.PhpShallowParser;
import eu.galriro.check.framework.shallowparser.languages.plsql.PlsqlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;
import eu.galriro.check.framework.shallowparser.languages.rust.RustShallowParser;
import eu.galriro.check.framework.shallowparser.languages.sqlscript.SqlScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.wia.WorkItemShallowParser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates the shallow parsers for the languages that have one.
 */
public class ShallowParserFactory {

	/** The languages parsed by {@link CLikeShallowParser}. */
	private static final Set<ELanguage> C_LIKE_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL, ELanguage.JAVASCRIPT, ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP, ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.GO, ELanguage.GROOVY, ELanguage.XTEND,
			ELanguage.GOSU);

	/** The languages of work items (requirements, tests, issues), parsed from their text form. */
	private static final Set<ELanguage> WORK_ITEM_LANGUAGES = EnumSet.of(ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
			ELanguage.NL_ISSUES);

	/** All languages with a shallow parser. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES;

	static {
		// Copying leaves C_LIKE_LANGUAGES itself unchanged by the adds below, so it still tells
		// createParser which languages go to the C-like parser.
		EnumSet<ELanguage> supported = EnumSet.copyOf(C_LIKE_LANGUAGES);
		supported.add(ELanguage.CS);
		supported.add(ELanguage.ABAP);
		supported.add(ELanguage.MATLAB);
		supported.add(ELanguage.SQLSCRIPT);
		supported.add(ELanguage.PYTHON);
		supported.add(ELanguage.PLSQL);
		supported.add(ELanguage.COBOL);
		supported.add(ELanguage.OSCRIPT);
		supported.add(ELanguage.PHP);
		supported.add(ELanguage.RUST);
		supported.addAll(WORK_ITEM_LANGUAGES);
		// The unmodifiable wrapper keeps callers of getSupportedLanguages from adding languages
		// that createParser would then reject.
		SUPPORTED_LANGUAGES = Collections.unmodifiableSet(supported);
	}

	/** Constructor. */
	private ShallowParserFactory() {
		// The class holds only static members, so any instantiation fails at once.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether there is a shallow parser for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Returns the languages with a shallow parser. */
	public static Set<ELanguage> getSupportedLanguages() {
		// Every call returns the same shared unmodifiable set, not a copy.
		return SUPPORTED_LANGUAGES;
	}

	/**
	 * Returns a new shallow parser for the language.
	 *
	 * @throws ShallowParserException
	 *             if there is no shallow parser for the language.
	 */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		// The three work-item languages share one parser class. None of them, and none of the
		// dedicated languages below, is in C_LIKE_LANGUAGES, so the order of these checks does not
		// change the result.
		if (WORK_ITEM_LANGUAGES.contains(language)) {
			return new WorkItemShallowParser();
		}
		if (language == ELanguage.CS) {
			return new CsShallowParser();
		}
		if (language == ELanguage.ABAP) {
			return new AbapShallowParser();
		}
		if (language == ELanguage.MATLAB) {
			return new MatlabShallowParser();
		}
		if (language == ELanguage.SQLSCRIPT) {
			return new SqlScriptShallowParser();
		}
		if (language == ELanguage.PYTHON) {
			return new PythonShallowParser();
		}
		if (language == ELanguage.COBOL) {
			return new CobolShallowParser();
		}
		if (language == ELanguage.OSCRIPT) {
			return new OScriptShallowParser();
		}
		if (language == ELanguage.PLSQL) {
			return new PlsqlShallowParser();
		}
		if (language == ELanguage.PHP) {
			return new PhpShallowParser();
		}
		if (language == ELanguage.RUST) {
			return new RustShallowParser();
		}
		// A single parser class serves all fourteen C-like languages, so it is given the language
		// to tell them apart.
		if (C_LIKE_LANGUAGES.contains(language)) {
			return new CLikeShallowParser(language);
		}
		// Reached only for languages outside SUPPORTED_LANGUAGES, i.e. exactly where
		// supportsLanguage returns false, so callers can test support first instead of catching
		// this exception.
		throw new ShallowParserException("No shallow parser available for language " + language.getReadableName());
	}
}
