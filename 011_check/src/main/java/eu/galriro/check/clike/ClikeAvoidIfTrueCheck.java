/*
 * Reports if statements whose condition begins with the literal `true` followed by `)`, `&&` or
 * `||`. `execute` lists all statement entities and passes those with subtype "if" to
 * `processEntity`. That method inspects the entity's own start tokens by fixed position.
 */
package eu.galriro.check.clike;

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

import java.util.List;

/**
 * {@link ClikeAvoidIfTrueCheck}
 * Reports if statements whose condition starts with the literal {@code true}.
 */
@Check(id = "cqse-clike-avoid-if-true", languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.CPP,ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL, ELanguage.JAVASCRIPT,
		ELanguage.XTEND, ELanguage.SWIFT, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.C
}, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ClikeAvoidIfTrueCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if ("if".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// The code reads index 2 as the first condition token (after `if` and `(`) and index 3 as
		// the one after it. With fewer than four tokens, index 3 does not exist.
		if (tokens.size() < 4) {
			// Condition is likely empty or invalid
			return;
		}

		IToken firstConditionToken = tokens.get(2);
		ETokenType firstConditionTokenType = firstConditionToken.getType();
		ETokenType secondConditionTokenType = tokens.get(3).getType();

		// Example: `if (true)` and `if (true && x)` are reported; `if (true == x)` is not, since
		// token 3 is neither `)`, `&&` nor `||`; `if (x && true)` is not, since `true` is not at
		// index 2.
		if (firstConditionTokenType == ETokenType.BOOLEAN_LITERAL && firstConditionToken.getText().equals("true") && (secondConditionTokenType == ETokenType.RPAREN || secondConditionTokenType == ETokenType.ANDAND || secondConditionTokenType == ETokenType.OROR)) {
			// The finding is placed on the statement's start line only, not on the whole entity.
			buildFinding("Conditional expressions of the form `if (true...` should be avoided",
				buildLocation().forLine(entity.getStartLine())).createAndStore();
		}
	}

}
