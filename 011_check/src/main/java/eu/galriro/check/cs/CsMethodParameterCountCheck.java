/*
 * Reports C# methods with more parameters than a configurable limit; the inherited base class does
 * the counting and reporting, and asks this class only for the limit and for whether a method
 * counts as derived.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeMethodParameterCountCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Checks if methods contain too many parameters.
 */
@Check(id = "cqse-cs-method-parameter-count", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CsMethodParameterCountCheck extends CLikeMethodParameterCountCheckBase {

	private static final String CHECK_NAME = "Methods should not have too many parameters (C#)";

	/**
	 * Defaults to 7, and the check option annotation lets the check configuration replace that
	 * value.
	 */
	@CheckOption(name = CHECK_NAME + ": max. parameters", description = "Maximum parameter count")
	private int maxNumberOfAllowedParameters = 7;
	
	@Override
	protected int getMaximumAllowedParameterCount() {
		return maxNumberOfAllowedParameters;
	}

	@Override
	protected boolean isDerivedMethod(ShallowEntity methodEntity) {
		// A method counts as derived when its own start tokens contain override or new anywhere.
		// For example, "public new void M(int a)" gives true, so the base class receives true for
		// such a method.
		return TokenStreamUtils.containsAny(methodEntity.ownStartTokens(), ETokenType.OVERRIDE, ETokenType.NEW);
	}
	
}
