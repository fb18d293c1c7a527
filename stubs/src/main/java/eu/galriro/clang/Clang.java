// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.llvm.clang.CXFile;
import org.bytedeco.llvm.clang.CXIndex;
import org.bytedeco.llvm.clang.CXTranslationUnit;
import org.bytedeco.llvm.global.clang;

/** The functions of the libclang C API, named as there. */
public final class Clang {

	/** The major version of the libclang served, which names its folder of built-in headers. */
	private static final String CLANG_MAJOR_VERSION = "20";

	/** The folder with clang's built-in headers ({@code stddef.h} etc.), unpacked on first use. */
	private static volatile String resourceDirectory;

	private Clang() {
	}

	/** Copies a cursor libclang passed by value, so it stays valid after the call. */
	static CXCursor copy(org.bytedeco.llvm.clang.CXCursor cursor) {
		org.bytedeco.llvm.clang.CXCursor copy = new org.bytedeco.llvm.clang.CXCursor();
		copy.put(cursor);
		return new CXCursor(copy);
	}

	/** Reads and disposes a native string. */
	private static CXString toJava(org.bytedeco.llvm.clang.CXString string) {
		BytePointer chars = clang.clang_getCString(string);
		String text = chars == null || chars.isNull() ? "" : chars.getString(StandardCharsets.UTF_8);
		clang.clang_disposeString(string);
		return new CXString(text);
	}

	/**
	 * Returns the folder with clang's built-in headers, unpacked from the native jar. The folder is
	 * found by libclang only relative to the library, which the unpacked library does not match.
	 */
	private static String getResourceDirectory() {
		if (resourceDirectory == null) {
			try {
				File directory = Loader.cacheResource(clang.class,
						"/org/bytedeco/llvm/" + Loader.getPlatform() + "/lib/clang/" + CLANG_MAJOR_VERSION);
				resourceDirectory = directory.getPath();
			} catch (IOException e) {
				throw new UncheckedIOException("Could not unpack the clang resource headers", e);
			}
		}
		return resourceDirectory;
	}

	/** Enables or disables libclang's crash recovery (its own signal handlers). */
	public static void clang_toggleCrashRecovery(long isEnabled) {
		clang.clang_toggleCrashRecovery((int) isEnabled);
	}

	/** Creates an index, the context of a set of translation units. */
	public static SWIGTYPE_p_void clang_createIndex(int excludeDeclarationsFromPCH, int displayDiagnostics) {
		return new SWIGTYPE_p_void(clang.clang_createIndex(excludeDeclarationsFromPCH, displayDiagnostics));
	}

	/** Disposes an index. */
	public static void clang_disposeIndex(SWIGTYPE_p_void index) {
		clang.clang_disposeIndex(new CXIndex(index.pointer));
	}

	/**
	 * Parses a translation unit with the given compiler arguments; the unsaved file gives the
	 * content of the source file. Returns {@code null} if the translation unit cannot be created.
	 * The built-in headers shipped with the served libclang are added to the include path.
	 */
	public static SWIGTYPE_p_CXTranslationUnitImpl clang_parseTranslationUnit(SWIGTYPE_p_void index,
			String sourceFilename, String[] commandLineArgs, int numCommandLineArgs, CXUnsavedFile unsavedFiles,
			long numUnsavedFiles, long options) {
		String[] arguments = new String[numCommandLineArgs + 2];
		System.arraycopy(commandLineArgs, 0, arguments, 0, numCommandLineArgs);
		arguments[numCommandLineArgs] = "-resource-dir";
		arguments[numCommandLineArgs + 1] = getResourceDirectory();
		try (PointerPointer<BytePointer> argumentPointers = new PointerPointer<>(arguments)) {
			CXTranslationUnit translationUnit = clang.clang_parseTranslationUnit(new CXIndex(index.pointer),
					new BytePointer(sourceFilename, StandardCharsets.UTF_8), argumentPointers, arguments.length,
					unsavedFiles == null ? null : unsavedFiles.unsavedFile, (int) numUnsavedFiles, (int) options);
			if (translationUnit == null || translationUnit.isNull()) {
				return null;
			}
			return new SWIGTYPE_p_CXTranslationUnitImpl(translationUnit);
		}
	}

	/** Disposes a translation unit. */
	public static void clang_disposeTranslationUnit(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		clang.clang_disposeTranslationUnit(translationUnit.translationUnit);
	}

