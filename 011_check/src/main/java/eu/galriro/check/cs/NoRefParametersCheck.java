package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

/**
 * This check finds method parameters that are passed as <code>ref</code>. Please see
 * {@link NoParameterModifierBase} for more details.
 */
@Check(id = "cqse-no-ref-parameters", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoRefParametersCheck extends NoParameterModifierBase {

	/** Name of check. */
	protected static final String NAME = "Avoid using `ref` on parameters";

	/** Constructor */
	public NoRefParametersCheck() {
		// Only the C# syntax applies, since the check is registered for C# alone.
		super(ETokenType.REF);
	}
}
