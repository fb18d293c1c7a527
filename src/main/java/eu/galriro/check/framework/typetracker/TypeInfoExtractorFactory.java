package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the {@link ITypeInfoExtractor} of a language. */
public class TypeInfoExtractorFactory {

	/** The languages with a type info extractor. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.ABAP);

	/** Constructor. */
	private TypeInfoExtractorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether there is a type info extractor for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Returns the type info extractor for the language or null if there is none. The root entities
	 * of the file are needed to find declarations located elsewhere in the file (e.g. the
	 * parameters of an ABAP method implementation, which are declared in the class definition);
	 * without them (null) such declarations are not found.
	 */
	public static @Nullable ITypeInfoExtractor getTypeInfoExtractor(ELanguage language,
			@Nullable List<ShallowEntity> rootEntities) {
		return switch (language) {
			case JAVA -> new CLikeTypeInfoExtractor(LanguageFeatureParser.JAVA);
			case CS -> new CLikeTypeInfoExtractor(LanguageFeatureParser.CS);
			case C -> new CLikeTypeInfoExtractor(LanguageFeatureParser.C);
			case CPP, CPP_MS_CLI -> new CLikeTypeInfoExtractor(LanguageFeatureParser.CPP);
			case OBJECTIVE_C, OBJECTIVE_CPP -> new ObjCTypeInfoExtractor();
			case ABAP -> new AbapTypeInfoExtractor(rootEntities);
			default -> null;
		};
	}
}
