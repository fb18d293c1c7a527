package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the type trackers for the languages that have one. */
public class TypeTrackerFactory {

	/** The languages with a type tracker. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.ABAP);

	/** Constructor. */
	private TypeTrackerFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether there is a type tracker for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Returns a new type tracker for the language.
	 *
	 * @throws IllegalArgumentException
	 *             if the language has no type tracker (see {@link #supportsLanguage(ELanguage)}).
	 */
	public static ITypeTracker createTypeTracker(ELanguage language) {
		if (!supportsLanguage(language)) {
			throw new IllegalArgumentException("No type tracker available for language " + language.getReadableName());
		}
		return new TypeTracker(language);
	}
}
