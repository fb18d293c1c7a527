/*
 * Flags each MATLAB method whose declared input parameter count exceeds a configurable maximum,
 * seven by default. execute lists all METHOD entities and passes each to processEntity.
 * processEntity cuts the method's tokens from index 0 up to the first closing parenthesis or end
 * of line. It parses them with MatlabFunctionDeclaration and counts the input identifiers.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

@Check(id = "cqse-matlab-function-parameter-count", languages = { ELanguage.MATLAB }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MatlabFunctionParameterCountCheck extends CheckImplementationBase {

	private static final String CHECK_NAME = "Methods should not have too many parameters (Matlab)";

	// The comparison is strict, so a method with exactly this many parameters passes.
	@CheckOption(name = CHECK_NAME + ": max. parameters", description = "Maximum parameter count")
	private int maxNumberOfAllowedParameters = 7;

	private int getMaximumAllowedParameterCount() {
		return maxNumberOfAllowedParameters;
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Index 0 treats the first included token as the function keyword; irrelevant token types
		// are filtered out of the slice.
		List<IToken> functionDeclarationTokens = MatlabCheckUtils.getFunctionDeclarationTokens(entity.includedTokens(), 0);
		MatlabFunctionDeclaration declaration = MatlabFunctionDeclaration.of(functionDeclarationTokens);
		// Signatures that don't fit the accepted declaration shape yield null and are skipped
		// without a finding.
		if (declaration != null) {
			// Only identifiers after the left parenthesis count, so outputs are excluded. For
			// example, `function r = f(a,b,c,d,e,g,h,k)` has 8 inputs, and 8 > 7 gives a finding.
			if (declaration.getFunctionInputTokens().size() > getMaximumAllowedParameterCount()) {
                // The location spans the whole method entity, not just its first line.
                buildFinding(CHECK_NAME, buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}
}
