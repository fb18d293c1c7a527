/*
 * Flags PL/SQL statements that list tables with commas or CROSS JOIN when no WHERE follows.
 * processEntity searches each statement's own start tokens for non-overlapping matches of a list
 * pattern, and group 0 of each match is the list itself. A match that starts right after an
 * identifier and a left parenthesis, as in a call's argument list, is dropped unless the statement
 * contains CROSS JOIN anywhere. Each remaining match becomes a finding whose message shows the
 * tokens with spaces around the operators.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * {@link Check} that avoids statements similar to
 * tableA, tableB;
 *
 * See check's description for more information.
 *
 * @SolmeRioDoc
 */
@Check(id = "cqse-avoid-cartesian-queries", languages = { ELanguage.PLSQL }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidCartesianQueriesCheck extends CheckImplementationBase {


	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/** Processes a statement {@link ShallowEntity}. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// Because the search is non-overlapping, a list such as a, b, c gives one match rather
		// than one per pair.
		List<TokenPatternMatch> cartesianQueryCandidateMatches = CARTESIAN_QUERY_CANDIDATE_PATTERN.findNonOverlappingMatches(tokens);

		for (TokenPatternMatch cartesianQueryCandidateMatch : cartesianQueryCandidateMatches) {
			List<IToken> cartesianQueryCandidate = cartesianQueryCandidateMatch.groupTokens(0);
			if (!isMatchPartOfParameterList(cartesianQueryCandidateMatch.groupIndices(0), tokens)) {
				buildFinding("Avoid cartesian query " + buildDisplayStringFromTokens(cartesianQueryCandidate), buildLocation().forTokens(cartesianQueryCandidate)).createAndStore();
			}
		}
	}

	/** Checks, if the match is possibly part of a parameter list, as in a sub-query. */
	private static boolean isMatchPartOfParameterList(List<Integer> groupIndices, List<IToken> tokens) {
		// Statements containing a CROSS JOIN are never treated as parameter lists
		if (TokenStreamUtils.contains(tokens, ETokenType.CROSS_JOIN)) {
			return false;
		}
		// The check startIndex > 1 keeps both look-behind reads inside the list. In f(a, b), the
		// match starts at a, which is preceded by ( and the identifier f, so it counts as a
		// parameter list.
		int startIndex = groupIndices.get(0);
		return startIndex > 1 && tokens.get(startIndex-1).getType().equals(ETokenType.LPAREN) && tokens.get(startIndex-2).getType().equals(ETokenType.IDENTIFIER);
	}


	/** Returns the matched tokens formatted for the finding message, i.e. ',' becomes ', ', and 'CROSS JOIN' becomes ' CROSS JOIN ' */
	private static String buildDisplayStringFromTokens(List<IToken> queryTokens) {
		StringBuilder builder = new StringBuilder("`");
		for (IToken queryToken : queryTokens) {
			builder.append(buildOperatorDisplayPart(queryToken));
		}
		// For the tokens a , b the result is `a, b`; for a CROSS JOIN b it is `a CROSS JOIN b`,
		// built from each token's own text.
		return builder.append("`").toString();
	}

	/** Returns the operator formatted. */
	private static String buildOperatorDisplayPart(IToken operator) {
		switch(operator.getType()) {
			case COMMA:
				return operator.getText() + " ";
			case CROSS_JOIN:
				return " " + operator.getText() + " ";
			default:
				return operator.getText();
		}
	}

	private static final Set<ETokenType> CARTESIAN_PRODUCT_OPERATORS = Set.of(ETokenType.COMMA, ETokenType.CROSS_JOIN);

	// One further operand: a comma or CROSS JOIN, then an identifier that is not followed by a
	// dot, which leaves out qualified names such as s.t.
	private static final TokenPattern CARTESIAN_QUERY_OPERAND =
			new TokenPattern()
					.sequence(CARTESIAN_PRODUCT_OPERATORS)
					.sequence(ETokenType.IDENTIFIER)
					.notFollowedBy(ETokenType.DOT);

	// An identifier not preceded by an association token or a dot, then one or more operands.
	// Closing parentheses after the list are consumed outside group 0, so a WHERE that follows
	// them still cancels the match.
	private static final TokenPattern CARTESIAN_QUERY_CANDIDATE_PATTERN =
			new TokenPattern()
					.sequence(
							new TokenPattern()
									.notPrecededBy(ETokenType.ASSOCIATION)
									.sequence(ETokenType.IDENTIFIER)
									.notPrecededBy(ETokenType.DOT)
									.sequence(CARTESIAN_QUERY_OPERAND)
									.repeated(CARTESIAN_QUERY_OPERAND)
					).group(0)
					.repeated(ETokenType.RPAREN)
					.notFollowedBy(ETokenType.WHERE);
}
