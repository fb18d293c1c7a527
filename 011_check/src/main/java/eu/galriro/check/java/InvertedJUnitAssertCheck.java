/*
 * Flags JUnit assertTrue/assertFalse calls whose whole condition is negated, such as
 * `assertTrue(!x)`. execute lists every statement of the syntax tree and keeps those whose own
 * start tokens contain a NOT token. It passes each one to processEntity, which checks the token
 * layout and the call name. createAssertFinding then stores a finding on the statement, with a
 * message naming the opposite assert.
 */
package eu.galriro.check.java;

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

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks for JUnit asserts with inverted conditions.
 */
@Check(id = "cqse-inverted-junit-assert", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class InvertedJUnitAssertCheck extends CheckImplementationBase {

	// Matched as prefixes of the statement's first token, and also swapped into the message as the
	// suggested replacement.
	private static final String ASSERT_TRUE = "assertTrue";
	private static final String ASSERT_FALSE = "assertFalse";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(
						context.getAbstractSyntaxTree(getCodeViewOption()),
						EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if (TokenStreamUtils.contains(statement.ownStartTokens(),
					ETokenType.NOT)) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> includedTokens = entity.includedTokens();
		String tokenText = includedTokens.get(0).getText();

		// Index 2 is the token right after the opening parenthesis: in `assertFalse ( ! done ) ;`
		// the tokens run assertFalse, (, !, so the negation starts the condition. A NOT elsewhere,
		// as in `assertTrue(a && !b)`, yields no finding.
		if (includedTokens.size() > 2
				&& "!".equals(includedTokens.get(2).getText())) {
			if (tokenText.startsWith(ASSERT_TRUE)) {
				createAssertFinding(entity, ASSERT_TRUE, ASSERT_FALSE);
			} else if (tokenText.startsWith(ASSERT_FALSE)) {
				createAssertFinding(entity, ASSERT_FALSE, ASSERT_TRUE);
			}
		}
	}

	private void createAssertFinding(ShallowEntity entity, String currentAssert,
			String expectedAssert) throws CheckException {
		buildFinding(
				"`" + currentAssert + "` with inverted condition should be `"
						+ expectedAssert + "`",
				buildLocation().forEntity(entity)).createAndStore();
	}
}
