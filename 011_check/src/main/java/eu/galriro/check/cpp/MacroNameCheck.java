/*
 * Checks macro definition names against an uppercase naming pattern, unless the name is on a
 * configurable ignore list, and reports the offending name in the message.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Macro names can only contain upper case letters, digits and underscores, but not as their leading characters.
 */
@Check(id = "cqse-macro-name", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MacroNameCheck extends TokenFilterCheckBase {

	private static final String FINDING_MESSAGE_PATTERN = "Macro name `%s` should only contain uppercase letters, digits, and underscores (not as leading character)";
	// matches() must cover the whole name, so no lowercase letter may appear anywhere; "MAX_SIZE"
	// and "2D" match, "_FOO" and "Max" do not.
	private final static Pattern MACRO_NAME_PATTERN = Pattern.compile("[A-Z0-9]+[_A-Z0-9]*");

	// Names are compared exactly and case-sensitively; the defaults are lowercase and would
	// otherwise always fail the pattern.
	@CheckOption(name = "Ignored macros", description = "List of ignored macro names, comma or newline separated.", multilineText = true)
	private List<String> multilineIgnoredMacroNames = Arrays.asList("bool", "true", "false");

	/** {@inheritDoc} */
	@Override
	protected boolean isValidToken(IToken token) {
		// Non-definition tokens are never findings, which also keeps fromToken below from seeing
		// them.
		if (!MacroDefinition.isMacroDefinition(token)) {
			return true;
		}

		MacroDefinition macroDefinition = MacroDefinition.fromToken(token);

		String macroName = macroDefinition.macroName;

		// The ignore list is tried first, so a listed name passes whatever its spelling.
		return multilineIgnoredMacroNames.contains(macroName) || MACRO_NAME_PATTERN.matcher(macroName).matches();
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(IToken token) {
		// The definition is parsed again here, so this is only meant for tokens that failed
		// isValidToken, which are always macro definitions.
		return String.format(FINDING_MESSAGE_PATTERN, MacroDefinition.fromToken(token).macroName);
	}
}
