package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXToken;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds the use of the bitwise operator ~ (BNOT) on a signed integer type.
 */
@Check(id = "cqse-bitwise-operator", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C }, parameters = ECheckParameter.CLANG)
public class BitwiseOperatorCheck extends ClangCursorVisitorCheckBase {

	/** Textual name of not operator. */
	private static final String BITWISE_NOT_OPERATOR = "~";

	/** {@inheritDoc} */
	@Override
	protected FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {

		// Each analysed file gets its own visitor, bound to that translation unit, path and text.
		return new BitwiseOperatorCheckVisitor(translationUnit, uniformPath, fileText);
	}

	private static class BitwiseOperatorCheckVisitor extends FindingCollectingClangCursorVisitorBase {

		private BitwiseOperatorCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath,
				String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		/** {@inheritDoc} */
		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
			// find cursor of kind unary operator
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_UnaryOperator) {
				// Non-unary cursors are descended into, because a ~ may sit anywhere below them.
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// skip cursors without a token at their location
			CXToken token = Clang.clang_getToken(translationUnit, Clang.clang_getCursorLocation(cursor));
			if (token == null) {
				// Without a token at the cursor location the operator spelling cannot be read, so
				// this cursor is skipped but its children are still searched.
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// A unary operator's location is its operator token for prefix forms, so comparing its
			// spelling separates ~ from -, !, ++ and the rest.
			if (!BITWISE_NOT_OPERATOR.equals(
					Clang.clang_getCString(Clang.clang_getTokenSpelling(translationUnit, token)))) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// find children - the first child may be a signed integer expression
			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			if (children.isEmpty()) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
			// Only the first child is checked as the operand of ~.
			CXCursor child = children.get(0);

			// check if first expression has signed integer type
			if (Clang.clang_getCursorKind(child) == CXCursorKind.CXCursor_FirstExpr
					&& Clang.clang_getCursorType(child).getKind() == CXTypeKind.CXType_Int) {
				// Only CXType_Int counts here, so other signed kinds such as short, long or signed
				// char are not reported.
				Optional<TextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
				if (!cursorLocation.isPresent()) {
					// resume search with the next sibling if no finding can be reported
					return CXChildVisitResult.CXChildVisit_Continue;
				}
				// If the operand text cannot be read, no finding is reported, yet the subtree is
				// still skipped. The text is cut to 8 characters for the message.
				ClangUtils.getCompleteNodeText(child, fileText).ifPresent(nameOrExpression -> {
					reportFinding(cursorLocation.get(),
							"Finding: Must not use ~ on signed int " + StringUtils.truncateWithThreeDots(nameOrExpression, 8));
				});

				// resume search with the next sibling
				return CXChildVisitResult.CXChildVisit_Continue;
			}

			// A ~ on another operand type may still contain a reported ~ inside its operand, so
			// the search goes deeper.
			return CXChildVisitResult.CXChildVisit_Recurse;
		}
	}
}
