/*
 * Reports dynamic method, function and subroutine calls by matching token-type patterns against
 * each statement's own start tokens. Each kind has its own option. The three tests are
 * independent, so one statement can yield more than one finding.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Check for "Dynamic Invocation".
 */
@Check(id = "cqse-abap-dynamic-invocation", languages = ELanguage.ABAP, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DynamicInvocationCheck extends CheckImplementationBase {

	/** Pattern of dynamic method calls */
	private static final TokenTypePattern DYNAMIC_METHOD_PATTERN = new TokenTypePattern("<RPAREN><EQGT>|(<EQGT>|<ARROW>)<LPAREN>");

	/** Pattern of dynamic function calls */
	private static final TokenTypePattern DYNAMIC_FUNCTION_PATTERN = new TokenTypePattern("<CALL><FUNCTION>[^<CHARACTER_LITERAL><STRING_LITERAL>]");

	/** Pattern of dynamic subroutine or program calls */
	private static final TokenTypePattern DYNAMIC_SUBROUTINE_PATTERN = new TokenTypePattern("<PERFORM><LPAREN>|<IN><PROGRAM><LPAREN>");

	/**
	 * Whether findings are created for dynamic method calls.
	 */
	@CheckOption(name = "Flag dynamic method calls", description = "Create findings for dynamic method calls.")
	private boolean flagMethodCalls = true;

	/**
	 * Whether findings are created for dynamic function calls.
	 */
	@CheckOption(name = "Flag dynamic function calls", description = "Create findings for dynamic function calls.")
	private boolean flagFunctionCalls = true;

	/**
	 * Whether findings are created for dynamic subroutine calls.
	 */
	@CheckOption(name = "Flag dynamic subroutine calls", description = "Create findings for dynamic subroutine calls.")
	private boolean flagSubroutineCalls = true;

	@Override
	public void execute() throws CheckException {
		// Every statement in the syntax tree is visited, and the subtype narrows which patterns
		// apply.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only `call` statements are tested here. The pattern matches `)=>`, `=>(` or `->(`,
			// which is a parenthesized class or method name next to the call operator, as in `CALL
			// METHOD obj->(lv_name)`. `find()` accepts a match anywhere in the start tokens.
			if (flagMethodCalls && "call".equals(statement.getSubtype())
					&& DYNAMIC_METHOD_PATTERN.matcher(statement.ownStartTokens()).find()) {
				buildFinding("Dynamic method call", buildLocation().forEntity(statement)).createAndStore();
			}
			// `CALL FUNCTION` followed by any token other than a literal is dynamic. `CALL
			// FUNCTION 'Z_FM'` passes, but `CALL FUNCTION lv_name` is reported.
			if (flagFunctionCalls && "call".equals(statement.getSubtype())
					&& DYNAMIC_FUNCTION_PATTERN.matcher(statement.ownStartTokens()).find()) {
				buildFinding("Dynamic function call", buildLocation().forEntity(statement)).createAndStore();
			}
			// Only `perform` statements are tested here. A parenthesized form name after
			// `PERFORM`, or a parenthesized program after `IN PROGRAM`, is flagged, as in `PERFORM
			// (lv_form) IN PROGRAM (lv_prog)`.
			if (flagSubroutineCalls && "perform".equals(statement.getSubtype())
					&& DYNAMIC_SUBROUTINE_PATTERN.matcher(statement.ownStartTokens()).find()) {
				buildFinding("Dynamic subroutine call", buildLocation().forEntity(statement)).createAndStore();
			}
		}
	}

}
