package eu.galriro.check.cpp.binary_size;

import java.io.Serializable;

/**
 * One expansion of a macro: where the macro is defined, its name, the file it is expanded in, and how many tokens and
 * operations the expansion brings into that file.
 *
 * @param macroDefinitionUniformPath
 *            the uniform path of the file defining the macro
 * @param macroDefinitionLineNumber
 *            the line of the macro's definition
 * @param macroName
 *            the name of the macro
 * @param expansionLocationUniformPath
 *            the uniform path of the file the macro is expanded in
 * @param expansionTokenSize
 *            the number of tokens the expansion produces
 * @param operationsCount
 *            the number of operations among these tokens
 */
public record MacroExpansionOriginAndSize(String macroDefinitionUniformPath, int macroDefinitionLineNumber,
		String macroName, String expansionLocationUniformPath, int expansionTokenSize, int operationsCount)
		implements Serializable {
}
