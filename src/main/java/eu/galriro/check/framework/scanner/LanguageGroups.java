package eu.galriro.check.framework.scanner;

import java.util.EnumSet;

/**
 * Groups of languages that are often handled alike. The sets are mutable {@link EnumSet}s as
 * callers store them as such; callers must not modify them (copy them instead).
 */
public class LanguageGroups {

	/** C and C++. */
	public static final EnumSet<ELanguage> C_AND_CPP = EnumSet.of(ELanguage.C, ELanguage.CPP);

	/** C, C++ and C++/CLI. */
	public static final EnumSet<ELanguage> C_CPP_AND_MS_CLI = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI);

	/** Objective-C and Objective-C++. */
	public static final EnumSet<ELanguage> OBJECTIVE_C_AND_OBJECTIVE_CPP = EnumSet.of(ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP);

	/** C and the languages derived from it that share its preprocessor. */
	public static final EnumSet<ELanguage> C_AND_DERIVATIVES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL);

	/** Languages that run on the Java virtual machine. */
	public static final EnumSet<ELanguage> JVM_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.KOTLIN,
			ELanguage.GROOVY, ELanguage.XTEND, ELanguage.GOSU);

	/** Languages of SAP systems. */
	public static final EnumSet<ELanguage> SAP_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC,
			ELanguage.ABAP_CDS, ELanguage.SQLSCRIPT, ELanguage.HANA_VIEW);

	/** Constructor. */
	private LanguageGroups() {
		// constants only
	}
}
