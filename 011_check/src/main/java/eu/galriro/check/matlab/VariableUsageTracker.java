package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matlab variable usage tracker, which stores and assembles list of unused and
 * undeclared variables. This is used to facilitate variable declaration and
 * usage tracking for the
 * #{@link MatlabDeclaredButUnusedVarCheck} and
 * #{@link MatlabUsedButUndeclaredVarCheck }.
 * 
 */
public class VariableUsageTracker {

    /**
     * Tracks one name; used and declared are independent flags, so a name can be both, either or
     * neither.
     */
    private static class Variable {

        /**
         * The token kept is the first one seen for this name, and later occurrences only set
         * flags.
         */
        private final IToken token;

        private boolean used = false;

        private boolean declared = false;

        Variable(IToken token) {
            this.token = token;
        }

        /** Set the variable as being used */
        void setUsed() {
            used = true;
        }

        boolean isUsed() {
            return used;
        }

        /** Set the variable as being declared */
        void setDeclared() {
            declared = true;
        }

        boolean isDeclared() {
            return declared;
        }

        /** Get the token representation of the variable */
        public IToken getToken() {
            return token;
        }

    }

    /**
     * Keyed by token text, so all occurrences of the same spelling share one entry regardless of
     * position.
     */
    private final Map<String, Variable> variableMap = new HashMap<>();

    /** Set the variable represented by the token token as being used. */
    public void setVariableUsed(IToken token) {
        addVariable(token).setUsed();
    }

    /** Set the variable represented by the token token as being declared. */
    public void setVariableDeclared(IToken token) {
        addVariable(token).setDeclared();
    }

    /** @return a list of all variables that are declared but never used */
    public List<IToken> getDeclaredButUnusedVariables() {
        List<IToken> unusedVars = new ArrayList<>();

        // HashMap iteration order is unspecified, so the order of returned tokens, and thus of
        // findings, is not stable.
        for (Variable var : variableMap.values()) {
            if (var.isDeclared() && !var.isUsed()) {
                unusedVars.add(var.getToken());
            }
        }

        return unusedVars;
    }

    /**
     * @return a list of tokens representing variables that are used but never
     *         declared
     */
    public List<IToken> getUsedButUndeclaredVariables() {
        List<IToken> usedVars = new ArrayList<>();

        for (Variable var : variableMap.values()) {
            if (var.isUsed() && !var.isDeclared()) {
                usedVars.add(var.getToken());
            }
        }

        return usedVars;
    }

    /**
     * Returns the tracked variable with the name of the given token, adding it
     * if it is not tracked yet
     */
    private Variable addVariable(IToken var) {
        // For example, using "x" at token A and then declaring "x" at token B yields a single
        // entry with token A and both flags set.
        return variableMap.computeIfAbsent(var.getText(), key -> new Variable(var));
    }

}
