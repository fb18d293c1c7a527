package eu.galriro.check.cpp;

import eu.galriro.check.clike.CLikeMethodParameterCountCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Check the maximum amount of allowed parameters for methods in C.
 */
@Check(id = "cqse-c-method-parameter-count", languages = ELanguage.C, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CMethodParameterCountCheck extends CLikeMethodParameterCountCheckBase {

	/** The name of this check, used as prefix of the option name. */
	private static final String CHECK_NAME = "Methods should not have too many parameters (C)";

	/** The option of this check. */
	@CheckOption(name = CHECK_NAME + ": max. parameters", description = "Maximum parameter count")
	private int maxNumberOfAllowedParameters = 7;

	/** {@inheritDoc} */
	@Override
	protected int getMaximumAllowedParameterCount() {
		// Defaults to 7 unless configured otherwise.
		return maxNumberOfAllowedParameters;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDerivedMethod(ShallowEntity methodEntity) {
		// C has no inheritance, so no method is ever treated as derived and exempted from the
		// limit.
		return false;
	}

}
