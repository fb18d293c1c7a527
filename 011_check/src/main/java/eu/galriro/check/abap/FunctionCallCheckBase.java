/*
 * Base for checks that report `CALL FUNCTION` statements naming one of a subclass-given set of
 * function modules. `initialize` must run before `execute`, because it builds the uppercased name
 * set that `processEntity` reads. A statement counts only if its name is a literal, and the
 * comparison ignores case and quote characters. Subclasses supply the names and the message text.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Check that flags calls to specific functions.
 */
public abstract class FunctionCallCheckBase extends CheckImplementationBase {

	/**
	 * Relevant function names given by the subclasses in uppercase, used for case-insensitive comparison.
	 */
	private Set<String> relevantFunctionNamesInUppercase;

	/** Returns the relevant function names given by the subclasses. */
	protected abstract Set<String> getRelevantFunctionNames();

	/** Returns the findings message for the given function name. */
	protected abstract String buildFindingsMessage(String functionName);

	@Override
	public void initialize() throws CheckException {
		// Uppercasing once here lets each comparison be a single set lookup; names differing only
		// in case collapse into one entry.
		relevantFunctionNamesInUppercase = getRelevantFunctionNames().stream().map(String::toUpperCase)
				.collect(Collectors.toSet());
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only statements of subtype `call` can be function calls, so other statements are
			// skipped before any token inspection.
			if ("call".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		if (!isFunctionCall(tokens)) {
			return;
		}

		// Token 2 is the literal confirmed by `isFunctionCall`. Stripping quotes and backticks
		// turns `'z_test'` into `z_test`, which matches a configured `Z_TEST`. The message
		// receives the unquoted text in its original case.
		String functionName = tokens.get(2).getText().replaceAll("'|`", ""); // remove string literal delimiters
		if (relevantFunctionNamesInUppercase.contains(functionName.toUpperCase())) {
			buildFinding(buildFindingsMessage(functionName), buildLocation().forEntity(entity)).createAndStore();
		}
	}

	/**
	 * Requires `CALL FUNCTION` plus a character or string literal, which also guarantees index 2
	 * exists; names given through variables never match.
	 */
	private static boolean isFunctionCall(List<IToken> tokens) {
		return TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION,
				ETokenType.CHARACTER_LITERAL)
				|| TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.STRING_LITERAL);
	}
}
