/*
 * Lists the naming rules that SimulinkNameChecker can test; checkName returns the ones a name
 * breaks.
 */
package eu.galriro.check.simulink;

public enum ESimulinkNameCheckType {
    ALPHANUMERIC_CHARACTER_USAGE,
    NAME_STARTS_WITH_NUMBER,
    CONSECUTIVE_UNDERSCORES_USAGE,
    NAME_STARTS_WITH_UNDERSCORE,
    NAME_ENDS_WITH_UNDERSCORE,
    NAME_IS_RESERVED_MATLAB_KEYWORD,
    NAME_IS_MATLAB_FUNCTION_NAME
}
