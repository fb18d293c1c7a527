package eu.galriro.check.util.clang;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXSourceLocation;
import eu.galriro.clang.CXSourceRange;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.CursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for checks working on the clang AST of a file (see {@link ClangTranslationUnitWrapper}).
 * Offsets are those of the text clang parsed, in which every character is one byte.
 */
public class ClangUtils {

	/** The languages whose files are parsed with clang for checks that need it. */
	public static final Set<ELanguage> CLANG_ENABLED_LANGUAGES = Sets
			.immutableEnumSet(LanguageGroups.C_CPP_AND_MS_CLI);

	private ClangUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the children of the cursor, in source order. */
	public static List<CXCursor> getDirectChildren(CXCursor cursor) {
		List<CXCursor> children = new ArrayList<>();
		ClangBinding.visitChildren(cursor, new CursorVisitor() {
			@Override
			public CXChildVisitResult visit(CXCursor child, CXCursor parent) {
				children.add(child);
				return CXChildVisitResult.CXChildVisit_Continue;
			}
		});
		return children;
	}

	/** Returns all cursors of the given kind below the cursor (not the cursor itself), in source order. */
	public static List<CXCursor> findChildrenWithKindRecursively(CXCursor cursor, CXCursorKind kind) {
		List<CXCursor> matches = new ArrayList<>();
		ClangBinding.visitChildren(cursor, new CursorVisitor() {
			@Override
			public CXChildVisitResult visit(CXCursor child, CXCursor parent) {
				if (Clang.clang_getCursorKind(child) == kind) {
					matches.add(child);
				}
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
		});
		return matches;
	}

	/** Returns whether the cursor is a binary operator expression or a compound assignment such as {@code +=}. */
	public static boolean isBinaryOperatorOrCompoundAssignment(CXCursor cursor) {
		CXCursorKind kind = Clang.clang_getCursorKind(cursor);
		return kind == CXCursorKind.CXCursor_BinaryOperator || kind == CXCursorKind.CXCursor_CompoundAssignOperator;
	}

	/** Returns the type with all typedefs (and elaborations such as {@code struct S}) resolved. */
	public static CXType resolveTypedefs(CXType type) {
		return Clang.clang_getCanonicalType(type);
	}

	/**
	 * Returns the location of the cursor's source range in the file, or an empty optional if the
	 * cursor does not lie in the main file of its translation unit (e.g. in an included header).
	 * Within macro expansions, the range is that of the macro use.
	 */
	public static Optional<TextRegionLocation> createTextRegionLocation(CXCursor cursor) {
		return getMainFileRange(cursor).map(range -> {
			String uniformPath = Clang.clang_getCString(
					Clang.clang_getTranslationUnitSpelling(Clang.clang_Cursor_getTranslationUnit(cursor)));
			return new TextRegionLocation(uniformPath, range.startOffset(), range.endOffset() - 1, range.startLine(),
					range.endLine());
		});
	}

	/**
	 * Returns the text of the cursor's source range in the given file text, or an empty optional if
	 * the cursor does not lie in the main file or its range is not within the text.
	 */
	public static Optional<String> getCompleteNodeText(CXCursor cursor, String fileText) {
		return getMainFileRange(cursor).filter(range -> range.endOffset() <= fileText.length())
				.map(range -> fileText.substring(range.startOffset(), range.endOffset()));
	}

	/**
	 * Returns the operator of a binary operator or compound assignment cursor, i.e. the text between
	 * its two operands, or an empty optional if the cursor has no two operands in the main file (e.g.
	 * both come from one macro use).
	 */
	public static Optional<String> getOperatorText(CXCursor cursor, String fileText) {
		List<CXCursor> operands = getDirectChildren(cursor);
		if (operands.size() != 2) {
			return Optional.empty();
		}
		Optional<MainFileRange> left = getMainFileRange(operands.get(0));
		Optional<MainFileRange> right = getMainFileRange(operands.get(1));
		if (left.isEmpty() || right.isEmpty() || left.get().endOffset() >= right.get().startOffset()
				|| right.get().startOffset() > fileText.length()) {
			return Optional.empty();
		}
		String operator = fileText.substring(left.get().endOffset(), right.get().startOffset()).strip();
		if (operator.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(operator);
	}

	/**
	 * Returns the most specific cursor at the start of the token (in the translation unit of the
	 * root cursor), e.g. the reference to the variable the token names, or an empty optional if
	 * clang has no cursor there.
	 */
	public static Optional<CXCursor> getCursorForToken(IToken token, CXCursor rootCursor) {
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang.clang_Cursor_getTranslationUnit(rootCursor);
		String fileName = Clang.clang_getCString(Clang.clang_getTranslationUnitSpelling(translationUnit));
		SWIGTYPE_p_void file = Clang.clang_getFile(translationUnit, fileName);
		if (file == null) {
			return Optional.empty();
		}
		CXSourceLocation location = Clang.clang_getLocationForOffset(translationUnit, file, token.getOffset());
		CXCursor cursor = Clang.clang_getCursor(translationUnit, location);
		if (Clang.clang_Cursor_isNull(cursor) != 0) {
			return Optional.empty();
		}
		return Optional.of(cursor);
	}

	/** Returns the range of the cursor in its main file (after macro expansion), if it lies there. */
	private static Optional<MainFileRange> getMainFileRange(CXCursor cursor) {
		CXSourceRange extent = Clang.clang_getCursorExtent(cursor);
		CXSourceLocation start = Clang.clang_getRangeStart(extent);
		if (Clang.clang_Location_isFromMainFile(start) == 0) {
			return Optional.empty();
		}
		long[] startLine = new long[1];
		long[] startOffset = new long[1];
		long[] endLine = new long[1];
		long[] endOffset = new long[1];
		Clang.clang_getExpansionLocation(start, startLine, null, startOffset);
		Clang.clang_getExpansionLocation(Clang.clang_getRangeEnd(extent), endLine, null, endOffset);
		if (endOffset[0] <= startOffset[0]) {
			return Optional.empty();
		}
		return Optional.of(new MainFileRange((int) startOffset[0], (int) endOffset[0], (int) startLine[0],
				(int) endLine[0]));
	}

	/** A range of the main file: offsets (end exclusive) and 1-based lines of its first and last character. */
	private record MainFileRange(int startOffset, int endOffset, int startLine, int endLine) {
	}
}
