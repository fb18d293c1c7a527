package eu.galriro.check.framework.scanner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Enumerates all supported languages/grammars, each with its readable name, its case sensitivity
 * and the file extensions (without dot) of its files.
 */
public enum ELanguage {

	/** Java */
	JAVA("Java", true, "java"),

	/** C++ */
	CPP("C++", true, "cpp", "hpp", "cxx", "hxx", "cc", "hh", "h", "inc", "inl", "ipp", "tpp"),

	/** C++ with the Microsoft C++/CLI extensions. */
	CPP_MS_CLI("C++/CLI", true),

	/** C */
	C("C", true, "c", "h", "inc"),

	/** OpenCL */
	OPEN_CL("OpenCL C/C++", true, "cl"),

	/** Rust */
	RUST("Rust", true, "rs"),

	/** Visual Basic */
	VB("Visual Basic", false, "vb", "frm", "cls", "bas"),

	/** COBOL */
	COBOL("COBOL", false, "cbl", "cob", "cobol", "cpy", "eco"),

	/** C# */
	CS("C#", true, "cs"),

	/** ABAP */
	ABAP("ABAP", false, "abap"),

	/** ABAP Doc comments (the content of ABAP documentation comments). */
	ABAPDOC("ABAP Doc", false),

	/** ABAP Dictionary */
	ABAP_DDIC("ABAP Dictionary", false, "abap_ddic"),

	/** Ada */
	ADA("Ada", false, "ada", "ads", "adb"),

	/** Plain text */
	TEXT("Plain Text", false, "txt"),

	/** XML */
	XML("XML", true, "xml", "xsl", "xslt", "architecture", "cqb", "csproj", "config", "prj"),

	/** SAP HANA SQLScript */
	SQLSCRIPT("HANA SQLScript", false, "sql", "hdbprocedure", "hdbfunction", "hdbscalarfunction", "hdbtablefunction"),

	/** SAP HANA views */
	HANA_VIEW("HANA View", true, "analyticview", "attributeview", "calculationview"),

	/** PL/SQL */
	PLSQL("PL/SQL", false, "sql", "pks", "pkb", "trg", "fnc", "typ", "tyb", "prc", "plsql"),

	/** Python */
	PYTHON("Python", true, "py"),

	/** Transact-SQL */
	TSQL("Transact-SQL", false, "tsql", "sql"),

	/** Matlab script */
	MATLAB("Matlab", true, "m"),

	/** PHP */
	PHP("PHP", true, "php", "php3", "php4", "php5"),

	/** JavaScript and TypeScript */
	JAVASCRIPT("JavaScript/TypeScript", true, "js", "sj", "jsx", "ts", "tsx", "mjs", "cjs"),

	/**
	 * Unknown language, this is intended for artifacts for which no structural analysis can be
	 * performed. Most computations on this will simply not produce a useful result.
	 */
	LINE("Line-based Text", false),

	/** Delphi */
	DELPHI("Delphi", false, "pas", "dpr"),

	/** IEC 61131-3 Structured Text */
	IEC61131("IEC 61131-3 ST", true, "pu", "sv", "st", "scl", "pou", "dt", "var", "tu"),

	/** Fortran */
	FORTRAN("Fortran", false, "f", "for", "f77", "f90", "f95", "f03"),

	/** Xtend */
	XTEND("Xtend", true, "xtend"),

	/** Swift */
	SWIFT("Swift", true, "swift"),

	/** OCaml */
	OCAML("OCaml", true, "ml", "mli"),

	/** OScript */
	OSCRIPT("OScript", true, "osx", "lxe", "os"),

	/** Groovy */
	GROOVY("Groovy", true, "groovy"),

	/** Natural Language Requirements */
	NL_REQUIREMENTS("Natural Language Requirements", false),

	/** Natural Language Tests */
	NL_TESTS("Natural Language Tests", false, "nltests"),

	/** Natural Language Issues */
	NL_ISSUES("Natural Language Issues", false),

	/** Simulink models and Stateflow charts */
	SIMULINK("Simulink and Stateflow", false, "mdl", "slx", "sldd"),

	/** Gosu */
	GOSU("Gosu", true, "gsp", "gs", "gsx", "gr", "grs"),

	/** Kotlin */
	KOTLIN("Kotlin", true, "kt", "kts", "ktm"),

	/** Objective-C */
	OBJECTIVE_C("Objective-C", true, "m", "h"),

	/** Objective-C++ */
	OBJECTIVE_CPP("Objective-C++", true, "mm", "h", "inc", "inl"),

	/** JavaDoc comments */
	JAVADOC("JavaDoc", true),

	/** Go */
	GO("Go", true, "go"),

	/** ABAP Core Data Services */
	ABAP_CDS("ABAP CDS", false, "abap_cds", "abap_ddlx", "asddls", "asddlxs", "acds"),

	/** PowerShell */
	POWERSHELL("Powershell", false, "ps1", "psd1", "psm1"),

