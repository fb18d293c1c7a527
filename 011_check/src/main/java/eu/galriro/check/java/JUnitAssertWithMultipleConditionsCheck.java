/*
 * Flags assertTrue/assertFalse statements whose asserted condition joins several conditions with a
 * combining operator. execute walks every statement of the syntax tree and hands processEntity
 * only those whose own start tokens contain such an operator. processEntity then checks the
 * statement's first token and stores a finding on the whole statement.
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

/**
 * Checks for JUnit asserts with multiple conditions.
 */
@Check(id = "cqse-junit-assert-with-multiple-conditions", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JUnitAssertWithMultipleConditionsCheck
		extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(
						context.getAbstractSyntaxTree(getCodeViewOption()),
						EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Besides the short-circuit `&&` and `||`, the AND, OR and XOR token types are also
			// counted as combining conditions.
			if (TokenStreamUtils.containsAny(statement.ownStartTokens(),
					ETokenType.ANDAND, ETokenType.OROR, ETokenType.AND,
					ETokenType.OR, ETokenType.XOR)) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		// The check is a prefix match, and the full text of the first token is quoted in the
		// message.
		String firstToken = entity.includedTokens().get(0).getText();
		if (firstToken.startsWith("assertTrue")
				|| firstToken.startsWith("assertFalse")) {
			buildFinding(
					"More than one condition found in `" + firstToken
							+ "` statement",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}
}
