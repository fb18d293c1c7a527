/*
 * Adapts the macro-based extraction base to Google Test. Keywords come from GoogleTestKeyword
 * (TEST, TEST_P, TEST_F). At a raw start line, only METHOD entities of subtype "preprocessor code"
 * are accepted, meaning functions whose signature a macro produces. The suite and case names are
 * resolved by the base only when the tokens form KEYWORD ( suite , case ).
 */
package com.melnevo.index.tests.extractor.googletest;

import com.melnevo.index.tests.extractor.MacroBasedFrameworkTestCaseExtractionStrategyBase;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

public class GoogleTestCaseExtractionStrategy extends MacroBasedFrameworkTestCaseExtractionStrategyBase {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return GoogleTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementTransformContext context, int rawStartLine) {
		return context.getRawShallowEntityAtRawStartLine(rawStartLine,
				GoogleTestCaseExtractionStrategy::isFunctionWithMacroGeneratedSignature);
	}

	private static boolean isFunctionWithMacroGeneratedSignature(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals("preprocessor code");
	}

	@Override
	protected Optional<Pair<String, String>> determineTestSuiteAndCaseName(List<IToken> testCaseEntityTokens,
			List<IToken> preprocessedTokens, TokenElementTransformContext context) {
		// For TEST(Suite, Case), the tokens are TEST, (, Suite, the comma, Case and ), so ")"
		// lands at index 5. A macro call with more or fewer argument tokens fails this check and
		// yields no name.
		if (testCaseEntityTokens.size() >= 6 && testCaseEntityTokens.get(1).getType() == ETokenType.LPAREN
				&& testCaseEntityTokens.get(5).getType() == ETokenType.RPAREN) {
			return super.determineTestSuiteAndCaseName(testCaseEntityTokens, preprocessedTokens, context);
		}
		return Optional.empty();
	}
}
