package eu.galriro.check.cross_language;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Prohibits the (most probably accidental) use of the reference equality instead
 * of object equality to compare an object to itself.
 *
 * @solmerio.check.id cqse-avoid-object-reference-comparison-with-self
 * @solmerio.check.type shallow-parsing
 */
@Check(id = "cqse-avoid-object-reference-comparison-with-self", languages = { ELanguage.JAVASCRIPT, ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.JAVA, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
		ELanguage.PYTHON }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.CLANG })
public class AvoidObjectReferenceComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {

	/** Comparison operator matcher for C-like languages. */
	private static final ITokenMatcher CLIKE_DEFAULT_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ);

	/** Comparison operator matcher for JavaScript. */
	private static final ITokenMatcher JAVASCRIPT_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.EQEQEQ, ETokenType.NOTEQEQ);

	/** Comparison operator matcher for Python. */
	private static final ITokenMatcher PYTHON_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.IS);

	/** Gets the comparison operator matcher based on the current context. */
	private ITokenMatcher getComparisonOperators() {
		// Only the languages named in the @Check annotation have a case here; any other language
		// fails the assertion instead of silently matching nothing.
		switch (context.getLanguage()) {
		case CPP:
		case CPP_MS_CLI:
		case C:
		case CS:
		case JAVA:
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
			return CLIKE_DEFAULT_COMPARISON_OPERATORS;
		case JAVASCRIPT:
			return JAVASCRIPT_COMPARISON_OPERATORS;
		case PYTHON:
			return PYTHON_COMPARISON_OPERATORS;
		default:
			return CCSMAssert.fail("Language is not supported by check: " + context.getLanguage());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens) {
		// Returns the index of every operator token in the list; an empty list or a list without
		// comparisons yields no indices and so no findings.
		return TokenStreamUtils.findAll(tokens, getComparisonOperators());
	}

	/** {@inheritDoc} */
	@Override
	protected int getSecondOperandIndex(int index) {
		// The operator is a single token, so the right operand is assumed to start directly after
		// it; for "a == a" at operator index 1 this gives index 2.
		return index + 1;
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// The preprocessed view lets the token positions be mapped to clang cursors for C and C++
		// operands.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isRuleException(IToken operand) {
		// rule exception for C/C++ only: comparison of floating point numbers is
		// exempted.
		if (!LanguageGroups.C_CPP_AND_MS_CLI.contains(operand.getLanguage())) {
			return false;
		}

		// clang based checking can be disabled by a feature toggle
		if (EFeatureToggle.DISABLE_CLANG_JNI_CHECKS.isEnabled()) {
			return false;
		}

		// Clang lookup needs a translation unit; only C, C++ and MS CLI operands reach this point.
		CXCursor rootCursor = this.context.getClangTranslationUnitWrapper().getMainRootCursor();
		Optional<CXCursor> cursor = ClangUtils.getCursorForToken(operand, rootCursor);
		// If clang has no cursor for the token, the type is unknown and the comparison is still
		// reported.
		if (cursor.isEmpty()) {
			return false;
		}

		// floating point types of the operand are exempted
		CXTypeKind type = Clang.clang_getCursorType(cursor.get()).getKind();
		// Self-comparison of floats is exempted because x != x is how a NaN is detected, so it is
		// not an accident.
		if (type == CXTypeKind.CXType_Float || type == CXTypeKind.CXType_Float16 || type == CXTypeKind.CXType_Float128
				|| type == CXTypeKind.CXType_Double || type == CXTypeKind.CXType_LongDouble) {
			return true;
		}

		return false;
	}

}
