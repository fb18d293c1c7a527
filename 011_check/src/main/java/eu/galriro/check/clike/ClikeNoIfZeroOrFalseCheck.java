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

import java.util.EnumSet;
import java.util.List;

/**
 * {@link ClikeNoIfZeroOrFalseCheck}
 * Reports if statements that are used to disable code via {@code false} or {@code 0}.
 */
@Check(id = "cqse-clike-no-if-zero-or-false", languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OPEN_CL,
		ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP
}, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ClikeNoIfZeroOrFalseCheck extends CheckImplementationBase {

	// "||" is left out on purpose relative to the if-true check, since "false || x" does not
	// disable the branch.
	private static final EnumSet<ETokenType> STATEMENT_SEPARATORS = EnumSet.of(ETokenType.RPAREN, ETokenType.ANDAND);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if ("if".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// Index 3 is read below, so at least four tokens ("if", "(", literal, next) are needed;
		// this also guards against an IndexOutOfBounds exception.
		if (tokens.size() <= 3) {
			// With at most 3 tokens the statement can't be `if (false)` or `if (0)`
			return;
		}

		// Is the first token of the conditional expression "0" or "false", the next token an RPAREN or Logical And (&&) and the block of the if-Statement not empty?
		IToken getLiteral = tokens.get(2);
		IToken getLastToken = tokens.get(3);

		// Only the literal text is compared, not the token type, so "0" matches an integer literal
		// in C-like languages; an if with no children, like "if (false);", is not reported.
		if (STATEMENT_SEPARATORS.contains(getLastToken.getType())
				&& (getLiteral.getText().equals("false") || getLiteral.getText().equals("0"))
				&& !entity.getChildren().isEmpty()) {
			buildFinding("Do not use if statements to disable code", buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
