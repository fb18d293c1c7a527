package eu.galriro.check.cpp;

import eu.galriro.check.clike.CLikeMethodParameterCountCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Method parameter count (C++).
 */
@Check(id = "cqse-cpp-method-parameter-count", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class CppMethodParameterCountCheck extends CLikeMethodParameterCountCheckBase {

	/** Finding category */
	private static final String CHECK_NAME = "Methods should not have too many parameters (C++)";

	/** Check option: maximum number of parameters */
	@CheckOption(name = CHECK_NAME + ": max. parameters", description = "Maximum parameter count")
	private int maxNumberOfAllowedParameters = 7;

	/**
	 * This method retrieves the maximum number of parameters allowed.
	 * @return using check option
	 */
	@Override
	protected int getMaximumAllowedParameterCount() {
		// The option defaults to 7, so a method with 8 or more parameters exceeds the limit unless
		// the option is reconfigured.
		return maxNumberOfAllowedParameters;
	}

	/**
	 * This method decides if the given method is derived, i.e. whether its start tokens contain the
	 * {@code override} keyword. Only the current file is considered.
	 *
	 * @param methodEntity is checked if derived or not
	 * @return true if the {@code methodEntity} is marked as override.
	 */
	@Override
	protected boolean isDerivedMethod(ShallowEntity methodEntity) {
		// Only the method's own start tokens are searched, so an override marker is found only
		// when written on the declaration itself in this file.
		return TokenStreamUtils.containsAny(methodEntity.ownStartTokens(), ETokenType.OVERRIDE);
	}
}
