package eu.galriro.check.util.clang;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXTranslationUnit_Flags;
import eu.galriro.clang.CXUnsavedFile;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The clang translation unit of one file, parsed from the file's text with the compiler arguments
 * of its language. Headers the file includes are searched on the system include path; headers that
 * are not found leave the rest of the file parsed. Closing the wrapper disposes the native
 * translation unit, after which its cursors must not be used any more.
 */
public class ClangTranslationUnitWrapper implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SWIGTYPE_p_void index;
	private final SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit;
	private boolean closed = false;

	private ClangTranslationUnitWrapper(SWIGTYPE_p_void index, SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit) {
		this.index = index;
		this.mainTranslationUnit = mainTranslationUnit;
	}

	/**
	 * Parses the text of the file with the given uniform path and language (one of
	 * {@link ClangUtils#CLANG_ENABLED_LANGUAGES}). Returns an empty optional (and logs) if clang
	 * cannot create a translation unit; errors in the code itself still give one.
	 */
	public static Optional<ClangTranslationUnitWrapper> parse(String uniformPath, ELanguage language, String text) {
		String[] arguments = getCompilerArguments(language);
		CXUnsavedFile unsavedFile = new CXUnsavedFile();
		unsavedFile.setFilename(uniformPath);
		unsavedFile.setContents(toSingleByteCharacters(text));
		SWIGTYPE_p_void index = Clang.clang_createIndex(0, 0);
		// Creating an index turns on libclang's crash recovery, whose signal handlers clash with those of the JVM.
		Clang.clang_toggleCrashRecovery(0);
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang.clang_parseTranslationUnit(index, uniformPath,
				arguments, arguments.length, unsavedFile, 1,
				CXTranslationUnit_Flags.CXTranslationUnit_KeepGoing.swigValue());
		if (translationUnit == null) {
			Clang.clang_disposeIndex(index);
			LOGGER.warn("Clang could not parse " + uniformPath);
			return Optional.empty();
		}
		return Optional.of(new ClangTranslationUnitWrapper(index, translationUnit));
	}

	/** Returns the compiler arguments clang parses files of the language with. */
	private static String[] getCompilerArguments(ELanguage language) {
		return switch (language) {
		case C -> new String[] { "-x", "c", "-std=c11" };
		case CPP -> new String[] { "-x", "c++", "-std=c++17" };
		case CPP_MS_CLI -> new String[] { "-x", "c++", "-std=c++17", "-fms-extensions", "-fms-compatibility" };
		default -> throw new IllegalArgumentException("Clang does not parse files of language " + language);
		};
	}

	/**
	 * Replaces each non-ASCII character by an underscore, so that clang's byte offsets in the UTF-8
	 * text are the character offsets of the original text. Such characters appear in comments and
	 * literals, where the replacement does not change the AST.
	 */
	private static String toSingleByteCharacters(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			result.append(character < 0x80 ? character : '_');
		}
		return result.toString();
	}

	/** Returns the translation unit of the file. */
	public SWIGTYPE_p_CXTranslationUnitImpl getMainTranslationUnit() {
		return mainTranslationUnit;
	}

	/** Returns the root cursor of the translation unit of the file. */
	public CXCursor getMainRootCursor() {
		return Clang.clang_getTranslationUnitCursor(mainTranslationUnit);
	}

	/** Returns whether the wrapper was closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Disposes the translation unit and its index; later calls do nothing. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Clang.clang_disposeTranslationUnit(mainTranslationUnit);
		Clang.clang_disposeIndex(index);
	}
}
