/*
 * Flags PL/SQL concatenations that involve a string literal at runtime. execute gathers statements
 * and attributes, and each one's own start tokens are searched with a four-way pattern. The
 * operator token recorded in group 0 of every match is collected into a set. One finding is made
 * per distinct operator token, placed at that token.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * {@link Check} detecting concatenations or <code>
 * CONCAT()</code> calls that involve string literals.
 * 
 * See check's description for more information.
 * 
 * @SolmeRioDoc
 */
@Check(id = "cqse-runtime-literal-concatenation", languages = { ELanguage.PLSQL }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidLiteralConcatenationCheck extends CheckImplementationBase {
	
	// Index of the group that holds the operator or concat token. Both the pattern and the reading
	// of matches use it.
	private static final int OPERATOR_MATCH_GROUP = 0;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> abstractSyntaxTree = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(abstractSyntaxTree,
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity entity : selectedEntities) {
			processEntity(entity);
		}
	}

	private void processEntity(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		Set<IToken> operatorTokens = getConcatenationOperatorsWithLiterals(tokens);
		createFindingsForOperators(operatorTokens);
	}

	/** Returns a set of all concatenation operator tokens that have a string literal as operand, i.e. 
	 * <code>'a' || x</code> or <code>x + 'd'</code> or <code>concat('e', f)</code> or <code>concat(e, 'f')</code>.
	 * If the provided tokens contain nested occurrences of these patterns, each matching operator is reported 
	 * separately, i.e. <code>concat('a', concat('b', 'c'))</code> yields both <code>concat</code> operators.
	 */
	private static Set<IToken> getConcatenationOperatorsWithLiterals(UnmodifiableList<IToken> tokens) {
		List<TokenPatternMatch> matches = LITERAL_CONCATENATION_PATTERN.findAll(tokens);
		if (matches.isEmpty()) {
			// Returning the empty set short-cuts the case with no match, and the caller then makes
			// no finding.
			return Collections.emptySet();
		}
		// A set is used because one operator can match two alternatives. In 'a' || 'b' the ||
		// follows one literal and precedes another, yet it is reported once. HashSet order is
		// unspecified, so findings are not made in token order.
		Set<IToken> operatorTokens = new HashSet<>();
		for (TokenPatternMatch match : matches) {
			operatorTokens.add(match.groupTokens(OPERATOR_MATCH_GROUP).get(0));
		}
		return operatorTokens;
	}

	/** Creates a finding per provided operator token. */
	private void createFindingsForOperators(Set<IToken> operatorTokens) {
		for (IToken operatorToken : operatorTokens) {
			// The message names the operator as written in the source, for example `||` or
			// `CONCAT`.
			buildFinding("Avoid concatenation of literals using `" + operatorToken.getText() + "` "
							+ " at runtime.", buildLocation().forToken(operatorToken))
					.createAndStore();
		}
	}

	// Matches the token text case-insensitively, so CONCAT and concat both count.
	private static final String CONCAT_REGEX = "(?i)concat";

	// Both || and + are treated as concatenation.
	private static final UnmodifiableSet<ETokenType> CONCATENATION_OPERATORS = CollectionUtils
			.asUnmodifiable(Set.of(ETokenType.CONCATENATION, ETokenType.PLUS));

	// There are four alternatives: a literal before an operator, an operator before a literal,
	// concat( with a literal as the first argument, and concat( with a literal right after the
	// first comma as the second argument.
	private static final TokenPattern LITERAL_CONCATENATION_PATTERN =
			new TokenPattern()
					.alternative(
							new TokenPattern()
									.sequence(ETokenType.STRING_LITERAL)
									.sequence(CONCATENATION_OPERATORS)
									.group(OPERATOR_MATCH_GROUP),
							new TokenPattern().sequence(CONCATENATION_OPERATORS)
									.group(OPERATOR_MATCH_GROUP)
									.sequence(ETokenType.STRING_LITERAL),
							new TokenPattern().regex(CONCAT_REGEX).group(OPERATOR_MATCH_GROUP)
									.sequence(ETokenType.LPAREN)
									.sequence(ETokenType.STRING_LITERAL),
							new TokenPattern().regex(CONCAT_REGEX).group(OPERATOR_MATCH_GROUP)
									.sequence(ETokenType.LPAREN).skipTo(ETokenType.COMMA)
									.sequence(ETokenType.STRING_LITERAL));
}
