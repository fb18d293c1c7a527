/*
 * Adapts the shared unwanted-call check to MATLAB by supplying the function names to flag.
 * UnwantedMethodCallsCheckBase obtains these names through getUnwantedMethods.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(id = "cqse-matlab-unwanted-function-calls", languages = { ELanguage.MATLAB }, parameters = {
		 ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MatlabUnwantedFunctionCallsCheck extends UnwantedMethodCallsCheckBase {

	// By default pause, keyboard and input are flagged.
	@CheckOption(name = "Matlab Unwanted Methods", description = "Names of methods that should not be called, separated by comma.")
	private Set<String> unwantedMethods = new HashSet<>(CollectionUtils.asHashSet("pause", "keyboard", "input"));

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the field itself, not a copy.
		return unwantedMethods;
	}
}
