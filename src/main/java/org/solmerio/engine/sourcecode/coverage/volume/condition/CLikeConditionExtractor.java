package org.solmerio.engine.sourcecode.coverage.volume.condition;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link ConditionExtractorBase} for the C-like languages (C, C++, C#, Java, JavaScript),
 * where the condition of a statement is written in parentheses: <code>if (...)</code>,
 * <code>while (...)</code>, <code>do ... while (...)</code> and the middle part of
 * <code>for (...; ...; ...)</code>.
 */
public class CLikeConditionExtractor extends ConditionExtractorBase {

	/** Constructor with the language, which decides on the relational operators. */
	public CLikeConditionExtractor(ELanguage language) {
		super(getRelationalOperators(language));
	}

	/** Returns the logical and comparison operators of the language. */
	private static Set<ETokenType> getRelationalOperators(ELanguage language) {
		EnumSet<ETokenType> operators = EnumSet.of(ANDAND, OROR, NOT, EQEQ, NOTEQ, LT, GT, LTEQ, GTEQ);
		if (language == ELanguage.JAVASCRIPT) {
			operators.addAll(List.of(EQEQEQ, NOTEQEQ));
		}
		return operators;
	}

	@Override
	protected boolean isDoubleOperator(ETokenType type1, ETokenType type2) {
		// two adjacent < or > tokens are a shift operator (or close nested generics)
		return (type1 == LT && type2 == LT) || (type1 == GT && type2 == GT);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns <code>null</code> for entities without a condition, e.g. an else, a switch or a for-each loop.
	 * The condition of a <code>for (;;)</code> loop is empty.
	 */
	@Override
	public Condition extractCondition(ShallowEntity entity) {
		return switch (entity.getSubtype()) {
			case "if", "else if", "while" -> getConditionInParentheses(entity.ownStartTokens(), 0);
			case "for" -> getForLoopCondition(entity.ownStartTokens());
			case "do" -> {
				List<IToken> tokens = entity.includedTokens();
				// the trailing "while (...)" comes after the body, so it is the last while of the loop
				int whileIndex = TokenStreamUtils.lastTokenMatching(tokens, WHILE);
				if (whileIndex == -1) {
					yield null;
				}
				yield getConditionInParentheses(tokens, whileIndex);
			}
			default -> null;
		};
	}

	/**
	 * Returns the condition made of the tokens in the first pair of parentheses at or after the start index,
	 * or <code>null</code> if there is no such pair.
	 */
	private static Condition getConditionInParentheses(List<IToken> tokens, int startIndex) {
		int open = TokenStreamUtils.firstTokenMatching(tokens, startIndex, LPAREN);
		if (open == -1) {
			return null;
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, LPAREN, RPAREN);
		if (close == -1) {
			return null;
		}
		return new Condition(tokens.subList(open + 1, close));
	}

	/**
	 * Returns the condition of a for loop, which is the part between the two semicolons of its header, or
	 * <code>null</code> for a for-each loop (without these semicolons).
	 */
	private static Condition getForLoopCondition(List<IToken> headerTokens) {
		Condition header = getConditionInParentheses(headerTokens, 0);
		if (header == null) {
			return null;
		}
		List<IToken> tokens = header.getTokens();
		List<Integer> semicolons = TokenStreamUtils.getTopLevelTokenTypeIndices(tokens, Set.of(SEMICOLON),
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (semicolons.size() != 2) {
			return null;
		}
		return new Condition(tokens.subList(semicolons.get(0) + 1, semicolons.get(1)));
	}
}
