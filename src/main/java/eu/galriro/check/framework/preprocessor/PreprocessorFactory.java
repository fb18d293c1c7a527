package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;
import eu.galriro.check.framework.preprocessor.swift.SwiftCompilerControlConfig;
import eu.galriro.check.framework.preprocessor.swift.SwiftPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates the {@link IPreprocessor} of a language.
 */
public class PreprocessorFactory {

	/** The languages preprocessed by the C preprocessor. */
	public static final EnumSet<ELanguage> C_PREPROCESSOR_LANGUAGES = CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES;

	/** Constructor. */
	private PreprocessorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a preprocessor for the given language that works on the file alone, i.e. without any
	 * predefined macros and without resolving includes (for Swift: without flags and platform
	 * conditions). Returns an empty optional for languages without a preprocessor.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		if (C_PREPROCESSOR_LANGUAGES.contains(language)) {
			return Optional.of(new CPreprocessor(new ParsedMacroProvider(), true, true));
		}
		if (language == ELanguage.ABAP) {
			return Optional.of(new AbapPreprocessor());
		}
		if (language == ELanguage.IEC61131) {
			return Optional.of(new Iec61131Preprocessor());
		}
		if (language == ELanguage.SWIFT) {
			return Optional.of(new SwiftPreprocessor(SwiftCompilerControlConfig.emptyConfig()));
		}
		if (language == ELanguage.RUST) {
			return Optional.of(new RustPreprocessor(RustPreprocessorConfig.defaultConfig()));
		}
		return Optional.empty();
	}
}
