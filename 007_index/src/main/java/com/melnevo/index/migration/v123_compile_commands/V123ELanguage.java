package com.melnevo.index.migration.v123_compile_commands;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Enumerates all supported languages/grammars.
 */
public enum V123ELanguage {

	/** Java */
	JAVA("Java", true, "java"),

	/** C++ */
	CPP("C++", true, "cpp", "hpp", "cxx", "hxx", "cc", "hh", "h", "inc", "inl"),

	/** C */
	C("C", true, "c", "h", "inc"),

    /** OpenCL */
    OPEN_CL("OpenCL C/C++", true, "cl"),

    RUST("Rust", true, "rs"),

    VB("Visual Basic", false, "vb", "frm", "cls", "bas"),

    COBOL("COBOL", false, "cbl", "cob", "cobol", "cpy", "eco"),

    CS("C#", true, "cs"),

    /** ABAP */
    ABAP("ABAP", false, "abap"),

    ABAP_DDIC("ABAP Dictionary", false, "abap_ddic"),

    ADA("Ada", false, "ada", "ads", "adb"),

	TEXT("Plain Text", false, "txt"),

    /** XML */
    XML("XML", true, "xml", "xsl", "xslt", "architecture", "cqb", "csproj", "config", "prj"),

    SQLSCRIPT("HANA SQLScript", false, "sql", "hdbprocedure", "hdbfunction", "hdbscalarfunction", "hdbtablefunction"),

    HANA_VIEW("HANA View", true, "analyticview", "attributeview", "calculationview"),

	/** PL/SQL */
	PLSQL("PL/SQL", false, "sql", "pks", "pkb", "trg", "fnc", "typ", "tyb", "prc", "plsql"),

    PYTHON("Python", true, "py"),

    TSQL("Transact-SQL", false, "tsql", "sql"),

    /** Matlab script */
    MATLAB("Matlab", true, "m"),

	PHP("PHP", true, "php", "php3", "php4", "php5"),

	JAVASCRIPT("JavaScript/TypeScript", true, "js", "sj", "jsx", "ts", "tsx"),

	/**
	 * Unknown language, this is intended for artifacts for which no structural analysis can be performed. Most computations on
	 * this will simply not produce a useful result.
	 */
	LINE("Line-based Text", false),

	DELPHI("Delphi", false, "pas", "dpr"),

    IEC61131("IEC 61131-3 ST", true, "pu", "sv", "st", "scl", "pou", "dt", "var", "tu"),

    FORTRAN("Fortran", false, "f", "for", "f77", "f90", "f95", "f03"),

    XTEND("Xtend", true, "xtend"),

    SWIFT("Swift", true, "swift"),

    OCAML("OCaml", true, "ml", "mli"),

    OSCRIPT("OScript", true, "osx", "lxe", "os"),

    GROOVY("Groovy", true, "groovy"),

    /** Natural Language Requirements */
    NL_REQUIREMENTS("Natural Language Requirements", false),

    /** Natural Language Tests */
    NL_TESTS("Natural Language Tests", false, "nltests"),

    /** Natural Language Issues */
    NL_ISSUES("Natural Language Issues", false),

    SIMULINK("Simulink and Stateflow", false, "mdl", "slx", "sldd"),

    GOSU("Gosu", true, "gsp", "gs", "gsx", "gr", "grs"),

    KOTLIN("Kotlin", true, "kt", "kts", "ktm"),

    OBJECTIVE_C("Objective-C", true, "m", "h"),

    OBJECTIVE_CPP("Objective-C++", true, "mm", "h", "inc", "inl"),

    JAVADOC("JavaDoc", true),

    GO("Go", true, "go"),

    ABAP_CDS("ABAP CDS", false, "abap_cds", "abap_ddlx", "asddls", "asddlxs", "acds"),

    POWERSHELL("Powershell", false, "ps1", "psd1", "psm1");

    /** Set for languages, for which no methods can be detected */
    private static final EnumSet<V123ELanguage> LANGUAGES_WITHOUT_METHODS =
            EnumSet.of(ABAP_DDIC, LINE, TEXT, XML, HANA_VIEW);

    /**
     * Only C-family languages are treated as having preprocessor expansions.
     */
    private static final EnumSet<V123ELanguage> LANGUAGES_WITH_PREPROCESSOR_EXPANSIONS =
            EnumSet.of(C, CPP, OBJECTIVE_C, OBJECTIVE_CPP);

    /** Languages that should be hidden from the user */
    public static final Set<V123ELanguage> HIDDEN_LANGUAGES = EnumSet.of(RUST);

    /**
     * Extensions map to sets of languages because several languages share extensions, for example
     * "h" is listed for C, C++, Objective-C and Objective-C++, and "sql" for three SQL dialects.
     */
    private static final Map<String, EnumSet<V123ELanguage>> EXTENSION_2_LANGUAGE_MAP = new HashMap<>();

	/** Name of the language in-text */
	private final String readableName;

	/** Whether the language is case sensitive */
	private final boolean caseSensitive;

	/** The extensions corresponding to this language. */
    private final String[] extensions;

    /** Constructor */
    V123ELanguage(String readableName, boolean caseSensitive, String... extensions) {
        this.readableName = readableName;
        this.caseSensitive = caseSensitive;
        // The varargs array is stored as passed; LINE, NL_REQUIREMENTS, NL_ISSUES and JAVADOC get
        // an empty array.
        this.extensions = extensions;
    }

    /**
     * Returns whether methods can be detected for the given language
     */
    public static boolean languageHasMethods(V123ELanguage language) {
        // Every language not in the exclusion set is assumed to have methods, so a newly added
        // constant counts as having methods unless it is added there.
        return !LANGUAGES_WITHOUT_METHODS.contains(language);
    }

    /**
     * Returns the languages that are to be displayed to the user.
     * <p>
     * This method is intended for use in GUI displays, e.g. when configuring grammar aggregators.
     * <p>
     * One can enable the feature toggle {@link EFeatureToggle#SHOW_HIDDEN_LANGUAGES} to display all languages to
     * the user.
     */
    public static V123ELanguage[] getUserVisibleLanguages() {
        // With the toggle on, hidden languages such as Rust are included; otherwise they are
        // filtered out while the enum order is kept.
        if (EFeatureToggle.SHOW_HIDDEN_LANGUAGES.isEnabled()) {
            return values();
        } else {
            return Arrays.stream(values()).filter(language -> !HIDDEN_LANGUAGES.contains(language))
                    .toArray(V123ELanguage[]::new);
        }
    }

}
