package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of the condition extractors. Besides the language specific extraction of the condition of a
 * conditional statement, it extracts the condition contained in a general token list (e.g. the boolean
 * expression of an assignment or a return statement), which is found by the relational (comparison and
 * logical) operators of the language.
 */
public abstract class ConditionExtractorBase implements IConditionExtractor {

	/** Brackets that open a nesting level. */
	private static final Set<ETokenType> OPENING_BRACKETS = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Brackets that close a nesting level. */
	private static final Set<ETokenType> CLOSING_BRACKETS = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/**
	 * Tokens that end a condition on their nesting level: assignments, separators, the parts of a ternary
	 * expression, lambda arrows and the keywords that start a statement or clause.
	 */
	private static final Set<ETokenType> CONDITION_BOUNDARIES = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.POWEREQ,
			ETokenType.ANDEQ, ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ,
			ETokenType.URSHIFTEQ, ETokenType.COLON_EQ, ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.EOL,
			ETokenType.QUESTION, ETokenType.COLON, ETokenType.ARROW, ETokenType.EQGT, ETokenType.DOUBLE_ARROW, ETokenType.RETURN,
			ETokenType.YIELD, ETokenType.THROW, ETokenType.ASSERT, ETokenType.IF, ETokenType.ELIF, ETokenType.ELSE,
			ETokenType.WHILE, ETokenType.FOR, ETokenType.DO, ETokenType.CASE);

	/** The relational (comparison and logical) operators of the language. */
	private final Set<ETokenType> relationalOperators;

	/** Constructor with the relational (comparison and logical) operators of the language. */
	protected ConditionExtractorBase(Set<ETokenType> relationalOperators) {
		this.relationalOperators = relationalOperators;
	}

	/**
	 * Returns whether two adjacent tokens of the given types form one operator of another kind, e.g. a shift
	 * operator scanned as two &lt; tokens, so that neither of them is a relational operator.
	 */
	protected abstract boolean isDoubleOperator(ETokenType type1, ETokenType type2);

	/**
	 * {@inheritDoc}
	 * <p>
	 * The condition is the expression around the first relational operator on the outermost nesting level that
	 * has any: it extends on both sides up to a token that ends an expression on that level (e.g. an assignment,
	 * a comma, a ternary operator or a keyword like <code>return</code>) or up to the bracket that encloses it.
	 */
	@Override
	public Condition extractGeneralCondition(List<IToken> tokens) throws SolmeRioException {
		int[] depths = computeNestingDepths(tokens);
		int firstOperator = -1;
		for (int i = 0; i < tokens.size(); i++) {
			if (isRelationalOperator(tokens, i) && (firstOperator == -1 || depths[i] < depths[firstOperator])) {
				firstOperator = i;
			}
		}
		if (firstOperator == -1) {
			throw new SolmeRioException("No condition found in: " + TokenStreamTextUtils.concatTokenTexts(tokens, " "));
		}

		int conditionDepth = depths[firstOperator];
		int start = firstOperator;
		while (start > 0 && !endsCondition(tokens.get(start - 1), depths[start - 1], conditionDepth)) {
			start--;
		}
		int end = firstOperator + 1;
		while (end < tokens.size() && !endsCondition(tokens.get(end), depths[end], conditionDepth)) {
			end++;
		}
		return new Condition(tokens.subList(start, end));
	}

	/**
	 * Returns the nesting depth of each token: the number of brackets opened before it and not closed yet.
	 * Brackets have the depth of the tokens around them.
	 */
	private static int[] computeNestingDepths(List<IToken> tokens) {
		int[] depths = new int[tokens.size()];
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (CLOSING_BRACKETS.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
			depths[i] = depth;
			if (OPENING_BRACKETS.contains(type)) {
				depth++;
			}
		}
		return depths;
	}

	/**
	 * Returns whether the token at the index is a relational operator, i.e. has a relational type and is no
	 * part of a double operator with one of its neighbours.
	 */
	private boolean isRelationalOperator(List<IToken> tokens, int index) {
		ETokenType type = tokens.get(index).getType();
		if (!relationalOperators.contains(type)) {
			return false;
		}
		boolean doubleWithPrevious = index > 0 && isDoubleOperator(tokens.get(index - 1).getType(), type);
		boolean doubleWithNext = index + 1 < tokens.size() && isDoubleOperator(type, tokens.get(index + 1).getType());
		return !doubleWithPrevious && !doubleWithNext;
	}

	/**
	 * Returns whether the token with the given depth ends a condition on the given depth: a boundary token on
	 * that depth, or a token outside of it, such as the bracket that encloses the condition.
	 */
	private static boolean endsCondition(IToken token, int depth, int conditionDepth) {
		return depth < conditionDepth || depth == conditionDepth && CONDITION_BOUNDARIES.contains(token.getType());
	}
}
