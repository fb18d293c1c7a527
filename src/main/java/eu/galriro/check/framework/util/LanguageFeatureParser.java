package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Base class of the language feature parsers, which answer language specific questions about
 * tokens and shallow entities. The shared instances for the supported languages are available as
 * constants.
 */
public abstract class LanguageFeatureParser {

	/** The parser for Java. */
	public static final JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();

	/** The parser for C++. */
	public static final CppLanguageFeatureParser CPP = new CppLanguageFeatureParser(ELanguage.CPP);

	/** The parser for C, which shares the C++ rules. */
	public static final CppLanguageFeatureParser C = new CppLanguageFeatureParser(ELanguage.C);

	/** The parser for Objective-C, which extends the C rules. */
	public static final ObjectiveCLanguageFeatureParser OBJECTIVE_C = new ObjectiveCLanguageFeatureParser(
			ELanguage.OBJECTIVE_C);

	/** The parser for Objective-C++, which extends the C++ rules. */
	public static final ObjectiveCLanguageFeatureParser OBJECTIVE_CPP = new ObjectiveCLanguageFeatureParser(
			ELanguage.OBJECTIVE_CPP);

	/** The parser for C#. */
	public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** The parser for ABAP. */
	public static final AbapLanguageFeatureParser ABAP = new AbapLanguageFeatureParser();

	/** The parser for Python. */
	public static final PythonLanguageFeatureParser PYTHON = new PythonLanguageFeatureParser();

	/** The parser for MATLAB. */
	public static final MatlabLanguageFeatureParser MATLAB = new MatlabLanguageFeatureParser();

	/** The language this parser handles. */
	private final ELanguage language;

	/** Names of exception classes that are too generic to be thrown or caught. */
	private final Set<String> genericExceptionClassNames;

	/** Constructor. */
	protected LanguageFeatureParser(ELanguage language, Set<String> genericExceptionClassNames) {
		this.language = language;
		this.genericExceptionClassNames = genericExceptionClassNames;
	}

	/** Returns the language this parser handles. */
	public ELanguage getLanguage() {
		return language;
	}

	/**
	 * Returns whether the given exception class name denotes a generic exception class of this
	 * language (such as the root of the exception hierarchy), which should neither be thrown nor
	 * caught.
	 */
	public boolean isGenericExceptionClass(String exceptionClassName) {
		return genericExceptionClassNames.contains(normalizeExceptionClassName(exceptionClassName));
	}

	/**
	 * Normalizes an exception class name before it is compared with the generic exception class
	 * names. The default keeps the name unchanged.
	 */
	protected String normalizeExceptionClassName(String exceptionClassName) {
		return exceptionClassName;
	}
}
