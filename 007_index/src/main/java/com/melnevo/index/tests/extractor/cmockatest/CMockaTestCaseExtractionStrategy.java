/*
 * Adapts the macro-based extraction base to CMocka tests. Keywords come from CMockaTestKeyword. At
 * a raw start line, an entity counts as a test only when it is named either by one of those
 * keywords or cmocka_main_test_set_test. The suite and case names are resolved by the base only
 * for token lists shaped like a call with a comma-separated first argument.
 */
package com.melnevo.index.tests.extractor.cmockatest;

import com.melnevo.index.tests.extractor.MacroBasedFrameworkTestCaseExtractionStrategyBase;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

public class CMockaTestCaseExtractionStrategy extends MacroBasedFrameworkTestCaseExtractionStrategyBase {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return CMockaTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<Pair<String, String>> determineTestSuiteAndCaseName(List<IToken> testCaseEntityTokens,
			List<IToken> preprocessedTokens, TokenElementTransformContext context) {
		// Requires at least six tokens, with "(" at index 1 and "," at index 3, as in NAME ( a , b
		// ). Any other shape yields no name, so the base is never asked to parse it.
		if (testCaseEntityTokens.size() >= 6 && testCaseEntityTokens.get(1).getType() == ETokenType.LPAREN
				&& testCaseEntityTokens.get(3).getType() == ETokenType.COMMA) {
			return super.determineTestSuiteAndCaseName(testCaseEntityTokens, preprocessedTokens, context);
		}
		return Optional.empty();
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementTransformContext context, int rawStartLine) {
		return context.getRawShallowEntityAtRawStartLine(rawStartLine,
				CMockaTestCaseExtractionStrategy::isCMockaTest);
	}

	private static boolean isCMockaTest(ShallowEntity entity) {
		String entityName = entity.getName();
		// Entities without a name are rejected before any string comparison.
		if (entityName == null) {
			return false;
		}
		// We only support tests where cmocka_main_test_set_test itself is used as the macro name, not e.g. a variable
		// pointing to it.
		return "cmocka_main_test_set_test".equals(entityName) || CMockaTestKeyword.valuesAsSet().contains(entityName);
	}
}