	/** Returns the cursor of the translation unit, the root of its AST. */
	public static CXCursor clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		return new CXCursor(clang.clang_getTranslationUnitCursor(translationUnit.translationUnit));
	}

	/** Returns the name of the source file of the translation unit. */
	public static CXString clang_getTranslationUnitSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		return toJava(clang.clang_getTranslationUnitSpelling(translationUnit.translationUnit));
	}

	/** Returns the translation unit a cursor belongs to. */
	public static SWIGTYPE_p_CXTranslationUnitImpl clang_Cursor_getTranslationUnit(CXCursor cursor) {
		return new SWIGTYPE_p_CXTranslationUnitImpl(clang.clang_Cursor_getTranslationUnit(cursor.cursor));
	}

	/** Returns the file of the translation unit with the given name, or {@code null}. */
	public static SWIGTYPE_p_void clang_getFile(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String fileName) {
		CXFile file = clang.clang_getFile(translationUnit.translationUnit, fileName);
		if (file == null || file.isNull()) {
			return null;
		}
		return new SWIGTYPE_p_void(file);
	}

	/** Returns the location at the given byte offset of the file. */
	public static CXSourceLocation clang_getLocationForOffset(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			SWIGTYPE_p_void file, long offset) {
		return new CXSourceLocation(clang.clang_getLocationForOffset(translationUnit.translationUnit,
				new CXFile(file.pointer), (int) offset));
	}

	/** Returns the most specific cursor at the location. */
	public static CXCursor clang_getCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			CXSourceLocation location) {
		return new CXCursor(clang.clang_getCursor(translationUnit.translationUnit, location.location));
	}

	/** Returns non-zero if the cursor is the null cursor. */
	public static int clang_Cursor_isNull(CXCursor cursor) {
		return clang.clang_Cursor_isNull(cursor.cursor);
	}

	/** Returns the kind of the cursor. */
	public static CXCursorKind clang_getCursorKind(CXCursor cursor) {
		return CXCursorKind.swigToEnum(clang.clang_getCursorKind(cursor.cursor));
	}

	/**
	 * Returns the name of the entity of the cursor; for binary operators and compound assignments
	 * the operator, e.g. {@code +=}.
	 */
	public static CXString clang_getCursorSpelling(CXCursor cursor) {
		return toJava(clang.clang_getCursorSpelling(cursor.cursor));
	}

	/** Returns the type of the entity or expression of the cursor. */
	public static CXType clang_getCursorType(CXCursor cursor) {
		return new CXType(clang.clang_getCursorType(cursor.cursor));
	}

	/** Returns the location of the cursor. */
	public static CXSourceLocation clang_getCursorLocation(CXCursor cursor) {
		return new CXSourceLocation(clang.clang_getCursorLocation(cursor.cursor));
	}

	/** Returns the source range of the cursor. */
	public static CXSourceRange clang_getCursorExtent(CXCursor cursor) {
		return new CXSourceRange(clang.clang_getCursorExtent(cursor.cursor));
	}

	/** Returns the cursor of the declaration the cursor refers to. */
	public static CXCursor clang_getCursorReferenced(CXCursor cursor) {
		return new CXCursor(clang.clang_getCursorReferenced(cursor.cursor));
	}

	/** Returns the cursor of the semantic parent of the cursor, e.g. the enumeration of an enumerator. */
	public static CXCursor clang_getCursorSemanticParent(CXCursor cursor) {
		return new CXCursor(clang.clang_getCursorSemanticParent(cursor.cursor));
	}

	/** Returns non-zero if the cursor is an anonymous record or enumeration declaration. */
	public static long clang_Cursor_isAnonymous(CXCursor cursor) {
		return clang.clang_Cursor_isAnonymous(cursor.cursor);
	}

	/** Returns the start of the range. */
	public static CXSourceLocation clang_getRangeStart(CXSourceRange range) {
		return new CXSourceLocation(clang.clang_getRangeStart(range.range));
	}

	/** Returns the end of the range, just after its last character. */
	public static CXSourceLocation clang_getRangeEnd(CXSourceRange range) {
		return new CXSourceLocation(clang.clang_getRangeEnd(range.range));
	}

	/** Returns non-zero if the location (after macro expansion) is in the main file. */
	public static int clang_Location_isFromMainFile(CXSourceLocation location) {
		return clang.clang_Location_isFromMainFile(location.location);
	}

	/**
	 * Gives the 1-based line and column and the 0-based byte offset of the location after macro
	 * expansion, each in the first element of the given array; {@code null} arrays are skipped.
	 */
	public static void clang_getExpansionLocation(CXSourceLocation location, long[] line, long[] column,
			long[] offset) {
		int[] lineValue = new int[1];
		int[] columnValue = new int[1];
		int[] offsetValue = new int[1];
		clang.clang_getExpansionLocation(location.location, null, lineValue, columnValue, offsetValue);
		if (line != null) {
			line[0] = Integer.toUnsignedLong(lineValue[0]);
		}
		if (column != null) {
			column[0] = Integer.toUnsignedLong(columnValue[0]);
		}
		if (offset != null) {
			offset[0] = Integer.toUnsignedLong(offsetValue[0]);
		}
	}

	/** Returns the token starting at the location, or {@code null} if there is none. */
	public static CXToken clang_getToken(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			CXSourceLocation location) {
		org.bytedeco.llvm.clang.CXToken token = clang.clang_getToken(translationUnit.translationUnit,
				location.location);
		if (token == null || token.isNull()) {
			return null;
		}
		org.bytedeco.llvm.clang.CXToken copy = new org.bytedeco.llvm.clang.CXToken();
		copy.put(token);
		clang.clang_disposeTokens(translationUnit.translationUnit, token, 1);
		return new CXToken(copy);
	}

	/** Returns the text of the token. */
	public static CXString clang_getTokenSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, CXToken token) {
		return toJava(clang.clang_getTokenSpelling(translationUnit.translationUnit, token.token));
	}

	/** Returns the text of a libclang string. */
	public static String clang_getCString(CXString string) {
		return string.text;
	}

	/** Returns the spelling of the type, e.g. {@code unsigned int}. */
	public static CXString clang_getTypeSpelling(CXType type) {
		return toJava(clang.clang_getTypeSpelling(type.type));
	}

	/** Returns the type with typedefs and elaborations resolved. */
	public static CXType clang_getCanonicalType(CXType type) {
		return new CXType(clang.clang_getCanonicalType(type.type));
	}

	/** Returns the number of parameters of a function type, or -1 for other types. */
	public static int clang_getNumArgTypes(CXType type) {
		return clang.clang_getNumArgTypes(type.type);
	}

	/** Returns 1 if the function type is variadic, else 0. */
	public static long clang_isFunctionTypeVariadic(CXType type) {
		return clang.clang_isFunctionTypeVariadic(type.type);
	}

	/** Returns the type of the parameter with the given index of a function type. */
	public static CXType clang_getArgType(CXType type, long index) {
		return new CXType(clang.clang_getArgType(type.type, (int) index));
	}
}
