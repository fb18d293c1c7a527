package com.melnevo.index.simulink.tracing;

import com.melnevo.index.comment_analysis.utils.CommentUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Simulink coder-specific implementations of methods in {@link SimulinkSourceFileMapper}.
 */
public class SimulinkCoderGeneratorTracingUtils {

	private static final Pattern MODEL_NAME_LINE_PATTERN = Pattern.compile("Simulink model\\s*:\\s*(.+)");
	private static final String GENERATED_FILE_ENDING = "_MemMap.h";

	/**
	 * Extracts the Simulink model name from part of the Simulink Coder's generated code. The model name is contained
	 * inside a comment of this generated code.
	 */
	public static Optional<String> extractModelName(TokenElementInfo codeElement) {
		// A file counts as a _MemMap.h file only when its path ends with that exact suffix, which
		// is case-sensitive.
		if (codeElement.getUniformPath().endsWith(GENERATED_FILE_ENDING)) {
			// In the _MemMap.h files, the file name itself contains the model name
			String elementName = UniformPathUtils.getElementName(codeElement.getUniformPath());
			// For "Foo_MemMap.h", the model name is "Foo".
			String modelName = StringUtils.stripSuffix(elementName, GENERATED_FILE_ENDING);
			return Optional.of(modelName);
		}

		// In all other files, the model name is contained in the header comment
		return getModelNameFromComments(codeElement.getTokens());
	}

	public static Optional<String> getModelNameFromComments(List<IToken> tokens) {
		// The first comment matching "Simulink model : <name>" wins. The name runs to the end of
		// the line, trailing text included. If no comment matches, the result is empty.
		for (IToken token : CommentUtils.getCommentTokens(tokens)) {
			Matcher matcher = MODEL_NAME_LINE_PATTERN.matcher(token.getText());
			if (matcher.find()) {
				return Optional.of(matcher.group(1));
			}
		}
		return Optional.empty();
	}

}
