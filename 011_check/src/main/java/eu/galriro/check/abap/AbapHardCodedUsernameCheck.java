/*
 * Reports ABAP literals that look like hard-coded user names, with the literal scanning done by
 * HardCodedLiteralsCheckBase and this class supplying its settings through overrides. The literal
 * pattern and the report-all flag come straight from check options. The identifier filter decides
 * which identifiers count as holding a user name, and can first rule out identifiers tied to
 * system variables.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.HardCodedLiteralsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

@Check(id = "cqse-abap-hard-coded-username", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AbapHardCodedUsernameCheck extends HardCodedLiteralsCheckBase{
    private static final String CHECK_NAME = "Hard-coded user name";
    
    /**
     * When true, isMatchingIdentifier rejects sy-uname and any identifier matching the
     * context-info or XCO patterns of SystemVariablesCheckBase before the name pattern is tried.
     */
    @CheckOption(name = CHECK_NAME + " - Ignore in context of SY-UNAME or ABAP context info class",
            description = "Ignores potential hard-coded usernames if they are used together with SY-UNAME, "
                + "relevant methods of the `CL_ABAP_CONTEXT_INFO` class, or the `XCO_CP=>SY` library. Used to "
                + "suppress findings which are already identified with checks for Usage of system variables "
                + "or Control flow depending on system variables.")
    private boolean ignoreNameFromSystemVariable = true;
    
    /**
     * The default accepts 3 to 12 characters drawn from uppercase letters, digits and underscore,
     * such as ADMIN_01. It has no case-insensitive flag, so a lowercase literal like admin does
     * not match it.
     */
    @CheckOption(name = CHECK_NAME + " - Restrict search to following user names",
            description = "Regular expressions to restrict search"
            + "to typical user names - should be set to avoid false positive findings.")
    private String userNameRegex = "[A-Z0-9_]{3,12}";
    
    /**
     * Returned unchanged by findAllMatchingLiteral.
     */
    @CheckOption(name = CHECK_NAME + " - Report all matching literals",
            description = "If set, all literals which match the user name pattern will be reported as finding. "
                + "Should be only enabled if the user name pattern on its own is sufficient to identify user names.")
    private boolean reportAllMatchingLiterals = false;

    // Used to check if the identifier is meant to represent a user name
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("(?i).*(uname|usr|user)(.?name|.?id)?$");

    @Override
    protected String getFindingsMessageText() {
        return "Hard-coded username";
    }

    @Override
    protected boolean isMatchingIdentifier(IToken identifier) {
        String identifierText = identifier.getText();
        // The sy-uname test ignores case, so SY-UNAME and sy-uname are both treated as the system
        // variable.
        boolean hasNameFromSystemVariable = identifierText.equalsIgnoreCase("sy-uname")
                || SystemVariablesCheckBase.ABAP_CONTEXT_INFO_CLASS_TEXT_PATTERN.matcher(identifierText).matches()
                || SystemVariablesCheckBase.ABAP_XCO_LIBRARY_CLASS_TEXT_PATTERN.matcher(identifierText).matches();
        // With the option off, system-variable identifiers fall through to the name pattern, where
        // sy-uname still matches because it ends in uname.
        if (ignoreNameFromSystemVariable && hasNameFromSystemVariable) {
            return false;
        }
        // The case-insensitive pattern needs the text to end in uname, usr or user, optionally
        // followed by one character and name or id. lv_user_name and gv_usrid match, but
        // user_names does not because nothing may follow name.
        return IDENTIFIER_PATTERN.matcher(identifierText).matches();
    }

    @Override
    protected String getLiteralRegex() {
        return userNameRegex;
    }
    
    @Override
    protected boolean findAllMatchingLiteral() {
        return reportAllMatchingLiterals;
    }
}
