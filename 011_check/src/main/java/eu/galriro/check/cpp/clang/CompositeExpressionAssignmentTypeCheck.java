package eu.galriro.check.cpp.clang;

import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finding expressions to be assigned to wider types
 */
@Check(id = "cqse-composite-expression-assignment-type", languages = { ELanguage.C }, parameters = {
	ECheckParameter.CLANG })
public class CompositeExpressionAssignmentTypeCheck extends ClangCursorVisitorCheckBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of Clang's "not actually a function type because we want to throw an
	 * error whenever one of those gets called". Used for detecting that a function
	 * has not been declared.
	 */
	private static final String CLANG_BUILTIN_FN_TYPE = "<builtin fn type>";

	// Creates a fresh visitor for each translation unit.
	@Override
	protected FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {
		return new CompositeExpressionAssignmentTypeCheckVisitor(translationUnit, uniformPath, fileText);
	}

	private static class CompositeExpressionAssignmentTypeCheckVisitor
			extends FindingCollectingClangCursorVisitorBase {

		private CompositeExpressionAssignmentTypeCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
				String uniformPath, String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
			// Both checks run on every cursor; each returns at once unless the cursor kind fits,
			// so at most one of them does any work.
			findAssignmentToWiderType(cursor);
			findCallWithWiderParameterType(cursor);
			// Always recurses, so nested assignments and calls inside arguments are checked as
			// well.
			return CXChildVisitResult.CXChildVisit_Recurse;
		}

		/**
		 * Find call expressions where passed-in parameters have wider types than their corresponding formal parameters.
		 */
		private void findCallWithWiderParameterType(CXCursor cursor) {

			// Find a CallExpr (more precisely, an element we might assume represents the CallExpr)
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_CallExpr) {
				return;
			}

			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			if (children.isEmpty()) {
				return;
			}

			// Acquire full function type
			Optional<CXType> resolvedFunctionType = resolveFunctionType(children.get(0));
			// Child 0 is the callee expression; the remaining children are the actual arguments,
			// in order.
			List<CXCursor> actualParameters = children.subList(1, children.size());

			// Return early if we have no parameters or if we cannot resolve the function
			// type, or if the function type is just Clang saying it doesn't know.

			if (resolvedFunctionType.isEmpty()
					|| CLANG_BUILTIN_FN_TYPE.equals(
							Clang.clang_getCString(Clang.clang_getTypeSpelling(resolvedFunctionType.get())))
					|| actualParameters.isEmpty()) {
				// The builtin type stands for an undeclared function, which has no formal
				// parameter types to compare against.
				return;
			}

			int numFormalParameters = Clang.clang_getNumArgTypes(resolvedFunctionType.get());
			// Clang reports variadic as 1 and otherwise 0.
			boolean functionIsVariadic = Clang.clang_isFunctionTypeVariadic(resolvedFunctionType.get()) == 1;
			
			// A count mismatch means the argument-to-parameter mapping is unreliable, so nothing
			// is reported for this call.
			if (!checkNumberOfParametersMatch(cursor, actualParameters, numFormalParameters, functionIsVariadic)) {
				return;
			}

			List<Integer> parameterIndicesWithWiderType = getParameterIndicesWithWiderType(
					resolvedFunctionType.get(), actualParameters, numFormalParameters, functionIsVariadic);
			// If no parameter has a wider type than the formal parameter type,
			// we report nothing.
			if (parameterIndicesWithWiderType.isEmpty()) {
				return;
			}
			String message = buildParameterFindingMessage(parameterIndicesWithWiderType);
			Optional<TextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
			// The finding is dropped if the call has no usable source location.
			cursorLocation.ifPresent(textRegionLocation -> reportFinding(textRegionLocation, message));
		}

		/** 
		 * Check if the number of actual parameters fits the number of formal function parameters.
		 * Clang represents optional parameter lists by variadic functions. Result is always FALSE, if the function has no formal parameters.
		 */
		private boolean checkNumberOfParametersMatch(CXCursor cursor, List<CXCursor> actualParameters,
				int numFormalParameters, boolean functionIsVariadic) {

			if (numFormalParameters == 0) {
				// With no formal parameters there is no type to compare against, not even a last
				// one for variadic extra arguments.
				return false;
			}

			// If the parameter counts do not fit, we issue a warning and don't report
			// the finding.
			//
			// 1. If function is variadic the actual parameter list must be at least as
			// long as the formal parameter list.
			if (functionIsVariadic && actualParameters.size() < numFormalParameters) {
				String startLine = ClangUtils.createTextRegionLocation(cursor)
						.map(loc -> String.valueOf(loc.getRawStartLine())).orElse("?");
				LOGGER.warn("Found inconsistent number of parameters in (variadic) function call" + " in " + uniformPath
						+ ":" + startLine + " " + numFormalParameters + " >" + actualParameters.size());
				// A variadic call may pass more arguments than formal parameters, but never fewer.
				return false;
			}
			// 2. If function is not variadic the actual parameter list must have the same
			// length as the formal parameter list.
			if (!functionIsVariadic && actualParameters.size() != numFormalParameters) {
				String startLine = ClangUtils.createTextRegionLocation(cursor)
						.map(loc -> String.valueOf(loc.getRawStartLine())).orElse("?");
				LOGGER.warn("Found inconsistent number of parameters in function call in "
						+ uniformPath + ":" + startLine + " " + numFormalParameters + " vs " + actualParameters.size());
				// A non-variadic call must match exactly, e.g. 2 formal parameters and 3 arguments
				// gives false.
				return false;
			}

			return true;
		}

		/** 
		 * Gets all parameter indices, where the formal parameter type is wider than the actual parameter.
		 * - Variadic arguments use the same type as the last type defined
		 */
		private static List<Integer> getParameterIndicesWithWiderType(CXType resolvedFunctionType,
				List<CXCursor> actualParameters, int numFormalParameters, boolean isVariadicFunction) {
			// Sized for the formal count only as a hint; variadic calls may add more indices.
			List<Integer> parameterIndicesWithWiderType = new ArrayList<>(numFormalParameters);

			// Check the types of each parameter against each type of the formal
			// parameter list of the callee
			for (int i = 0; i < actualParameters.size(); i++) {
				// The formal parameter type may not exist for *this* parameter if the
				// callee is variadic. In that case the last formal parameter type is used.
				CXType formalParameterType;

				// Extra variadic arguments are compared with the last formal type; e.g. with 2
				// formal parameters, argument index 4 uses the type at index 1.
				if (isVariadicFunction && i >= numFormalParameters) {
					formalParameterType = ClangUtils
							.resolveTypedefs(Clang.clang_getArgType(resolvedFunctionType, numFormalParameters - 1));
				} else {
					formalParameterType = ClangUtils
							.resolveTypedefs(Clang.clang_getArgType(resolvedFunctionType, i));
				}

				// Only consider composite expressions as actual arguments for reporting.
				if (isCompositeExpression(actualParameters.get(i)) && formalParameterIsEssentiallyWiderThanActualParameter(formalParameterType, actualParameters.get(i))) {
					// Indices are 0-based here and turned into 1-based positions in the message.
					parameterIndicesWithWiderType.add(i);
				}
			}

			return parameterIndicesWithWiderType;
		}

		/**
		 * Determine whether the essential type of the formal parameter is wider than
		 * the essential type of the passed-in value.
		 */
		private static boolean formalParameterIsEssentiallyWiderThanActualParameter(CXType formalParameterType,
				CXCursor actualParameter) {
			Optional<EEssentialType> formalParameterEssentialType = EEssentialType.fromClangResolvedType(formalParameterType);
			Optional<EEssentialType> actualParameterEssentialType = EEssentialType.getEssentialTypeOfCursor(actualParameter);
			// If either essential type cannot be determined, no widening is assumed.
			return formalParameterEssentialType.isPresent() && actualParameterEssentialType.isPresent()
				&& formalParameterEssentialType.get().isWiderThan(actualParameterEssentialType.get());
		}

		/**
		 * Construct a finding message that lists all parameters that have a wider type
		 * than their counterpart in the function call.
		 *
		 * "Essential" is the actual word used in MISRA to describe the property we are
		 * looking for here.
		 */
		private static String buildParameterFindingMessage(List<Integer> findingIndices) {
			// Indices [0, 2] give the positions "1, 3" after the pluralized text.
			return org.solmerio.lib.commons.string.StringUtils.pluralize(
					"Assignment to wider essential parameter type in parameter", findingIndices.size())
					+ " "
					+ findingIndices.stream().map(x -> String.valueOf(x + 1)).collect(Collectors.joining(", "));
		}

		/**
		 * Compute a resolved function type from the given cursor.
		 * 
		 * <p>
		 * Resolved means that typedefs are resolved. If no referenced declaration can
		 * be found below the cursor, an empty Optional is returned.
		 */
		private static Optional<CXType> resolveFunctionType(CXCursor functionCallNameCursor) {
			// Note: Unfortunately, Clang uses DeclRefExpr to refer to just about anything,
			// so we assume that a DeclRefExpr found is the function call.
			CXCursor functionNameCursor = CollectionUtils.getAny(
					ClangUtils.findChildrenWithKindRecursively(functionCallNameCursor, CXCursorKind.CXCursor_DeclRefExpr));
			// No DeclRefExpr below the callee, e.g. a call through a more complex expression
			// without one, leaves the type unknown.
			if (functionNameCursor == null) {
				return Optional.empty();
			}
			// Typedefs are resolved so function type queries see the real function type.
			return Optional.of(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(functionNameCursor)));
		}

		/**
		 * Check if a given cursor represents an assignment where the right-hand side is
		 * being assigned to a wider type.
		 */
		private void findAssignmentToWiderType(CXCursor cursor) {

			// Find BinaryOperator.
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_BinaryOperator) {
				return;
			}

			// Return early for non-assignments.
			if (!ClangUtils.getOperatorText(cursor, fileText).equals(Optional.of("="))) {
				return;
			}

			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			// An assignment BinaryOperator is expected to have exactly the left and right operand
			// as children, in that order.
			CXCursor lhs = children.get(0);
			CXCursor rhs = children.get(1);

			// Only composite right-hand sides are reported; a single variable or literal is not.
			if (!isCompositeExpression(rhs)) {
				return;
			}

			Optional<EEssentialType> lhsEssentialType = EEssentialType.getEssentialTypeOfCursor(lhs);
			Optional<EEssentialType> rhsEssentialType = EEssentialType.getEssentialTypeOfCursor(rhs);

			if (lhsEssentialType.isPresent() && rhsEssentialType.isPresent()
					&& lhsEssentialType.get().isWiderThan(rhsEssentialType.get())) {
				Optional<TextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);

				Optional<String> nameOrExpression = ClangUtils.getCompleteNodeText(lhs, fileText);
				// A finding needs both a location and the left-hand text; the text is cut to 8
				// characters.
				if (cursorLocation.isPresent() && nameOrExpression.isPresent()) {
					reportFinding(cursorLocation.get(), "Assignment to wider essential type "
							+ StringUtils.truncateWithThreeDots(nameOrExpression.get(), 8));
				}
			}
		}

		/**
		 * Composite means the cursor is a binary operator or has one anywhere below it, e.g. f(a +
		 * b) counts but f(a) does not.
		 */
		private static boolean isCompositeExpression(CXCursor cursor) {
			if (cursor.getKind() == CXCursorKind.CXCursor_BinaryOperator) {
				return true;
			} else {
				return !ClangUtils.findChildrenWithKindRecursively(cursor, CXCursorKind.CXCursor_BinaryOperator)
						.isEmpty();
			}
		}
	}
}
