package eu.galriro.check.cs;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Use <code>params</code> instead of <code>__arglist</code> for variable arguments.
 */
@Check(id = "cqse-use-params-for-variable-arguments", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UseParamsForVariableArgumentsCheck extends CheckImplementationBase {

	/** Identifier that should not be used */
	private static final String ARGLIST_IDENTIFIER = "__arglist";

	// Only methods that are visible outside the assembly through both their own modifiers and
	// their type's are examined.
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// A type lacking both modifiers is skipped with all its members, so a public method of
			// an internal class is never reported.
			if (!TokenStreamUtils.containsAny(type.ownStartTokens(), PUBLIC, PROTECTED)) {
				continue;
			}

			// Only direct children of the type are examined.
			for (ShallowEntity child : type.getChildren()) {
				// look through all public and protected methods in the type
				if (child.getType() == EShallowEntityType.METHOD
						&& TokenStreamUtils.containsAny(child.ownStartTokens(), PUBLIC, PROTECTED)) {
					processEntity(child);
				}
			}
		}
	}

	/**
	 * Processes the given method and creates the corresponding findings.
	 */
	private void processEntity(ShallowEntity entity) {
		// Takes the tokens inside the declaration's parameter parentheses, tracking nesting so
		// that inner parentheses do not end the list early.
		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(entity.ownStartTokens(), LPAREN, RPAREN);
		// Text search returns an index into parameterTokens, or -1 when __arglist is absent. The
		// index lets the finding point at the exact token.
		int argListIndex = TokenStreamTextUtils.findFirst(parameterTokens, ARGLIST_IDENTIFIER);
		if (argListIndex != -1) {
			// Only the first occurrence is reported, located at the __arglist token rather than
			// the whole method.
			buildFinding("Use `params` instead of `" + ARGLIST_IDENTIFIER + "` for variable arguments",
					buildLocation().forToken(parameterTokens.get(argListIndex))).createAndStore();
		}
	}

}
