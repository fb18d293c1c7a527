package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.BinaryOperatorExpression;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.misra.EEssentialTypeCategory;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds binary operator expressions whose operands belong to different
 * essential type categories.
 * <p>
 * An essential type category is a set of underlying types that represent the
 * same kind of abstract inner type model. The finding message names the
 * categories of both operands.
 *
 * @see EEssentialTypeCategory
 */
@Check(id = "cqse-operands-of-binary-operator-must-have-same-essential-type-category", languages = { ELanguage.C }, parameters = {
																																								 ECheckParameter.CLANG })
public class OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheck extends ClangCursorVisitorCheckBase {

	// Used to log cases where a finding cannot be placed in the source.
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Binary operators that are not checked.
	 */
	private static final Set<String> EXCLUDED_BINARY_OPERATORS = CollectionUtils.asUnmodifiableHashSet("=", "<<", ">>",
			"&&", "||");

	@Override
	protected OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor createVisitor(
			SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath, String fileText) {
		return new OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor(translationUnit, uniformPath,
				fileText);
	}

	/** Visitor for finding binary operator expressions with operands being of different essential type categories */
	private static class OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor
			extends FindingCollectingClangCursorVisitorBase {

		private OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
				String uniformPath, String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		/** {@inheritDoc} */
		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
			// Compound assignments such as += are checked too, which the exceptions for += and -=
			// rely on.
			if (!ClangUtils.isBinaryOperatorOrCompoundAssignment(cursor)) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			Optional<BinaryOperatorExpression> binaryOperatorExpression = BinaryOperatorExpression
					.createFromCursor(cursor, fileText, translationUnit);
			if (binaryOperatorExpression.isEmpty()) {
				// Expressions whose operands or essential types cannot be determined are not
				// judged, but their children are.
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			return visitBinaryOperatorExpression(binaryOperatorExpression.get());
		}

		/** Performs the check on the provided binary operator expression */
		private CXChildVisitResult visitBinaryOperatorExpression(BinaryOperatorExpression binaryOperatorExpression) {
			if (EXCLUDED_BINARY_OPERATORS.contains(binaryOperatorExpression.operator)) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			EEssentialTypeCategory leftHandOperandCategory = binaryOperatorExpression.leftHandOperandEssentialType
					.getCategory();
			EEssentialTypeCategory rightHandOperandCategory = binaryOperatorExpression.rightHandOperandEssentialType
					.getCategory();

			if (!isMatchingEssentialTypeCategory(binaryOperatorExpression.operator, leftHandOperandCategory,
					rightHandOperandCategory)) {
				createFinding(binaryOperatorExpression.binaryExpressionCursor, leftHandOperandCategory,
						rightHandOperandCategory);

				// After reporting, the subtree is skipped so one mismatch is not reported again by
				// nested expressions.
				return CXChildVisitResult.CXChildVisit_Continue;
			}

			// Matching expressions are searched further, as operands may hold their own
			// mismatches.
			return CXChildVisitResult.CXChildVisit_Recurse;
		}

		/** Checks if the operator on the expression involves operands which are of the same essential type category. */
		private static boolean isMatchingEssentialTypeCategory(String operator,
				EEssentialTypeCategory leftHandOperandCategory, EEssentialTypeCategory rightHandOperandCategory) {

			if (leftHandOperandCategory == rightHandOperandCategory) {
				return true;
			}

			// If at least one of the types is an enum, the expression is valid.
			if (isEnumCategory(leftHandOperandCategory) || isEnumCategory(rightHandOperandCategory)) {
				// An enum operand on either side is accepted with any category.
				return true;
			}

			// Other category mixes are only accepted for the character exceptions of + and -.
			return isMisraExceptionCaseAddition(operator, leftHandOperandCategory, rightHandOperandCategory)
					|| isMisraExceptionCaseSubtraction(operator, leftHandOperandCategory, rightHandOperandCategory);
		}

		/** Determines if the operand category is an enum category */
		private static boolean isEnumCategory(EEssentialTypeCategory operandCategory) {
			return operandCategory == EEssentialTypeCategory.ENUM;
		}

		/** Special case allowing adding signed/unsigned to character */
		private static boolean isMisraExceptionCaseAddition(String operator, EEssentialTypeCategory firstOperandCategory,
				EEssentialTypeCategory secondOperandCategory) {
			if (!"+".equals(operator) && !"+=".equals(operator)) {
				return false;
			}

			// Addition is symmetric, so character may be on either side, e.g. 'a' + 1 and 1 + 'a'
			// both pass.
			return areCharacterAndSignedOrUnsignedCategory(firstOperandCategory, secondOperandCategory)
					|| areCharacterAndSignedOrUnsignedCategory(secondOperandCategory, firstOperandCategory);
		}

		/** Special case allowing subtracting signed/unsigned from character */
		private static boolean isMisraExceptionCaseSubtraction(String operator,
				EEssentialTypeCategory firstOperandCategory, EEssentialTypeCategory secondOperandCategory) {
			if (!"-".equals(operator) && !"-=".equals(operator)) {
				return false;
			}

			// MISRA wants: "[[An] expression [] of essentially character type shall not be
			// subtracted from, or subtract from an expression [] not of essentially
			// character type."
			// Therefore, we only allow MISRA conforming subtractions, i.e. subtraction from
			// character expressions.
			return areCharacterAndSignedOrUnsignedCategory(firstOperandCategory, secondOperandCategory);
		}

		/** Checks if the two operand categories are character and signed/unsigned in that order */
		private static boolean areCharacterAndSignedOrUnsignedCategory(EEssentialTypeCategory characterCategory,
				EEssentialTypeCategory signedOrUnsignedCategory) {
			// Order matters: the first argument must be CHARACTER and the second SIGNED or
			// UNSIGNED.
			return characterCategory == EEssentialTypeCategory.CHARACTER && //
					(signedOrUnsignedCategory == EEssentialTypeCategory.SIGNED
							|| signedOrUnsignedCategory == EEssentialTypeCategory.UNSIGNED);
		}

		/** Creates a finding for the cursor, telling in its message what categories were compared. */
		private void createFinding(CXCursor cursor, EEssentialTypeCategory firstOperandCategory,
				EEssentialTypeCategory secondOperandCategory) {
			Optional<TextRegionLocation> textRegionLocation = ClangUtils.createTextRegionLocation(cursor);
			Optional<String> completeNodeText = ClangUtils.getCompleteNodeText(cursor, fileText);
			// A finding without location or text cannot be shown, so it is logged and dropped.
			if (textRegionLocation.isEmpty() || completeNodeText.isEmpty()) {
				LOGGER.error("Unable to determine text region location " + textRegionLocation + " or expression text "
						+ completeNodeText + " in file " + uniformPath);
				return;
			}
			// The expression is cut to 20 characters to keep the message short.
			String truncatedNodeText = StringUtils.truncateWithThreeDots(completeNodeText.get(), 20);
			reportFinding(textRegionLocation.get(), "Operands in binary arithmetic expression `" + truncatedNodeText
					+ "` have different essential type categories _" + firstOperandCategory.readableName + "_ and _"
					+ secondOperandCategory.readableName + "_");
		}
	}
}
