package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * The replacement of a macro call (the macro name and, for function-like macros, the argument
 * list) by the result of its expansion.
 */
public class PreprocessorMacroExpansionTokenReplacement extends PreprocessorTokenReplacement {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file that defines the expanded macro (empty if unknown). */
	public final String macroDefinitionUniformPath;

	/** The (1-based) line of the definition of the expanded macro (0 if unknown). */
	public final int macroDefinitionLineNumber;

	/** Constructor. */
	public PreprocessorMacroExpansionTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
			String macroDefinitionUniformPath, int macroDefinitionLineNumber) {
		super(originalTokensStartIndex, originalTokensEndIndex, replacementTokens, null, preprocessorUsageInformation);
		this.macroDefinitionUniformPath = macroDefinitionUniformPath;
		this.macroDefinitionLineNumber = macroDefinitionLineNumber;
	}
}