	/** Dart */
	DART("Dart", true, "dart"),

	/** Kubernetes manifests (YAML) */
	KUBERNETES("Kubernetes", true, "yaml", "yml"),

	/** IBM Extended SQL (ESQL) */
	ESQL("ESQL", false, "esql");

	/** Set for languages, for which no methods can be detected */
	private static final EnumSet<ELanguage> LANGUAGES_WITHOUT_METHODS = EnumSet.of(ABAP_DDIC, LINE, TEXT, XML,
			HANA_VIEW, KUBERNETES, NL_REQUIREMENTS, NL_TESTS, NL_ISSUES);

	/** Languages that should be hidden from the user */
	public static final Set<ELanguage> HIDDEN_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(RUST));

	/**
	 * Extensions (lower case) map to sets of languages because several languages share extensions,
	 * for example "h" is listed for C, C++, Objective-C and Objective-C++, and "sql" for three SQL
	 * dialects.
	 */
	private static final Map<String, EnumSet<ELanguage>> EXTENSION_TO_LANGUAGES = new HashMap<>();

	static {
		for (ELanguage language : values()) {
			for (String extension : language.extensions) {
				EXTENSION_TO_LANGUAGES.computeIfAbsent(extension, key -> EnumSet.noneOf(ELanguage.class)).add(language);
			}
		}
	}

	/** Name of the language in-text */
	private final String readableName;

	/** Whether the language is case sensitive */
	private final boolean caseSensitive;

	/** The extensions (without dot) corresponding to this language. */
	private final String[] extensions;

	/** Constructor */
	ELanguage(String readableName, boolean caseSensitive, String... extensions) {
		this.readableName = readableName;
		this.caseSensitive = caseSensitive;
		this.extensions = extensions;
	}

	/** Returns the readable name of the language. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether the language is case sensitive. */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Returns a copy of the file extensions (without dot) of this language. */
	public String[] getFileExtensions() {
		return extensions.clone();
	}

	/** Returns whether this is C or C++. */
	public boolean isCppOrC() {
		return this == C || this == CPP;
	}

	/** Returns whether this is Objective-C or Objective-C++. */
	public boolean isObjectiveCOrObjectiveCpp() {
		return this == OBJECTIVE_C || this == OBJECTIVE_CPP;
	}

	/**
	 * Returns whether methods can be detected for the given language. Every language not in the
	 * exclusion set is assumed to have methods.
	 */
	public static boolean languageHasMethods(ELanguage language) {
		return !LANGUAGES_WITHOUT_METHODS.contains(language);
	}

	/**
	 * Returns the languages that are to be displayed to the user, i.e. all languages except the
	 * {@link #HIDDEN_LANGUAGES}, unless the feature toggle
	 * {@link EFeatureToggle#SHOW_HIDDEN_LANGUAGES} is enabled.
	 */
	public static ELanguage[] getUserVisibleLanguages() {
		if (EFeatureToggle.SHOW_HIDDEN_LANGUAGES.isEnabled()) {
			return values();
		}
		return Arrays.stream(values()).filter(language -> !HIDDEN_LANGUAGES.contains(language))
				.toArray(ELanguage[]::new);
	}

	/**
	 * Returns all languages that use the given file extension (without dot, case is ignored). Returns
	 * an empty set for unknown extensions.
	 */
	public static Set<ELanguage> getAllLanguagesForExtension(String extension) {
		EnumSet<ELanguage> languages = EXTENSION_TO_LANGUAGES.get(extension.toLowerCase(Locale.ROOT));
		if (languages == null) {
			return EnumSet.noneOf(ELanguage.class);
		}
		return EnumSet.copyOf(languages);
	}

	/**
	 * Returns all languages whose file extensions match the extension of the last segment of the
	 * given path. Returns an empty set if the path has no known extension.
	 */
	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		String extension = getExtension(path);
		if (extension == null) {
			return EnumSet.noneOf(ELanguage.class);
		}
		return getAllLanguagesForExtension(extension);
	}

	/**
	 * Returns the language for the given path based on its file extension, or null if no language
	 * uses it. If several languages use the extension, the first of them in declaration order is
	 * returned (e.g. C++ for ".h").
	 */
	public static @Nullable ELanguage fromPath(String path) {
		Set<ELanguage> languages = getAllLanguagesForPath(path);
		if (languages.isEmpty()) {
			return null;
		}
		return languages.iterator().next();
	}

	/** Returns the language for the given file (see {@link #fromPath(String)}), or null. */
	public static @Nullable ELanguage fromFile(File file) {
		return fromPath(file.getName());
	}

	/** Returns the extension (after the last dot of the last path segment) or null if there is none. */
	private static @Nullable String getExtension(String path) {
		int segmentStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
		int dot = path.lastIndexOf('.');
		if (dot < segmentStart) {
			return null;
		}
		return path.substring(dot + 1);
	}
}
