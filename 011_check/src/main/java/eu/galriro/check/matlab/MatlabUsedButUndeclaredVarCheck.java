/*
 * Reports each variable token that the inherited def-use analysis lists as used but never
 * declared, reading only the last entry of scopeStack. Names in a configurable set of built-ins
 * are skipped so that constants and special variables such as pi or ans raise no finding.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Matlab check that finds all variables that are used but have never been declared.
 */
@Check(id = "cqse-matlab-used-but-undeclared-vars", languages = ELanguage.MATLAB, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE
})
public class MatlabUsedButUndeclaredVarCheck extends MatlabDefUseCheckBase {

    /**
     * Built-in names in Matlab that are not reported as undeclared variables.
     */
    @CheckOption(name = "Ignored MATLAB built-ins", description = "List of MATLAB built-in constants, functions, and special variables that should not be flagged as undeclared variables. This typically includes constants like 'pi', special variables like 'ans', and parameterless functions like 'tic'.")
    private Set<String> ignoredBuiltInNames = new HashSet<>(Arrays.asList("pi", "inf", "NaN", "eps", "realmax", "realmin",
            "i", "j", "true", "false", "nargin", "nargout", "varargin", "varargout",
            // Special variables
            "ans", "computer", "version", "matlabroot", "pathsep",
            // Common parameterless functions
            "tic", "toc", "cputime",
            // Other common built-ins
            "lasterr", "lastwarn", "gca", "gcf"));

    /** {@inheritDoc} */
    @Override
    protected void createFindings() {
        for (IToken var : scopeStack.getLast().getUsedButUndeclaredVariables()) {
            // The lookup is exact and case-sensitive, so "NaN" is skipped but "nan" is still
            // reported.
            if (ignoredBuiltInNames.contains(var.getText())) {
                continue;
            }

            // Each remaining token yields its own finding at that token, with the token text in
            // the message, e.g. "Used but undeclared variable: x".
            buildFinding("Used but undeclared variable: " + var.getText(),
                    buildLocation().forToken(var)).createAndStore();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean ignoreLoopOperator() {
        return false;
    }
}
