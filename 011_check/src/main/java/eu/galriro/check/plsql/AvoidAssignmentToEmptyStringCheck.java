/*
 * Flags PL/SQL attribute declarations that assign the empty string literal to a variable. execute
 * collects every ATTRIBUTE entity, and processEntity runs a token pattern over each one's own
 * start tokens. The pattern is an identifier, an optional character type with a length in
 * parentheses, an assignment, and a string literal. Only matches whose literal text is exactly two
 * single quotes produce a finding, which is placed at the variable token.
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

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * {@link Check} which detects when a character-type (i.e., <code>CHAR</code>, <code>VARCHAR</code>,
 * or <code>VARCHAR2</code>) variable is assigned to an empty string.
 * 
 * See check's description for more information.
 * 
 * @SolmeRioDoc
 */
@Check(id = "cqse-empty-string-assignment", languages = { ELanguage.PLSQL }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidAssignmentToEmptyStringCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.ATTRIBUTE);
		for (ShallowEntity attribute : attributes) {
			processEntity(attribute);
		}
	}

	/** Processes the given {@link ShallowEntity}. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		// findAll may return several matches for one entity, and each match is tested on its own.
		List<TokenPatternMatch> matches = EMPTY_STRING_ASSIGNMENT_PATTERN.findAll(tokens);
		for (TokenPatternMatch match : matches) {
			// Each group holds a single token, so its first element is the whole group. Group 1 is
			// the literal after the assignment.
			IToken assignedLiteral = match.groupTokens(ASSIGNED_LITERAL_MATCH_GROUP).get(0);
			if (isPlsqlEmptyStringLiteral(assignedLiteral)) {
				IToken matchedVariable = match.groupTokens(VARIABLE_MATCH_GROUP).get(0);
				buildFinding("Character-type variable `" + matchedVariable.getText() + "` assigned to empty string.",
						buildLocation().forToken(matchedVariable)).createAndStore();
			}
		}
	}

	/** Returns whether the given token is the PL/SQL representation of the empty string, i.e.,
	 *  <code>''</code>.
	 */
	private static boolean isPlsqlEmptyStringLiteral(IToken token) {
		// The comparison uses the raw token text, so 'a' or a literal containing a space does not
		// match.
		return token.getText().equals(PLSQL_EMPTY_STRING_TEXT);
	}

	/** The textual representation of an empty string in PL/SQL */
	private static final String PLSQL_EMPTY_STRING_TEXT = "''";
	// These group indices are used both when building the pattern and when reading matches, so the
	// two uses must stay in step.
	private static final int VARIABLE_MATCH_GROUP = 0;
	private static final int ASSIGNED_LITERAL_MATCH_GROUP = 1;

	private static final Set<ETokenType> CHAR_TYPES = Set.of(ETokenType.CHAR, ETokenType.VARCHAR, ETokenType.VARCHAR2);

	// For v VARCHAR2(10) := '', the identifier v fills group 0, VARCHAR2 ( 10 ) fills the optional
	// part, and '' fills group 1. The input v := '' also matches, because the type part may be
	// absent.
	private static final TokenPattern EMPTY_STRING_ASSIGNMENT_PATTERN =
			new TokenPattern()
					.sequence(ETokenType.IDENTIFIER).group(VARIABLE_MATCH_GROUP)
					.optional(CHAR_TYPES, ETokenType.LPAREN, ETokenType.INTEGER_LITERAL, ETokenType.RPAREN)
					.sequence(ETokenType.ASSIGNMENT)
					.sequence(ETokenType.STRING_LITERAL).group(ASSIGNED_LITERAL_MATCH_GROUP);
}
