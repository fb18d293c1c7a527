/*
 * Reserved-name categories that SimulinkNameChecker.getNameType returns, each with a readable
 * label; NON_RESERVED_NAME means no list matched.
 */
package eu.galriro.check.simulink;

public enum ESimulinkReservedNameType {
    RESERVED_MATLAB_KEYWORD("MATLAB keyword"),
    RESERVED_C_KEYWORD("C keyword"),
    RESERVED_CPP_KEYWORD("C++ keyword"),
    RESERVED_CODE_GENERATION_KEYWORD("code generation keyword"),
    RESERVED_MATLAB_FUNCTION_NAME("MATLAB function name"),
    NON_RESERVED_NAME("Non reserved name");

    private final String name;

    ESimulinkReservedNameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
